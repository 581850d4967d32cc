// Replacement for the EPM base library's batch of streamed multidimensional query rows.
package kd.epm.epbs.business.mservice;

import java.util.List;
import java.util.Map;

public class MDDStreamData {
    private Long session;
    private int batchSize;
    private boolean hasNext;
    private List<Map<String, Object>> rows;

    public Long getSession() { return session; }

    public void setSession(Long session) { this.session = session; }

    public int getBatchSize() { return batchSize; }

    public void setBatchSize(int batchSize) { this.batchSize = batchSize; }

    public boolean isHasNext() { return hasNext; }

    public void setHasNext(boolean hasNext) { this.hasNext = hasNext; }

    public List<Map<String, Object>> getRows() { return rows; }

    public void setRows(List<Map<String, Object>> rows) { this.rows = rows; }
}
