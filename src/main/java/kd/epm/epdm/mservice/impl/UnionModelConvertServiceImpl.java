/*
 * Exposes two microservice operations that delegate straight to the helper returned by
 * IntegratedModeHelper.get(). One converts a union model from JSON with a variable configuration,
 * and the other fetches function environments for a data model id. Both return the helper's
 * responses unchanged.
 */
package kd.epm.epdm.mservice.impl;

import java.util.Map;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.mservice.UnionModelConvertService;

@SDKMsService
public class UnionModelConvertServiceImpl implements UnionModelConvertService {
    @Override
    public EPDMDataResponse<String> unionModelConvert(String json,String varcfg) {
        return IntegratedModeHelper.get().unionModelConvert(json,varcfg);
    }

    @Override
    public EPDMDataResponse<Map<String, FuncEnv>> getFuncEnv(String dataModelId) {
        return IntegratedModeHelper.get().getFuncEnvMicroService(dataModelId);
    }

}
