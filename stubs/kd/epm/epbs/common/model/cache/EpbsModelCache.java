// Replacement for the EPM base library's model cache: the business models of one EPM model, from epm_bizmodel.
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.model.bean.BizModelBean;

public class EpbsModelCache extends ModelCache {
    private final Long modelId;

    public EpbsModelCache(Long modelId) { this.modelId = modelId; }

    private BizModelBean load(String prop, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("epm_bizmodel",
                new QFilter[]{new QFilter(prop, "=", value), new QFilter("model", "=", modelId)});
        return row == null ? null : new BizModelBean(row);
    }

    @Override
    public BizModelBean getBizModelById(Long id) { return load("id", id); }

    @Override
    public BizModelBean getBizModelByCube(String cube) { return load("cube", cube); }
}
