/*
 * Carries one integration batch's model, business model, scheme, app, batch number and
 * org/year/period selections as final values. A mutable map holds custom params such as the
 * execution id. Each pair holds an id in P1 and a name in P2, as the dispatcher reads them.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

/**
 * 集成批次的上下文
 */
public class DIIntegrateContext {
    private final Pair<Long, String> model;
    private final Pair<Long, String> busModel;
    private final Pair<Long, String> scheme;
    private final Map<String, List<String>> org;
    private final Map<String, List<String>> year;
    private final Map<String, List<String>> period;
    private final String app;
    private final String batNo;
    /**
     * This map is the only mutable state. The dispatcher puts the execution id here after saving
     * the execution record and before publishing any batch.
     */
    private final Map<String, Object> customParams = new HashMap<>();

    /**
     * Maps are kept by reference, so later changes the caller makes to them show through the
     * getters.
     */
    public DIIntegrateContext(Pair<Long, String> model, Pair<Long, String> busModel, Pair<Long, String> scheme,
                              Map<String, List<String>> org, Map<String, List<String>> year, Map<String, List<String>> period,
                              Object execute, String app, String batNo) {
        this.model = model;
        this.busModel = busModel;
        this.scheme = scheme;
        this.org = org;
        this.year = year;
        this.period = period;
        this.app = app;
        this.batNo = batNo;
    }

    public Pair<Long, String> getModel() { return model; }

    public Pair<Long, String> getBusModel() { return busModel; }

    public Pair<Long, String> getScheme() { return scheme; }

    public Map<String, List<String>> getOrg() { return org; }

    public Map<String, List<String>> getYear() { return year; }

    public Map<String, List<String>> getPeriod() { return period; }

    public String getApp() { return app; }

    public String getBatNo() { return batNo; }

    public Object getCustomParam(String key) { return customParams.get(key); }

    /**
     * Overwrites any existing value stored under the same key.
     */
    public void putCustomParam(String key, Object value) { customParams.put(key, value); }
}
