/*
 * Shared engine for one integration scheme. The constructor loads the scheme, and `of` picks the
 * target implementation by targtype. clear removes the target slice. Each batch then runs dohand,
 * which maps source rows into converted rows and publishes an output message, followed by
 * doOutput, which writes those rows through the subclass and saves one trace per row. Subclasses
 * supply doClear and write, and may widen targetKeys or return a non-zero extModelId.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;

/**
 * 集成服务的公共部分：批次取数、成员转换、输出与数据溯源；各目标只实现自己的清除和写入
 */
public abstract class DIBaseIntegrationService {
    /**
     * Form ids for execution records, converted batch rows and trace rows; TRACE is public because
     * the trace lookup queries it.
     */
    static final String EXECUTE = "epdm_diexecute";
    static final String CONVERT = "epdm_diconvert";
    public static final String TRACE = "epdm_ditrace";
    protected final DIIntegrateContext ctx;
    protected final DynamicObject scheme;
    private BizModelBean bizModel;

    protected DIBaseIntegrationService(DIIntegrateContext ctx) {
        this.ctx = ctx;
        this.scheme = BusinessDataServiceHelper.loadSingle("epdm_discheme", new QFilter[]{new QFilter("id", "=", ctx.getScheme().getP1())});
    }

    /**
     * Any code other than "1", "2", "3" and "5" falls through to the entries service; a null code
     * throws from the switch.
     */
    static DIBaseIntegrationService of(String targtype, DIIntegrateContext ctx) {
        switch (targtype) {
            case "1": return new DIIntegrationService(ctx);
            case "2": return new DIExBcmIntegrationService(ctx);
            case "3": return new DIExIntegrationService(ctx);
            case "5": return new DITableIntegrationService(ctx);
            default: return new DIEntriesIntegrationService(ctx);
        }
    }

    /**
     * Built lazily per instance: the model cache is consulted once and the bean is reused by later
     * calls.
     */
    protected BizModelBean bizModel() {
        if (bizModel == null) {
            bizModel = EpbsModelCacheHelper.get(ctx.getModel().getP1()).getBizModelById(ctx.getBusModel().getP1());
        }
        return bizModel;
    }

    /** 目标能识别的维度/字段 */
    protected Set<String> targetKeys() {
        Set<String> keys = new HashSet<>();
        // Each mapping's tar_column may list several keys separated by commas, and every piece is
        // added.
        scheme.getDynamicObjectCollection("mappings").forEach(m -> keys.addAll(Arrays.asList(m.getString("tar_column").split(","))));
        return keys;
    }

    protected long extModelId() { return 0L; }

    /** 清除目标切片：只按目标能识别且给了成员的维度过滤 */
    void clear(Map<String, List<String>> slice) {
        // Drops dimensions with an empty member list or unknown to the target, e.g. {org:[A],
        // year:[]} becomes {org:[A]}; an empty result is still passed to doClear.
        Map<String, List<String>> filter = new HashMap<>();
        slice.forEach((k, v) -> {
            if (!v.isEmpty() && targetKeys().contains(k)) {
                filter.put(k, v);
            }
        });
        doClear(filter);
    }

    protected abstract void doClear(Map<String, List<String>> slice);

    protected abstract void write(Map<String, Object> row);

    /**
     * Count and batch reads both go through here, so they always hit the same source table.
     */
    private String srcSql(String select) {
        return "SELECT " + select + " FROM " + MainModelCreateServiceHelper.ident(scheme.getString("srctable"));
    }

    int countSource() {
        // Counted once, so the dispatcher can decide how many batches to publish.
        return D.i(DB.query(MainModelServiceHelper.getDBRoute(scheme.getString("srclink"), null), srcSql("COUNT(*) AS c")).get(0).get("c"));
    }

