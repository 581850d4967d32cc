// Replacement for the EPM base library's data-engine callback, run when a job has finished.
package kd.epm.epbs.business.dataengine.schedule;

import java.util.Map;

import kd.bos.algo.Output;

public interface JobCallback {
    void onFinished(JobSession session, Map<String, Output> outputs);
}
