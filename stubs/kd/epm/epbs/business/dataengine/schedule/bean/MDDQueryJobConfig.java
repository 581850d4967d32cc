// Replacement for the EPM base library's multidimensional query job configuration (JSON-serializable).
package kd.epm.epbs.business.dataengine.schedule.bean;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class MDDQueryJobConfig {
    public Long modelId;
    public String cube;
    public boolean multiAndNotExt;
    public MDDQueryParam param;

    /** Describes a query of the business model's cube. */
    public void build(Long modelId, Long bizModelId, MDDQueryParam param) {
        BizModelBean bean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bean == null) {
            throw new KDBizException("Empty BizModelBean Error.");
        }
        this.modelId = modelId;
        this.cube = bean.getCube();
        this.multiAndNotExt = bean.isMultiAndNotExtModel();
        param.setMddx(bean.isMddx());
        this.param = param;
    }
}
