/*
 * Finds where a member combination's value last came from. It filters trace rows by model,
 * extension model, the key built by DIBaseIntegrationService.memberKey and, optionally, app, then
 * wraps the newest row in a DataTraceFrom.
 */
package kd.epm.epdm.business.di.datatrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.di.service.DIBaseIntegrationService;

/**
 * 数据溯源：成员组合在模型中最近一次集成写入的来源
 */
public class DataTrace2FromService {
    private final long modelId;
    private final long extModelId;
    private final String app;

    public DataTrace2FromService(long modelId, long extModelId, String app) {
        this.modelId = modelId;
        this.extModelId = extModelId;
        this.app = app;
    }

    public DataTraceFrom queryDataTraceFrom(Map<String, String> memberMap) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("extmodel", "=", extModelId));
        // This key must be built the same way as when traces are written, so the measure entry is
        // ignored and member order does not matter.
        filters.add(new QFilter("members", "=", DIBaseIntegrationService.memberKey(memberMap)));
        // A null app matches traces from any app.
        if (app != null) {
            filters.add(new QFilter("app", "=", app));
        }
        // Sorting by descending id with a limit of one picks the most recently saved trace; no
        // match returns null.
        DynamicObjectCollection rows = QueryServiceHelper.query(DIBaseIntegrationService.TRACE, "executeid,sourceid,schemeid,period,year",
                filters.toArray(new QFilter[0]), "id desc", 1);
        return rows.isEmpty() ? null : new DataTraceFrom(rows.get(0));
    }
}
