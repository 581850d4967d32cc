// Replacement for the EPM base library's data-engine job types.
package kd.epm.epbs.business.dataengine.enums.schedule;

public enum JobTypeEnum {
    QUERY
}
