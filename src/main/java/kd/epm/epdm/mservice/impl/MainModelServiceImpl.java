/*
 * Creates, saves, edits and reverses data models. Each public call takes a parameter map and
 * returns an EPDMDataResponse; the response starts as code 500 "ERROR" and is switched to 200 only
 * on success. A model typed DataStruct gets no physical table: once its model and field rows are
 * committed, iscWithoutTableReverse rebuilds its resource on a pool thread. Other models get a
 * physical table through MainModelCreateServiceHelper.createTable, and iscReverse can later bind
 * such a table to a resource. Writes run in new transactions through TXUtils, so they commit
 * before any follow-up step reads them.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.business.integratedmode.EmrIntegratedModelUtils;
import kd.epm.epdm.mservice.MainModelService;

/**
 *  数据模型服务
 */
@SDKMsService
public class MainModelServiceImpl implements MainModelService {
	/**
	 * Shared logger. Most catch blocks log the full exception here and then copy only its message
	 * into the response.
	 */
	private final static Log log = LogFactory.getLog(MainModelServiceImpl.class);

	/**
	 * Resolves the link, then reuses or inserts the model row, then either starts the async
	 * reverse (struct types) or builds the table. An explicit non-empty "link" wins. Otherwise
	 * DataStruct and DataComb use the default DB route key, and every other type uses
	 * EPDMConstant.getClickHouseLink().
	 */
	@Override
	public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {
		// Every early return and every caught exception leaves this 500 code in place, so callers
		// can test the code alone.
		EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");
		if (null == params || params.isEmpty()) {
			response.setMessage(ResManager.loadKDString("查询参数不能为空", "MainModelServiceImpl_1", "epm-epml-mservice", new Object[0]));
			return response;
		}

		try {

			// DataComb counts as a struct type here. save and iscReverse test only DataStruct.
			boolean isDataStruct = ResourceTypeEnum.get(D.s(params.get("type"))) == ResourceTypeEnum.DataStruct
					|| ResourceTypeEnum.get(D.s(params.get("type"))) == ResourceTypeEnum.DataComb;
			String linkNumber;
			if (params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
				linkNumber = (String) params.get("link");
			} else if (isDataStruct) {
				linkNumber = EPDMConstant.getDBRoute().getRouteKey();
			} else {
				linkNumber = EPDMConstant.getClickHouseLink();
			}

			// The caller's own map is modified. The same map is then handed to saveModel.
			params.put("databaselink", linkNumber);

			String number = (String) params.get("number");
			StringBuilder message = new StringBuilder();
			DynamicObject dmObject;
			boolean isAdd = true;
			// The code-length check runs only when inserting. A 51-character number for a new
			// model throws EpbsDBException, which the catch below turns into a 500 response
			// carrying that message.
			if (MainModelCreateServiceHelper.exists(number)) {
				dmObject = MainModelCreateServiceHelper.getDataModel(number);

				if (isDataStruct) {
					isAdd = false;
					message.append(String.format(ResManager.loadKDString("模型编码%1$s已经存在。", "MainModelServiceImpl_9", "epm-epml-mservice", new Object[0]), number));
				} else {
					message.append(String.format(ResManager.loadKDString("模型编码%s已经存在，尝试建表。", "MainModelServiceImpl_2", "epm-epml-mservice", new Object[0]), number));
				}
			} else {
				if (StringUtils.isEmpty(number)) {
					throw new EpbsDBException(ResManager.loadKDString("模型编码不能为空。", "MainModelServiceImpl_3", "epm-epml-mservice", new Object[0]));
				} else {
					int length = number.length();
					if (length > 50) {
						throw new EpbsDBException(String.format(ResManager.loadKDString("模型编码%s不能超过50个字符。", "MainModelServiceImpl_4", "epm-epml-mservice", new Object[0]), number));
					}
				}

				// Saved in its own committed transaction, so the pool thread in
				// iscWithoutTableReverse, or createTable's new transaction, can load the row by
				// id.
				dmObject = TXUtils.requiresNewFunc(tx -> MainModelCreateServiceHelper.saveModel(params));
			}

			if (isDataStruct) {
				// isAdd is false when the model already existed. The reverse runs asynchronously,
				// so "OK" is returned before it finishes, and its failures are only logged.
				iscWithoutTableReverse(dmObject, isAdd);
				response.setMessage("OK");
			} else {
				// The flag is stored in the thread-scoped cache just before createTable runs.
				// Nothing in this class reads it back.
				ThreadCache.put("DDLCkByTable",D.x(params.get("DDLCkByTable")));
				String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
				TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.createTable(EpdmDatamodelEnum.id.getLong(dmObject), linkNumber, dbRoute, null));
				// message is non-empty only when the model code already existed. In that case the
				// caller gets the "exists, trying to build the table" text with code 200 instead
				// of "OK".
				if(message.length() > 0) {
					response.setMessage(message.toString());
				} else {
					response.setMessage("OK");
				}
			}

			response.setCode(200);
			response.setData(new HashMap<>());
			response.getData().put("id", EpdmDatamodelEnum.id.getLong(dmObject));
			response.getData().put("number", EpdmDatamodelEnum.number.getString(dmObject));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setCode(500);
			response.setMessage(e.getMessage());
		}

