/*
 * Runs create, update and delete statements on main-model tables through ModelSql, and call wraps
 * each outcome in an EPDMDataResponse. Direct calls convert their parameter map to an
 * EPDMCUDRequest and execute at once. Prepared operations take two steps: createMultCUDid
 * validates each request and stores the list in the static CUDS map under a fresh id, then
 * updateMult replays every stored request against every batch parameter. Nothing here removes an
 * entry from CUDS.
 */
package kd.epm.epdm.mservice.impl;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.epm.epbs.business.mservice.*;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.mservice.DataModelCUDService;

// Create, update and delete on main models' rows; prepared operations (cud ids) are kept in memory
@SDKMsService
public class DataModelCUDServiceImpl implements DataModelCUDService {
    private static final Map<Long, List<EPDMCUDRequest>> CUDS = new ConcurrentHashMap<>();

    // a business error answers 400, any other error 500
    private static <T> EPDMDataResponse<T> call(Supplier<T> work) {
        // Errors raised through ModelSql.err are KDBizException and answer 400; any other
        // RuntimeException, for example a ClassCastException from data of the wrong shape, answers
        // 500; either way the exception's message is passed on.
        try {
            return ModelSql.ok(work.get());
        } catch (RuntimeException e) {
            return new EPDMDataResponse<>(e instanceof KDBizException ? 400 : 500, e.getMessage());
        }
    }

    /**
     * The ModelSql constructor looks the model up and throws when its number is unknown, so
     * building one also validates the request; no database route override is passed.
     */
    private static ModelSql sql(EPDMCUDRequest r) { return new ModelSql(r.getModel(), r.getLink(), null); }

    // params: model, link, data, filters
    private static EPDMDataResponse<Map<String, Object>> run(String action, Map<String, Object> params) {
        return call(() -> {
            // fastjson fills model, link and filters from the map; data is read straight from the
            // map so apply can take either one row map or a list of rows.
            EPDMCUDRequest r = new JSONObject(params).toJavaObject(EPDMCUDRequest.class);
            return Collections.singletonMap("count", sql(r).apply(action, params.get("data"), r.getFilters()));
        });
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) { return run("create", params); }

    @Override
    public EPDMDataResponse<Map<String, Object>> update(Map<String, Object> params) { return run("update", params); }

    @Override
    public EPDMDataResponse<Map<String, Object>> delete(Map<String, Object> params) { return run("delete", params); }

    @Override
    public EPDMDataResponse<Map<String, Object>> createCUDid(EPDMCUDRequest request) { return createMultCUDid(Collections.singletonList(request)); }

    @Override
    public EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> requests) {
        return call(() -> {
            // A request with an unknown model throws here, so a bad list fails before an id is
            // generated or anything is stored.
            requests.forEach(DataModelCUDServiceImpl::sql);
            long id = ID.genLongId();
            CUDS.put(id, requests);
            return Collections.singletonMap("cudId", id);
        });
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> updateMult(long cudId, List<EPDMBatchParam> params) {
        List<EPDMCUDRequest> requests = CUDS.get(cudId);
        if (requests == null) return new EPDMDataResponse<>(400, ModelSql.err("操作%s不存在。", "DataModelCUDServiceImpl_0", cudId).getMessage());
        return call(() -> {
            int n = 0;
            for (EPDMCUDRequest r : requests) {
                ModelSql s = sql(r);
                for (EPDMBatchParam p : params) {
                    // An act that is empty after D.s falls back to the stored request's action.
                    // With 2 stored requests and 3 params, 6 statements run and their row counts
                    // are summed into n.
                    n += s.apply(D.s(p.getAct()).isEmpty() ? r.getAction() : p.getAct(), p.getSets(), keys(r, p.getVars()));
                }
            }
            return Collections.singletonMap("count", n);
        });
    }

    // rows whose pkey columns equal vars; the prepared filters when there are no vars
    private static List<EPDMFilter> keys(EPDMCUDRequest r, Map<String, Object> vars) {
        if (vars == null || vars.isEmpty()) return r.getFilters();
        List<EPDMFilter> filters = new ArrayList<>();
        // Filter fields are the comma-separated pkey columns, or every var name when no pkey is
        // set; values are looked up by the trimmed name, so pkey "a, b" with vars {a=1, b=2} gives
        // a = 1 and b = 2, and a pkey column absent from vars gets a null value.
        for (String k : D.s(r.getPkey()).isEmpty() ? vars.keySet() : Arrays.asList(r.getPkey().split(","))) {
            EPDMFilter f = new EPDMFilter();
            f.setField(k);
            f.setValue(vars.get(k.trim()));
            filters.add(f);
        }
        return filters;
    }

    // runs each map's action in order; answers each result (code, message, data)
    @Override
    public EPDMDataResponse<List<Map<String, Object>>> actionMult(List<Map<String, Object>> params) {
        List<Map<String, Object>> results = new ArrayList<>();
        // Each map runs on its own through run, so a failing action is reported in its own entry
        // while later ones still run; the list is then wrapped with ok, code 200.
        params.forEach(p -> results.add((JSONObject) JSON.toJSON(run(D.s(p.get("action")), p))));
        return ModelSql.ok(results);
    }
}
