// Replacement for the EPM base library's id checks: 0 and null are "null".
package kd.epm.epbs.common.util;

public class IDUtils {

    public static boolean isNull(Long id) { return id == null || id == 0L; }

    public static boolean isNotNull(Long id) { return !isNull(id); }
}
