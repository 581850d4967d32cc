/*
 * Translates between main model ids and resource ids using the preset form's mainmodel and
 * datamodel columns. Both public lookups share one query routine and differ only in which column
 * is the key.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;

/**
 * 主模型与资源的对应（字段定义的 mainmodel / datamodel）
 */
public class DataModelPresetHelper {

    /** 主模型id -> 资源id */
    public static Map<Long, Long> getDataModelResMainIdMap(List<Long> mainIds) { return map(mainIds, "mainmodel", "datamodel"); }

    /** 资源id -> 主模型id */
    public static Map<Long, Long> getDataModelMainIdMap(List<Long> resIds) { return map(resIds, "datamodel", "mainmodel"); }

    /**
     * Queries preset rows whose from-column is in ids and whose datamodel is positive, then maps
     * from to to. Ids with no row are absent from the result, and when two rows share a from value
     * the later row wins.
     */
    private static Map<Long, Long> map(List<Long> ids, String from, String to) {
        Map<Long, Long> map = new HashMap<>();
        QFilter[] filters = {new QFilter(from, "in", ids), new QFilter("datamodel", ">", 0L)};
        for (DynamicObject p : QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), from + "," + to, filters)) {
            map.put(p.getLong(from), p.getLong(to));
        }
        return map;
    }
}
