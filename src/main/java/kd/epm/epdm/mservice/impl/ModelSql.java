/*
 * Builds and runs one SQL statement at a time against the table of a main model looked up by
 * number. Column names pass only when they belong to the model's preset fields, and every value
 * goes into ps as a parameter, in the same order as its ? in the text. select, where and cond
 * clear and append to ps while building, rows adds only the paging values, and apply clears and
 * fills ps for writes, so one instance must not build two statements at once.
 */
package kd.epm.epdm.mservice.impl;

import static java.util.Collections.*;

import java.util.*;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.*;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;

// SQL on a main model's table, one statement at a time: identifiers from its fields only, values as parameters
final class ModelSql {
    /**
     * Lowercased preset field names; col checks against this set, and cols(r) uses its order when
     * no fields are chosen.
     */
    private final Set<String> fields = new LinkedHashSet<>();
    /**
     * Parameter values of the statement being built, in ? order.
     */
    private final List<Object> ps = new ArrayList<>();
    private final DBRoute route;
    private final String table;

    ModelSql(String model, String link, String dbRoute) {
        DynamicObject m = QueryServiceHelper.queryOne("epdm_datamodel", "id,table,databaselink", new QFilter[]{new QFilter("number", "=", model)});
        if (m == null) throw err("主模型%s不存在。", "ModelSql_0", model);
        QueryServiceHelper.query("epdm_dm_preset", "field", new QFilter[]{new QFilter("mainmodel", "=", m.getLong("id"))})
                .forEach(p -> fields.add(p.getString("field").toLowerCase()));
        table = MainModelCreateServiceHelper.ident(m.getString("table"));
        // A non-empty link argument overrides the model's own database link.
        route = MainModelServiceHelper.getDBRoute(D.s(link).isEmpty() ? m.getString("databaselink") : link, dbRoute);
    }

    static KDBizException err(String text, String key, Object arg) {
        return new KDBizException(String.format(ResManager.loadKDString(text, key, "epm-epml-mservice", new Object[0]), arg));
    }

    static <T> EPDMDataResponse<T> ok(T data) {
        EPDMDataResponse<T> response = new EPDMDataResponse<>(200, "success");
        response.setData(data);
        return response;
    }

    private String col(String field) {
        String c = D.s(field).trim().toLowerCase();
        // Names are trimmed and lowercased before the check, so " Amt" matches field amt; any
        // other name throws.
        if (!fields.contains(c)) throw err("字段%s不存在。", "ModelSql_1", field);
        return c;
    }

    private String cols(Collection<String> names, String suffix) { return names.stream().map(n -> col(n) + suffix).collect(Collectors.joining(", ")); }

    // result columns: group fields, else select fields, else all fields
    List<String> cols(EPDMDataRequest r) {
        Collection<String> names = r.getGroup() != null ? r.getGroup().getFields()
                : D.s(r.getSelectFields()).isEmpty() ? fields : Arrays.asList(r.getSelectFields().split(","));
        return names == null ? new ArrayList<>() : names.stream().map(this::col).collect(Collectors.toList());
    }

    private String select(EPDMDataRequest r) {
        ps.clear();
        EPDMGroup g = r.getGroup();
        String cols = String.join(", ", cols(r)), a = g == null ? "" : D.s(g.getAction()).toLowerCase();
        // Only these five aggregates pass, compared after lowercasing, so SUM is accepted as sum.
        if (g != null && !a.matches("sum|count|max|min|avg")) throw err("不支持的分组操作%s。", "ModelSql_2", a);
        // Example: group fields [org], action SUM and param amt give SELECT org, sum(amt) AS agg
        // FROM table GROUP BY org; with no group fields and no param the statement is SELECT
        // count(*) AS agg with no GROUP BY.
        String agg = g == null ? "" : (cols.isEmpty() ? "" : ", ") + a + "(" + (D.s(g.getParam()).isEmpty() ? "*" : col(g.getParam())) + ") AS agg";
        return "SELECT " + cols + agg + " FROM " + table + where(r.getFilters()) + (g == null || cols.isEmpty() ? "" : " GROUP BY " + cols);
    }

    // one page; a group's aggregate is named by its alias, else by its action
    List<Map<String, Object>> rows(EPDMDataRequest r) {
        String sql = select(r);
        if (r.getOrds() != null && !r.getOrds().isEmpty()) {
            sql += " ORDER BY " + r.getOrds().stream().map(o -> col(o.getField()) + ("desc".equalsIgnoreCase(D.s(o.getValue()).trim()) ? " DESC" : ""))
                    .collect(Collectors.joining(", "));
        }
        if (r.getSize() > 0) {
            // Paging values are added after the filter values because their ? come last in the
            // text. Size 20 and page 3 give LIMIT 20 OFFSET 40; page 0 counts as page 1.
            sql += " LIMIT ? OFFSET ?";
            ps.add(r.getSize());
            ps.add((Math.max(r.getPage(), 1) - 1) * r.getSize());
        }
        List<Map<String, Object>> rows = DB.query(route, sql, ps.toArray());
        EPDMGroup g = r.getGroup();
        if (g != null) rows.forEach(row -> row.put(D.s(g.getAlias()).isEmpty() ? g.getAction().toLowerCase() : g.getAlias(), row.remove("agg")));
        return rows;
    }

