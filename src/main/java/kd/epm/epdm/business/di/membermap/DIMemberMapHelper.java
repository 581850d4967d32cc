/*
 * Builds a lookup for one member map from concatenated source members to target members. Group map
 * ids are queried by membermap and loaded as full objects. Each row's source entries are joined in
 * order, and its non-empty target numbers form the value list.
 */
package kd.epm.epdm.business.di.membermap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 成员映射：组合映射行（epdm_groupmap，属于一个成员映射 membermap）
 */
public class DIMemberMapHelper {
    private static final String GROUP_MAP = "epdm_groupmap";

    public static DIMemberMapHelper get() { return new DIMemberMapHelper(); }

    /** 成员映射的来源范围（组合映射行）id */
    public List<Long> querySrcRangesIds(long memberMapId, Object srcRange, Object tarRange) {
        // Rows come back ordered by id, so when two rows share a source key, the later one wins in
        // loadMemberMap.
        return QueryServiceHelper.query(GROUP_MAP, "id", new QFilter[]{new QFilter("membermap", "=", memberMapId)}, "id")
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    public List<DynamicObject> loadGroupmap(List<Long> ids) {
        return Arrays.asList(BusinessDataServiceHelper.load(GROUP_MAP, "id", new QFilter[]{new QFilter("id", "in", ids)}));
    }

    /** 来源成员（按序拼接）-> 目标成员；无目标成员的行不映射 */
    public Map<String, List<Object>> loadMemberMap(long memberMapId) {
        Map<String, List<Object>> map = new HashMap<>();
        for (DynamicObject g : loadGroupmap(querySrcRangesIds(memberMapId, null, null))) {
            StringBuilder src = new StringBuilder();
            // Source numbers are joined with no separator, e.g. "1001" and "A" become "1001A";
            // dohand looks up a source value's string form against this key.
            g.getDynamicObjectCollection("isgroupsrcmapentry").forEach(e -> src.append(e.getString("srcmembnumber")));
            List<Object> tar = new ArrayList<>();
            g.getDynamicObjectCollection("isgrouptargmapentry").stream().map(e -> e.getString("tarmembnumber"))
                    .filter(StringUtils::isNotEmpty).forEach(tar::add);
            // A row whose target numbers are all empty is skipped, so lookups for its source fall
            // back to the original value in dohand.
            if (!tar.isEmpty()) {
                map.put(src.toString(), tar);
            }
        }
        return map;
    }
}
