/*
 * Trace lookup for an extension model that applies no app filter.
 */
package kd.epm.epdm.business.di.datatrace;

/**
 * 扩展模型的数据溯源
 */
public class DataTrace2FromExService extends DataTrace2FromService {

    public DataTrace2FromExService(long modelId, long extModelId) { super(modelId, extModelId, null); }
}
