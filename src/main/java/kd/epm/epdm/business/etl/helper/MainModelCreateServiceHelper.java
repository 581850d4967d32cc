/*
 * Manages main data models, their field definitions (preset rows) and the physical tables behind
 * them. saveModel stores the model and then its presets. createTable, hasData and dropTable
 * resolve a DB route from the link and route key, and createTable and hasData also read the live
 * column list from information_schema. createTable builds its column DDL from preset rows through
 * colDef. Table and field names pass through ident before they are joined into SQL. Preset rows
 * carry both the main model id and the resource data model id from resOf, and
 * updateDmPresetDataModelId and iscReverse later rebind that resource id.
 */
package kd.epm.epdm.business.etl.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;

/**
 * 主模型：模型、字段定义与物理表
 */
public class MainModelCreateServiceHelper {
    /**
     * Form ids of the main model and its field definition rows, read once when the class loads.
     */
    static final String FORM = EpdmDatamodelEnum.getFormId(), PRESET = EpdmDmPresetEnum.getFormId();
    /**
     * Properties copied from each detail map into a preset row; any other keys in the map are
     * ignored.
     */
    private static final String[] PRESET_PROPS = {"field", "name", "datatype", "length", "ispk", "label", "defvalue"};

    public static boolean exists(String number) { return QueryServiceHelper.exists(FORM, byNumber(number)); }

    public static DynamicObject getDataModel(String number) { return BusinessDataServiceHelper.loadSingle(FORM, byNumber(number)); }

    private static QFilter[] byNumber(String number) { return new QFilter[]{new QFilter("number", "=", number)}; }

    static QFilter byModel(long modelId) { return new QFilter("mainmodel", "=", modelId); }

    static DynamicObject model(long modelId) { return BusinessDataServiceHelper.loadSingle(modelId, FORM); }

    public static DynamicObject saveModel(Map<String, Object> params) {
        DynamicObject m = new DynamicObject(FORM);
        // Only these keys are copied from params, and a key that is missing is set to null.
        for (String k : new String[]{"number", "name", "type", "table", "remark", "catalog", "appid", "databaselink"}) {
            m.set(k, params.get(k));
        }
        // Without an explicit table, the name is derived from the number: it is lowercased and
        // non-word characters become underscores, so Sales-01 gives t_sales_01.
        if (StringUtils.isEmpty(m.getString("table"))) {
            m.set("table", "t_" + m.getString("number").toLowerCase().replaceAll("\\W", "_"));
        }
        // The model starts with no physical table, and createTable sets this flag once it has run
        // its DDL.
        m.set("tableexists", false);
        SaveServiceHelper.save(new DynamicObject[]{m});
        // Preset rows are keyed by the model's id, so the model is saved before them.
        saveDmPreset(m, params);
        return m;
    }

    /** 以 details 替换字段定义，保留资源绑定 */
    public static void saveDmPreset(DynamicObject dm, Map<String, Object> params) {
        // The resource id is looked up before the delete, so the new rows keep the model's
        // existing binding.
        long id = dm.getLong("id"), res = resOf(id);
        // All existing presets of the model are removed first. A details list then becomes the
        // complete new set, and without a details key the model is left with no presets.
        DeleteServiceHelper.delete(PRESET, new QFilter[]{byModel(id)});
        // The link is updated only when the caller passes one, so a null keeps the stored link.
        if (params.get("databaselink") != null) {
            dm.set("databaselink", params.get("databaselink"));
            SaveServiceHelper.save(new DynamicObject[]{dm});
        }
        List<Map<String, Object>> details = (List<Map<String, Object>>) params.get("details");
        if (details != null) {
            SaveServiceHelper.save(details.stream().map(r -> preset(id, res, r)).toArray(DynamicObject[]::new));
        }
    }

    /**
     * Maps the main model id to its resource data model id through DataModelPresetHelper, and D.l
     * turns the map lookup into a long.
     */
    static long resOf(long modelId) { return D.l(DataModelPresetHelper.getDataModelResMainIdMap(Collections.singletonList(modelId)).get(modelId)); }

    static DynamicObject preset(long modelId, long res, Map<String, Object> row) {
        DynamicObject p = new DynamicObject(PRESET);
        p.set("mainmodel", modelId);
        p.set("datamodel", res);
        for (String k : PRESET_PROPS) {
            p.set(k, row.get(k));
        }
        // Validates the field name and throws KDBizException for an illegal one before the row is
        // saved, because this name later becomes a column in DDL.
        ident(p.getString("field"));
        return p;
    }

