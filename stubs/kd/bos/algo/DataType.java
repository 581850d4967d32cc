// Stand-in for the host platform's algo field types.
package kd.bos.algo;

public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, DateType, BooleanType
}
