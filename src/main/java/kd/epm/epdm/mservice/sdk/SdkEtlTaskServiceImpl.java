/*
 * Runs an ETL task by passing the param's task id, parameter map and remark to
 * EtlTaskMsServiceImpl, then wraps the response's code, message and data in an EpmResult.
 */
package kd.epm.epdm.mservice.sdk;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.mservice.EtlTaskMsService;
import kd.epm.epdm.mservice.impl.EtlTaskMsServiceImpl;
import kd.sdk.epm.epdm.bean.EtlTaskRunParam;
import kd.sdk.epm.epdm.service.ISdkEtlTaskService;
import kd.sdk.epm.service.EpmResult;

public class SdkEtlTaskServiceImpl implements ISdkEtlTaskService {

    @Override
    public EpmResult<Object> runningEtlTask(EtlTaskRunParam param) {
        // A new service instance is built on every call; nothing is cached between runs.
        EtlTaskMsService etlTaskMsService = new EtlTaskMsServiceImpl();

        EPDMDataResponse<Object> response = etlTaskMsService.runningEtlTask2(param.getTaskId(), param.getParamMap(), param.getRemark());
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }
}
