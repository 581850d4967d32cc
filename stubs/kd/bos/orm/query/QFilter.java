// Stand-in for the host platform's query filter, evaluated in memory against a row.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** True when the row, read through the getter, meets this filter and every filter and-ed to it. */
    public boolean test(Function<String, Object> getter) {
        Object v = norm(getter.apply(property));
        boolean ok;
        switch (cp) {
            case "=": ok = eq(v, value); break;
            case "!=": case "<>": ok = !eq(v, value); break;
            case ">": ok = cmp(v, value) > 0; break;
            case ">=": ok = cmp(v, value) >= 0; break;
            case "<": ok = v != null && cmp(v, value) < 0; break;
            case "<=": ok = v != null && cmp(v, value) <= 0; break;
            case "in": ok = in(v); break;
            case "not in": ok = !in(v); break;
            case "like": ok = like(v); break;
            case "not like": ok = !like(v); break;
            // Compares the platform also accepts, such as is null, throw here.
            default: throw new IllegalArgumentException("unsupported compare: " + cp);
        }
        return ok && ands.stream().allMatch(f -> f.test(getter));
    }

    public boolean test(DynamicObject row) { return test(row::get); }

    private boolean in(Object v) {
        Collection<?> c = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        return c.stream().anyMatch(x -> eq(v, x));
    }

    private boolean like(Object v) {
        String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return v != null && Pattern.matches(regex, v.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get("id");
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v instanceof Date ? ((Date) v).getTime() : v;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        return cmp(a, b) == 0;
    }

    private static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = num(a), y = num(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        // Non-numeric values compare by Java string order, not by a database collation.
        return a.toString().compareTo(b.toString());
    }
}
