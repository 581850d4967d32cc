// Stand-in for the host platform's OLAP connection over an in-memory cube store (rows of dimension -> member plus a measure value, per cube number).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OlapConnection {
    private static final Map<String, List<Map<String, Object>>> CUBES = new ConcurrentHashMap<>();
    private static final Set<OlapConnection> OPEN = ConcurrentHashMap.newKeySet();
    private final String cube;

    public OlapConnection(String cube) { this.cube = cube; }

    public void Open() { OPEN.add(this); }

    public void Close() { OPEN.remove(this); }

    /** How many connections are open now. */
    public static int opened() { return OPEN.size(); }

    public String getCube() { return cube; }

    /** The live rows of a cube. */
    public static List<Map<String, Object>> cube(String number) {
        return CUBES.computeIfAbsent(number, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public static void clear() { CUBES.clear(); }
}
