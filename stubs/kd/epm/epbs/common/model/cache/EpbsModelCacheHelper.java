// Replacement for the EPM base library's model cache access.
package kd.epm.epbs.common.model.cache;

public class EpbsModelCacheHelper {

    public static EpbsModelCache get(Long modelId) { return new EpbsModelCache(modelId); }
}
