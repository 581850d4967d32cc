// Replacement for the EPM base library's value conversions (null-safe).
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class D {

    public static String s(Object o) { return o == null ? "" : o.toString(); }

    public static boolean x(Object o) { return o instanceof Boolean ? (Boolean) o : "true".equalsIgnoreCase(s(o)) || "1".equals(s(o)); }

    public static BigDecimal n(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        return s(o).trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s(o).trim());
    }

    public static int i(Object o) { return n(o).intValue(); }

    public static long l(Object o) { return n(o).longValue(); }

    public static Date toDate(String value, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
