/*
 * Records the start of a collection task run as a new running-status row. IscxService.callback
 * later finds that row by its deploy id and completes it.
 */
package kd.epm.epdm.business.etl;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;

/**
 * 采集任务运行记录
 */
public class EtlRunningConfigService {

    public void saveRunningStatus(long taskId, long deployId, List<RunningConfig.Param> params, String remark) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
        row.set("task", taskId);
        row.set("deployid", deployId);
        // Parameters are stored as a JSON array string of number/value objects.
        row.set("runningparam", JSON.toJSONString(params));
        row.set("remark", remark);
        // Each new row starts as running with a start time, and its end time and final status are
        // left for the callback to fill in.
        row.set("status", "running");
        row.set("starttime", new Date());
        row.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
