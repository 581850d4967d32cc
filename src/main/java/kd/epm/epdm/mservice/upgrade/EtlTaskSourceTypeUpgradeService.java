/*
 * Converts existing ETL collection tasks whose source type is TABLE, and whose linked data model
 * is of type DataModel.Entity, so that their source type becomes ENTITY. A run first collects the
 * ids of database links whose database_type is self. It then reads the qualifying tasks and looks
 * up which of their data models are of the entity type. Tasks that use a self link also get their
 * bizobject set and their entityobject set to the data model number. The changed tasks are saved
 * in one update call, and any exception from the work is logged rather than rethrown.
 */
package kd.epm.epdm.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epdm.common.enums.ETLSourceTypeEnum;

/**
 * 采集任务(sourcetype=TABLE) 按数据模型类型处理：
 * <ul>
 *   <li>关联的数据模型(epdm_dm)类型 = DataModel.Entity → sourcetype=ENTITY</li>
 *   <li>其中连接器为自有连接(database_type=self)的任务，另设置 bizobject=6、entityobject=数据模型编码</li>
 * </ul>
 * 其他类型的数据模型不做处理。
 */
@SDKMsService
public class EtlTaskSourceTypeUpgradeService implements IUpgradeService {

    /**
     * Shared logger; every message carries the [EtlTaskUpgrade] prefix so this upgrade's lines can
     * be found together.
     */
    private static final Log log = LogFactory.getLog(EtlTaskSourceTypeUpgradeService.class);

    private static final String ETL_TASK = "epdm_etl_task";
    private static final String EPDM_DM = "epdm_dm";
    private static final String DM_TYPE_ENTITY = "DataModel.Entity";
    /** bos_entityobject 表 */
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";
    private static final String BIZ_OBJECT_BILL_ENTITY = "6";

