// Replacement for the EPM base library's OLAP query builder: what a multidimensional query selects.
package kd.epm.epbs.business.olap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SQLBuilder {
    final int top;
    // true: a row's metric member m becomes column m holding the measure; false: Metric / measure columns stay
    final boolean pivot;
    final Map<String, List<String>> filters;

    public SQLBuilder(int top, boolean pivot, Map<String, List<String>> filters) {
        this.top = top;
        this.pivot = pivot;
        this.filters = filters == null ? Collections.emptyMap() : filters;
    }
}
