// Stand-in for the host platform's database access: JDBC to an in-memory H2 database per route key.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DB {

    private static Connection open(DBRoute route) throws SQLException {
        if (!route.getRouteKey().matches("\\w+")) {
            throw new IllegalArgumentException("bad route key: " + route.getRouteKey());
        }
        return DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection c = open(route); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The rows of the query, each a map of lower-case column label -> value. */
    public static List<Map<String, Object>> query(DBRoute route, String sql, Object... params) {
        // Rows are collected here into a list of maps, whereas the platform's query passes the
        // result set to a handler argument and returns what that handler builds.
        try (Connection c = open(route); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
