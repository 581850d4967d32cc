/*
 * Checks EtlTaskMsServiceImpl's task creation, task runs, the run callback and the source-type
 * upgrade against the ORM store. setUp saves one self-typed database link, 5000000001, which
 * createEtlTask's defaults point both links at. task saves task TASK with a year param fixed at
 * 2023 and an org param without value. The running tests read back the job handed to
 * IscServer.JOBS and the epdm_etl_running_status row keyed by the returned deploy id.
 */
package kd.epm.epdm.mservice;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.IscServer;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.mservice.impl.EtlTaskMsServiceImpl;
import kd.epm.epdm.mservice.sdk.SdkEtlTaskServiceImpl;
import kd.epm.epdm.mservice.upgrade.EtlTaskSourceTypeUpgradeService;
import kd.sdk.epm.epdm.bean.EtlTaskRunParam;
import kd.sdk.epm.service.EpmResult;

public class EtlTaskServiceTest {
    private static final long TASK = 5000000101L;
    private final EtlTaskMsServiceImpl service = new EtlTaskMsServiceImpl();

    @Before
    public void setUp() {
        OrmStore.clear();
        row("isc_database_link", "id", 5000000001L, "database_type", "self");
    }

    private static DynamicObject row(String entity, Object... kv) {
        // Saves at once; a caller that changes the row afterwards must save again, as task does.
        DynamicObject row = new DynamicObject(entity);
        row.getValues().putAll(map(kv));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String status(Object id, String fields) {
        return QueryServiceHelper.queryOne("epdm_etl_running_status", fields, new QFilter[]{new QFilter("deployid", "=", id)}).getValues().values().toString();
    }

    private void task(String status) {
        DynamicObject task = row("epdm_etl_task", "id", TASK, "status", status);
        task.getDynamicObjectCollection("params").addNew().getValues().putAll(map("param_number", "year", "param_value", "2023"));
        task.getDynamicObjectCollection("params").addNew().set("param_number", "org");
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    @Test
    public void createEtlTask() {
        Map<String, Object> p = map("number", "t1", "name", "Task", "sourcetype", "table", "tartype", "other",
                "mapping_entries", Collections.singletonList(map("tar_column", "b")));
        EPDMDataResponse<Long> r = service.createEtlTask(p);
        assertEquals(200, r.getCode());
        // A new task gets defaults: draft status, manual runs, the setUp link as source and
        // target, and enabled.
        assertEquals("[draft, manual, 5000000001, 5000000001, enabled]", QueryServiceHelper.queryOne("epdm_etl_task",
                "status,run_type,linksrc,linktar,usable", null).getValues().values().toString());
        assertEquals("b", OrmStore.find("epdm_etl_task", null, null).get(0).getDynamicObjectCollection("mapping_entries").get(0).get("tar_column"));
        // Triples of field, bad value and expected message; a 17-character number is over the
        // limit of 16, and t1 already exists from the first create.
        String[] bad = {"number", "", "采集任务编号不能为空。", "number", "12345678901234567", "采集任务编码长度不能超过16。",
                "number", "t1", "编码为t1的采集任务已经存在。", "name", "", "采集任务名称不能为空。",
                "sourcetype", "x", "不支持新增来源类型为x的采集任务。", "tartype", "x", "不支持新增目标类型为x的采集任务。"};
        // Switching to t2 makes each copy below fail only because of the one field it overwrites.
        p.put("number", "t2");
        for (int i = 0; i < bad.length; i += 3) {
            Map<String, Object> q = new HashMap<>(p);
            q.put(bad[i], bad[i + 1]);
            r = service.createEtlTask(q);
            assertEquals("400 " + bad[i + 2], r.getCode() + " " + r.getMessage());
        }
    }

    private void assertRun(int code, Object deployId, String org, String remark) {
        assertEquals(200, code);
        // The job gets only the org value passed in, while the status row records both params,
        // year 2023 from the task and the given org, along with the remark and status running.
        assertEquals(map("task", TASK, "params", map("org", org)), IscServer.JOBS.get(deployId));
        assertEquals("[" + TASK + ", [{\"number\":\"year\",\"value\":\"2023\"},{\"number\":\"org\",\"value\":\"" + org + "\"}], " + remark + ", running]",
                status(deployId, "task,runningparam,remark,status"));
    }

    @Test
    public void runDeployedTask() {
        task("deployed");
        // Three entry points, a list of number/value maps, a map plus remark, and the SDK wrapper,
        // must all land the same way; the first one carries an empty remark.
        EPDMDataResponse<Object> r = service.runningEtlTask(TASK, Collections.singletonList(map("number", "org", "value", "A")));
        assertRun(r.getCode(), r.getData(), "A", "");
        r = service.runningEtlTask2(TASK, map("org", "B"), "m");
        assertRun(r.getCode(), r.getData(), "B", "m");
        EtlTaskRunParam param = new EtlTaskRunParam();
        param.setTaskId(TASK);
        param.setParamMap(map("org", "C"));
        param.setRemark("sdk");
        EpmResult<Object> sdk = new SdkEtlTaskServiceImpl().runningEtlTask(param);
        assertRun(sdk.getCode(), sdk.getData(), "C", "sdk");
    }

    @Test
    public void runRejected() {
        assertEquals("采集任务不存在。", service.runningEtlTask(TASK, Collections.emptyList()).getMessage());
        task("deployed");
        // A value of 2001 characters is one over the 2000 limit.
        EPDMDataResponse<Object> r = service.runningEtlTask2(TASK, map("org", new String(new char[2001])), "");
        assertEquals("400 参数值长度不能大于2000。", r.getCode() + " " + r.getMessage());
        task("draft");
        r = service.runningEtlTask2(TASK, map(), "");
        assertEquals("400 采集任务状态为草稿，请先部署。", r.getCode() + " " + r.getMessage());
        // No rejected call leaves a running-status row behind.
        assertEquals(0, OrmStore.find("epdm_etl_running_status", null, null).size());
    }

    @Test
    public void iscxRunningStatus() {
        task("deployed");
        Object deployId = service.runningEtlTask2(TASK, map(), "").getData();
        EtlCallbackService callback = new EtlCallbackService();
        // A known deploy id with a status and message updates its status row and answers success
        // true.
        assertEquals(map("success", true), callback.iscxRunningStatus(map("deployId", deployId, "status", "success", "message", "ok")));
        assertEquals("[success, ok]", status(deployId, "status,message"));
        // An unknown deploy id, or none at all, answers success false.
        assertEquals(false, callback.iscxRunningStatus(map("deployId", 1L)).get("success"));
        assertEquals(false, callback.iscxRunningStatus(map()).get("success"));
    }

    @Test
    public void upgradeSourceType() {
        row("epdm_dm", "id", 11L, "number", "dm1", "type", row("t", "number", "DataModel.Entity"));
        row("epdm_dm", "id", 12L, "type", row("t", "number", "DataModel.Table"));
        row("epdm_etl_task", "sourcetype", "table", "datamodesrc", 11L, "linksrc", 5000000001L);
        row("epdm_etl_task", "sourcetype", "table", "datamodesrc", 11L);
        row("epdm_etl_task", "sourcetype", "table", "datamodesrc", 12L, "linksrc", 5000000001L);
        // Expected: the task on the Entity data model with a link becomes entity with dm1 as its
        // entity object, the one without a link becomes entity with neither object set, and the
        // one on the Table data model stays table.
        new EtlTaskSourceTypeUpgradeService().afterExecuteSqlWithResult("1", "1", "epm", "");
        assertEquals("[entity, 6, dm1][entity, null, null][table, null, null]", QueryServiceHelper.query("epdm_etl_task",
                "sourcetype,bizobject,entityobject", null, "id").stream().map(t -> t.getValues().values().toString()).collect(Collectors.joining()));
    }
}
