/*
 * Copies SDK query beans into the EPDM request, filter, order and group types that the service
 * layer consumes. convertFilter rebuilds a filter tree recursively. convertToEPDMRequest uses it
 * for both plain and join filters, parses the order string into order objects, and copies the
 * group and paging fields one by one. Both methods are static and keep no state between calls.
 */
package kd.epm.epdm.mservice.sdk;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.epdm.bean.SdkDataModelFilter;
import kd.sdk.epm.epdm.bean.SdkQueryRequest;

public class ConvertUtil {
    /**
     * Returns null for null input; otherwise copies the scalar fields and recurses into the and/or
     * children, so any nesting depth is kept. A null child inside an and/or list becomes a null
     * entry rather than being dropped, and an and/or list that is null on the source stays unset
     * on the result.
     */
    public static EPDMFilter convertFilter(SdkDataModelFilter sdkFilter) {
        EPDMFilter epdmFilter;

        if (sdkFilter == null) {
            return null;
        }
        epdmFilter = new EPDMFilter();
        epdmFilter.setField(sdkFilter.getField());
        epdmFilter.setQcp(sdkFilter.getQcp());
        epdmFilter.setValue(sdkFilter.getValue());
        epdmFilter.setLevel(sdkFilter.getLevel());
        epdmFilter.setJoinTable(sdkFilter.getJoinTable());
        epdmFilter.setJoinModelNumber(sdkFilter.getJoinModelNumber());
        if (sdkFilter.getAnd() != null) {
            List<EPDMFilter> andFilters = new ArrayList<>(8);
            for (SdkDataModelFilter andFilter : sdkFilter.getAnd()) {
                andFilters.add(convertFilter(andFilter));
            }
            epdmFilter.setAnd(andFilters);
        }
        if (sdkFilter.getOr() != null) {
            List<EPDMFilter> orFilters = new ArrayList<>(8);
            for (SdkDataModelFilter orFilter : sdkFilter.getOr()) {
                orFilters.add(convertFilter(orFilter));
            }
            epdmFilter.setOr(orFilters);
        }

        return epdmFilter;
    }

    /**
     * The request itself must be non-null, since its getters are called without a check. Filters
     * and join filters are always set to a fresh list, empty when the source has none, so the
     * loops below can add to them directly. Orders stay unset when the order string is empty.
     */
    public static EPDMDataRequest convertToEPDMRequest(SdkQueryRequest request) {
        EPDMDataRequest req = new EPDMDataRequest();
        req.setModel(request.getModel());
        req.setLink(request.getLink());
        req.setApp(request.getApp());
        req.setDbRoute(request.getDbRoute());
        req.setSelectFields(request.getSelectFields());
        req.setFilters(new ArrayList<>(4));
        if (CollectionUtils.isNotEmpty(request.getFilters())) {
            for (SdkDataModelFilter filter : request.getFilters()) {
                req.getFilters().add(convertFilter(filter));
            }
        }

        req.setJoinFilters(new ArrayList<>(4));
        if (CollectionUtils.isNotEmpty(request.getJoinFilters())) {
            for (SdkDataModelFilter filter : request.getJoinFilters()) {
                req.getJoinFilters().add(convertFilter(filter));
            }
        }
        // Orders are comma separated, each as "field direction"; the direction may be left out
        if (StringUtils.isNotEmpty(request.getOrds()) ) {
            String ords = request.getOrds();
            req.setOrds(new ArrayList<>(4));
            // Example: "name asc, id" splits into "name asc" and " id", giving field name with
            // value asc and field id with value null. String.split drops trailing empty parts, so
            // "name," yields just one order.
            for (String ord : ords.split(",")) {
                EPDMOrder order = new EPDMOrder();
                // Trimming first stops a leading space from producing an empty first token before
                // the field name.
                String[] split = ord.trim().split("\\s+");
                order.setField(split[0]);
                order.setValue(split.length > 1 ? split[1] : null);
                req.getOrds().add(order);
            }
        }

        // The group is built only when the source has one; otherwise the request's group is left
        // untouched.
        SdkQueryRequest.EPDMGroup group = request.getGroup();
        if (null != group) {
            EPDMGroup gp = new EPDMGroup();
            gp.setFields(group.getFields());
            gp.setParam(group.getParam());
            gp.setAction(group.getAction());
            gp.setAlias(group.getAlias());
            gp.setFieldContentMap(group.getFieldContentMap());
            req.setGroup(gp);
        }
        // The remaining where clause, paging, cube, cache and job flags pass through unchanged.
        req.setCustomWhere(request.getCustomWhere());
        req.setGotopage(request.isGotopage());
        req.setDistinctFields(request.getDistinctFields());
        req.setCube(request.getCube());
        req.setSize(request.getSize());
        req.setPage(request.getPage());
        req.setTotal(request.getTotal());
        req.setLastPage(request.getLastPage());
        req.setCache(request.getCache());
        req.setNeedComputeJob(request.isNeedComputeJob());
        return req;
    }

}
