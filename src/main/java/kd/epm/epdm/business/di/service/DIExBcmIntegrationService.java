/*
 * Reuses DIIntegrationService's cube clearing and summing write without changes.
 */
package kd.epm.epdm.business.di.service;

import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

/**
 * 集成到合并模型的多维库，写法同 EPM 模型
 */
public class DIExBcmIntegrationService extends DIIntegrationService {

    public DIExBcmIntegrationService(DIIntegrateContext ctx) { super(ctx); }
}
