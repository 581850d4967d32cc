/*
 * Names where a task keeps its target mappings and tells whether the task reads an entity source.
 * The entries name and field names are fixed constants here, so the first two methods do not read
 * the task argument.
 */
package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.common.enums.ETLSourceTypeEnum;

/**
 * 采集任务的目标映射分录及其字段
 */
public class EtlMappingHelper {

    public static String getTarMappingEntriesName(DynamicObject task) { return "mapping_entries"; }

    /** 映射分录里逻辑字段（src_column、tar_column、fixed_value、mappedtype）的字段名 */
    public static String getTarMappingField(DynamicObject task, String name) { return name; }

    /** 实体来源的任务经中间表取数，字段名以中间表为准 */
    public static boolean isChangeMidView(DynamicObject task) {
        // Compares the task's sourcetype with the entity code, so any other value, including null,
        // gives false.
        return ETLSourceTypeEnum.ENTITY.getNumber().equals(task.getString("sourcetype"));
    }
}
