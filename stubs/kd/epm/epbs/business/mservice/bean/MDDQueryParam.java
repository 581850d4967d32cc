// Replacement for the EPM base library's multidimensional query parameter.
package kd.epm.epbs.business.mservice.bean;

import java.util.List;
import java.util.Map;

public class MDDQueryParam {
    // dimension number -> members
    private Map<String, List<String>> filters;
    // metric number -> operator and value, e.g. ">=100", "in 1,2"
    private Map<String, String> measureFilter;
    private List<String> group;
    private boolean mddx;

    public Map<String, List<String>> getFilters() { return filters; }

    public void setFilters(Map<String, List<String>> filters) { this.filters = filters; }

    public Map<String, String> getMeasureFilter() { return measureFilter; }

    public void setMeasureFilter(Map<String, String> measureFilter) { this.measureFilter = measureFilter; }

    public List<String> getGroup() { return group; }

    public void setGroup(List<String> group) { this.group = group; }

    public boolean isMddx() { return mddx; }

    public void setMddx(boolean mddx) { this.mddx = mddx; }
}
