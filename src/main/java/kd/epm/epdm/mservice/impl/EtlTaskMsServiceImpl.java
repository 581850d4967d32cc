/*
 * Builds data-integration runs for ETL tasks and exposes related task operations: submitting a
 * stored task, dispatching batch integration work, starting a parameterised ETL run, creating a
 * draft task and opening a data-trace report. submitDITask loads the task, picks the model-based
 * or table-based builder, and setClearValues fills org, year, period and other target dimensions
 * from running parameters, filter variables and target defaults. runningEtlTask and
 * runningEtlTask2 validate the task and parameters, then startIscxJob starts the job and hands its
 * deploy id and parameters to saveRunningStatus. qryRunningParams later reads parameters from
 * epdm_etl_running_status where deployid equals the batch number, tying a submitted integration
 * back to that started run.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;
import kd.epm.epdm.business.di.datatrace.DataTrace2FromExService;
import kd.epm.epdm.business.di.datatrace.DataTrace2FromService;
import kd.epm.epdm.business.di.datatrace.DataTraceFrom;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.service.DIEntriesIntegrationService;
import kd.epm.epdm.business.di.service.DIExBcmIntegrationService;
import kd.epm.epdm.business.di.service.DIExIntegrationService;
import kd.epm.epdm.business.di.service.DIIntegrateDispatcher2;
import kd.epm.epdm.business.di.service.DIIntegrationService;
import kd.epm.epdm.business.di.service.DITableIntegrationService;
import kd.epm.epdm.business.di.service.IntegrateEntity;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.mservice.EtlTaskMsService;

@SDKMsService
public class EtlTaskMsServiceImpl implements EtlTaskMsService {

    /**
     * Shared logger; the submit path uses it to time the config sync and dispatch steps
     * separately.
     */
    private static final Log LOG = LogFactory.getLog(EtlTaskMsServiceImpl.class);

    /**
     * The same "number" parameter selects the task here and, in both builders, the enabled (status
     * "1") integration scheme, so a task and its scheme are expected to share a number.
     */
    @Override
    public void submitDITask(Map<String, Object> params) {
        QFilter taskFilter = new QFilter("number", "=", D.s(params.get("number")));
        DynamicObject etlTaskInfo = BusinessDataServiceHelper.loadSingle("epdm_etl_task", new QFilter[]{taskFilter});
        long syncConfigStart = System.currentTimeMillis();
        LOG.info("start submitDITask saveDiConfig");
        // Saves the DI configuration for the loaded task before the integration entity is built
        // and dispatched; its duration is logged on its own line.
        EPDMETLTaskHelper.saveDiConfig(etlTaskInfo);
        LOG.info("submitDITask-saveDiConfig: {}ms", System.currentTimeMillis() - syncConfigStart);
        long submitTaskStart = System.currentTimeMillis();
        IntegrateEntity intEntity;
        String app = etlTaskInfo.getString("apptar");
        // A non-empty target app selects the model-based builder with real model and business
        // model ids; otherwise the table builder is used.
        if (StringUtils.isNotEmpty(app)) {
            intEntity = buildIntegrateEntityMulti(etlTaskInfo, params);
        } else {
            intEntity = buildIntegrateEntityTable(etlTaskInfo, params);
        }
        DIIntegrateDispatcher2.submitTaskDistribute(intEntity);
        LOG.info("submitDITask-submitTaskDistribute: {}ms", System.currentTimeMillis() - submitTaskStart);
    }

    /**
     * Builds the entity for a target without an app: model and business model are placeholder
     * pairs (0, ""), while the scheme and batch number come from the enabled scheme and the params
     * map.
     */
    public IntegrateEntity buildIntegrateEntityTable(DynamicObject etlTaskInfo, Map<String, Object> params) {
        QFilter schemeFilter = new QFilter("number", "=", D.s(params.get("number"))).and(new QFilter("status", "=", "1"));
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id,number", new QFilter[]{schemeFilter});
        IntegrateEntity intEntity = new IntegrateEntity();
        intEntity.setModel(Pair.onePair(0L, ""));
        intEntity.setBusModel(Pair.onePair(0L, ""));
        intEntity.setScheme(Pair.onePair(scheme.getLong("id"), scheme.getString("number")));
        intEntity.setBatNo(D.s(params.get("batchNo")));
        // For an EMR relation target the task's data model id is first mapped to its main id, then
        // its business extension gives the model and business model ids that setClearValues needs
        // for dimension lookups.
        if (EPDMETLTaskHelper.isEmrRelationTarget(etlTaskInfo)) {
            Long mainModelId = etlTaskInfo.getLong("datamodetar_id");
            Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));
            setClearValues(etlTaskInfo, AppTypeEnum.EMR.getAppNum(), mdModel.getModelId(), mdModel.getBusModelId(), intEntity, params);
        } else {
            // Non-EMR table targets get no clear scope from the task; year and period are keyed by
            // the literal names "Year" and "Period", each holding one default value from
            // DIIntegrationUtil.
            Map<String, List<String>> year = new HashMap<>(8);
            year.put("Year", Lists.newArrayList(DIIntegrationUtil.getDefaultYearString()));
            intEntity.setYear(year);
            Map<String, List<String>> period = new HashMap<>(16);
            period.put("Period", Lists.newArrayList(DIIntegrationUtil.getDefaultPeriodString()));
            intEntity.setPeriod(period);
        }
        return intEntity;
    }

    /**
     * 组装执行计划所需的参数
     */
    private IntegrateEntity buildIntegrateEntityMulti(DynamicObject etlTaskInfo, Map<String, Object> params) {
        // Builds the entity for an app target from the task's model, business model id and app; a
        // business model the lookup cannot find still yields a pair with an empty number.
        String app = etlTaskInfo.getString("apptar");
        DynamicObject model = etlTaskInfo.getDynamicObject("modeltar");
        long bizModelId = etlTaskInfo.getLong("bizmodeltarid");
        DynamicObject bizModel = EPDMETLTaskHelper.qryBizModelById(bizModelId, app);
        QFilter schemeFilter = new QFilter("number", "=", D.s(params.get("number"))).and(new QFilter("status", "=", "1"));
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id,number", new QFilter[]{schemeFilter});
        IntegrateEntity intEntity = new IntegrateEntity();
        intEntity.setModel(Pair.onePair(model.getLong("id"), model.getString("number")));
        intEntity.setBusModel(Pair.onePair(bizModelId, bizModel == null ? "" : bizModel.getString("number")));
        intEntity.setScheme(Pair.onePair(scheme.getLong("id"), scheme.getString("number")));
        intEntity.setBatNo(D.s(params.get("batchNo")));
        intEntity.setApp(app);
        setClearValues(etlTaskInfo, app, model.getLong("id"), bizModelId, intEntity, params);
        return intEntity;
    }

    /**
     * Fills the clear scope on intEntity in four passes: empty lists for every org member, then
     * running-parameter values, then filter variables paired by position with target columns, then
     * fixed target defaults. Year, period and org lists accumulate values across passes, while
     * other target dimensions are replaced by put, so the last pass writing a column wins.
     * Example: running param "org_in"="A,B" whose source maps to org member column "fentity" ends
     * as org {"fentity":[A,B]}.
     */
    private void setClearValues(DynamicObject etlTaskInfo, String app, Long modelId, Long bizModelId, IntegrateEntity
            intEntity, Map<String, Object> params) {
        //获取组织和公司维度成员，直接清空模式
        List<String> orgMemberList = EPDMETLTaskHelper.getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Entity, true);
        Map<String, List<String>> org = new HashMap<>(8);
        // Each org dimension member starts with an empty list; later passes add values under the
        // same key, so the keys set here bound which columns count as org.
        orgMemberList.forEach(orgMember -> org.put(orgMember, new ArrayList<>(10)));
        intEntity.setOrg(org);
        //获取固定年和固定期间
        String yearMember = EPDMETLTaskHelper.getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Year, true).get(0);
        Map<String, List<String>> year = new HashMap<>(8);
        year.put(yearMember, new ArrayList<>(10));
        intEntity.setYear(year);
        String periodMember = EPDMETLTaskHelper.getDimMemberNum(modelId, bizModelId, app, DimTypeEnum.Period, true).get(0);
        Map<String, List<String>> period = new HashMap<>(16);
        period.put(periodMember, new ArrayList<>(10));
        intEntity.setPeriod(period);
        // A fresh map is set so the puts below start from no other target dimensions.
        intEntity.setOtherTarDim(new HashMap<>(8));
        List<String> dynamicParams = getDynamicParams(etlTaskInfo);
        Map<String, List<String>> dynamicParamValueMap = new HashMap<>(8);
        // The whole running-parameter map is also passed downstream as the "dyParamValues" custom
        // parameter, independent of which entries are applied below.
        Map<String, Object> runningParams = qryRunningParams(etlTaskInfo, params);
        intEntity.getCustomParams().put("dyParamValues", runningParams);
        for (Map.Entry<String, Object> param : runningParams.entrySet()) {
            String filterColumn = param.getKey();
            //一个参数可能会设置多个成员
            List<String> valueList = Lists.newArrayList(D.s(param.getValue()).split(","));
            //动态参数
            if (dynamicParams.contains(filterColumn)) {
                // Values of dynamic parameters are held back here; the filter loop below assigns
                // them to target columns by position.
                dynamicParamValueMap.put(filterColumn, valueList);
                continue;
            }
            List<String> filterTarColumnList = getFilterTargetColumn(etlTaskInfo, filterColumn);
            //对应多个目标字段的参数不处理
            if (filterTarColumnList.size() != 1) {
                continue;
            }
            for (String filterTarColumn : filterTarColumnList) {
                // Year and period are tested before org membership, so a column equal to the year
                // or period member never lands in the org map.
                if (filterTarColumn.equals(yearMember) || filterTarColumn.equals(periodMember)) {
                    if (filterTarColumn.equals(yearMember)) {
                        intEntity.getYear().get(yearMember).addAll(valueList);
                    }
                    if (filterTarColumn.equals(periodMember)) {
                        intEntity.getPeriod().get(periodMember).addAll(valueList);
                    }
                } else if (orgMemberList.contains(filterTarColumn)) {
                    intEntity.getOrg().get(filterTarColumn).addAll(valueList);
                } else {
                    intEntity.getOtherTarDim().put(filterTarColumn, valueList);
                }
            }
        }
        //根据过滤规则的设置来设置固定值
        DynamicObjectCollection filters = etlTaskInfo.getDynamicObjectCollection("filters");
        // Only filters carrying dynamic variables matter here; their values were collected in
        // dynamicParamValueMap by the first loop.
        for (DynamicObject filter : filters) {
            DynamicObjectCollection vars = filter.getDynamicObjectCollection("vars_basedata");
            //未设置动态参数的过滤规则跳过
            if (vars.isEmpty()) {
                continue;
            }
            String filterColumn = filter.getString("filter_column");
            List<String> filterTarColumnList = getFilterTargetColumn(etlTaskInfo, filterColumn);
            // The i-th variable feeds the i-th target column of the filter's source; with targets
            // [fy, fp] and variables [v1, v2, v3], v1 goes to fy, v2 to fp and v3 is dropped.
            for (int i = 0; i < vars.size(); i++) {
                String varNumber = vars.get(i).getDynamicObject("fbasedataid").getString("number");
                if (filterTarColumnList.size() >= (i + 1)) {
                    String tarColumn = filterTarColumnList.get(i);
                    List<String> valueList = dynamicParamValueMap.get(varNumber);
                    if (tarColumn.equals(yearMember)) {
                        intEntity.getYear().get(yearMember).addAll(valueList);
                    } else if (tarColumn.equals(periodMember)) {
                        intEntity.getPeriod().get(periodMember).addAll(valueList);
                    } else if (orgMemberList.contains(tarColumn)) {
                        intEntity.getOrg().get(tarColumn).addAll(valueList);
                    } else {
                        intEntity.getOtherTarDim().put(tarColumn, valueList);
                    }
                }
            }
        }

        // The name of the mapping entry collection and its target and fixed-value field names
        // depend on the task, so they are resolved through EtlMappingHelper rather than
        // hard-coded.
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(etlTaskInfo);
        String tarColumnName = EtlMappingHelper.getTarMappingField(etlTaskInfo, "tar_column");
        String fixedValueColumn = EtlMappingHelper.getTarMappingField(etlTaskInfo, "fixed_value");
        DynamicObjectCollection mappingEntry = etlTaskInfo.getDynamicObjectCollection(mappingEntriesName);
        //根据目标的默认设置来设置固定值
        for (DynamicObject mapping : mappingEntry) {
            String tarColumn = mapping.getString(tarColumnName);
            //在多个字段来源映射中设置了同一个目标的，只设置目标默认时，跳过
            if (!isTargetDefaultOnly(etlTaskInfo, mappingEntry, mapping)) {
                continue;
            }
            String fixValue = mapping.getString(fixedValueColumn);
            //目标默认设置动态参数时，跳过。因为map值已经在第一个for循环中处理过了，此处不需要再处理
            if (fixValue.startsWith("#{")) {
                continue;
            }
            // A fixed value is appended to year, period and org lists, so it joins any parameter
            // values already there, whereas for other dimensions it replaces the list.
            if (yearMember.equals(tarColumn)) {
                intEntity.getYear().get(yearMember).add(fixValue);
            } else if (periodMember.equals(tarColumn)) {
                intEntity.getPeriod().get(periodMember).add(fixValue);
            } else if (orgMemberList.contains(tarColumn)) {
                intEntity.getOrg().get(tarColumn).add(fixValue);
            } else {
                intEntity.getOtherTarDim().put(tarColumn, Lists.newArrayList(fixValue));
            }
        }
    }

    /**
     * 获取采集任务中设置的动态参数
     */
    private List<String> getDynamicParams(DynamicObject etlTaskInfo) {
        List<String> dynamicParams = Lists.newArrayList();
        DynamicObjectCollection filters = etlTaskInfo.getDynamicObjectCollection("filters");
        for (DynamicObject filter : filters) {
            DynamicObjectCollection vars = filter.getDynamicObjectCollection("vars_basedata");
            if (vars.isEmpty()) {
                continue;
            }
            for (DynamicObject var : vars) {
                dynamicParams.add(var.getDynamicObject("fbasedataid").getString("number"));
            }
        }
        return dynamicParams;
    }

    /**
     * Returns true when the mapping's type is the target-default code and its target column occurs
     * in fewer than two entries' comma-split target lists. Example: entries with targets "fa" and
     * "fa,fb" count fa twice, so a target-default mapping on fa returns false.
     */
    private boolean isTargetDefaultOnly(DynamicObject etlTaskInfo, DynamicObjectCollection
            mappingEntry, DynamicObject mapping) {
        String tarColumnName = EtlMappingHelper.getTarMappingField(etlTaskInfo, "tar_column");
        String mappedTypeName = EtlMappingHelper.getTarMappingField(etlTaskInfo, "mappedtype");
        String mappedType = mapping.getString(mappedTypeName);
        String tarColumn = mapping.getString(tarColumnName);
        if (!DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappedType)) {
            return false;
        }
        int count = 0;
        for (DynamicObject map : mappingEntry) {
            String tarColumnTemp = map.getString(tarColumnName);
            List<String> tarList = Lists.newArrayList(tarColumnTemp.split(","));
            if (tarList.contains(tarColumn)) {
                count++;
            }
        }
        //目标字段只在一条映射中出现时，才算只设置了目标默认
        if (count < 2) {
            return true;
        }
        return false;
    }

    /**
     * 先加载任务里定义的参数，再按照执行的参数过滤，最后返回任务里定义的参数的值
     */
    private Map<String, Object> qryRunningParams(DynamicObject etlTaskInfo, Map<String, Object> params) {
        Map<String, Object> paramMap = new HashMap<>(10);
        List<String> runningParamList = new ArrayList<>();
        DynamicObjectCollection paramEntries = etlTaskInfo.getDynamicObjectCollection("params");
        if (paramEntries != null && !paramEntries.isEmpty()) {
            paramEntries.forEach(param -> runningParamList.add(param.getString("param_number")));
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (runningParamList.contains(entry.getKey()) && entry.getValue() != null) {
                Object paramsValue = entry.getValue();
                if (paramsValue instanceof List) {
                    paramsValue = ((List<?>) paramsValue).stream().map(Object::toString).collect(Collectors.joining(","));
                }
                List<String> valueList = getParamValue(etlTaskInfo, entry.getKey(), D.s(paramsValue));
                paramMap.put(entry.getKey(), String.join(",", valueList));
            }
        }
        // The stored record is read by deployid equal to the batch number, and its values are put
        // last, so a parameter present both here and in the incoming map takes the stored value.
        QFilter qFilter = new QFilter("deployid", "=", D.l(params.get("batchNo")));
        DynamicObject runningStatusDy = QueryServiceHelper.queryOne("epdm_etl_running_status", "runningparam", new QFilter[]{qFilter});
        if (runningStatusDy != null) {
            List<RunningConfig.Param> epdmParamList = JSONUtils.parseArray(runningStatusDy.getString("runningparam"), RunningConfig.Param.class);
            if (CollectionUtils.isNotEmpty(epdmParamList)) {
                epdmParamList.forEach(param -> paramMap.put(param.getNumber(), param.getValue()));
            }
        }
        return paramMap;
    }

    /**
     * Translates comma-separated source values into target members using member maps on mapping
     * entries whose source column matches the parameter's field. The field is the parameter number
     * cut at its last underscore when that underscore is not the first character, e.g. "org_in"
     * gives "org" while "org" stays whole. If no member map yields a target, the original split
     * values are returned; otherwise the result comes from a HashSet, so its order is not fixed.
     */
    public List<String> getParamValue(DynamicObject taskInfo, String paramNumber, String paramsValue) {

        List<String> paramList = Lists.newArrayList(paramsValue.split(","));
        DynamicObjectCollection mappingEntry = taskInfo.getDynamicObjectCollection("mapping_entries");
        String fieldNumber = paramNumber;
        int index = paramNumber.lastIndexOf("_");
        if (index > 0) {
            fieldNumber = paramNumber.substring(0, index);
        }
        Set<String> srcValueSet = new HashSet<>(16);
        for (DynamicObject mapping : mappingEntry) {
            String srcColumn = mapping.getString("src_column");
            if (StringUtils.isEmpty(srcColumn) || !srcColumn.equalsIgnoreCase(fieldNumber)) {
                continue;
            }
            // Mapping entries without a member map cannot translate values and are skipped.
            DynamicObject member = mapping.getDynamicObject("membermap");
            if (member == null) {
                continue;
            }
            List<Long> rangeIdList = DIMemberMapHelper.get().querySrcRangesIds(member.getLong("id"), null, null);
            List<DynamicObject> groupMapList = DIMemberMapHelper.get().loadGroupmap(rangeIdList);
            if (CollectionUtils.isEmpty(groupMapList)) {
                continue;
            }
            for (DynamicObject m : groupMapList) {
                srcValueSet.addAll(getMappingTarValues(m, paramList));
            }
        }
        if (!srcValueSet.isEmpty()) {
            return Lists.newArrayList(srcValueSet);
        }
        return paramList;
    }

    /**
     * Concatenates the source member numbers of one group map without separators and, if that
     * string is among the parameter values, returns all non-empty target member numbers. Example:
     * source members "A" and "B" match only a parameter value "AB".
     */
    public Set<String> getMappingTarValues(DynamicObject member, List<String> paramList) {

        Set<String> tarValueSet = new HashSet<>(16);
        StringBuilder srcNumber = new StringBuilder();
        for (DynamicObject src : member.getDynamicObjectCollection("isgroupsrcmapentry")) {
            srcNumber.append(src.getString("srcmembnumber"));
        }
        if (paramList.contains(srcNumber.toString())) {
            for (DynamicObject tarMapEntry : member.getDynamicObjectCollection("isgrouptargmapentry")) {
                String tarMemNumber = tarMapEntry.getString("tarmembnumber");
                if (StringUtils.isEmpty(tarMemNumber)) {
                    continue;
                }
                tarValueSet.add(tarMemNumber);
            }
        }
        return tarValueSet;
    }

    /**
     * Finds the target columns fed by the source column a filter refers to, after translating the
     * filter column to the mid-table field name when the task uses a changed mid view. A match is
     * case-insensitive against the source column, or the source with dots replaced by underscores,
     * optionally followed by "_in" or "_eq". Example: source "org.number" matches filter
     * "ORG_NUMBER_in". Comma-split targets of every matching entry are collected, so the size can
     * exceed one.
     */
    private List<String> getFilterTargetColumn(DynamicObject etlTaskInfo, String filterColumn) {
        List<String> valueList = new ArrayList<>(10);
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(etlTaskInfo);
        String srcColumnName = EtlMappingHelper.getTarMappingField(etlTaskInfo, "src_column");
        String tarColumnName = EtlMappingHelper.getTarMappingField(etlTaskInfo, "tar_column");
        if (EtlMappingHelper.isChangeMidView(etlTaskInfo)) {
            filterColumn = EPDMETLTaskHelper.getMidTableFieldName(etlTaskInfo.getLong("id"), filterColumn);
        }
        DynamicObjectCollection mappingEntry = etlTaskInfo.getDynamicObjectCollection(mappingEntriesName);
        //判断映射里的来源字段和过滤的字段是否是 in 或者 eq 之前的关系
        for (DynamicObject mapping : mappingEntry) {
            //用于取来源字段的值，以判断其和过滤字段是不是 in 或者 eq之前的关系
            String srcColumn = mapping.getString(srcColumnName);
            if (StringUtils.isEmpty(srcColumn)) {
                continue;
            }
            String underscoredSrcColumn = srcColumn.replace(".", "_");
            //只要两个字段相等或者in或者eq之前即符合要求
            if (filterColumn.equalsIgnoreCase(srcColumn)
                    || filterColumn.equalsIgnoreCase(srcColumn + "_in")
                    || filterColumn.equalsIgnoreCase(srcColumn + "_eq")
                    || filterColumn.equalsIgnoreCase(underscoredSrcColumn)
                    || filterColumn.equalsIgnoreCase(underscoredSrcColumn + "_in")
                    || filterColumn.equalsIgnoreCase(underscoredSrcColumn + "_eq")) {
                String tarColumn = mapping.getString(tarColumnName);
                valueList.addAll(Lists.newArrayList(tarColumn.split(",")));
            }
        }
        // For EMR relation targets the columns collected are database field names; they are
        // renamed to business model dimension keys so they can be compared with the org, year and
        // period member names.
        if (EPDMETLTaskHelper.isEmrRelationTarget(etlTaskInfo)) {
            Map<String, String> emrRelationFieldMap = getEmrRelationFieldMap(etlTaskInfo);
            valueList = valueList.stream().map(tarColumn -> emrRelationFieldMap.getOrDefault(tarColumn, tarColumn)).collect(Collectors.toList());
        }
        return valueList;
    }

    private Map<String, String> getEmrRelationFieldMap(DynamicObject etlTaskInfo) {
        // The map is cached in ThreadCache under a key containing the task id, so the repeated
        // calls from setClearValues for one task build it once. It inverts the business model's
        // dimension map into database field name to dimension key; if two dimensions share a field
        // name, the later one in iteration order wins.
        return ThreadCache.get("getEmrRelationFieldMap:" + etlTaskInfo.getLong("id"), () -> {
            Long mainModelId = etlTaskInfo.getLong("datamodetar_id");
            Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(mainModelId));
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(mainModelId));
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(mdModel.getModelId());
            BizModelBean bizModel = modelCache.getBizModelById(mdModel.getBusModelId());
            Map<String, IBizModelDim> dimMap = bizModel.getBizModelDimMap();
            Map<String, String> emrRelationFieldMap = new HashMap<>(16);
            for (Map.Entry<String, IBizModelDim> entry : dimMap.entrySet()) {
                emrRelationFieldMap.put(entry.getValue().getDbFieldName(), entry.getKey());
            }
            return emrRelationFieldMap;
        });
    }

    @Override
    public void exeDIIntegrationBat(String mqMapStr) {
        // Expects a serialized map with "contentMap" (model, business model, scheme, org, year,
        // period, app, batch number) and "paramMap" (batch options). The casts require ids as Long
        // and offset and batchNumber as Integer; other types throw ClassCastException before any
        // work is queued.
        Map<String, Map<String, Object>> mqMap = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(mqMapStr);

        Map<String, Object> contentMap = mqMap.get("contentMap");
        LOG.info("CM publishDIMessage result: epdm mic:" + JSONObject.toJSONString(mqMap));
        //执行计划信息
        DIIntegrateContext context = new DIIntegrateContext(
                Pair.onePair((Long) contentMap.get("modelId"), (String) contentMap.get("modelName")),
                Pair.onePair((Long) contentMap.get("busModelId"), (String) contentMap.get("busModelName")),
                Pair.onePair((Long) contentMap.get("schemeId"), (String) contentMap.get("schemeName")),
                (Map<String, List<String>>) contentMap.get("org"),
                (Map<String, List<String>>) contentMap.get("year"),
                (Map<String, List<String>>) contentMap.get("period"),
                null, (String) contentMap.get("app"),
                (String) contentMap.get("batNo"));
        //参数设置
        Map<String, Object> paramMap = mqMap.get("paramMap");

        // These custom parameters are copied onto the context before the runner is built, so the
        // integration service sees them when it runs.
        context.putCustomParam("singlemetric", paramMap.get("singlemetric"));
        context.putCustomParam("textfield", paramMap.get("textfield"));
        context.putCustomParam(DIContextParam.EXEID, paramMap.get(DIContextParam.EXEID));

        String batchType = (String) paramMap.get("batchType");
        String targtype = (String) paramMap.get("targtype");
        Integer offset = (Integer) paramMap.get("offset");
        String mark = (String) paramMap.get("mark");
        String convertTable = (String) paramMap.get("convertTable");
        Integer batchNumber = (Integer) paramMap.get("batchNumber");

        // "output" batches call doOutput with the convert table and other batches call dohand. The
        // target type string picks the service class, and a code matching none of the five
        // branches makes the runner do nothing.
        Runnable runner = () -> {
            if ("output".equals(batchType)) {
                if ("1".equals(targtype)) {//数据库
                    new DIIntegrationService(context).doOutput(offset, mark, batchNumber, convertTable);
                } else if ("3".equals(targtype)) {//EX数据库
                    new DIExIntegrationService(context).doOutput(offset, mark, batchNumber, convertTable);
                } else if ("2".equals(targtype)) {//BCM数据库
                    new DIExBcmIntegrationService(context).doOutput(offset, mark,batchNumber, convertTable);
                } else if ("6".equals(targtype)) {//动态实体
                    new DIEntriesIntegrationService(context).doOutput(offset, mark, batchNumber, convertTable);
                } else if ("5".equals(targtype)) {
                    new DITableIntegrationService(context).doOutput(offset, mark, batchNumber, convertTable);
                }
            } else {
                if ("1".equals(targtype)) {//数据库
                    new DIIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if ("3".equals(targtype)) {//EX数据库
                    new DIExIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if ("2".equals(targtype)) {//BCM数据库
                    new DIExBcmIntegrationService(context).dohand(offset, mark,batchNumber);
                } else if ("6".equals(targtype)) {//动态实体
                    new DIEntriesIntegrationService(context).dohand(offset, mark, batchNumber);
                } else if ("5".equals(targtype)) {
                    new DITableIntegrationService(context).dohand(offset, mark, batchNumber);
                }
            }

        };

        // Output batches and other batches go to separate pools; the method returns once the
        // runner is queued, not when integration finishes.
        if ("output".equals(batchType)) {
            EpbsThreadPools.runInIntegrateOutPutBatThread(runner);
        } else {
            EpbsThreadPools.runInIntegrateBatThread(runner);
        }

    }

    /**
     * Takes parameters as a list of {number, value} maps. A failed task check becomes a 400
     * response instead of an exception. The task's declared parameters are loaded, overwritten by
     * matching input, and any String value over 2000 characters rejects the whole run before a job
     * starts; non-String values are not length-checked.
     */
    @Override
    public EPDMDataResponse<Object> runningEtlTask(Long taskId, List<Map<String, Object>> params) {
        DynamicObject taskInfo;
        try {
            taskInfo = runningParamCheck(taskId);
        } catch (KDBizException exception) {
            return new EPDMDataResponse<>(400, exception.getMessage());
        }
        // The flat map of all input parameters, declared or not, is what starts the job; the
        // filtered list is what gets recorded as running status.
        Map<String, Object> paramsMap = convertRunningParamToMap(params);
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        List<RunningConfig.Param> paramList = conf.collectionToParams(EPDMETLTaskHelper.getParamsByTaskIds(Lists.newArrayList(taskId)));
        updateParamListValue(paramList, params);
        for (RunningConfig.Param param : paramList) {
            if (param.getValue() instanceof String && param.getValue().toString().length() > 2000) {
                return new EPDMDataResponse<>(400, ResManager.loadKDString("参数值长度不能大于2000。", "EtlTaskMsServiceImpl_9", "epm-epml-mservice", new Object[0]));
            }
        }
        conf.setParams(paramList);
        return startIscxJob(taskInfo, paramsMap, conf.getParams(), "");
    }

    /**
     * For each declared parameter the first input map whose "number" equals it supplies the value;
     * declared parameters without input keep their loaded value and undeclared inputs are ignored.
     */
    private void updateParamListValue(List<RunningConfig.Param> paramList, List<Map<String, Object>> params) {
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        for (RunningConfig.Param param : paramList) {
            String paramNumber = param.getNumber();
            for (Map<String, Object> paramMap : params) {
                if (paramNumber.equals(paramMap.get("number"))) {
                    param.setValue(paramMap.get("value"));
                    break;
                }
            }
        }
    }

    /**
     * Uses containsKey, so an input key present with a null value still overwrites the declared
     * parameter's value.
     */
    private void updateParamListValue(List<RunningConfig.Param> paramList, Map<String, Object> params) {
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        for (RunningConfig.Param param : paramList) {
            String paramNumber = param.getNumber();
            if (params.containsKey(paramNumber)) {
                param.setValue(params.get(paramNumber));
            }
        }
    }

    /**
     * Same flow as runningEtlTask, but the parameters already arrive as a map and the remark is
     * stored with the running status.
     */
    @Override
    public EPDMDataResponse<Object> runningEtlTask2(Long taskId, Map<String, Object> params, String remark) {
        LOG.info("runningEtlTask2 taskId:{},params:{},remark:{}", taskId, params, remark);
        DynamicObject taskInfo;
        try {
            taskInfo = runningParamCheck(taskId);
        } catch (KDBizException exception) {
            return new EPDMDataResponse<>(400, exception.getMessage());
        }
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(taskId);
        List<RunningConfig.Param> paramList = conf.collectionToParams(EPDMETLTaskHelper.getParamsByTaskIds(Lists.newArrayList(taskId)));
        updateParamListValue(paramList, params);
        for (RunningConfig.Param param : paramList) {
            if (param.getValue() instanceof String && param.getValue().toString().length() > 2000) {
                return new EPDMDataResponse<>(400, ResManager.loadKDString("参数值长度不能大于2000。", "EtlTaskMsServiceImpl_9", "epm-epml-mservice", new Object[0]));
            }
        }
        conf.setParams(paramList);
        return startIscxJob(taskInfo, params, conf.getParams(), remark);
    }

    /**
     * Starts the job first, then saves the running status under the returned deploy id, and
     * returns 200 with the deploy id as data. An exception from either step yields a 400 response
     * carrying its message.
     */
    private EPDMDataResponse<Object> startIscxJob(DynamicObject taskInfo, Map<String, Object> paramsMap, List<RunningConfig.Param> inputParams, String remark) {
        try {
            long taskId = taskInfo.getLong("id");
            IscxService iscxService = new IscxService();
            long deployId = iscxService.startWithParam(taskInfo, paramsMap);
            EtlRunningConfigService configService = new EtlRunningConfigService();
            configService.saveRunningStatus(taskId, deployId, inputParams, remark);
            EPDMDataResponse<Object> response = new EPDMDataResponse<>(200, "success");
            response.setData(deployId);
            return response;
        } catch (Exception e) {
            return new EPDMDataResponse<>(400, e.getMessage());
        }
    }

    /**
     * Rejects a null or zero id, loads the task by primary key and requires the Deployed status,
     * throwing KDBizException so callers can turn each failure into a 400 message; the status name
     * is included when the task is not deployed.
     */
    private DynamicObject runningParamCheck(Long taskId) {
        if (taskId == null || taskId == 0) {
            throw new KDBizException("taskId is null");
        }
        DynamicObject[] taskInfoArray = BusinessDataServiceHelper.load(new Object[]{taskId}, EntityMetadataCache.getDataEntityType("epdm_etl_task"));
        if (null == taskInfoArray || taskInfoArray.length == 0) {
            throw new KDBizException(ResManager.loadKDString("采集任务不存在。", "EtlTaskMsServiceImpl_1", "epm-epml-mservice", new Object[0]));
        }
        DynamicObject taskInfo = taskInfoArray[0];
        ETLStatusEnum statusEnum = ETLStatusEnum.getByNumber(taskInfo.getString("status"));
        if (statusEnum != ETLStatusEnum.Deployed) {
            throw new KDBizException(String.format(ResManager.loadKDString("采集任务状态为%1$s，请先部署。", "EtlTaskMsServiceImpl_2", "epm-epml-mservice", new Object[0]), statusEnum.getName()));
        }
        return taskInfo;
    }

    /**
     * Flattens the {number, value} list into a map; when two entries share a number the later one
     * wins.
     */
    private Map<String, Object> convertRunningParamToMap(List<Map<String, Object>> params) {
        Map<String, Object> resultMap = new HashMap<>(8);
        for (Map<String, Object> param : params) {
            resultMap.put(D.s(param.get("number")), param.get("value"));
        }
        return resultMap;
    }

    /**
     * Creates a task in Draft status for the current user from a parameter map after
     * etlBaseInfoCheck passes; the response code and message from that check are reused, and the
     * saved id is set as data.
     */
    @Override
    public EPDMDataResponse<Long> createEtlTask(Map<String, Object> params) {
        EPDMDataResponse<Long> result = etlBaseInfoCheck(params);
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        //基础信息
        setDynamicObjectValue(taskInfo, "number", params, null);
        setDynamicObjectValue(taskInfo, "name", params, null);
        setDynamicObjectValue(taskInfo, "sourcetype", params, null);
        setDynamicObjectValue(taskInfo, "tartype", params, null);
        setDynamicObjectValue(taskInfo, "remark", params, null);
        //固定值
        taskInfo.set("status", ETLStatusEnum.Draft.getNumber());
        taskInfo.set("creater", RequestContext.get().getCurrUserId());
        taskInfo.set("usable", ETLStatusEnum.Enabled.getNumber());
        setDynamicObjectValue(taskInfo, "data_action", null, "_INSERT_WITHOUT_CHECK");
        setDynamicObjectValue(taskInfo, "run_type", null, "manual");
        setDynamicObjectValue(taskInfo, "batch_size", null, 1);
        setDynamicObjectValue(taskInfo, "timeout", null, 3);
        setDynamicObjectValue(taskInfo, "max_threads", null, 1);
        setDynamicObjectValue(taskInfo, "work_area_size", null, 300);
        setDynamicObjectValue(taskInfo, "checkpoint", null, 30);
        setDynamicObjectValue(taskInfo, "log_level", null, "ERROR");
        setDynamicObjectValue(taskInfo, "batchscpt_size", null, 300);
        //来源信息
        setDynamicObjectValue(taskInfo, "linksrc", params, EPDMConstant.getSelfLink(false));
        setDynamicObjectValue(taskInfo, "datamodesrc", params, null);
        // Entry collections are built only when the param is a non-empty list of maps.
        setDynamicObjectListValue(taskInfo, "result_fields", params.get("result_fields"));
        setDynamicObjectListValue(taskInfo, "filters", params.get("filters"));
        setDynamicObjectListValue(taskInfo, "order_by_fields", params.get("order_by_fields"));
        //目标信息
        setDynamicObjectValue(taskInfo, "linktar", params, EPDMConstant.getSelfLink(false));
        setDynamicObjectValue(taskInfo, "datamodetar", params, null);
        setDynamicObjectValue(taskInfo, "apptar", params, null);
        setDynamicObjectValue(taskInfo, "modeltar", params, null);
        setDynamicObjectListValue(taskInfo, "tar_fields", params.get("tar_fields"));
        //映射信息
        setDynamicObjectListValue(taskInfo, "mapping_entries", params.get("mapping_entries"));

        // The object is saved first, so the id read next is the one assigned on save.
        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
        result.setData(taskInfo.getLong("id"));
        return result;
    }

    /**
     * Each map in the list adds one new row to the named collection, and every key of the map is
     * written as a field of that row, so keys must match the row's field names.
     */
    private void setDynamicObjectListValue(DynamicObject taskInfo, String valueName, Object entriesValue) {
        if (!(entriesValue instanceof List)) {
            return;
        }
        List<Map<String, Object>> valueList = (List<Map<String, Object>>) entriesValue;
        if (CollectionUtils.isEmpty(valueList)) {
            return;
        }
        DynamicObjectCollection valueEntries = taskInfo.getDynamicObjectCollection(valueName);
        for (Map<String, Object> valueMap : valueList) {
            DynamicObject oneRow = valueEntries.addNew();
            for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
                setDynamicObjectValue(oneRow, entry.getKey(), valueMap, null);
            }
        }
    }

    /**
     * A key present in params is written even when its value is null; only an absent key falls
     * back to a non-null default, and with neither the field is left as created.
     */
    private void setDynamicObjectValue(DynamicObject taskInfo, String valueName, Map<String, Object> params, Object defaultValue) {
        if (params != null && params.containsKey(valueName)) {
            IDataModelUtils.setValue(taskInfo, valueName, params.get(valueName));
        } else if (null != defaultValue) {
            if (defaultValue instanceof DynamicObject) {
                //默认值为基础资料时取其id
                IDataModelUtils.setValue(taskInfo, valueName, ((DynamicObject) defaultValue).getLong("id"));
            } else {
                IDataModelUtils.setValue(taskInfo, valueName, defaultValue);
            }
        }
    }

    /**
     * Starts as a 400 result and returns at the first failing rule: number present, at most 16
     * characters, not already used, name present, source type "table" or "entity", target type
     * "other" or "entries". Example: a 17-character number fails before the existence query runs.
     * Only when every rule passes is the code set to 200.
     */
    private EPDMDataResponse<Long> etlBaseInfoCheck(Map<String, Object> params) {
        EPDMDataResponse<Long> result = new EPDMDataResponse<>(400, "");
        String number = D.s(params.get("number"));
        if (StringUtils.isEmpty(number)) {
            result.setMessage(ResManager.loadKDString("采集任务编号不能为空。", "EtlTaskMsServiceImpl_3", "epm-epml-mservice", new Object[0]));
            return result;
        }
        if (number.length() > 16) {
            result.setMessage(ResManager.loadKDString("采集任务编码长度不能超过16。", "EtlTaskMsServiceImpl_8", "epm-epml-mservice", new Object[0]));
            return result;
        }
        if (QueryServiceHelper.exists("epdm_etl_task", new QFilter[]{new QFilter("number", "=", number)})) {
            result.setMessage(String.format(ResManager.loadKDString("编码为%1$s的采集任务已经存在。", "EtlTaskMsServiceImpl_4", "epm-epml-mservice", new Object[0]), number));
            return result;
        }
        String name = D.s(params.get("name"));
        if (StringUtils.isEmpty(name)) {
            result.setMessage(ResManager.loadKDString("采集任务名称不能为空。", "EtlTaskMsServiceImpl_5", "epm-epml-mservice", new Object[0]));
            return result;
        }
        String sourceType = D.s(params.get("sourcetype"));
        if (!StringUtils.equals("table", sourceType) && !StringUtils.equals("entity", sourceType)) {
            result.setMessage(String.format(ResManager.loadKDString("不支持新增来源类型为%1$s的采集任务。", "EtlTaskMsServiceImpl_6", "epm-epml-mservice", new Object[0]), sourceType));
            return result;
        }
        String tarType = D.s(params.get("tartype"));
        if (!StringUtils.equals("other", tarType) && !StringUtils.equals("entries", tarType)) {
            result.setMessage(String.format(ResManager.loadKDString("不支持新增目标类型为%1$s的采集任务。", "EtlTaskMsServiceImpl_7", "epm-epml-mservice", new Object[0]), tarType));
            return result;
        }
        result.setCode(200);
        return result;
    }

    /**
     * Looks up where a cell's data came from, through the extension-model service when extModelId
     * is positive and the app-based service otherwise. When a trace is found the response carries
     * a report parameter that opens epdm_diexecutedetail in a new main tab with the execution,
     * source, scheme, period and year from the trace; when none is found it is still 200 but with
     * no data.
     */
    @Override
    public EPDMDataResponse<ReportShowParameter> buildEPMDataTraceForm(Map<String, String> memberMap, String app, long modelId, long extModelId) {
        EPDMDataResponse<ReportShowParameter> result = new EPDMDataResponse<>(200, "");

        DataTraceFrom dataTraceFrom = null;
        if (extModelId > 0) {
            //存在扩展模型
            DataTrace2FromExService dataTrace2FromExService = new DataTrace2FromExService(modelId, extModelId);
            dataTraceFrom = dataTrace2FromExService.queryDataTraceFrom(memberMap);
        } else {
            //无扩展模型
            DataTrace2FromService dataTrace2FromService = new DataTrace2FromService(modelId, 0L, app);
            dataTraceFrom = dataTrace2FromService.queryDataTraceFrom(memberMap);
        }
        if (dataTraceFrom != null) {
            ReportShowParameter param = new ReportShowParameter();
            param.setStatus(OperationStatus.ADDNEW);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("epdm_diexecutedetail");
            param.setCustomParam("fromReport", "1");
            param.setCustomParam("executeId", dataTraceFrom.getEi());
            param.setCustomParam("sourceId", dataTraceFrom.getFi());
            param.setCustomParam("schemeId", dataTraceFrom.getSi());
            param.setCustomParam("periodNumber", dataTraceFrom.getPd());
            param.setCustomParam("yearNumber", dataTraceFrom.getFy());
            result.setData(param);
        }
        return result;
    }

}
