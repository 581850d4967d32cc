/*
 * Reads collection tasks and turns one task into its integration scheme. saveDiConfig looks up or
 * creates the scheme keyed by the task number and derives a target type code from the target app,
 * business model and data model. It then copies the links, the mid table name, the target table,
 * the EMR binding and the mapping rows before saving. Private helpers resolve link numbers and the
 * EMR binding of the target data model's main model, while public ones load business model rows
 * and dimension codes.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;

/**
 * 采集任务
 */
public class EPDMETLTaskHelper {

    /**
     * 采集任务的参数分录
     */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        // Param entries of all the given tasks are merged into one collection, in the order the
        // tasks are loaded.
        DynamicObjectCollection params = new DynamicObjectCollection("params");
        for (DynamicObject task : BusinessDataServiceHelper.load("epdm_etl_task", "params", new QFilter[]{new QFilter("id", "in", taskIds)})) {
            params.addAll(task.getDynamicObjectCollection("params"));
        }
        return params;
    }

    /**
     * 按任务创建或更新集成方案：目标类型、存放本次抽取行的中间表、目标、映射行
     */
    public static void saveDiConfig(DynamicObject task) {
        String number = task.getString("number");
        // The scheme number equals the task number, so saving a task again updates the same scheme
        // rather than adding a new one.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("epdm_discheme", new QFilter[]{new QFilter("number", "=", number)});
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject("epdm_discheme");
        }
        String app = task.getString("apptar");
        DynamicObject tar = QueryServiceHelper.queryOne("epdm_dm", "number,table,type.number", new QFilter[]{new QFilter("id", "=", task.getLong("datamodetar_id"))});
        String targtype;
        // Target type codes work as follows. With a target app, a business model with extmulti set
        // gives 3, the BCM app gives 2, and anything else gives 1. Without an app, a target data
        // model of type Entity gives 6 and anything else gives 5.
        if (StringUtils.isNotEmpty(app)) {
            DynamicObject bizModel = qryBizModelById(task.getLong("bizmodeltarid"), app);
            targtype = bizModel != null && bizModel.getBoolean("extmulti") ? "3" : AppTypeEnum.BCM.getAppNum().equals(app) ? "2" : "1";
        } else {
            targtype = tar != null && ResourceTypeEnum.Entity.getCode().equals(tar.getString("type.number")) ? "6" : "5";
        }
        scheme.set("number", number);
        scheme.set("name", task.getString("name"));
        scheme.set("status", "1");
        scheme.set("task", task.getLong("id"));
        scheme.set("targtype", targtype);
        // The mid table name comes from the task number, so number ABC01 gives t_epdm_mid_abc01.
        scheme.set("srctable", "t_epdm_mid_" + number.toLowerCase());
        scheme.set("srclink", linkNumber(task.getLong("linksrc")));
        scheme.set("tarlink", linkNumber(task.getLong("linktar")));
        // Entity targets (type 6) store the data model number. Other targets store the table name
        // before any @ suffix, so t_sales@r1 becomes t_sales.
        scheme.set("tartable", tar == null ? null : "6".equals(targtype) ? tar.getString("number") : tar.getString("table").split("@")[0]);
        // Only type 5 looks up the EMR binding, and in every other case both EMR ids are saved as
        // 0.
        MDModel emr = "5".equals(targtype) ? emrModel(task) : null;
        scheme.set("emrmodel", emr == null ? 0L : emr.getModelId());
        scheme.set("emrbizmodel", emr == null ? 0L : emr.getBusModelId());
        // A batch size of zero or less falls back to 300 rows.
        scheme.set("batchsize", task.getInt("batchscpt_size") > 0 ? task.getInt("batchscpt_size") : 300);
        DynamicObjectCollection mappings = scheme.getDynamicObjectCollection("mappings");
        // Mapping rows are rebuilt from scratch on each save, so rows removed from the task also
        // disappear from the scheme.
        mappings.clear();
        for (DynamicObject m : task.getDynamicObjectCollection(EtlMappingHelper.getTarMappingEntriesName(task))) {
            DynamicObject row = mappings.addNew();
            // Each logical field is read through EtlMappingHelper, which maps it to the field name
            // used in the task's mapping entry.
            for (String f : new String[]{"src_column", "tar_column", "fixed_value", "mappedtype"}) {
                row.set(f, m.getString(EtlMappingHelper.getTarMappingField(task, f)));
            }
            row.set("membermap", m.getLong("membermap"));
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    private static String linkNumber(long linkId) {
        // Returns null when no link has that id, for example id 0.
        DynamicObject link = QueryServiceHelper.queryOne("isc_database_link", "number", new QFilter[]{new QFilter("id", "=", linkId)});
        return link == null ? null : link.getString("number");
    }

    /** 目标数据模型所属的主模型绑定了 EMR 业务模型 */
    public static boolean isEmrRelationTarget(DynamicObject task) { return emrModel(task) != null; }

    private static MDModel emrModel(DynamicObject task) {
        long resId = task.getLong("datamodetar_id");
        // Without a target data model (id 0), mainId stays null and that null is passed on to
        // queryDataModelBizExt.
        Long mainId = resId == 0L ? null : DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(resId)).get(resId);
        return DataModelServiceHelper.get().queryDataModelBizExt(mainId);
    }

    public static DynamicObject qryBizModelById(long bizModelId, String app) {
        return BusinessDataServiceHelper.loadSingle("epm_bizmodel", new QFilter[]{new QFilter("id", "=", bizModelId)});
    }

    /** 业务模型中该类型维度的编码 */
    public static List<String> getDimMemberNum(Long modelId, Long bizModelId, String app, DimTypeEnum dimType, boolean b) {
        // Keeps dimensions whose type equals the enum name, ignoring case, and returns their
        // numbers in the order the map's values give. For example, ENTITY matches a dimension
        // typed Entity.
        return EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDimMap().values().stream()
                .filter(d -> dimType.name().equalsIgnoreCase(d.getDimType())).map(IBizModelDim::getNumber).collect(Collectors.toList());
    }

    /** 中间表字段名：属性路径的点换成下划线 */
    public static String getMidTableFieldName(long taskId, String column) { return column.replace('.', '_').toLowerCase(); }
}
