// Stand-in for the host platform's ORM storage: rows kept in memory per entity name.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    // per thread, while a transaction is open: entity -> id -> the row as it was before (null: absent)
    private static final ThreadLocal<Map<String, Map<Long, DynamicObject>>> JOURNAL = new ThreadLocal<>();

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored rows of the entity that meet every filter, in the given order ("f", "f desc", comma-separated). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> s = new ArrayList<>(table(entity).values()).stream()
                .filter(r -> filters == null || Stream.of(filters).allMatch(f -> f.test(r)));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> c = null;
            for (String part : orderBy.split(",")) {
                String[] p = part.trim().split("\\s+");
                Comparator<DynamicObject> one = Comparator.comparing(r -> key(r.get(p[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
                one = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? one.reversed() : one;
                c = c == null ? one : c.thenComparing(one);
            }
            s = s.sorted(c);
        }
        return s.collect(Collectors.toList());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Comparable key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v == null ? null : (Comparable) v.toString();
    }

    /** Stores a copy of the row, merged over the stored row of the same id; a new row (and entry row) gets its id first. */
    public static synchronized void put(DynamicObject row) {
        assignIds(row);
        Map<Long, DynamicObject> t = table(row.getEntityName());
        DynamicObject copy = row.copy();
        record(row.getEntityName(), row.getLong("id"));
        DynamicObject old = t.get(row.getLong("id"));
        if (old != null) {
            old.getValues().putAll(copy.getValues());
        } else {
            t.put(row.getLong("id"), copy);
        }
    }

    private static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", ID.genLongId());
        }
        row.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(c -> ((DynamicObjectCollection) c).forEach(OrmStore::assignIds));
    }

    public static synchronized int remove(String entity, QFilter[] filters) {
        List<DynamicObject> rows = find(entity, filters, null);
        rows.forEach(r -> {
            record(entity, r.getLong("id"));
            table(entity).remove(r.getLong("id"));
        });
        return rows.size();
    }

    private static void record(String entity, long id) {
        Map<Long, DynamicObject> rows = JOURNAL.get() == null ? null : JOURNAL.get().computeIfAbsent(entity, k -> new HashMap<>());
        if (rows != null && !rows.containsKey(id)) {
            DynamicObject old = table(entity).get(id);
            rows.put(id, old == null ? null : old.copy());
        }
    }

    /** Starts recording this thread's changes; returns the enclosing transaction's journal. */
    public static Map<String, Map<Long, DynamicObject>> begin() {
        Map<String, Map<Long, DynamicObject>> outer = JOURNAL.get();
        JOURNAL.set(new HashMap<>());
        return outer;
    }

    /** Ends this thread's recording; on rollback every recorded row is put back as it was. */
    public static synchronized void end(Map<String, Map<Long, DynamicObject>> outer, boolean rollback) {
        if (rollback) {
            JOURNAL.get().forEach((entity, rows) -> rows.forEach((id, old) -> {
                if (old == null) {
                    table(entity).remove(id);
                } else {
                    table(entity).put(id, old);
                }
            }));
        }
        JOURNAL.set(outer);
    }

    public static synchronized void clear() {
        TABLES.clear();
    }
}
