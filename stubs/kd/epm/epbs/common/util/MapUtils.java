// Replacement for the EPM base library's map utilities.
package kd.epm.epbs.common.util;

import java.util.Map;

public class MapUtils {

    public static boolean isNotEmpty(Map<?, ?> m) { return m != null && !m.isEmpty(); }
}
