/*
 * Answers two data-engine requests with EPDMDataResponse values that start as code 500 and become
 * 200 with data only on success. unionModelConvert substitutes variables into union model JSON
 * text and checks that the result still parses. getFuncEnvMicroService describes one main model's
 * table and typed fields as a FuncEnv. Undefined variables, bad JSON and unknown model ids come
 * back as messages rather than exceptions.
 */
package kd.epm.epdm.business.integratedmode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.StringUtils;

/** Union (integrated) models: variables in their JSON and the data-engine environments of their data models. */
public class IntegratedModeHelper {
    /**
     * A single instance with no instance state, shared by all callers through get().
     */
    private static final IntegratedModeHelper INSTANCE = new IntegratedModeHelper();
    // a variable reference: #{name}
    private static final Pattern VAR = Pattern.compile("#\\{([^}]+)}");

    public static IntegratedModeHelper get() { return INSTANCE; }

    /** The union model JSON with each #{name} replaced by varcfg's value of name. */
    public EPDMDataResponse<String> unionModelConvert(String json, String varcfg) {
        EPDMDataResponse<String> response = new EPDMDataResponse<>(500, "Error");
        try {
            // An empty varcfg means no variables, so any #{...} reference then fails as undefined.
            // A varcfg that is not a JSON object is caught below as a format error.
            JSONObject vars = StringUtils.isEmpty(varcfg) ? new JSONObject() : JSON.parseObject(varcfg);
            Matcher m = VAR.matcher(json);
            StringBuffer sb = new StringBuffer();
            // Stops at the first undefined variable and returns its name in the message, with no
            // partial output.
            while (m.find()) {
                Object v = vars.get(m.group(1));
                if (v == null) {
                    response.setMessage(String.format(ResManager.loadKDString("变量%s未定义。", "IntegratedModeHelper_0", "epm-epml-business", new Object[0]), m.group(1)));
                    return response;
                }
                // the value goes in as JSON string content
                String s = JSON.toJSONString(v.toString());
                // Escaping the value as JSON and then stripping its outer quotes turns a"b into
                // a\"b, so a reference inside a JSON string stays valid. quoteReplacement keeps $
                // and \ in the value from being read as group syntax.
                m.appendReplacement(sb, Matcher.quoteReplacement(s.substring(1, s.length() - 1)));
            }
            m.appendTail(sb);
            // The result is parsed only to validate it; if it is no longer valid JSON, the parse
            // throws, a format error is reported and the data is left unset.
            JSON.parse(sb.toString());
            response.setData(sb.toString());
            response.setCode(200);
            response.setMessage("OK");
        } catch (RuntimeException e) {
            response.setMessage(String.format(ResManager.loadKDString("JSON格式错误：%s", "IntegratedModeHelper_1", "epm-epml-business", new Object[0]), e.getMessage()));
        }
        return response;
    }

    /** The data model's number -> its environment: id, number, table and fields (field -> data type, in definition order). */
    public EPDMDataResponse<Map<String, FuncEnv>> getFuncEnvMicroService(String dataModelId) {
        EPDMDataResponse<Map<String, FuncEnv>> response = new EPDMDataResponse<>(500, "Error");
        // A null or non-numeric id skips the lookup and falls through to the not-found message.
        // For example, " 42 " is trimmed to 42, while 42a is rejected.
        Long id = dataModelId != null && dataModelId.trim().matches("\\d+") ? Long.valueOf(dataModelId.trim()) : null;
        DynamicObject model = id == null ? null : QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,table",
                new QFilter[]{new QFilter("id", "=", id)});
        if (model == null) {
            response.setMessage(String.format(ResManager.loadKDString("数据模型%s不存在。", "IntegratedModeHelper_2", "epm-epml-business", new Object[0]), dataModelId));
            return response;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        // Fields come from the preset rows ordered by id, and a repeated field name keeps its
        // first position but takes the last data type.
        for (DynamicObject p : QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), "field,datatype",
                new QFilter[]{new QFilter("mainmodel", "=", id)}, "id")) {
            fields.put(p.getString("field"), p.getString("datatype"));
        }
        String number = model.getString("number");
        // The map has exactly one entry, keyed by the model number.
        response.setData(Collections.singletonMap(number, new FuncEnv(id, number, model.getString("table"), fields)));
        response.setCode(200);
        response.setMessage("OK");
        return response;
    }
}