		return response;
	}

	@Override
	public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> params) {
		// Binds a non-struct model's physical table to a resource built by ResEditorUtil, then
		// links the model's field rows to that resource id. The returned data is the first result
		// map.
		EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");
		Long modelId = (Long) params.get("model");
		String linkNumber;

		if (params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
			linkNumber = (String) params.get("link");
		} else {
			linkNumber = EPDMConstant.getDatabaseLink(modelId);
		}

		if (!params.containsKey("model") || null == params.get("model")) {
			response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
			return response;
		}

        DynamicObject dmObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{new QFilter(EpdmDatamodelEnum.id.name(), "=", modelId)});
		if (null == dmObject) {
			response.setMessage(String.format(ResManager.loadKDString("不存在ID为%1$s的数据模型。", "DataModelCURDServiceHelper_7", "epm-epml-business", new Object[0]), modelId));
			return response;
		}
		// Only DataStruct short-circuits here, with 200 and no work done. DataComb models continue
		// to the table reverse.
		boolean isDataStruct = ResourceTypeEnum.get(D.s(dmObject.get("type"))) == ResourceTypeEnum.DataStruct;
		if (isDataStruct) {
			response.setCode(200);
			response.setMessage("OK");
			return response;
		}

		// The helper's table-name suffix is added when no link configuration is found, or when the
		// configuration's database_type is "self" in any case. Example: table "t_sales" with no
		// configuration is reversed as "t_sales" plus that suffix; a link of another type keeps
		// "t_sales".
		DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
		String table = EpdmDatamodelEnum.table.getString(dmObject);
		if(null == cfg){
			table += MainModelCreateServiceHelper.getTableNameSuffix();
		} else {
			if("self".equalsIgnoreCase(cfg.getString("database_type"))){
				table += MainModelCreateServiceHelper.getTableNameSuffix();
			}
		}

		StringBuilder msg = new StringBuilder();
		try {
			List<Map<String, Object>> res = ResEditorUtil.buildResModel(cfg, table, dmObject);
			// An empty or null result leaves code 500, with a fixed diagnostic text as the
			// message.
			if (null == res || res.isEmpty()) {
				response.setMessage("IscResourceBuildService#buildTableModel NULL");
			} else {
				Map<String, Object> map = res.get(0);
				Long id = (Long) map.get("id");
				if (id == null) {
					// A null id means the build failed. Its error text is kept with double CRLF
					// pairs collapsed to single ones, and the code stays 500.
					msg.append(((String) map.get("error")).replace("\r\n\r\n", "\r\n")).append("\n\n");
					response.setMessage(msg.toString());
				} else {
					// The DDLCkByTable parameter picks the binding route. false rebinds the field
					// rows from the model id to the new resource id; true passes the whole model
					// and link to updateDmPresetDataByCk.
					boolean ddlCkByTable = D.x(params.get("DDLCkByTable"));
					TXUtils.requiresNew(tx -> {
						if(!ddlCkByTable) {//绑定主模型
							MainModelCreateServiceHelper.updateDmPresetDataModelId(modelId, id);
						} else {
							MainModelCreateServiceHelper.updateDmPresetDataByCk(dmObject, id, linkNumber);
						}

					});
					// Runs after the binding transaction has committed, outside it.
					MainModelCreateServiceHelper.updateIscAclTable(table);
					response.setCode(200);
					response.setMessage("OK");
					response.setData(map);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setMessage(e.getMessage());
		}

		return response;
	}

	@Override
	public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params) {
		// Returns the field details of one model. "compatible" defaults to false. "cols" is used
		// only when it is a List; otherwise queryDetails receives null.
		EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse(500, "ERROR");

		if (!params.containsKey("model") || null == params.get("model")) {
			response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
			return response;
		}

		boolean compatible = false;
		if (params.containsKey("compatible")) {
			compatible = D.x(params.get("compatible"));
		}

		Long modelId = (Long) params.get("model");

		List<String> cols = null;
		if (params.containsKey("cols") && null != params.get("cols")) {
			Object obj = params.get("cols");
			if (obj instanceof List) {
				cols = (List<String>) obj;
			}
		}

		try {
			List<Map<String, Object>> maps = MainModelFieldServiceHelper.queryDetails(modelId, compatible, cols);
			response.setData(maps);
			response.setCode(200);
			response.setMessage("OK");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setMessage(e.getMessage());
		}

		return response;
	}

	/**
	 * 根据模型ID删除字段
	 */
	@Override
	public EPDMDataResponse<String> delField(Map<String, Object> params) {
		// "field" may be a single String or a List of names. Both go into a set, so duplicates are
		// removed before deleting.
		EPDMDataResponse<String> response = new EPDMDataResponse(500, "ERROR");
		if (!params.containsKey("model") || null == params.get("model")) {
			response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
			return response;
		}

		Long modelId = (Long) params.get("model");
		if (!params.containsKey("field") || null == params.get("field")) {
			response.setMessage(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_6", "epm-epml-mservice", new Object[0]));
			return response;
		}

		Set<String> fields = new HashSet<>(8);
		Object obj = params.get("field");
		if (obj instanceof List) {
			fields.addAll((List<String>) obj);
		} else {
			fields.add((String) obj);
		}

		// With reBuildTable, the link (explicit or per-model) and an optional dbRoute go to the
		// delete overload that also touches the table. Without it, only the simple overload is
		// called.
		boolean reBuildTable = D.x(params.get("reBuildTable"));
		String linkNumber = null, dbRoute = null;
		if (reBuildTable) {
			if (params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
				linkNumber = (String) params.get("link");
			} else {
				linkNumber = EPDMConstant.getDatabaseLink(modelId);
			}

			if (params.containsKey("dbRoute") && null != params.get("dbRoute")) {
				dbRoute = (String) params.get("dbRoute");
			}
		}

		try {
			final String _linkNumber = linkNumber;
			final String _dbRoute = dbRoute;

			QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", modelId);
			// The model is read before deleting. If it does not exist, isDataStruct is false, no
			// reverse runs, and the outcome depends on what delete does with the id.
			DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter});
			final boolean isDataStruct = (null != dm) && ResourceTypeEnum.get(EpdmDatamodelEnum.type.getString(dm)) == ResourceTypeEnum.DataStruct;

			TXUtils.requiresNew(tx -> {
				if (reBuildTable) {
					MainModelFieldServiceHelper.delete(modelId, _linkNumber, _dbRoute, fields);
				} else {
					MainModelFieldServiceHelper.delete(modelId, fields);
				}
			});
			// The reverse starts once the deletion is committed, so its pool thread reads it.
			if (isDataStruct) {
				iscWithoutTableReverse(dm, false);
			}
			// The data is the JSON array of the removed names. Its order follows the HashSet, not
			// the request.
			response.setData(JSON.toJSONString(fields));
			response.setCode(200);
			response.setMessage("OK");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setMessage(e.getMessage());
		}

		return response;
	}

    /**
     *  添加字段
     */
	@Override
	public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> params) {
		// Adds one or more fields to a model on its resolved link, then refreshes the resource for
		// struct models. "field" may be one Map or a List of Maps. Any other type leaves the list
		// empty, and that empty list is still passed to add.
		EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");

		Long modelId = (Long) params.get("model");
		String linkNumber;
		if (params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
			linkNumber = (String) params.get("link");
		} else {
			linkNumber = EPDMConstant.getDatabaseLink(modelId);
		}

		if (!params.containsKey("model") || null == params.get("model")) {
			response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
			return response;
		}

		// dbRoute stays null unless the caller supplies one.
		String dbRoute = null;
		if (params.containsKey("dbRoute") && null != params.get("dbRoute")) {
			dbRoute = (String) params.get("dbRoute");
		}

		List<Map<String, Object>> fields = new ArrayList<>(8);
		if (params.containsKey("field") && null != params.get("field")) {
			Object obj = params.get("field");
			if (obj instanceof Map) {
				fields.add((Map<String, Object>) obj);
			} else if (obj instanceof List) {
				fields.addAll((List<Map<String, Object>>) obj);
			}
		}

		try {
			final String _dbRoute = dbRoute;

			QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", modelId);
			DynamicObject dm = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter});
			final boolean isDataStruct = (null != dm) && ResourceTypeEnum.get(EpdmDatamodelEnum.type.getString(dm)) == ResourceTypeEnum.DataStruct;

			DynamicObject[] dys = TXUtils.requiresNewFunc(tx -> MainModelFieldServiceHelper.add(modelId, linkNumber, _dbRoute, fields, true));
			// The reverse starts once the fields are committed, so its pool thread reads them.
			if(isDataStruct) {
				iscWithoutTableReverse(dm, false);
			}
			// Only the first created row is returned as a map. If add returns an empty array, the
			// index throws and the catch turns it into a 500.
			response.setData(EpdmDmPresetEnum.get().getMap(dys[0]));
			response.setCode(200);
			response.setMessage("OK");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setMessage(e.getMessage());
		}

		return response;
	}

	@Override
	public EPDMDataResponse<List<Long>> iscReverseBatch(Map<String, Object> params) {
		// Re-runs iscReverse for many models of one app. Only models whose table exists
		// ("tableexists" = "1") and that already have an entry in the resource-main-id map are
		// processed.
		EPDMDataResponse<List<Long>> response = new EPDMDataResponse(500, "ERROR");

		String linkNumber = null;
		if (params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
			linkNumber = (String) params.get("link");
		}

		// appid is mandatory. A missing value returns 500 before any query.
		String appid = D.s(params.get("appid"));
		if (StringUtils.isEmpty(appid)) {
			response.setMessage("ERROR:appid is null.");
			return response;
		}

		Object obj = params.get("models");
		// -1 means no limit. Only a positive top caps the query, and only when no explicit model
		// list is given.
		int top = -1;
		if (params.containsKey("top")) {
			top = D.i(params.get("top"));
		}

		DynamicObjectCollection dys;
		if (obj instanceof List) {
			List<Long> objs = (List<Long>) obj;
			QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "in", objs);
			filter.and(new QFilter(EpdmDatamodelEnum.appid.s(), "=", appid));
			filter.and(new QFilter(EpdmDatamodelEnum.tableexists.s(), "=", "1"));

			dys = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter});
		} else {
			QFilter filter = new QFilter(EpdmDatamodelEnum.appid.s(), "=", appid);
			filter.and(new QFilter(EpdmDatamodelEnum.tableexists.s(), "=", "1"));
			if (top > 0) {
				// Sorted by id descending, so top = 5 keeps the five models with the highest ids.
				dys = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter}, "id desc", top);
			} else {
				dys = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(), new QFilter[]{filter});
			}
		}

		// When nothing matches, data is left unset (null) while the code is still 200.
		if (null != dys && !dys.isEmpty()) {
			response.setData(new ArrayList<>(dys.size()));

			List<Long> modelIdList = new ArrayList<>(dys.size());
			for(DynamicObject dy : dys){
				modelIdList.add(EpdmDatamodelEnum.id.getLong(dy));
			}
			Map<Long, Long> dataModelResMainIdMap = DataModelPresetHelper.getDataModelResMainIdMap(modelIdList);

			for (DynamicObject dy : dys) {
				long model = EpdmDatamodelEnum.id.getLong(dy);
				if(!dataModelResMainIdMap.containsKey(model)){
					continue;
				}
				// The batch-wide link, if given, applies to every model. Otherwise each model
				// resolves its own link.
				String modellinkNumber = linkNumber;
				if (StringUtils.isEmpty(modellinkNumber)) {
					modellinkNumber = EPDMConstant.getDatabaseLink(model);
				}

				// Only link and model are passed, so DDLCkByTable is absent and each successful
				// reverse takes the rebind-by-model-id path.
				Map<String, Object> param = new HashMap<>(4);
				param.put("link", modellinkNumber);
				param.put("model", model);

				EPDMDataResponse<Map<String, Object>> res = iscReverse(param);
				// Failures are skipped silently. The data lists only the successful model ids, and
				// the overall code stays 200.
				if (res.getCode() == 200) {
					response.getData().add(model);
				}
			}
		}

		response.setCode(200);
		response.setMessage("OK");
		return response;
	}


	@Override
	public String getSysPrimaryKey(String model, Map<String, Object> map) {
        if (StringUtils.isEmpty(model)) {
            throw new EpbsDBException(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
        }
        if (null == map || map.isEmpty()) {
            throw new EpbsDBException(ResManager.loadKDString("主键参数列表不能为空。", "MainModelServiceImpl_7", "epm-epml-mservice", new Object[0]));
        }

        //1、查询模型
        QFilter qFilter;
        // A numeric string is tried as an id first, then as a model number. Example: "1001"
        // queries id 1001, and if no row is found, number "1001". A non-numeric "sales_dm" is
        // queried only by number.
        if(StringUtils.isNumeric(model)) {//模型ID
            qFilter = new QFilter("id", "=", D.l(model));
        }else{//模型标识
            qFilter = new QFilter("number", "=", model);
        }

        String selectFields =  EpdmDatamodelEnum.id + "," +  EpdmDatamodelEnum.number + "," +  EpdmDatamodelEnum.type + "," +  EpdmDatamodelEnum.table;
        DynamicObject modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), selectFields, new QFilter[]{qFilter});
        if(modelObject == null){
            if(StringUtils.isNumeric(model)) {//按ID未找到时再按模型标识查询
                qFilter= new QFilter("number", "=", model);
                modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), selectFields, new QFilter[]{qFilter});
            }
            if(modelObject == null){
                throw new EpbsDBException(String.format(ResManager.loadKDString("不存在ID为%1$s的数据模型。", "DataModelCURDServiceHelper_7", "epm-epml-business", new Object[0]), model));
            }
        }
        long modelId = EpdmDatamodelEnum.id.getLong(modelObject);

        //2、查询模型字段定义
        qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
        // A model with no field rows cannot yield key fields, so it fails here rather than inside
        // EtlUtil.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{qFilter});
        if(dynamicObjects == null || dynamicObjects.isEmpty()){
            throw new EpbsDBException(String.format(ResManager.loadKDString("关系模型%s未找到字段定义。", "MainModelServiceImpl_8", "epm-epml-mservice", new Object[0]), model));
        }

        // 3、获取主键字段并生成主键
		return 	EtlUtil.getSysPrimaryKey(EtlUtil.getPkFields(dynamicObjects), map);
	}

	/**
	 * Rebuilds the resource of a table-less model on the common thread pool. The model is reloaded
	 * by id, so the pool thread sees only committed data; callers must commit the model and field
	 * rows first. The catalog is loaded from "iscx_catalog". Exceptions are logged only and never
	 * reach the caller's response.
	 */
	private void iscWithoutTableReverse(DynamicObject dy, boolean isAdd) {
		EpbsThreadPools.commonExecute(() -> {
			try {
				DynamicObject dm = BusinessDataServiceHelper.loadSingle(EpdmDatamodelEnum.id.getLong(dy),
						EpdmDatamodelEnum.getFormId());
				String tableName = EpdmDatamodelEnum.table.getString(dm);
				Object name = EpdmDatamodelEnum.name.getObject(dm);
				String remark = EpdmDatamodelEnum.remark.getString(dm);
				String resType = EpdmDatamodelEnum.type.getString(dm);
				long mainId = EpdmDatamodelEnum.id.getLong(dm);
				DynamicObject catalog = BusinessDataServiceHelper.loadSingle(EpdmDatamodelEnum.catalog.getLong(dm), "iscx_catalog");
				DynamicObjectCollection objects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{
						new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", mainId)}, "id");

				// Rows arrive ordered by id, then rows whose label is "1" are moved after all
				// others, keeping id order within each group. Example: ids 3 (label 1), 5 and 7
				// (label 0) end up as 5, 7, 3.
				objects.sort(Comparator.comparingLong(o -> "1".equalsIgnoreCase(EpdmDmPresetEnum.label.getString(o)) ? 1L : 0L).thenComparingLong(EpdmDmPresetEnum.id::getLong));
                MainModelCreateServiceHelper.iscReverse(isAdd, tableName, name, catalog, resType, remark, objects,
                        mainId, false, "epm", mainId);

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		});
	}

	/**
	 * 修改模型信息
	 */
	@Override
	public EPDMDataResponse<String> modifyinfo(Map<String, Object> params) {
		// Renames a model and moves its catalog. A bound resource is updated first, in its own
		// transaction, then the model row is updated with dealUpdateModel as the extra-field
		// callback. The two transactions are separate. There is no catch here, so exceptions
		// propagate to the caller.
		EPDMDataResponse<String> response = new EPDMDataResponse(500, "ERROR");

		Long modelId = (Long) params.get("model");
		Object name =  params.get("name");
		Long catalog = (Long) params.get("catalog");
		if (IDUtils.isNull(modelId)) {
			response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_5", "epm-epml-mservice", new Object[0]));
			return response;
		}

		//修改关联资源名称和目录
		Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Collections.singletonList(modelId));
		// No entry in the map yields 0, which makes the IDUtils.isNotNull check below skip the
		// resource update.
		Long resMainId = MapUtils.isNotEmpty(idMap) ? D.l(idMap.get(modelId)) : 0L;
		if(IDUtils.isNotNull(resMainId) && QueryServiceHelper.exists("epdm_dm", resMainId)){
			TXUtils.requiresNew(tx -> ResEditorUtil.updateResource(resMainId, name, catalog));
		}

		TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.updateModel(modelId, name,catalog, modelDyn->dealUpdateModel(modelDyn, params)));

		response.setCode(200);
		response.setMessage("OK");
		return response;
	}

	@Override
	public EPDMDataResponse<Boolean> saveUnionModelFromEmr(Long dataModelId, Long bizModelId, String appType) {
		// The boolean from the integration helper maps straight onto the code: true gives 200
		// "OK", false gives 500 "ERROR".
		boolean saved = EmrIntegratedModelUtils.saveFromEmr(dataModelId, bizModelId, appType);
		EPDMDataResponse<Boolean> response = new EPDMDataResponse<>(saved ? 200 : 500, saved ? "OK" : "ERROR");
		response.setData(saved);
		return response;
	}


	/**
	 * 保存模型及字段定义
	 */
	@Override
	public EPDMDataResponse<Map<String, Object>> save(Map<String, Object> params) {
		// Saves a model together with its field definitions. Data starts as an empty map, so early
		// failure responses still carry a non-null data object.
		EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");
		response.setData(Maps.newHashMap());
		if (null == params || params.isEmpty()) {
			response.setMessage(ResManager.loadKDString("查询参数不能为空", "MainModelServiceImpl_1", "epm-epml-mservice", new Object[0]));
			return response;
		}
		// "details" must be a non-empty List. Any other type or an empty list returns 500.
		if (!(params.get("details") instanceof List)) {
			response.setMessage(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_6", "epm-epml-mservice", new Object[0]));
			return response;
		}
		List<Map<String, Object>> details = (List<Map<String, Object>>) params.get("details");
		if (details.isEmpty()) {
			response.setMessage(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_6", "epm-epml-mservice", new Object[0]));
			return response;
		}
		try {
			// Only non-empty defaults are kept, keyed by field name. They reach createTable only
			// when a table is (re)built at the end.
			Map<String, String> defValMap = new HashMap<String, String>(8);
			for (Map<String, Object> row : details) {
				String defValue = D.s(row.get("defvalue"));
				if (StringUtils.isNotEmpty(defValue)) {
					defValMap.put((String)row.get("field"), defValue);
				}
			}
			boolean isDataStruct = ResourceTypeEnum.get(D.s(params.get("type"))) == ResourceTypeEnum.DataStruct;
			String linkNumber;
			if (params.containsKey("link") && StringUtils.isNotEmpty((String) params.get("link"))) {
				linkNumber = (String) params.get("link");
			} else if (isDataStruct) {
				linkNumber = EPDMConstant.getDBRoute().getRouteKey();
			} else {
				linkNumber = EPDMConstant.getClickHouseLink();
			}
			params.put("databaselink", linkNumber);
			String number = (String) params.get("number");
            DynamicObject dmObject;
            boolean isAdd = false;

            // Unlike create, the code is validated even when the model already exists.
            if (StringUtils.isEmpty(number)) {
                throw new EpbsDBException(ResManager.loadKDString("模型编码不能为空。", "MainModelServiceImpl_3", "epm-epml-mservice", new Object[0]));
            }
            int length = number.length();
            if (length > 50) {
                throw new EpbsDBException(String.format(ResManager.loadKDString("模型编码%s不能超过50个字符。", "MainModelServiceImpl_4", "epm-epml-mservice", new Object[0]), number));
            }
			String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
			/**
			 * 模型已存在
			 */
            if (MainModelCreateServiceHelper.exists(number)) {
				dmObject = MainModelCreateServiceHelper.getDataModel(number);
				String table = EpdmDatamodelEnum.table.getString(dmObject);
				// Anything from the first "@" is stripped before dropping the table. Example:
				// "t_sales@x" becomes "t_sales". A leading "@" (pos 0) is left as is.
				int pos = table.indexOf("@");
				if(pos>0) {
					table = table.substring(0, pos);
				}

				long modelId = EpdmDatamodelEnum.id.getLong(dmObject);
				int count = 0;
                if (!isDataStruct) {
                    // Struct models never count rows, so they always take the drop-and-resave
                    // branch below without dropping any table.
                    count = MainModelCreateServiceHelper.hasData(modelId, null, linkNumber, dbRoute);
                }
				if (count > 0) {
					QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
					DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{qFilter});
					Map<String, DynamicObject> fieldMap = new HashMap<>(dynamicObjects.size());
					for(DynamicObject dy : dynamicObjects){
						fieldMap.put(EpdmDmPresetEnum.field.getString(dy), dy);
					}
					// With data present, the structure may only grow. noChanged becomes false at
					// the first existing field whose definition differs; after that, existing rows
					// are no longer compared but new names are still collected.
					boolean noChanged = true;
					List<Map<String, Object>> addList = new ArrayList<>(8);
					for (Map<String, Object> row : details) {
						Object fieldValue = row.get("field");
						// A row without a field name aborts with 500 even after earlier rows were
						// checked. Nothing has been written by then.
						if(null == fieldValue){
							response.setMessage(ResManager.loadKDString("字段名称不能为空。", "MainModelServiceImpl_11", "epm-epml-mservice", new Object[0]));
							return response;
						}

						String field = fieldValue.toString();
						if (fieldMap.containsKey(field)) {
							if (noChanged) {
								noChanged = MainModelFieldServiceHelper.noChanged(fieldMap.get(field), row);
							}
						} else {
							addList.add(row);
						}
					}
					// When every existing field is unchanged, the new fields are added, the
					// definitions are saved, and the method returns 200 without rebuilding the
					// table.
					if (noChanged) {
						if(!addList.isEmpty()) {
							TXUtils.requiresNew(tx -> MainModelFieldServiceHelper.add(modelId,linkNumber, dbRoute, addList, true));
						}

						/**
						 * 已有字段未变更时，只新增字段并保存字段定义
						 */
						TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.saveDmPreset(dmObject, params));
						response.setCode(200);
						response.setMessage("OK");
						response.getData().put("id", EpdmDatamodelEnum.id.getLong(dmObject));
						response.getData().put("number", EpdmDatamodelEnum.number.getString(dmObject));
						return response;
					}
					response.setMessage(ResManager.loadKDString("模型关联的物理表不为空，不支持修改模型结构，请联系管理员删除数据后再进行修改。",
							"MainModelServiceImpl_10", "epm-epml-mservice", new Object[0]));
					return response;
				}else {
					/**
					 * 删除物理表
					 */
                    if (!isDataStruct) {
                        // An empty table is dropped first, and the model is flagged as having no
                        // table. The code then falls through so createTable rebuilds it from the
                        // saved definitions.
                        MainModelCreateServiceHelper.dropTable(table, linkNumber, dbRoute);
                    }
                    TXUtils.requiresNew(tx -> {
                        MainModelCreateServiceHelper.saveDmPreset(dmObject, params);
                        if (null != dmObject) {
                            dmObject.set(EpdmDatamodelEnum.tableexists.s(), false);
                            SaveServiceHelper.save(new DynamicObject[]{dmObject});
                        }
                    });
                }
			} else {

				/**
				 * 新建模型
				 */
                isAdd = true;
                dmObject = TXUtils.requiresNewFunc(tx -> MainModelCreateServiceHelper.saveModel(params));
			}
            if (isDataStruct) {
                iscWithoutTableReverse(dmObject, isAdd);
                response.setMessage("OK");
            } else {
                // The flag is stored in the thread-scoped cache just before createTable, as in
                // create.
                ThreadCache.put("DDLCkByTable", D.x(params.get("DDLCkByTable")));
                /**
                 * 创建物理表
                 */
                TXUtils.requiresNew(tx -> MainModelCreateServiceHelper.
                        createTable(EpdmDatamodelEnum.id.getLong(dmObject), linkNumber, dbRoute, defValMap));
                response.setMessage("OK");
            }
            response.setCode(200);
			// The data map is replaced here, so the map created at the start is discarded on
			// success.
			response.setData(new HashMap<>());
			response.getData().put("id", EpdmDatamodelEnum.id.getLong(dmObject));
			response.getData().put("number", EpdmDatamodelEnum.number.getString(dmObject));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setCode(500);
			response.setMessage(e.getMessage());
		}

		return response;
	}

    @Override
    public EPDMDataResponse<Map<String, Object>> delete(Long dataModelId) {
        return new EPDMDataResponse<>(200, "success");
    }

	/**
	 * Applies optional extra model fields inside updateModel's transaction. A key that is present
	 * is copied even when its value is null. dsmulti is converted with D.l before setting. It is
	 * protected, so a subclass can set more fields through the same callback.
	 */
	protected void dealUpdateModel(DynamicObject modelDyn, Map<String, Object> params) {
		if(params.containsKey(EpdmDatamodelEnum.bizext.s())){
			modelDyn.set(EpdmDatamodelEnum.bizext.s(), params.get(EpdmDatamodelEnum.bizext.s()));
		}
		if(params.containsKey(EpdmDatamodelEnum.dsmulti.s())){
			modelDyn.set(EpdmDatamodelEnum.dsmulti.s(), D.l(params.get(EpdmDatamodelEnum.dsmulti.s())));
		}
	}


}
