/*
 * Table integration that takes its table name from the business model record and its column names
 * from that model's dimension storage fields. Its traces carry the business model id as the
 * extension model id.
 */
package kd.epm.epdm.business.di.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

/**
 * 集成到扩展模型的表：表名取业务模型的 table，维度写入其存储字段
 */
public class DIExIntegrationService extends DITableIntegrationService {

    public DIExIntegrationService(DIIntegrateContext ctx) { super(ctx); }

    @Override
    protected String table() {
        // This query runs again on every call, which means once per doClear and once per written
        // row.
        return QueryServiceHelper.queryOne("epm_bizmodel", "table", new QFilter[]{new QFilter("id", "=", ctx.getBusModel().getP1())}).getString("table");
    }

    @Override
    protected BizModelBean fieldModel() { return bizModel(); }

    @Override
    protected long extModelId() { return ctx.getBusModel().getP1(); }
}
