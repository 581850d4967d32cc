/*
 * Reads main-model rows through ModelSql, either synchronously or as background queries tracked in
 * two static maps. getQueryId registers a running entry in QUERIES, hands the work to the shared
 * thread pool and returns the id at once. The pooled task stores rows or an error text in RESULTS
 * and then updates the entry. getQueryStatus lists the entries of one model and queryData hands
 * over the stored rows.
 */
package kd.epm.epdm.mservice.impl;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.*;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.mservice.DataModelService;
import kd.epm.epdm.mservice.vo.QueryResultVo;

// Queries on main models' rows; started queries are kept in memory
@SDKMsService
public class DataModelServiceImpl implements DataModelService {
    // query id -> id, model, status (running/finished/failed), count
    private static final Map<Long, Map<String, Object>> QUERIES = new ConcurrentSkipListMap<>();
    // query id -> its rows, or the message of a failed query
    private static final Map<Long, Object> RESULTS = new ConcurrentHashMap<>();

    private static ModelSql sql(EPDMDataRequest r) { return new ModelSql(r.getModel(), r.getLink(), r.getDbRoute()); }

    @Override
    public Map<String, Object> query(Map<String, Object> params) {
        EPDMDataRequest r = new JSONObject(params).toJavaObject(EPDMDataRequest.class);
        ModelSql s = sql(r);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("rows", s.rows(r));
        // count rebuilds the select without ORDER BY or LIMIT, so total is every matching row, or
        // every group, not the page size.
        result.put("total", s.count(r));
        return result;
    }

    @Override
    public int queryCount(EPDMDataRequest request) { return sql(request).count(request); }

    @Override
    public EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request) {
        long id = ID.genLongId();
        Map<String, Object> q = new ConcurrentHashMap<>();
        q.put("id", id);
        q.put("model", D.s(request.getModel()));
        // Registered before the task is submitted, so a poll right after this call already sees
        // the query.
        q.put("status", "running");
        QUERIES.put(id, q);
        EpbsThreadPools.commonExecute(() -> {
            try {
                List<Map<String, Object>> rows = sql(request).rows(request);
                // Rows are stored before the status turns finished, so a caller that sees finished
                // finds them in RESULTS.
                RESULTS.put(id, rows);
                q.put("count", rows.size());
                q.put("status", "finished");
            } catch (RuntimeException e) {
                RESULTS.put(id, D.s(e.getMessage()));
                q.put("status", "failed");
            }
        });
        return ModelSql.ok(Collections.singletonMap("queryId", id));
    }

    @Override
    public EPDMDataResponse<List<Map<String, Object>>> getQueryStatus(EPDMDataRequest request) {
        List<Map<String, Object>> list = new ArrayList<>();
        QUERIES.values().forEach(q -> {
            // Copies are listed, so later status changes made by the running task don't alter the
            // returned maps.
            if (q.get("model").equals(D.s(request.getModel()))) list.add(new HashMap<>(q));
        });
        return ModelSql.ok(list);
    }

    @Override
    @SuppressWarnings("unchecked")
    public EPDMDataResponse<List<Map<String, Object>>> queryData(long queryId) {
        Object rows = RESULTS.get(queryId);
        if (rows instanceof List) return ModelSql.ok((List<Map<String, Object>>) rows);
        // Rows answer 200; no entry answers 400, which also covers a query still running; a stored
        // string is a failure message and answers 500.
        return new EPDMDataResponse<>(rows == null ? 400 : 500, rows == null ? ModelSql.err("查询%s不存在或未完成。", "DataModelServiceImpl_0", queryId).getMessage() : (String) rows);
    }

    // a page of the user's saved analysis (epdm_analysis: user, model number, selectfields, filters, diagramparam)
    @Override
    public QueryResultVo queryByAnalysisId(Long analysisId, Long userId, int pageNum, int size) {
        DynamicObject a = QueryServiceHelper.queryOne("epdm_analysis", "model,selectfields,filters,diagramparam",
                new QFilter[]{new QFilter("id", "=", analysisId), new QFilter("user", "=", userId)});
        // No analysis with this id owned by this user gives null rather than an error.
        if (a == null) return null;
        EPDMDataRequest r = new EPDMDataRequest();
        r.setModel(a.getString("model"));
        r.setSelectFields(a.getString("selectfields"));
        r.setFilters(JSON.parseArray(a.getString("filters"), EPDMFilter.class));
        // pageNum below 1 reads as page 1, and a size of 0 or less returns all rows, since
        // ModelSql.rows pages only for a positive size.
        r.setPage(pageNum);
        r.setSize(size);
        ModelSql s = sql(r);
        return new QueryResultVo(s.rows(r), s.cols(r), JSON.parseObject(a.getString("diagramparam")));
    }
}
