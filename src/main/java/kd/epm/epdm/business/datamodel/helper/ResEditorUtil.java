/*
 * Creates or refreshes an epdm_dm resource from a physical table. buildResModel reads the table's
 * columns, passes them through res together with the main model's preset field definitions, copies
 * descriptive values from the main model and saves. res reuses the resource bound through
 * DataModelPresetHelper unless asked to add, and clears and rebuilds its field entries every time.
 * updateResource patches name and catalog on an existing resource.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;

/**
 * 数据模型资源（epdm_dm）的建立与维护
 */
public class ResEditorUtil {

    /** 由物理表建立或更新资源；无表时返回 error */
    public static List<Map<String, Object>> buildResModel(DynamicObject cfg, String table, DynamicObject dm) {
        // Anything after an @ is dropped and the rest lowercased for the column lookup, e.g.
        // "T_Sales@x" becomes "t_sales"; the full table string is still stored on the resource
        // below.
        String plain = table.split("@")[0].toLowerCase();
        // With a config the link is its number; without one it falls back to the main model's
        // databaselink, but the route below is then built from null.
        String link = cfg == null ? dm.getString("databaselink") : cfg.getString("number");
        DBRoute route = MainModelServiceHelper.getDBRoute(cfg == null ? null : link, null);
        Set<String> cols = MainModelCreateServiceHelper.columns(route, plain);
        Map<String, Object> map = new HashMap<>(4);
        // An empty column set is treated as a missing table: the caller gets a single-element list
        // holding only an error message, and nothing is saved.
        if (cols.isEmpty()) {
            map.put("error", String.format(ResManager.loadKDString("数据表%s不存在。", "ResEditorUtil_1", "epm-epml-business", new Object[0]), plain));
            return Collections.singletonList(map);
        }
        long mainId = dm.getLong("id");
        Map<String, DynamicObject> presets = new HashMap<>();
        // Preset field names are lowercased, so a lookup by column name only hits when the column
        // name is lowercase too.
        MainModelCreateServiceHelper.presets(mainId).forEach(p -> presets.put(p.getString("field").toLowerCase(), p));
        // isAdd is false here, so an existing bound resource is reused and its fields are
        // replaced.
        DynamicObject res = res(mainId, false, ResourceTypeEnum.Table.getCode(), cols, presets);
        res.set("number", dm.getString("number"));
        res.set("name", dm.get("name"));
        res.set("table", table);
        res.set("link", link);
        res.set("catalog", dm.getLong("catalog"));
        res.set("remark", dm.get("remark"));
        SaveServiceHelper.save(new DynamicObject[]{res});
        // The success result mirrors the error case: a single map, here holding id, number and
        // table.
        map.put("id", res.getLong("id"));
        map.put("number", res.getString("number"));
        map.put("table", table);
        return Collections.singletonList(map);
    }

    /** 模型的资源（isAdd 或未绑定时新建），按 cols 重建字段 */
    public static DynamicObject res(long mainId, boolean isAdd, String type, Collection<String> cols, Map<String, DynamicObject> presets) {
        // Finds the resource bound to this main model; when isAdd is true or no binding exists, a
        // new epdm_dm object is created instead.
        Long resId = isAdd ? null : DataModelPresetHelper.getDataModelResMainIdMap(Collections.singletonList(mainId)).get(mainId);
        DynamicObject res = resId == null ? null : BusinessDataServiceHelper.loadSingle(resId, "epdm_dm");
        if (res == null) {
            res = new DynamicObject("epdm_dm");
        }
        DynamicObject t = new DynamicObject("type");
        // The type id is the enum position plus one, so the first ResourceTypeEnum constant gets
        // id 1.
        t.set("id", ResourceTypeEnum.get(type).ordinal() + 1L);
        t.set("number", type);
        res.set("type", t);
        DynamicObjectCollection fields = res.getDynamicObjectCollection("fields");
        // Old fields are dropped so the collection ends with exactly one entry per column, in cols
        // order.
        fields.clear();
        for (String c : cols) {
            DynamicObject f = fields.addNew(), p = presets.get(c);
            f.set("field", c);
            for (String k : new String[]{"name", "datatype", "length", "ispk"}) {
                // A column without a preset gets null name, datatype, length and ispk.
                f.set(k, p == null ? null : p.get(k));
            }
        }
        return res;
    }

    /**
     * Loads the resource, overwrites only the non-null arguments and saves; a null name or catalog
     * leaves the stored value unchanged.
     */
    public static void updateResource(Long resId, Object name, Long catalog) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(resId, "epdm_dm");
        if (name != null) {
            res.set("name", name);
        }
        if (catalog != null) {
            res.set("catalog", catalog);
        }
        SaveServiceHelper.save(new DynamicObject[]{res});
    }
}
