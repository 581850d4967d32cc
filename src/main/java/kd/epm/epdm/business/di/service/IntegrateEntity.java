/*
 * Mutable plan for one integration run, filled in by the caller before it is handed to the
 * dispatcher. The dispatcher builds the context from its pairs, selections, app and batch number.
 * It merges otherTarDim with org, year and period into the clear slice, and reads dyParamValues
 * from the custom params.
 */
package kd.epm.epdm.business.di.service;

import java.util.HashMap;
import java.util.Map;
import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * 集成执行计划
 */
public class IntegrateEntity {
    private Pair<Long, String> model;
    private Pair<Long, String> busModel;
    /**
     * Each pair carries an id in P1 and a name in P2; the scheme's P1 is the epdm_discheme id the
     * dispatcher queries.
     */
    private Pair<Long, String> scheme;
    private String batNo;
    private String app;
    /**
     * Selection maps start empty, so an unset dimension adds nothing to the clear slice; the
     * setters replace a map rather than merge into it.
     */
    private Map<String, List<String>> year = new HashMap<>();
    private Map<String, List<String>> period = new HashMap<>();
    private Map<String, List<String>> org = new HashMap<>();
    private Map<String, List<String>> otherTarDim = new HashMap<>();
    /**
     * Final and without a setter, so callers add entries such as dyParamValues through the
     * returned map.
     */
    private final Map<String, Object> customParams = new HashMap<>();

    public Pair<Long, String> getModel() { return model; }

    public void setModel(Pair<Long, String> model) { this.model = model; }

    public Pair<Long, String> getBusModel() { return busModel; }

    public void setBusModel(Pair<Long, String> busModel) { this.busModel = busModel; }

    public Pair<Long, String> getScheme() { return scheme; }

    public void setScheme(Pair<Long, String> scheme) { this.scheme = scheme; }

    public String getBatNo() { return batNo; }

    public void setBatNo(String batNo) { this.batNo = batNo; }

    public String getApp() { return app; }

    public void setApp(String app) { this.app = app; }

    public Map<String, List<String>> getYear() { return year; }

    public void setYear(Map<String, List<String>> year) { this.year = year; }

    public Map<String, List<String>> getPeriod() { return period; }

    public void setPeriod(Map<String, List<String>> period) { this.period = period; }

    public Map<String, List<String>> getOrg() { return org; }

    public void setOrg(Map<String, List<String>> org) { this.org = org; }

    public Map<String, List<String>> getOtherTarDim() { return otherTarDim; }

    public void setOtherTarDim(Map<String, List<String>> otherTarDim) { this.otherTarDim = otherTarDim; }

    public Map<String, Object> getCustomParams() { return customParams; }
}
