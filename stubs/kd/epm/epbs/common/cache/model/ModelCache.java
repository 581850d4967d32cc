// Replacement for the EPM base library's model cache (implemented by EpbsModelCache).
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.model.bean.AbstractBizModelBean;

public abstract class ModelCache {
    public abstract AbstractBizModelBean getBizModelById(Long id);

    public abstract AbstractBizModelBean getBizModelByCube(String cube);
}
