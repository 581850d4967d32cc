// Replacement for the EPM base library's data-model resource types.
package kd.epm.epbs.common.enums.epdm;

public enum ResourceTypeEnum {
    Table("DataModel.Table"), Entity("DataModel.Entity"), DataStruct("DataModel.Struct"), DataComb("DataModel.Comb");

    private final String code;

    ResourceTypeEnum(String code) { this.code = code; }

    public String getCode() { return code; }

    public static ResourceTypeEnum get(String code) {
        for (ResourceTypeEnum t : values()) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return null;
    }
}
