/*
 * Binds a main data model to an EMR business model by writing the binding as JSON into the model's
 * bizext field.
 */
package kd.epm.epdm.business.integratedmode;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;

/**
 * 主模型与 EMR 业务模型的绑定
 */
public class EmrIntegratedModelUtils {

    /** bizext 记 {"modelId", "busModelId", "app"}；模型或业务模型不存在时 false */
    public static boolean saveFromEmr(Long dataModelId, Long bizModelId, String appType) {
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(dataModelId, EpdmDatamodelEnum.getFormId());
        // Only id and model are read from the business model, and model becomes modelId in the
        // stored JSON.
        DynamicObject biz = QueryServiceHelper.queryOne("epm_bizmodel", "id,model", new QFilter[]{new QFilter("id", "=", bizModelId)});
        if (dm == null || biz == null) {
            return false;
        }
        // Insertion order fixes the JSON key order, giving for example
        // {"modelId":1,"busModelId":2,"app":"X"}.
        Map<String, Object> ext = new LinkedHashMap<>(4);
        ext.put("modelId", biz.getLong("model"));
        ext.put("busModelId", bizModelId);
        ext.put("app", appType);
        // Any earlier bizext value is overwritten rather than merged.
        dm.set(EpdmDatamodelEnum.bizext.s(), JSON.toJSONString(ext));
        SaveServiceHelper.save(new DynamicObject[]{dm});
        return true;
    }
}
