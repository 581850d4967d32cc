/*
 * Writes into the business model's cube, held as a list of row maps. Target keys are the business
 * model's dimensions. Clearing removes rows inside the slice, and writing adds the measure to a
 * matching cell or appends a new cell.
 */
package kd.epm.epdm.business.di.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

/**
 * 集成到 EPM 模型的多维库（业务模型的 cube）
 */
public class DIIntegrationService extends DIBaseIntegrationService {

    public DIIntegrationService(DIIntegrateContext ctx) { super(ctx); }

    private List<Map<String, Object>> cube() { return OlapConnection.cube(bizModel().getCube()); }

    @Override
    protected Set<String> targetKeys() { return bizModel().getBizModelDimMap().keySet(); }

    @Override
    protected void doClear(Map<String, List<String>> slice) {
        // A row is removed only when it matches every slice dimension; an empty slice matches
        // every row, so all rows are removed.
        cube().removeIf(r -> slice.entrySet().stream().allMatch(e -> e.getValue().contains(D.s(r.get(e.getKey())))));
    }

    /** 同一单元格的值累加 */
    @Override
    protected void write(Map<String, Object> row) {
        List<Map<String, Object>> cube = cube();
        String key = memberKey(row);
        // Locking the list makes the search and the append one step among writers that lock it, so
        // concurrent writes for the same cell add up instead of both appending.
        synchronized (cube) {
            for (Map<String, Object> cell : cube) {
                if (key.equals(memberKey(cell))) {
                    // E.g. a cell holding 10 and a row carrying 5 for the same members ends at 15.
                    cell.put(DimConstant.MEASURE_KEY, D.n(cell.get(DimConstant.MEASURE_KEY)).add(D.n(row.get(DimConstant.MEASURE_KEY))));
                    return;
                }
            }
            // A new cell copies the row and stores the measure in the numeric form D.n gives.
            Map<String, Object> cell = new HashMap<>(row);
            cell.put(DimConstant.MEASURE_KEY, D.n(row.get(DimConstant.MEASURE_KEY)));
            cube.add(cell);
        }
    }
}
