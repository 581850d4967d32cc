// Replacement for the EPM base library's data-model constants: routes from settings, links from the ORM.
package kd.epm.epbs.common.constant.epdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class EPDMConstant {

    /** The platform's own database: setting epdm.dbroute. */
    public static DBRoute getDBRoute() { return new DBRoute(System.getProperty("epdm.dbroute", "epm")); }

    /** The analytic database link number: setting epdm.clickhouse.link. */
    public static String getClickHouseLink() { return System.getProperty("epdm.clickhouse.link", "clickhouse"); }

    public static String getDatabaseLink(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epdm_datamodel", "databaselink", new QFilter[]{new QFilter("id", "=", modelId)});
        return model == null ? null : model.getString("databaselink");
    }

    public static DynamicObject getSelfLink(boolean reload) {
        return BusinessDataServiceHelper.loadSingle("isc_database_link", new QFilter[]{new QFilter("database_type", "=", "self")});
    }
}
