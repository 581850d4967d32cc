// Stand-in for the host platform's part in running the services: seeds data, calls services, prints results.
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.OrmStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;

public class ServiceHost {

    public static void main(String[] args) throws Exception {
        JSONObject file;
        try {
            file = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
            run(file);
        } catch (RuntimeException e) {
            System.err.println("malformed host file: " + e);
            System.exit(2);
        }
        System.exit(0);
    }

    /** Seeds the file's data, sql and cubes, runs its calls in order and prints them, then prints what it shows. */
    public static List<Object> run(JSONObject file) {
        JSONObject data = file.getJSONObject("data");
        if (data != null) {
            data.forEach((entity, rows) -> ((JSONArray) rows).forEach(r -> SaveServiceHelper.save(new DynamicObject[]{toRow(entity, (JSONObject) r)})));
        }
        JSONObject sql = file.getJSONObject("sql");
        if (sql != null) {
            sql.forEach((db, stmts) -> ((JSONArray) stmts).forEach(s -> DB.execute(new DBRoute(db), (String) s)));
        }
        JSONObject cubes = file.getJSONObject("cubes");
        if (cubes != null) {
            cubes.forEach((cube, rows) -> ((JSONArray) rows).forEach(r -> OlapConnection.cube(cube).add(new LinkedHashMap<>((JSONObject) r))));
        }
        List<Object> results = new ArrayList<>();
        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; calls != null && i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String service = call.getString("service"), method = call.getString("method");
            if (service == null || method == null) {
                throw new IllegalArgumentException("call " + i + " needs service and method");
            }
            JSONArray callArgs = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
            Object result;
            try {
                Object[] values = callArgs.toArray();
                for (int a = 0; a < values.length; a++) {
                    values[a] = ref(results, values[a]);
                    if (values[a] instanceof JSONObject) {
                        ((JSONObject) values[a]).replaceAll((k, v) -> ref(results, v));
                    }
                }
                result = DispatchServiceHelper.invokeService(service, method, values);
            } catch (RuntimeException e) {
                result = "ERROR " + e;
            }
            EpbsThreadPools.awaitIdle();
            results.add(result);
            System.out.println("== " + service + "." + method + " " + callArgs.toJSONString());
            System.out.println(JSON.toJSONString(plain(result), SerializerFeature.DisableCircularReferenceDetect));
        }
        JSONArray show = file.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            Object s = show.get(i);
            Object rows = s instanceof JSONObject
                    ? DB.query(new DBRoute(((JSONObject) s).getString("db")), ((JSONObject) s).getString("sql"))
                    : OrmStore.find((String) s, null, "id");
            System.out.println("== show " + s);
            System.out.println(JSON.toJSONString(plain(rows), SerializerFeature.DisableCircularReferenceDetect));
        }
        return results;
    }

    /** "$N" is the result of call N, "$N.a.b" a property of it; a map argument's values are resolved too. */
    private static Object ref(List<Object> results, Object arg) {
        if (!(arg instanceof String) || !((String) arg).matches("\\$\\d+(\\.\\w+)*")) {
            return arg;
        }
        String[] path = ((String) arg).substring(1).split("\\.");
        Object v = results.get(Integer.parseInt(path[0]));
        for (int i = 1; i < path.length; i++) {
            v = ((JSONObject) JSON.toJSON(v)).get(path[i]);
        }
        return v;
    }

    private static DynamicObject toRow(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(entity);
        json.forEach((k, v) -> {
            if (v instanceof JSONObject) {
                row.set(k, toRow(k, (JSONObject) v));
            } else if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                ((JSONArray) v).forEach(e -> row.getDynamicObjectCollection(k).add(toRow(k, (JSONObject) e)));
            } else {
                row.set(k, v instanceof JSONArray ? new ArrayList<>((JSONArray) v) : v);
            }
        });
        return row;
    }

    private static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) o).getValues().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) o).forEach(e -> list.add(plain(e)));
            return list;
        }
        return o;
    }
}
