// Stand-in for the host platform's algo output that a job writes a data set to.
package kd.bos.algo.output;

import kd.bos.algo.Output;

public class DataSetOutput implements Output {
    private final String id;

    public DataSetOutput(String id) { this.id = id; }

    public String getId() { return id; }
}
