// SDK bean (public fields for fastjson): data-model query request; ords "field dir,...".
package kd.sdk.epm.epdm.bean;

import java.util.List;
import java.util.Map;

public class SdkQueryRequest {
    public String model, link, app, dbRoute, selectFields, ords, customWhere, distinctFields, cube;
    public List<SdkDataModelFilter> filters, joinFilters;
    public EPDMGroup group;
    public boolean gotopage, needComputeJob;
    public int size, page, total, lastPage;
    public Boolean cache;

    public String getModel() { return model; }
    public String getLink() { return link; }
    public String getApp() { return app; }
    public String getDbRoute() { return dbRoute; }
    public String getSelectFields() { return selectFields; }
    public List<SdkDataModelFilter> getFilters() { return filters; }
    public List<SdkDataModelFilter> getJoinFilters() { return joinFilters; }
    public String getOrds() { return ords; }
    public EPDMGroup getGroup() { return group; }
    public String getCustomWhere() { return customWhere; }
    public boolean isGotopage() { return gotopage; }
    public String getDistinctFields() { return distinctFields; }
    public String getCube() { return cube; }
    public int getSize() { return size; }
    public int getPage() { return page; }
    public int getTotal() { return total; }
    public int getLastPage() { return lastPage; }
    public Boolean getCache() { return cache; }
    public boolean isNeedComputeJob() { return needComputeJob; }

    public static class EPDMGroup {
        public List<String> fields;
        public String param, action, alias;
        public Map<String, Object> fieldContentMap;

        public List<String> getFields() { return fields; }
        public String getParam() { return param; }
        public String getAction() { return action; }
        public String getAlias() { return alias; }
        public Map<String, Object> getFieldContentMap() { return fieldContentMap; }
    }
}
