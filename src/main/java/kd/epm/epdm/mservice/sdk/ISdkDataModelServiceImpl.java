/*
 * Adapts the SDK query interface onto DataModelService. SdkQueryRequest objects are converted with
 * ConvertUtil.convertToEPDMRequest, and results are wrapped in EpmResult. The backing service is
 * built once with double-checked locking, and createDataModelService lets a subclass supply
 * another implementation. query and queryCount report a fixed 200 "success"; the other methods
 * pass through the response's code and message, or return code 0 when the service gives null.
 */
package kd.epm.epdm.mservice.sdk;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.mservice.DataModelService;
import kd.epm.epdm.mservice.impl.DataModelServiceImpl;
import kd.sdk.epm.epdm.bean.QueryResultVo;
import kd.sdk.epm.epdm.bean.SdkQueryRequest;
import kd.sdk.epm.epdm.service.ISdkDataModelService;
import kd.sdk.epm.service.EpmResult;

public class ISdkDataModelServiceImpl implements ISdkDataModelService {

    /**
     * volatile makes a thread that reads a non-null reference see the fully constructed service
     * under double-checked locking.
     */
    private volatile DataModelService service;

    public DataModelService getService() {
        // Reading into a local avoids a second volatile read on the fast path, when the service
        // already exists.
        DataModelService localRef = this.service;
        if (localRef == null) {
            synchronized(this) {
                // Checked again under the lock, because another thread may have created the
                // service while this one waited.
                localRef = this.service;
                if (localRef == null) {
                    localRef = this.createDataModelService();
                    this.service = localRef;
                }
            }
        }
        return localRef;
    }

    /**
     * Overridable factory that getService calls at most once per instance, unless setService
     * replaces the service.
     */
    protected DataModelService createDataModelService() {
        return new DataModelServiceImpl();
    }

    @Override
    public EpmResult<Map<String, Object>> query(Map<String, Object> params) {

        // No null check here, so a null map from the service becomes null data under code 200.
        Map<String, Object> response = getService().query(params);
        return new EpmResult(200,"success",response);
    }

    public EpmResult<List<Map<String,Object>>> queryData(long queryId) {
       EPDMDataResponse<List<Map<String, Object>>> response = getService().queryData(queryId);
        if(response == null) {
            return new EpmResult<>(0, null);
        }
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    public EpmResult<Map<String, Object>> getQueryId(SdkQueryRequest request) {
        EPDMDataResponse<Map<String, Object>> response = getService().getQueryId(ConvertUtil.convertToEPDMRequest(request));
        if(response == null) {
            return new EpmResult<>(0, null);
        }
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    @Override
    public EpmResult<List<Map<String, Object>>> getQueryStatus(SdkQueryRequest request) {
        EPDMDataResponse<List<Map<String, Object>>> response = getService().getQueryStatus(ConvertUtil.convertToEPDMRequest(request));

        if(response == null) {
            return new EpmResult<>(0, null);
        }
        return new EpmResult<>(response.getCode(), response.getMessage(), response.getData());
    }

    @Override
    public EpmResult<Integer> queryCount(SdkQueryRequest request) throws SQLException {
        // SQLException from the service propagates to the caller; the count is wrapped with code
        // 200.
        int count = getService().queryCount(ConvertUtil.convertToEPDMRequest(request));
        return new EpmResult(200,"success", count);

    }

    @Override
    public EpmResult<QueryResultVo> queryByAnalysisId(Long analysisId,Long userId,int pageNum,int size) {
        // The service's own QueryResultVo is mapped to the SDK type by copying diagram params,
        // rows and data index; a null result gives code 0.
        kd.epm.epdm.mservice.vo.QueryResultVo queryResultVo = getService().queryByAnalysisId(analysisId,userId, pageNum, size);

        if(queryResultVo == null) {
            return new EpmResult<>(0, null);
        }
        QueryResultVo response=new QueryResultVo();
        response.setDiagramParamMap(queryResultVo.getDiagramParamMap());
        response.setRows(queryResultVo.getRows());
        response.setDataindex(queryResultVo.getDataindex());
        return new EpmResult(200,"success", response);
    }
    /**
     * The volatile write makes the replaced service visible to other threads calling getService.
     */
    public void setService(DataModelService service) {
        this.service = service;
    }

}
