// Stand-in for the integration server (ISC) that runs an ETL task's extraction job: records each started job and returns its id.
package kd.bos.isc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;

public class IscServer {
    /** deploy id -> {task, params} of each started job */
    public static final Map<Long, Map<String, Object>> JOBS = new ConcurrentHashMap<>();

    public static long start(long taskId, Map<String, Object> params) {
        long deployId = ID.genLongId();
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("task", taskId);
        job.put("params", params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params));
        JOBS.put(deployId, job);
        return deployId;
    }
}
