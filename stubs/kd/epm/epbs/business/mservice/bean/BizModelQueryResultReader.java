// Replacement for the EPM base library's open multidimensional query: its reader and in-memory measure filters.
package kd.epm.epbs.business.mservice.bean;

import java.util.List;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;

public class BizModelQueryResultReader {
    private OlapConnection conn;
    private MDResultSetReader reader;
    private List<QFilter> filters;

    public BizModelQueryResultReader(OlapConnection conn, MDResultSetReader reader) {
        this.conn = conn;
        this.reader = reader;
    }

    public MDResultSetReader getReader() { return reader; }

    public List<QFilter> getFilters() { return filters; }

    public void setFilters(List<QFilter> filters) { this.filters = filters; }

    /** Releases the connection and the reader; closing again does nothing. */
    public void close() {
        if (conn != null) {
            conn.Close();
        }
        conn = null;
        reader = null;
    }
}
