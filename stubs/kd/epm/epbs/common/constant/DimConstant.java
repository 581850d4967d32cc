// Replacement for the EPM base library's dimension constants.
package kd.epm.epbs.common.constant;

public interface DimConstant {
    /** The column of a cube row that holds its measure value. */
    String MEASURE_KEY = "measure";
}
