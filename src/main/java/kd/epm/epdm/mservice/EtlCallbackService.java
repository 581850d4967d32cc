/*
 * Exposes a microservice entry point that passes a running-status callback request to a new
 * IscxService and returns its result map unchanged.
 */
package kd.epm.epdm.mservice;

import java.util.Map;

import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epdm.business.etl.IscxService;

@SDKMsService
public class EtlCallbackService {

    public Map<String, Object> iscxRunningStatus(Map<String, Object> req) {
       IscxService iscxService = new IscxService();
       return iscxService.callback(req);
    }
}
