// Replacement for the EPM base library's data-engine job factory.
package kd.epm.epbs.business.dataengine.schedule;

import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;

public class JobWrapperFactory {

    // QUERY is the only job type
    public static JobWrapper factory(JobTypeEnum type) { return new JobWrapper(); }
}
