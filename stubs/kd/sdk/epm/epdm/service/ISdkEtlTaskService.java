// The SDK's ETL task service interface.
package kd.sdk.epm.epdm.service;

import kd.sdk.epm.epdm.bean.EtlTaskRunParam;
import kd.sdk.epm.service.EpmResult;

public interface ISdkEtlTaskService {

    EpmResult<Object> runningEtlTask(EtlTaskRunParam param);
}
