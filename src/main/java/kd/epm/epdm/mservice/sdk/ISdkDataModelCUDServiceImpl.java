/*
 * Adapts the SDK create/update/delete interface onto DataModelCUDService. Before each call it
 * converts SDK requests and batch params into EPDM beans, then wraps the EPDMDataResponse's code,
 * message and data in an EpmResult. The backing service is created on the first getService call
 * unless one was supplied through setService. Several methods return code 0 with no data when the
 * input list is empty or the service returns null.
 */
package kd.epm.epdm.mservice.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMBatchParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epdm.mservice.DataModelCUDService;
import kd.epm.epdm.mservice.impl.DataModelCUDServiceImpl;
import kd.sdk.epm.epdm.bean.SdkBatchCudReqParam;
import kd.sdk.epm.epdm.bean.SdkCUDRequest;
import kd.sdk.epm.epdm.bean.SdkDataModelFilter;
import kd.sdk.epm.epdm.service.ISdkDataModelCUDService;
import kd.sdk.epm.service.EpmResult;

public class ISdkDataModelCUDServiceImpl implements ISdkDataModelCUDService {

    /**
     * Stays null until getService or setService assigns it; every operation reaches the service
     * through getService.
     */
    private DataModelCUDService service = null;

    public DataModelCUDService getService() {
        if (null == service) {
            service = new DataModelCUDServiceImpl();
        }
        return service;
    }

    @Override
    public EpmResult<Map<String, Object>> createCUDid(SdkCUDRequest request) {
        EPDMCUDRequest epdmRequest = convertToEPDMCUDRequest(request);
        EPDMDataResponse<Map<String, Object>> response = getService().createCUDid(epdmRequest);

        if(response == null) {
            return new EpmResult<>(0, null);
        }
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    @Override
    public EpmResult<Map<String, Object>> create(Map<String, Object> params) {
        EPDMDataResponse<Map<String, Object>> response = getService().create(params);

        if(response == null) {
            return new EpmResult<>(0, new HashMap<>());
        }
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    @Override
    public EpmResult<Map<String, Object>> update(Map<String, Object> params) {
        EPDMDataResponse<Map<String, Object>> response = getService().update(params);

        if(response == null) {
            return new EpmResult<>(0, new HashMap<>());
        }
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    @Override
    public EpmResult<Map<String, Object>> delete(Map<String, Object> params) {
        EPDMDataResponse<Map<String, Object>> response = getService().delete(params);

        if(response == null) {
            return new EpmResult<>(0, new HashMap<>());
        }
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    @Override
    public EpmResult<Map<String, Object>> createMultCUDid(List<SdkCUDRequest> requests) {
        if (requests == null || requests.isEmpty()) return new EpmResult<>(0, null);
        List<EPDMCUDRequest> epdmRequests = new ArrayList<>(requests.size());
        for(SdkCUDRequest request : requests) {
            EPDMCUDRequest epdmRequest = convertToEPDMCUDRequest(request);
            epdmRequests.add(epdmRequest);
        }
        EPDMDataResponse<Map<String, Object>> response = getService().createMultCUDid(epdmRequests);
       return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    @Override
    public EpmResult<List<Map<String, Object>>> actionMult(List<Map<String, Object>> params) {
        if (params == null || params.isEmpty()) return new EpmResult<>(0,null);
        EPDMDataResponse<List<Map<String, Object>>> response = getService().actionMult(params);
        if(response == null) {
            return new EpmResult<>(0,null);
        }
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    @Override
    public EpmResult<Map<String, Object>> updateMult(long cudId, List<SdkBatchCudReqParam> params) {
        if (params == null || params.isEmpty()) return new EpmResult<>(0, null);
        List<EPDMBatchParam> epdmRequests = new ArrayList<>(params.size());
        for(SdkBatchCudReqParam request : params) {
            EPDMBatchParam epdmRequest = convertToEPDMBatchParam(request);
            epdmRequests.add(epdmRequest);
        }
        EPDMDataResponse<Map<String, Object>> response = getService().updateMult(cudId, epdmRequests);
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    /**
     * Copies the action, type, sets, expression and vars one to one; null input gives null.
     */
    public EPDMBatchParam convertToEPDMBatchParam(SdkBatchCudReqParam request) {
        if (null == request) return null;
        EPDMBatchParam epdmRequest = new EPDMBatchParam();
        epdmRequest.setAct(request.getAct());
        epdmRequest.setType(request.getType());
        epdmRequest.setSets(request.getSets());
        epdmRequest.setExpress(request.getExpress());
        epdmRequest.setVars(request.getVars());
        return epdmRequest;
    }

    /**
     * Filters go through ConvertUtil.convertFilter. When the SDK filters are null, the EPDM
     * filters are left unset, whereas convertToEPDMRequest sets an empty list.
     */
    public EPDMCUDRequest convertToEPDMCUDRequest(SdkCUDRequest sdkRequest) {
        if (sdkRequest == null) {
            return null;
        }

        EPDMCUDRequest epdmRequest = new EPDMCUDRequest();
        epdmRequest.setModel(sdkRequest.getModel());
        epdmRequest.setLink(sdkRequest.getLink());
        epdmRequest.setSelectFields(sdkRequest.getSelectFields());
        epdmRequest.setApp(sdkRequest.getApp());
        epdmRequest.setAction(sdkRequest.getAction());
        epdmRequest.setPkey(sdkRequest.getPkey());

        if (sdkRequest.getFilters() != null) {
            List<EPDMFilter> convertedFilters = new ArrayList<>(sdkRequest.getFilters().size());
            for (SdkDataModelFilter sdkFilter : sdkRequest.getFilters()) {
                convertedFilters.add(ConvertUtil.convertFilter(sdkFilter));
            }
            epdmRequest.setFilters(convertedFilters);
        }

        return epdmRequest;
    }
    /**
     * A service set here is used instead of the default one getService would create.
     */
    public void setService(DataModelCUDService service) {
        this.service = service;
    }
}
