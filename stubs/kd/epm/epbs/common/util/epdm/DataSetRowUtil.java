// Replacement for the EPM base library's data-set row helpers.
package kd.epm.epbs.common.util.epdm;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.database.RowMetaPlus;

public class DataSetRowUtil {

    public static DataType getObjectDataType(Object value) {
        if (value instanceof Integer) {
            return DataType.IntegerType;
        }
        if (value instanceof Long) {
            return DataType.LongType;
        }
        if (value instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (value instanceof Date) {
            return DataType.DateType;
        }
        return value instanceof Boolean ? DataType.BooleanType : DataType.StringType;
    }

    /** True when the row meets every filter; a field the row lacks reads as null. */
    public static boolean filter(Object[] values, List<QFilter> filters, RowMetaPlus meta) {
        return filters.stream().allMatch(f -> f.test(name -> {
            int i = meta.getFieldIndex(name);
            return i < 0 ? null : values[i];
        }));
    }
}
