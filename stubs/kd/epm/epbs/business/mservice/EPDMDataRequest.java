// EPM base library: data-model query request.
package kd.epm.epbs.business.mservice;

import java.util.List;

public class EPDMDataRequest {
    private String model, link, app, dbRoute, selectFields, customWhere, distinctFields, cube;
    private List<EPDMFilter> filters, joinFilters;
    private List<EPDMOrder> ords;
    private EPDMGroup group;
    private boolean gotopage, needComputeJob;
    private int size, page, total, lastPage;
    private Boolean cache;

    public String getModel() { return model; }
    public void setModel(String v) { model = v; }
    public String getLink() { return link; }
    public void setLink(String v) { link = v; }
    public void setApp(String v) { app = v; }
    public String getDbRoute() { return dbRoute; }
    public void setDbRoute(String v) { dbRoute = v; }
    public String getSelectFields() { return selectFields; }
    public void setSelectFields(String v) { selectFields = v; }
    public List<EPDMFilter> getFilters() { return filters; }
    public void setFilters(List<EPDMFilter> v) { filters = v; }
    public List<EPDMFilter> getJoinFilters() { return joinFilters; }
    public void setJoinFilters(List<EPDMFilter> v) { joinFilters = v; }
    public List<EPDMOrder> getOrds() { return ords; }
    public void setOrds(List<EPDMOrder> v) { ords = v; }
    public EPDMGroup getGroup() { return group; }
    public void setGroup(EPDMGroup v) { group = v; }
    public void setCustomWhere(String v) { customWhere = v; }
    public void setGotopage(boolean v) { gotopage = v; }
    public void setDistinctFields(String v) { distinctFields = v; }
    public void setCube(String v) { cube = v; }
    public int getSize() { return size; }
    public void setSize(int v) { size = v; }
    public int getPage() { return page; }
    public void setPage(int v) { page = v; }
    public void setTotal(int v) { total = v; }
    public void setLastPage(int v) { lastPage = v; }
    public void setCache(Boolean v) { cache = v; }
    public void setNeedComputeJob(boolean v) { needComputeJob = v; }
}
