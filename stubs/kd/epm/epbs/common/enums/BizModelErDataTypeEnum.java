// Replacement for the EPM base library's data types of business-model dimensions, with their database types.
package kd.epm.epbs.common.enums;

public enum BizModelErDataTypeEnum {
    TEXT(DbType.STRING), INTEGER(DbType.INTEGER), LONG(DbType.LONG), DECIMAL(DbType.DECIMAL), DATE(DbType.DATETIME), BOOLEAN(DbType.BOOLEAN);

    public enum DbType { STRING, INTEGER, LONG, DECIMAL, BIGDECIMAL, DATETIME, BOOLEAN }

    private final DbType dbType;

    BizModelErDataTypeEnum(DbType dbType) { this.dbType = dbType; }

    public DbType getDbFieldDateTypeEnum() { return dbType; }

    /** The type of that name; TEXT for an empty or unknown name. */
    public static BizModelErDataTypeEnum of(String name) {
        for (BizModelErDataTypeEnum t : values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return TEXT;
    }
}
