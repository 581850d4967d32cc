// Stand-in for the host platform's thread-scoped cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) { CACHE.get().put(key, value); }

    public static Object get(String key) { return CACHE.get().get(key); }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) { return (T) CACHE.get().computeIfAbsent(key, k -> loader.get()); }
}
