/*
 * Reads, adds and deletes a main model's field definitions and keeps the physical table in step by
 * adding or dropping columns. It uses MainModelCreateServiceHelper for presets, routes, table
 * names, the live column list, the identifier check and column DDL, so the same naming and type
 * rules apply here.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;

/**
 * 主模型字段定义
 */
public class MainModelFieldServiceHelper {

    /** 字段定义；compatible 时另给旧接口的 number（= field） */
    public static List<Map<String, Object>> queryDetails(Long modelId, boolean compatible, List<String> cols) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject p : MainModelCreateServiceHelper.presets(modelId)) {
            Map<String, Object> m = EpdmDmPresetEnum.get().getMap(p);
            if (compatible) {
                // The legacy number key is added before filtering, so it survives only when cols
                // names it.
                m.put("number", m.get("field"));
            }
            if (cols != null && !cols.isEmpty()) {
                // A non-empty cols list keeps only the named keys, so cols [field] leaves each map
                // with just field. A null or empty list keeps every key.
                m.keySet().retainAll(cols);
            }
            list.add(m);
        }
        return list;
    }

    /** 新增字段定义；alter 且表已存在时加列 */
    public static DynamicObject[] add(Long modelId, String link, String dbRoute, List<Map<String, Object>> fields, boolean alter) {
        long res = MainModelCreateServiceHelper.resOf(modelId);
        // New rows are bound to the model's current resource id, and every field name is validated
        // before any row is saved.
        DynamicObject[] rows = fields.stream().map(f -> MainModelCreateServiceHelper.preset(modelId, res, f)).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(rows);
        if (alter) {
            DynamicObject model = MainModelCreateServiceHelper.model(modelId);
            DBRoute route = MainModelCreateServiceHelper.route(model, link, dbRoute);
            String table = MainModelCreateServiceHelper.table(model);
            Set<String> cols = MainModelCreateServiceHelper.columns(route, table);
            for (DynamicObject p : rows) {
                // Columns are added only to a table that exists and only for fields it lacks, and
                // each row's own defvalue becomes the DEFAULT.
                if (!cols.isEmpty() && !cols.contains(p.getString("field").toLowerCase())) {
                    DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN " + MainModelCreateServiceHelper.colDef(p, p.getString("defvalue")));
                }
            }
        }
        return rows;
    }

    /** 删除字段定义并删除表中的列 */
    public static void delete(Long modelId, String link, String dbRoute, Set<String> fields) {
        // Definition rows are deleted before the columns, and any field missing from the table is
        // skipped, so repeating a delete issues no DROP for it.
        delete(modelId, fields);
        DynamicObject model = MainModelCreateServiceHelper.model(modelId);
        DBRoute route = MainModelCreateServiceHelper.route(model, link, dbRoute);
        String table = MainModelCreateServiceHelper.table(model);
        Set<String> cols = MainModelCreateServiceHelper.columns(route, table);
        for (String f : fields) {
            if (cols.contains(f.toLowerCase())) {
                DB.execute(route, "ALTER TABLE " + table + " DROP COLUMN " + MainModelCreateServiceHelper.ident(f));
            }
        }
    }

    public static void delete(Long modelId, Set<String> fields) {
        // Deletes only this model's rows whose stored field value is in the set.
        DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{MainModelCreateServiceHelper.byModel(modelId), new QFilter("field", "in", fields)});
    }

    public static boolean noChanged(DynamicObject preset, Map<String, Object> row) {
        // Compares datatype as strings, length as ints and ispk as flags. Other properties, such
        // as name or default value, are ignored.
        return D.s(preset.get("datatype")).equals(D.s(row.get("datatype"))) && D.i(preset.get("length")) == D.i(row.get("length"))
                && D.x(preset.get("ispk")) == D.x(row.get("ispk"));
    }
}
