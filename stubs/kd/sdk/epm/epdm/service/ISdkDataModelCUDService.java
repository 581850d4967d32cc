// SDK interface: data-model CUD service.
package kd.sdk.epm.epdm.service;

import java.util.List;
import java.util.Map;

import kd.sdk.epm.epdm.bean.SdkBatchCudReqParam;
import kd.sdk.epm.epdm.bean.SdkCUDRequest;
import kd.sdk.epm.service.EpmResult;

public interface ISdkDataModelCUDService {
    EpmResult<Map<String, Object>> createCUDid(SdkCUDRequest request);
    EpmResult<Map<String, Object>> create(Map<String, Object> params);
    EpmResult<Map<String, Object>> update(Map<String, Object> params);
    EpmResult<Map<String, Object>> delete(Map<String, Object> params);
    EpmResult<Map<String, Object>> createMultCUDid(List<SdkCUDRequest> requests);
    EpmResult<List<Map<String, Object>>> actionMult(List<Map<String, Object>> params);
    EpmResult<Map<String, Object>> updateMult(long cudId, List<SdkBatchCudReqParam> params);
}
