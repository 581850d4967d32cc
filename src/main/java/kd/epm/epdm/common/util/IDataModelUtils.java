/*
 * Writes one value into the named property of a DynamicObject row through its set method.
 */
package kd.epm.epdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class IDataModelUtils {

    public static void setValue(DynamicObject row, String prop, Object value) { row.set(prop, value); }
}
