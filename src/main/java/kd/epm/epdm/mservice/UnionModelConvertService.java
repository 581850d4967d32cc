package kd.epm.epdm.mservice;

import java.util.Map;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

/** Union models: variable substitution in their JSON, and the data-engine environments of data models. */
public interface UnionModelConvertService {
    EPDMDataResponse<String> unionModelConvert(String json, String varcfg);

    EPDMDataResponse<Map<String, FuncEnv>> getFuncEnv(String dataModelId);
}
