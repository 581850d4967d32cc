// Replacement for the EPM base library's model cache access.
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ModelCacheHelper {

    public static ModelCache get(Long modelId) { return EpbsModelCacheHelper.get(modelId); }
}
