// SDK interface: data-model query service.
package kd.sdk.epm.epdm.service;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.sdk.epm.epdm.bean.QueryResultVo;
import kd.sdk.epm.epdm.bean.SdkQueryRequest;
import kd.sdk.epm.service.EpmResult;

public interface ISdkDataModelService {
    EpmResult<Map<String, Object>> query(Map<String, Object> params);
    EpmResult<List<Map<String, Object>>> getQueryStatus(SdkQueryRequest request);
    EpmResult<Integer> queryCount(SdkQueryRequest request) throws SQLException;
    EpmResult<QueryResultVo> queryByAnalysisId(Long analysisId, Long userId, int pageNum, int size);
}
