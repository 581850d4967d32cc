// The SDK's ETL task run parameter bean: task id, parameter values by number, remark.
package kd.sdk.epm.epdm.bean;

import java.util.Map;

public class EtlTaskRunParam {
    private Long taskId;
    private Map<String, Object> paramMap;
    private String remark;

    public Long getTaskId() { return taskId; }

    public void setTaskId(Long taskId) { this.taskId = taskId; }

    public Map<String, Object> getParamMap() { return paramMap; }

    public void setParamMap(Map<String, Object> paramMap) { this.paramMap = paramMap; }

    public String getRemark() { return remark; }

    public void setRemark(String remark) { this.remark = remark; }
}