    /**
     * Runs after the upgrade SQL script and ignores all four parameters. Exceptions are logged
     * with their stack trace and swallowed, and a new UpgradeResult is returned either way.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try {
            upgradeEtlTask();
        } catch (Exception e) {
            log.error("[EtlTaskUpgrade] 升级失败: {}", e.getMessage(), e);
        }
        return new UpgradeResult();
    }

    protected void upgradeEtlTask() {
        // Loaded up front so each task's linksrc can be tested with a set lookup instead of a
        // query per task.
        Set<Long> selfLinkIds = querySelfLinkIds();

        // The filter already drops tasks whose datamodesrc is 0; extractDatamodesrcId repeats that
        // check on the returned rows.
        DynamicObjectCollection tasks = QueryServiceHelper.query(ETL_TASK,
                "id,sourcetype,datamodesrc,linksrc",
                new QFilter[]{
                        new QFilter("sourcetype", "=", ETLSourceTypeEnum.TABLE.getNumber()),
                        new QFilter("datamodesrc", "!=", 0L)
                });

        if (tasks == null || tasks.isEmpty()) {
            log.info("[EtlTaskUpgrade] 未找到需要升级的采集任务，跳过。");
            return;
        }

        Map<Long, Long> taskIdToDatamodesrcId = new HashMap<>(tasks.size());
        // Holds tasks on a self link; only these get bizobject and entityobject, and only if their
        // model later proves to be an entity model.
        Set<Long> bizObjectCandidates = new HashSet<>(16);

        for (DynamicObject task : tasks) {
            Long dmId = extractDatamodesrcId(task);
            if (dmId == null) {
                continue;
            }
            Long taskId = task.getLong("id");
            taskIdToDatamodesrcId.put(taskId, dmId);

            Long linksrcId = task.getLong("linksrc");
            if (selfLinkIds.contains(linksrcId)) {
                bizObjectCandidates.add(taskId);
            }
        }

        if (taskIdToDatamodesrcId.isEmpty()) {
            log.info("[EtlTaskUpgrade] 所有采集任务的 datamodesrc 均为空，跳过。");
            return;
        }

        log.info("[EtlTaskUpgrade] 共 {} 条任务，bizobject 候选 {} 条。", tasks.size(),
                bizObjectCandidates.size());

        // 查询数据模型，只取类型为 DataModel.Entity 的模型
        DynamicObjectCollection dmRows = QueryServiceHelper.query(EPDM_DM,
                "id,number",
                new QFilter[]{
                        new QFilter("id", "in", taskIdToDatamodesrcId.values()),
                        new QFilter("type.number", "=", DM_TYPE_ENTITY)
                });
        // Only models that passed the type filter enter this map, so a missing key below means the
        // task's model is not DataModel.Entity or was not found.
        Map<Long, String> dmIdToNumber = new HashMap<>(dmRows.size());
        for (DynamicObject dm : dmRows) {
            Long dmId = dm.getLong("id");
            dmIdToNumber.put(dmId, dm.getString("number"));
        }
        log.info("[EtlTaskUpgrade] 查询 epdm_dm DataModel.Entity 类型 {} 条。", dmIdToNumber.size());
        if (dmIdToNumber.isEmpty()) {
            return;
        }

        // 任务 → 数据模型编码（用于设置 entityobject，仅 DataModel.Entity）
        Map<Long, String> selEntityTasks = new HashMap<>(16);
        List<Long> sourceTypeUpgradeIds = new ArrayList<>();

        // Example: task 100 with datamodesrc 7 on a self link, where model 7 is an entity model
        // numbered X, goes into both collections. Task 101, whose model 8 has another type, is
        // absent from dmIdToNumber and stays unchanged.
        for (Map.Entry<Long, Long> entry : taskIdToDatamodesrcId.entrySet()) {
            Long taskId = entry.getKey();
            Long dmId = entry.getValue();
            String dmNumber = dmIdToNumber.get(dmId);
            if (dmNumber != null) {
                sourceTypeUpgradeIds.add(taskId);
                if (bizObjectCandidates.contains(taskId)) {
                    selEntityTasks.put(taskId, dmNumber);
                }
            }
        }

        if (sourceTypeUpgradeIds.isEmpty()) {
            log.info("[EtlTaskUpgrade] 无符合条件的采集任务需要更新。");
            return;
        }

        log.info("[EtlTaskUpgrade] sourcetype 升级 {} 条，bizobject 升级 {} 条，开始更新。",
                sourceTypeUpgradeIds.size(),
                selEntityTasks.size());

        // Reloads only the tasks to change, as savable business objects carrying just the fields
        // written below.
        DynamicObject[] toUpdateTasks = BusinessDataServiceHelper.load(ETL_TASK,
                "id,sourcetype,entityobject,bizobject",
                new QFilter[]{new QFilter("id", "in", sourceTypeUpgradeIds)});

        int sourceTypeCount = 0;
        int bizObjectCount = 0;
        List<DynamicObject> updateList = new ArrayList<>(toUpdateTasks.length);

        for (DynamicObject task : toUpdateTasks) {
            Long taskId = task.getLong("id");

            // Every loaded task has already qualified, so sourcetype is set without a check and
            // the count equals the number of loaded rows.
            task.set("sourcetype", ETLSourceTypeEnum.ENTITY.getNumber());
            sourceTypeCount++;

            String dmNumber = selEntityTasks.get(taskId);
            if (dmNumber != null) {
                // 直接赋值数据模型编码
                task.set("bizobject", BIZ_OBJECT_BILL_ENTITY);
                // entityobject receives the data model number itself, which is X in the example
                // above.
                task.set("entityobject", dmNumber);
                bizObjectCount++;
            }
            updateList.add(task);
        }

        // Skips the save call when the load returned no rows.
        if (!updateList.isEmpty()) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        log.info("[EtlTaskUpgrade] 成功更新 {} 条采集任务（sourcetype {} 条，bizobject {} 条）。",
                updateList.size(), sourceTypeCount, bizObjectCount);
    }

    /**
     * Returns an empty set when the query yields null, so the caller can call contains without a
     * null check.
     */
    protected Set<Long> querySelfLinkIds() {
        DynamicObjectCollection selfLinks = QueryServiceHelper.query("isc_database_link",
                "id",
                new QFilter[]{new QFilter("database_type", "=", "self")});
        Set<Long> ids = new HashSet<>();
        if (selfLinks != null) {
            for (DynamicObject link : selfLinks) {
                ids.add(link.getLong("id"));
            }
        }
        return ids;
    }

    protected Long extractDatamodesrcId(DynamicObject task) {
        // 0 表示未关联数据模型
        Long dmId = task.getLong("datamodesrc");
        // An unlinked task stores 0 here. Returning null turns that into the skip signal used by
        // upgradeEtlTask, so 0 gives null and 7 gives 7.
        return dmId == 0L ? null : dmId;
    }
}
