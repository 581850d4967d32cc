/*
 * Starts a task's job through the integration server and receives the job's status callback. The
 * callback closes the running-status row that EtlRunningConfigService created, matching it by
 * deploy id.
 */
package kd.epm.epdm.business.etl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.IscServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.D;

/**
 * 集成服务：启动采集任务的作业，接收作业运行状态
 */
public class IscxService {

    /** 启动任务的作业，返回部署id */
    public long startWithParam(DynamicObject task, Map<String, Object> params) {
        // The task's own id is passed along with the params, and the long that comes back is the
        // deploy id that later ties callbacks to their running record.
        return IscServer.start(task.getLong("id"), params);
    }

    /** 作业运行状态回调：deployId, status, message */
    public Map<String, Object> callback(Map<String, Object> req) {
        Map<String, Object> result = new HashMap<>(4);
        long deployId = D.l(req.get("deployId"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle("epdm_etl_running_status", new QFilter[]{new QFilter("deployid", "=", deployId)});
        // An unknown deploy id is reported back as success false with a message rather than
        // thrown, and nothing is saved.
        if (row == null) {
            result.put("success", false);
            result.put("message", String.format(ResManager.loadKDString("部署id为%1$s的运行记录不存在。", "IscxService_0", "epm-epml-business", new Object[0]), req.get("deployId")));
            return result;
        }
        // Status and message are copied as the caller sends them, with no check against known
        // values, and the end time is stamped when the callback arrives.
        row.set("status", D.s(req.get("status")));
        row.set("message", D.s(req.get("message")));
        row.set("endtime", new Date());
        SaveServiceHelper.update(new DynamicObject[]{row});
        result.put("success", true);
        return result;
    }
}
