// SDK bean (public fields for fastjson): data-model CUD request.
package kd.sdk.epm.epdm.bean;

import java.util.List;

public class SdkCUDRequest {
    public String model, link, selectFields, app, action, pkey;
    public List<SdkDataModelFilter> filters;

    public String getModel() { return model; }
    public String getLink() { return link; }
    public String getSelectFields() { return selectFields; }
    public String getApp() { return app; }
    public String getAction() { return action; }
    public String getPkey() { return pkey; }
    public List<SdkDataModelFilter> getFilters() { return filters; }
}
