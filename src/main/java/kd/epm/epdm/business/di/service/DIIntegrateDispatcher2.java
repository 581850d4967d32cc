/*
 * Starts an integration run and fans it out into batch messages. submitTaskDistribute saves an
 * execution record and stores its id in a new context. It then clears the target slice through the
 * service chosen by targtype, counts source rows and publishes one hand message per batch. publish
 * wraps context values and batch parameters into a serialized map and calls the integration micro
 * service; dohand uses the same path to pass each batch on to the output step.
 */
package kd.epm.epdm.business.di.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

/**
 * 集成分发：记录执行、清除目标切片、按批次发出处理消息
 */
public class DIIntegrateDispatcher2 {

    public static void submitTaskDistribute(IntegrateEntity entity) {
        // The context shares the entity's maps rather than copying them.
        DIIntegrateContext ctx = new DIIntegrateContext(entity.getModel(), entity.getBusModel(), entity.getScheme(),
                entity.getOrg(), entity.getYear(), entity.getPeriod(), null, entity.getApp(), entity.getBatNo());
        DynamicObject exe = new DynamicObject(DIBaseIntegrationService.EXECUTE);
        exe.set("scheme", entity.getScheme().getP1());
        exe.set("batno", entity.getBatNo());
        // Only the dyParamValues entry of the custom params is stored, defaulting to an empty map;
        // dohand reads it back to resolve #{name} fixed values.
        exe.set("params", entity.getCustomParams().getOrDefault("dyParamValues", new HashMap<>()));
        exe.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{exe});
        // The id must be in the context before publishing, because publish copies it into every
        // message.
        ctx.putCustomParam(DIContextParam.EXEID, exe.getLong("id"));
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "targtype,batchsize", new QFilter[]{new QFilter("id", "=", entity.getScheme().getP1())});
        String targtype = scheme.getString("targtype");
        DIBaseIntegrationService service = DIBaseIntegrationService.of(targtype, ctx);
        // The clear slice starts from the other target dimensions; org, year and period overwrite
        // them where keys collide.
        Map<String, List<String>> slice = new HashMap<>(entity.getOtherTarDim());
        slice.putAll(entity.getOrg());
        slice.putAll(entity.getYear());
        slice.putAll(entity.getPeriod());
        service.clear(slice);
        int size = scheme.getInt("batchsize");
        int count = service.countSource();
        // Offsets step by the batch size, e.g. 250 rows with size 100 give offsets 0, 100 and 200,
        // the last batch holding 50 rows; zero rows publishes nothing after the clear.
        for (int offset = 0; offset < count; offset += size) {
            HashMap<String, Object> paramMap = new HashMap<>();
            paramMap.put("batchType", "hand");
            paramMap.put("offset", offset);
            paramMap.put("batchNumber", size);
            // The mark ties converted rows to one execution and offset, e.g. execution 7 at offset
            // 100 gives "7#100".
            paramMap.put("mark", exe.getLong("id") + "#" + offset);
            publish(ctx, targtype, paramMap);
        }
    }

    /** 发消息给集成微服务 EtlTaskMsService.exeDIIntegrationBat */
    static void publish(DIIntegrateContext ctx, String targtype, HashMap<String, Object> paramMap) {
        // Ids and names of the model, business model and scheme are sent as separate entries, and
        // the selection maps are copied into new maps.
        HashMap<String, Object> content = new HashMap<>();
        content.put("modelId", ctx.getModel().getP1());
        content.put("modelName", ctx.getModel().getP2());
        content.put("busModelId", ctx.getBusModel().getP1());
        content.put("busModelName", ctx.getBusModel().getP2());
        content.put("schemeId", ctx.getScheme().getP1());
        content.put("schemeName", ctx.getScheme().getP2());
        content.put("org", new HashMap<>(ctx.getOrg()));
        content.put("year", new HashMap<>(ctx.getYear()));
        content.put("period", new HashMap<>(ctx.getPeriod()));
        content.put("app", ctx.getApp());
        content.put("batNo", ctx.getBatNo());
        // targtype and the execution id are added to the caller's paramMap in place.
        paramMap.put("targtype", targtype);
        paramMap.put(DIContextParam.EXEID, ctx.getCustomParam(DIContextParam.EXEID));
        HashMap<String, Object> mq = new HashMap<>();
        mq.put("contentMap", content);
        mq.put("paramMap", paramMap);
        // The whole message is byte-serialized before the service call.
        DispatchServiceHelper.invokeService("EtlTaskMsService", "exeDIIntegrationBat", ObjectSerialUtil.toByteSerialized(mq));
    }
}
