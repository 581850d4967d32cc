/*
 * Declares reads of main-model rows: a direct paged query with its total, a count, a page of a
 * saved analysis, and asynchronous queries that are started, polled and fetched by query id.
 */
package kd.epm.epdm.mservice;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.mservice.vo.QueryResultVo;

// Queries on main models
public interface DataModelService {
    Map<String, Object> query(Map<String, Object> params);
    /**
     * Answers rows only once the query started by getQueryId has finished.
     */
    EPDMDataResponse<List<Map<String, Object>>> queryData(long queryId);
    EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request);
    EPDMDataResponse<List<Map<String, Object>>> getQueryStatus(EPDMDataRequest request);
    int queryCount(EPDMDataRequest request) throws SQLException;
    QueryResultVo queryByAnalysisId(Long analysisId, Long userId, int pageNum, int size);
}
