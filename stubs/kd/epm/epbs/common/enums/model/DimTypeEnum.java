// Replacement for the EPM base library's dimension types (epm_bizmodel dims.dimtype).
package kd.epm.epbs.common.enums.model;

public enum DimTypeEnum {
    Entity, Year, Period
}
