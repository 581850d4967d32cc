// EPM base library: data-model CUD request.
package kd.epm.epbs.business.mservice;

import java.util.List;

public class EPDMCUDRequest {
    private String model, link, selectFields, app, action, pkey;
    private List<EPDMFilter> filters;

    public String getModel() { return model; }
    public void setModel(String v) { model = v; }
    public String getLink() { return link; }
    public void setLink(String v) { link = v; }
    public void setSelectFields(String v) { selectFields = v; }
    public void setApp(String v) { app = v; }
    public String getAction() { return action; }
    public void setAction(String v) { action = v; }
    public String getPkey() { return pkey; }
    public void setPkey(String v) { pkey = v; }
    public List<EPDMFilter> getFilters() { return filters; }
    public void setFilters(List<EPDMFilter> v) { filters = v; }
}
