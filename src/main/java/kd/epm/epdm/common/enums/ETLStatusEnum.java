/*
 * Lifecycle states of a collection task, each with a stored code and a display name.
 */
package kd.epm.epdm.common.enums;

/**
 * 采集任务状态
 */
public enum ETLStatusEnum {
    Draft("draft", "草稿"), Deployed("deployed", "已部署"), Enabled("enabled", "已启用");

    private final String number;
    private final String name;

    ETLStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() { return number; }

    public String getName() { return name; }

    /** 未知状态按草稿处理 */
    public static ETLStatusEnum getByNumber(String number) {
        // Codes are matched exactly and case-sensitively, so null, unknown codes and differently
        // cased codes such as Enabled all map to Draft.
        for (ETLStatusEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return Draft;
    }
}
