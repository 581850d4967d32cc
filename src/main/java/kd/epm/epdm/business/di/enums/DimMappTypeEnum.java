/*
 * Mapping types; the code "2" makes a mapping use a fixed target value.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 维度映射类型
 */
public enum DimMappTypeEnum {
    TARGET_DEFAULT("2");

    private final String code;

    DimMappTypeEnum(String code) { this.code = code; }

    public String getCode() { return code; }
}
