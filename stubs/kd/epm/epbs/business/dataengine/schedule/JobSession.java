// Replacement for the EPM base library's data-engine session: the data sets a job wrote, by output id.
package kd.epm.epbs.business.dataengine.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;

public class JobSession {
    private final Map<String, DataSet> dataSets = new HashMap<>();

    void put(String id, DataSet dataSet) { dataSets.put(id, dataSet); }

    public DataSet readDataSet(String id) { return dataSets.get(id); }
}
