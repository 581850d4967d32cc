/*
 * Declares row writes on main models: create, update and delete from parameter maps, prepared
 * operations named by a cud id, and batches of mixed actions.
 */
package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMBatchParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

// Create, update and delete on main models
public interface DataModelCUDService {
    EPDMDataResponse<Map<String, Object>> createCUDid(EPDMCUDRequest request);
    EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params);
    EPDMDataResponse<Map<String, Object>> update(Map<String, Object> params);
    EPDMDataResponse<Map<String, Object>> delete(Map<String, Object> params);
    EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> requests);
    EPDMDataResponse<List<Map<String, Object>>> actionMult(List<Map<String, Object>> params);
    /**
     * cudId must be one returned by createCUDid or createMultCUDid; every batch param is applied
     * to every prepared request.
     */
    EPDMDataResponse<Map<String, Object>> updateMult(long cudId, List<EPDMBatchParam> params);
}