    public static DynamicObjectCollection presets(long modelId) {
        // Rows are ordered by id, which is also the order columns appear in CREATE TABLE.
        return QueryServiceHelper.query(PRESET, EpdmDmPresetEnum.get().selectFields(), new QFilter[]{byModel(modelId)}, "id");
    }

    /** 建表；表已存在时仅 DDLCkByTable 下补列 */
    public static void createTable(long modelId, String link, String dbRoute, Map<String, String> defVals) {
        DynamicObject model = model(modelId);
        DBRoute route = route(model, link, dbRoute);
        String table = table(model);
        // An empty column set means the table does not yet exist in the current schema.
        Set<String> cols = columns(route, table);
        List<String> defs = new ArrayList<>();
        for (DynamicObject p : presets(modelId)) {
            // Only presets with no matching column (compared in lower case) produce a definition,
            // and their default value is looked up by the field name as given.
            if (!cols.contains(p.getString("field").toLowerCase())) {
                defs.add(colDef(p, defVals == null ? null : defVals.get(p.getString("field"))));
            }
        }
        // A missing table is created with all definitions. An existing table gets ADD COLUMN
        // statements only when the thread cache flag DDLCkByTable is set, and otherwise it is not
        // altered.
        if (cols.isEmpty()) {
            DB.execute(route, "CREATE TABLE " + table + " (" + String.join(", ", defs) + ")");
        } else if (D.x(ThreadCache.get("DDLCkByTable"))) {
            defs.forEach(d -> DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN " + d));
        }
        // tableexists is set to true even when an existing table was left unaltered.
        model.set("tableexists", true);
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    public static int hasData(long modelId, Object unused, String link, String dbRoute) {
        DynamicObject model = model(modelId);
        DBRoute route = route(model, link, dbRoute);
        String table = table(model);
        // Returns 0 without counting when the table has no columns, so COUNT only runs against a
        // table that exists.
        return columns(route, table).isEmpty() ? 0 : D.i(DB.query(route, "SELECT COUNT(*) c FROM " + table).get(0).get("c"));
    }

    public static void dropTable(String table, String link, String dbRoute) {
        // The name is validated first, and IF EXISTS makes dropping an absent table a no-op.
        DB.execute(MainModelServiceHelper.getDBRoute(link, dbRoute), "DROP TABLE IF EXISTS " + ident(table));
    }

    /** 模型的物理表名，去掉 @ 后缀 */
    static String table(DynamicObject model) { return ident(model.getString("table").split("@")[0]); }

    /**
     * The @ suffix carries the default route key and matches the part that table() cuts off.
     */
    public static String getTableNameSuffix() { return "@" + EPDMConstant.getDBRoute().getRouteKey(); }

    static DBRoute route(DynamicObject model, String link, String dbRoute) {
        // An explicit link takes priority, and an empty one falls back to the model's
        // databaselink.
        return MainModelServiceHelper.getDBRoute(StringUtils.isEmpty(link) ? model.getString("databaselink") : link, dbRoute);
    }

    /** 表的列（小写）；无表时为空 */
    public static Set<String> columns(DBRoute route, String table) {
        Set<String> cols = new LinkedHashSet<>();
        // The table name is matched in lower case within the connection's current schema, so
        // tables in other schemas are not seen. Columns come back in definition order.
        DB.query(route, "SELECT column_name FROM information_schema.columns WHERE table_schema = CURRENT_SCHEMA AND table_name = ? ORDER BY ordinal_position",
                table.toLowerCase()).forEach(r -> cols.add(D.s(r.get("column_name")).toLowerCase()));
        return cols;
    }

    public static String ident(String name) {
        // A valid name starts with a letter or underscore, followed by letters, digits or
        // underscores. Null, empty names and names with spaces, dots or @ (such as t_sales@r1) are
        // rejected with KDBizException.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new KDBizException(String.format(ResManager.loadKDString("名称%s不合法。", "MainModelCreateServiceHelper_1", "epm-epml-business", new Object[0]), name));
        }
        // The name is returned lowercased, so Amount and amount refer to the same column.
        return name.toLowerCase();
    }

    /** 列定义；DDL 不接受参数，默认值按类型写为字面量 */
    static String colDef(DynamicObject p, String defVal) {
        // The type is chosen by substring match on the lowercased datatype, checked in this order:
        // long or bigint (before int, so bigint is not read as INT), then int, then decimal-like
        // names, then date or time, then bool, and text for anything else.
        String t = D.s(p.get("datatype")).toLowerCase(), type;
        int len = D.i(p.get("length"));
        if (t.contains("long") || t.contains("bigint")) {
            type = "BIGINT";
        } else if (t.contains("int")) {
            type = "INT";
        } else if (t.contains("dec") || t.contains("num") || t.contains("amount")) {
            // Decimal precision is at least 23 with scale 10, so length 0 gives DECIMAL(23,10) and
            // length 30 gives DECIMAL(30,10).
            type = "DECIMAL(" + Math.max(len, 23) + ",10)";
        } else if (t.contains("date") || t.contains("time")) {
            type = "TIMESTAMP";
        } else if (t.contains("bool")) {
            type = "BOOLEAN";
        } else {
            // Text without a positive length defaults to VARCHAR(255).
            type = "VARCHAR(" + (len > 0 ? len : 255) + ")";
        }
        // Numeric defaults are reparsed with BigDecimal and written bare, so 1e2 gives 100 and a
        // non-number throws NumberFormatException. Every other default is quoted with single
        // quotes doubled, so it's becomes 'it''s'.
        String def = StringUtils.isEmpty(defVal) ? "" : " DEFAULT "
                + (type.matches("INT|BIGINT|DECIMAL.*") ? new BigDecimal(defVal.trim()).toPlainString() : "'" + defVal.replace("'", "''") + "'");
        return ident(p.getString("field")) + " " + type + def;
    }

    public static void updateDmPresetDataModelId(Long modelId, Long resId) {
        // Loads every preset of the model and points each one's datamodel at the given resource
        // id.
        DynamicObject[] rows = BusinessDataServiceHelper.load(PRESET, null, new QFilter[]{byModel(modelId)});
        for (DynamicObject p : rows) {
            p.set("datamodel", resId);
        }
        SaveServiceHelper.save(rows);
    }

    public static void updateDmPresetDataByCk(DynamicObject dm, Long resId, String link) {
        updateDmPresetDataModelId(dm.getLong("id"), resId);
        // Presets are rebound first, and then the resource row records the link.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(resId, "epdm_dm");
        res.set("link", link);
        SaveServiceHelper.save(new DynamicObject[]{res});
    }

    /** ISC 访问列表登记表 */
    public static void updateIscAclTable(String table) {
        QFilter[] f = {new QFilter("table", "=", table)};
        // The table is registered only once, and an existing entry is left as it is.
        if (!QueryServiceHelper.exists("iscx_acl_table", f)) {
            DynamicObject row = new DynamicObject("iscx_acl_table");
            row.set("table", table);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** 无表模型：按字段定义建立或更新资源并绑定 */
    public static void iscReverse(boolean isAdd, String tableName, Object name, DynamicObject catalog, String resType, String remark,
                                  DynamicObjectCollection presets, long mainId, boolean unused, String app, long id2) {
        Map<String, DynamicObject> byField = new LinkedHashMap<>();
        // Presets are keyed by lowercased field name, so if two names match after lowercasing, the
        // later row replaces the earlier one.
        presets.forEach(p -> byField.put(p.getString("field").toLowerCase(), p));
        DynamicObject model = model(mainId);
        DynamicObject res = ResEditorUtil.res(mainId, isAdd, resType, byField.keySet(), byField);
        // Number and link are taken from the main model, so the resource follows the model's
        // current values.
        res.set("number", model.getString("number"));
        res.set("name", name);
        res.set("table", tableName);
        res.set("link", model.getString("databaselink"));
        // A missing catalog is stored as id 0.
        res.set("catalog", catalog == null ? 0L : catalog.getLong("id"));
        res.set("remark", remark);
        SaveServiceHelper.save(new DynamicObject[]{res});
        // After the save the resource id is known, and every preset of the main model is rebound
        // to it.
        updateDmPresetDataModelId(mainId, res.getLong("id"));
    }

    public static void updateModel(Long modelId, Object name, Long catalog, Consumer<DynamicObject> consumer) {
        DynamicObject m = model(modelId);
        // A null name or catalog leaves that value unchanged. The consumer runs last, so its
        // changes win, and a null consumer throws.
        if (name != null) {
            m.set("name", name);
        }
        if (catalog != null) {
            m.set("catalog", catalog);
        }
        consumer.accept(m);
        SaveServiceHelper.save(new DynamicObject[]{m});
    }
}
