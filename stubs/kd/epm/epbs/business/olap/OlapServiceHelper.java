// Replacement for the EPM base library's OLAP access over the host's in-memory cubes.
package kd.epm.epbs.business.olap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.olap.bean.MDResultSetMetaData;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.util.D;

public class OlapServiceHelper {
    // the cube dimension that holds a row's metric member
    private static final String METRIC = "Metric";

    /** null when the model has no business model on that cube. */
    public static OlapConnection getOlapConnection(String cube, Long modelId) {
        return ModelCacheHelper.get(modelId).getBizModelByCube(cube) == null ? null : new OlapConnection(cube);
    }

    /** The cube rows the filters select, summed by the group dimensions (all dimensions without a group), at most top rows when top > 0. */
    public static MDResultSetReader queryDataReaderWidthVirtualDim(SQLBuilder sql, Set<String> group, OlapConnection conn, Map<String, Object> virtualDims) {
        Map<Map<String, Object>, Map<String, Object>> sums = new LinkedHashMap<>();
        for (Map<String, Object> r : new ArrayList<>(OlapConnection.cube(conn.getCube()))) {
            if (!sql.filters.entrySet().stream().allMatch(f -> new QFilter(f.getKey(), "in", f.getValue()).test(r::get))) {
                continue;
            }
            Map<String, Object> dims = new LinkedHashMap<>(r);
            BigDecimal measure = D.n(dims.remove(DimConstant.MEASURE_KEY));
            String col = sql.pivot ? D.s(dims.remove(METRIC)) : DimConstant.MEASURE_KEY;
            if (!group.isEmpty()) {
                dims.keySet().removeIf(d -> !group.contains(d) && !METRIC.equals(d));
            }
            sums.computeIfAbsent(dims, LinkedHashMap::new).merge(col, measure, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
        }
        Set<String> cols = new LinkedHashSet<>();
        sums.values().forEach(s -> cols.addAll(s.keySet()));
        MDResultSetMetaData meta = new MDResultSetMetaData(new ArrayList<>(cols));
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> s : sums.values()) {
            if (sql.top > 0 && rows.size() >= sql.top) {
                break;
            }
            rows.add(new Row(meta, cols.stream().map(s::get).toArray()));
        }
        return new MDResultSetReader(rows);
    }
}