    /** 读一批抽取行，映射成目标成员写入转换表，再发出本批的输出消息 */
    public void dohand(Integer offset, String mark, Integer batchNumber) {
        // The execution id arrives through the context, so EXEID must be set before a batch runs.
        // params holds the dynamic parameter values the dispatcher saved on the execution record.
        DynamicObject exe = BusinessDataServiceHelper.loadSingle(EXECUTE, new QFilter[]{new QFilter("id", "=", ctx.getCustomParam(DIContextParam.EXEID))});
        Map<String, Object> params = (Map<String, Object>) exe.get("params");
        // Each member map is loaded at most once per batch and shared across rows and mappings.
        Map<Long, Map<String, List<Object>>> memberMaps = new HashMap<>();
        List<DynamicObject> converted = new ArrayList<>();
        // Ordering by fid keeps the LIMIT/OFFSET pages stable, so consecutive offsets cover each
        // row once while the table is unchanged.
        String sql = srcSql("*") + " ORDER BY fid LIMIT ? OFFSET ?";
        // batchNumber binds to LIMIT and offset binds to OFFSET, in that order.
        for (Map<String, Object> src : DB.query(MainModelServiceHelper.getDBRoute(scheme.getString("srclink"), null), sql, batchNumber, offset)) {
            HashMap<String, Object> row = new HashMap<>();
            for (DynamicObject m : scheme.getDynamicObjectCollection("mappings")) {
                List<Object> values;
                // Default-type mappings ignore the source row and use the fixed value, or a run
                // parameter when the value has the #{name} form.
                if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(m.getString("mappedtype"))) {
                    String fixed = m.getString("fixed_value");
                    // For "#{org}" the parameter name is org, and its value is split on commas,
                    // e.g. "A,B" gives [A, B].
                    values = fixed.startsWith("#{") ? Arrays.asList(D.s(params.get(fixed.substring(2, fixed.length() - 1))).split(","))
                            : Collections.singletonList(fixed);
                } else {
                    Object v = src.get(EPDMETLTaskHelper.getMidTableFieldName(scheme.getLong("task"), m.getString("src_column")));
                    long mapId = m.getLong("membermap");
                    // Without a member map the raw value is used. With one, the value's string
                    // form is looked up, and an unmapped value falls back to itself.
                    values = mapId == 0L ? Collections.singletonList(v)
                            : memberMaps.computeIfAbsent(mapId, DIMemberMapHelper.get()::loadMemberMap).getOrDefault(D.s(v), Collections.singletonList(v));
                }
                String[] cols = m.getString("tar_column").split(",");
                for (int i = 0; i < cols.length; i++) {
                    // Columns take values by position, and the last value repeats once values run
                    // out, e.g. columns a,b,c with [X, Y] give a=X, b=Y, c=Y.
                    row.put(cols[i].trim(), values.get(Math.min(i, values.size() - 1)));
                }
            }
            DynamicObject c = new DynamicObject(CONVERT);
            c.set("mark", mark);
            // The source fid is kept so doOutput can write it into the trace.
            c.set("sourceid", src.get("fid"));
            c.set("data", row);
            converted.add(c);
        }
        // All converted rows of the batch are saved before the output message is sent, so the
        // output step can find them by mark.
        SaveServiceHelper.save(converted.toArray(new DynamicObject[0]));
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("batchType", "output");
        paramMap.put("offset", offset);
        paramMap.put("batchNumber", batchNumber);
        paramMap.put("mark", mark);
        paramMap.put("convertTable", CONVERT);
        // The output message goes through the same dispatch path, with batchType "output" and the
        // name of the convert table to read.
        DIIntegrateDispatcher2.publish(ctx, scheme.getString("targtype"), paramMap);
    }

    /** 把本批转换行写入目标，并记录每个值的来源 */
    public void doOutput(Integer offset, String mark, Integer batchNumber, String convertTable) {
        // The dispatcher builds the mark from the execution id and offset, so only this batch's
        // converted rows are read and later deleted.
        QFilter[] filter = {new QFilter("mark", "=", mark)};
        List<DynamicObject> traces = new ArrayList<>();
        for (DynamicObject c : QueryServiceHelper.query(convertTable, "sourceid,data", filter)) {
            Map<String, Object> row = (Map<String, Object>) c.get("data");
            // Each row is written through the subclass with its own write call, before its trace
            // is built.
            write(row);
            DynamicObject t = new DynamicObject(TRACE);
            t.set("executeid", ctx.getCustomParam(DIContextParam.EXEID));
            t.set("sourceid", c.get("sourceid"));
            t.set("schemeid", ctx.getScheme().getP1());
            // Year and period come from the row when a mapping wrote that dimension, otherwise
            // from the first selected member.
            t.set("year", member(row, ctx.getYear()));
            t.set("period", member(row, ctx.getPeriod()));
            t.set("model", ctx.getModel().getP1());
            t.set("extmodel", extModelId());
            t.set("app", ctx.getApp());
            t.set("members", memberKey(row));
            traces.add(t);
        }
        // Traces are saved in one call after all writes, and only then are the converted rows
        // deleted; an exception in write leaves them in place.
        SaveServiceHelper.save(traces.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(convertTable, filter);
    }

    /**
     * Only the first entry of dim is examined. If the row has that key, its value wins; otherwise
     * the result is the first listed member, or "" when that list is empty. An empty dim also
     * gives "". E.g. dim {FY:[Y1]} with a row lacking FY yields "Y1".
     */
    private static String member(Map<String, Object> row, Map<String, List<String>> dim) {
        for (Map.Entry<String, List<String>> e : dim.entrySet()) {
            return row.containsKey(e.getKey()) ? D.s(row.get(e.getKey())) : e.getValue().isEmpty() ? "" : e.getValue().get(0);
        }
        return "";
    }

    /** 成员组合（度量值除外）的定位键 */
    public static String memberKey(Map<String, ?> members) {
        // The TreeMap sorts keys, so the same members in any order give the same key. Values are
        // stringified and the measure entry removed, e.g. {b=2, a=1} plus a measure gives "{a=1,
        // b=2}".
        TreeMap<String, String> key = new TreeMap<>();
        members.forEach((k, v) -> key.put(k, D.s(v)));
        key.remove(DimConstant.MEASURE_KEY);
        return key.toString();
    }
}
