// Stand-in for the host platform's report form show parameter: what form to open and its custom parameters.
package kd.bos.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.OpenStyle;

public class ReportShowParameter {
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private OperationStatus status;
    private String formId;

    public void setStatus(OperationStatus status) { this.status = status; }

    public OpenStyle getOpenStyle() { return openStyle; }

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
}
