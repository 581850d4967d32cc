/*
 * Writes converted rows as new objects of the entity named by the scheme's tartable, and clears by
 * deleting entities that match every slice dimension.
 */
package kd.epm.epdm.business.di.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

/**
 * 集成到动态实体（目标数据模型编码即实体）
 */
public class DIEntriesIntegrationService extends DIBaseIntegrationService {

    public DIEntriesIntegrationService(DIIntegrateContext ctx) { super(ctx); }

    @Override
    protected void doClear(Map<String, List<String>> slice) {
        // Each slice entry becomes one in-filter on the property named like the dimension.
        DeleteServiceHelper.delete(scheme.getString("tartable"), slice.entrySet().stream()
                .map(e -> new QFilter(e.getKey(), "in", e.getValue())).toArray(QFilter[]::new));
    }

    @Override
    protected void write(Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(scheme.getString("tartable"));
        // Row keys are used directly as property names, and each row is saved with its own save
        // call.
        row.forEach(obj::set);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
