/*
 * Declares collection-task operations: submitting and creating tasks, running one with parameters,
 * running a batch integration from a serialized message, and building a trace form for a set of
 * members.
 */
package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.report.ReportShowParameter;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

/**
 * 采集任务服务
 */
public interface EtlTaskMsService {

    void submitDITask(Map<String, Object> params);

    void exeDIIntegrationBat(String mqMapStr);

    EPDMDataResponse<Object> runningEtlTask(Long taskId, List<Map<String, Object>> params);

    EPDMDataResponse<Object> runningEtlTask2(Long taskId, Map<String, Object> params, String remark);

    EPDMDataResponse<Long> createEtlTask(Map<String, Object> params);

    EPDMDataResponse<ReportShowParameter> buildEPMDataTraceForm(Map<String, String> memberMap, String app, long modelId, long extModelId);
}
