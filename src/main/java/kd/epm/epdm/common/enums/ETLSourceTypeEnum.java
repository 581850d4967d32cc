/*
 * Source types of a collection task, each paired with the code stored in the task's sourcetype
 * field.
 */
package kd.epm.epdm.common.enums;

/**
 * 采集任务来源类型
 */
public enum ETLSourceTypeEnum {
    TABLE("table"), ENTITY("entity");

    private final String number;

    ETLSourceTypeEnum(String number) { this.number = number; }

    public String getNumber() { return number; }
}