    int count(EPDMDataRequest r) {
        // Reuses the parameters that select just put into ps; the ORDER BY and LIMIT of rows are
        // not part of it.
        String sql = "SELECT COUNT(*) AS c FROM (" + select(r) + ") q";
        return ((Number) DB.query(route, sql, ps.toArray()).get(0).get("c")).intValue();
    }

    private String where(List<EPDMFilter> filters) {
        String c = String.join(" AND ", conds(filters));
        return c.isEmpty() ? "" : " WHERE " + c;
    }

    private List<String> conds(List<EPDMFilter> filters) {
        List<String> c = new ArrayList<>();
        if (filters != null) filters.stream().filter(Objects::nonNull).forEach(f -> c.add(cond(f)));
        return c;
    }

    // the filter and its and-filters hold, or one of its or-filters holds
    private String cond(EPDMFilter f) {
        List<String> and = new ArrayList<>();
        if (!D.s(f.getField()).isEmpty()) {
            String op = f.getQcp() == null ? "=" : f.getQcp().trim().toLowerCase();
            if (!op.matches("=|!=|<>|>=?|<=?|(not )?(like|in)")) throw err("不支持的比较符%s。", "ModelSql_3", op);
            boolean in = op.endsWith("in");
            // in and not in with a collection get one ? per element, e.g. org in [a, b] gives org
            // in (?, ?); any other value is a single parameter.
            Collection<?> vs = in && f.getValue() instanceof Collection ? (Collection<?>) f.getValue() : singletonList(f.getValue());
            and.add(col(f.getField()) + " " + op + (in ? " (" + String.join(", ", nCopies(vs.size(), "?")) + ")" : " ?"));
            ps.addAll(vs);
        }
        and.addAll(conds(f.getAnd()));
        List<String> or = conds(f.getOr());
        // The field's own test and the and-filters join with AND, and the or-filters are added as
        // alternatives: field x, and-filter y and or-filter z give (x = ? AND (y = ?) OR (z = ?)),
        // with parameters in that same order. A filter with nothing to test gives 1 = 1.
        if (!and.isEmpty()) or.add(0, String.join(" AND ", and));
        return or.isEmpty() ? "1 = 1" : "(" + String.join(" OR ", or) + ")";
    }

    // create/insert (data: a row or rows), update (data: column values) or delete; answers the row count
    @SuppressWarnings("unchecked")
    int apply(String action, Object data, List<EPDMFilter> filters) {
        String a = D.s(action).toLowerCase();
        ps.clear();
        // Without filters DELETE has no WHERE and removes every row of the table.
        if (a.equals("delete")) return DB.execute(route, "DELETE FROM " + table + where(filters), ps.toArray());
        if (a.equals("update")) {
            Map<String, Object> sets = data instanceof Map ? (Map<String, Object>) data : emptyMap();
            if (sets.isEmpty()) throw err("没有要修改的数据。", "ModelSql_5", null);
            // Set values go in first because SET precedes WHERE; keySet and values iterate the
            // same map, so columns and values line up. Sets {a=1} with filter c = 3 give UPDATE
            // table SET a = ? WHERE (c = ?) with parameters [1, 3].
            ps.addAll(sets.values());
            return DB.execute(route, "UPDATE " + table + " SET " + cols(sets.keySet(), " = ?") + where(filters), ps.toArray());
        }
        if (!a.matches("create|insert")) throw err("不支持的操作%s。", "ModelSql_6", action);
        List<Map<String, Object>> rows = data instanceof Map ? singletonList((Map<String, Object>) data) : data == null ? emptyList() : (List<Map<String, Object>>) data;
        if (rows.isEmpty()) throw err("没有要新增的数据。", "ModelSql_4", null);
        rows.forEach(row -> cols(row.keySet(), "")); // all rows checked before the first insert
        // Each row is its own INSERT with its own columns, so rows may differ in keys; values come
        // straight from the row rather than from ps, and the result is the sum of the per-row
        // counts.
        return rows.stream().mapToInt(row -> DB.execute(route, "INSERT INTO " + table + " (" + cols(row.keySet(), "") + ") VALUES ("
                + String.join(", ", nCopies(row.size(), "?")) + ")", row.values().toArray())).sum();
    }
}
