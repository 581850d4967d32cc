// Replacement for the EPM base library's business-model query helper.
package kd.epm.epbs.business.mservice.helper;

import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.SQLBuilder;

public class BizModelQueryServiceHelper {

    /** The param's dimension filters and top; metrics become columns unless the model is an extension model outside MDDX. */
    public static SQLBuilder buildSql(String cube, int top, boolean multiAndNotExt, MDDQueryParam cfg) {
        return new SQLBuilder(top, multiAndNotExt || cfg.isMddx(), cfg.getFilters());
    }
}
