// Replacement for the EPM base library's ETL utilities: the system primary key of a model row.
package kd.epm.epbs.common.util.epdm;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.util.D;

public class EtlUtil {

    public static List<String> getPkFields(DynamicObjectCollection presets) {
        return presets.stream().filter(p -> D.x(p.get("ispk"))).map(p -> p.getString("field")).collect(Collectors.toList());
    }

    /** 主键值按序算出的键 */
    public static String getSysPrimaryKey(List<String> pkFields, Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        for (String f : pkFields) {
            if (values.get(f) == null) {
                throw new EpbsDBException(String.format(ResManager.loadKDString("主键字段%s的值不能为空。", "EtlUtil_1", "epm-epml-business", new Object[0]), f));
            }
            sb.append(values.get(f)).append('\u0001');
        }
        return UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
