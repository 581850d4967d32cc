/*
 * Resolves which database a model's physical table lives in, from an ISC database link number and
 * an optional route key.
 */
package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 数据库连接
 */
public class MainModelServiceHelper {

    public static DynamicObject getLink(String number) {
        return QueryServiceHelper.queryOne("isc_database_link", "id,number,database_type", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 模型物理表所在的库：自有连接（或未登记的连接）用路由，其它连接用以连接编码命名的库
     */
    public static DBRoute getDBRoute(String link, String dbRoute) {
        DynamicObject cfg = StringUtils.isEmpty(link) ? null : getLink(link);
        // No link, an unknown link number or a link of type self all use the given route key, or
        // the default EPDM route when no key is given. Any other link becomes a route named by the
        // link number.
        if (cfg == null || "self".equalsIgnoreCase(cfg.getString("database_type"))) {
            return StringUtils.isEmpty(dbRoute) ? EPDMConstant.getDBRoute() : new DBRoute(dbRoute);
        }
        return new DBRoute(link);
    }
}
