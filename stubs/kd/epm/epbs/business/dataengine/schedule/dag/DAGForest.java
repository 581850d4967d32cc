// Replacement for the EPM base library's data-engine job graph; here it holds the top job.
package kd.epm.epbs.business.dataengine.schedule.dag;

import kd.epm.epbs.business.dataengine.schedule.bean.MDDQueryJobConfig;

public class DAGForest {
    private MDDQueryJobConfig top;

    public MDDQueryJobConfig getTop() { return top; }

    public void setTop(MDDQueryJobConfig top) { this.top = top; }
}
