/*
 * Integrates into a physical table through SQL on the scheme's target link. Each dimension key
 * becomes a column: the bound business model's storage field when one exists, otherwise the key
 * itself. doClear issues one DELETE with an IN list per slice dimension, and write issues one
 * INSERT per row. Subclasses may swap the table name and the field model.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;

/**
 * 集成到目标数据模型的物理表；切片不涉及表字段时（普通表）整表重写
 */
public class DITableIntegrationService extends DIBaseIntegrationService {
    /**
     * Lazy cache of dimension code to storage field; it stays empty when there is no field model.
     */
    private Map<String, String> fields;

    public DITableIntegrationService(DIIntegrateContext ctx) { super(ctx); }

    protected DBRoute route() { return MainModelServiceHelper.getDBRoute(scheme.getString("tarlink"), null); }

    protected String table() { return scheme.getString("tartable"); }

    /** 维度存储字段所在的业务模型：绑定 EMR 的表取绑定的业务模型 */
    protected BizModelBean fieldModel() {
        long biz = scheme.getLong("emrbizmodel");
        // An emrbizmodel of 0 means there is no field model, so keys are used directly as column
        // names.
        return biz == 0L ? null : EpbsModelCacheHelper.get(scheme.getLong("emrmodel")).getBizModelById(biz);
    }

    /** 维度编码 -> 存储字段 */
    private Map<String, String> fields() {
        if (fields == null) {
            fields = new HashMap<>();
            BizModelBean model = fieldModel();
            if (model != null) {
                model.getBizModelDimMap().forEach((k, d) -> fields.put(k, d.getDbFieldName()));
            }
        }
        return fields;
    }

    /**
     * A key without a storage field is used as the column name unchanged.
     */
    private String column(String key) { return MainModelCreateServiceHelper.ident(fields().getOrDefault(key, key)); }

    @Override
    protected Set<String> targetKeys() {
        Set<String> keys = super.targetKeys();
        // Adds the field model's dimensions, so clear keeps slice dimensions that no mapping
        // names.
        keys.addAll(fields().keySet());
        return keys;
    }

    /**
     * Builds a placeholder list, e.g. 3 gives "?,?,?".
     */
    private static String marks(int n) { return String.join(",", Collections.nCopies(n, "?")); }

    @Override
    protected void doClear(Map<String, List<String>> slice) {
        // WHERE 1=1 lets every condition start with AND; an empty slice leaves no condition, so
        // every row of the table is deleted.
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(MainModelCreateServiceHelper.ident(table())).append(" WHERE 1=1");
        List<Object> params = new ArrayList<>();
        slice.forEach((k, v) -> {
            // E.g. org [A, B] adds AND <org column> IN (?,?) and binds A then B, keeping
            // placeholders and parameters in the same order.
            sql.append(" AND ").append(column(k)).append(" IN (").append(marks(v.size())).append(')');
            params.addAll(v);
        });
        DB.execute(route(), sql.toString(), params.toArray());
    }

    @Override
    protected void write(Map<String, Object> row) {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Columns and values are collected in the same pass, so their positions line up.
        row.forEach((k, v) -> {
            cols.add(column(k));
            values.add(v);
        });
        DB.execute(route(), "INSERT INTO " + MainModelCreateServiceHelper.ident(table()) + " (" + String.join(",", cols) + ") VALUES (" + marks(cols.size()) + ")", values.toArray());
    }
}
