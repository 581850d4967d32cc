/*
 * Read-only view over one trace row that exposes the execution, source row and scheme ids plus
 * period and year.
 */
package kd.epm.epdm.business.di.datatrace;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据来源记录：执行、来源行、方案、期间、年
 */
public class DataTraceFrom {
    private final DynamicObject row;

    public DataTraceFrom(DynamicObject row) { this.row = row; }

    public long getEi() { return row.getLong("executeid"); }

    public long getFi() { return row.getLong("sourceid"); }

    public long getSi() { return row.getLong("schemeid"); }

    public String getPd() { return row.getString("period"); }

    public String getFy() { return row.getString("year"); }
}
