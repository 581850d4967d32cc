/*
 * Reads the bizext JSON stored on a main model record and turns its modelId and busModelId into an
 * MDModel; get() returns a fresh helper on each call.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.di.membermap.model.MDModel;

/**
 * 主模型服务
 */
public class DataModelServiceHelper {

    public static DataModelServiceHelper get() { return new DataModelServiceHelper(); }

    /** 主模型绑定的体系与业务模型（bizext），未绑定时为 null */
    public MDModel queryDataModelBizExt(Long mainId) {
        // A null id skips the query and ends in the null return below.
        DynamicObject row = mainId == null ? null : QueryServiceHelper.queryOne("epdm_datamodel", "bizext", new QFilter[]{new QFilter("id", "=", mainId)});
        if (row == null || StringUtils.isEmpty(row.getString("bizext"))) {
            return null;
        }
        // Missing keys in the JSON give null ids inside the returned MDModel rather than a null
        // result.
        JSONObject ext = JSON.parseObject(row.getString("bizext"));
        return new MDModel(ext.getLong("modelId"), ext.getLong("busModelId"));
    }
}
