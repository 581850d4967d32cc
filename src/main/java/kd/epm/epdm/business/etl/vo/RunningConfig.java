/*
 * Holds a collection task's run parameters as number/value pairs, built from the task's param
 * entries and saved as JSON by EtlRunningConfigService.
 */
package kd.epm.epdm.business.etl.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 采集任务运行配置
 */
public class RunningConfig {
    private Long taskId;
    private List<Param> params;

    public void setTaskId(Long taskId) { this.taskId = taskId; }

    public List<Param> getParams() { return params; }

    public void setParams(List<Param> params) { this.params = params; }

    /** 任务参数分录转为参数，值取参数默认值 */
    public List<Param> collectionToParams(DynamicObjectCollection rows) {
        // Builds a new list in entry order and leaves the params field untouched.
        List<Param> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Param p = new Param();
            p.setNumber(row.getString("param_number"));
            // The value is taken from param_value as it is, with no conversion by type.
            p.setValue(row.get("param_value"));
            list.add(p);
        }
        return list;
    }

    public static class Param {
        /**
         * The number is never null: it starts empty, and setNumber turns a null into an empty
         * string.
         */
        private String number = "";
        private Object value;

        public String getNumber() { return number; }

        public void setNumber(String number) { this.number = number == null ? "" : number; }

        public Object getValue() { return value; }

        public void setValue(Object value) { this.value = value; }
    }
}
