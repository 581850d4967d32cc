/*
 * Tests the SDK query and create/update/delete services against a model named sales whose table
 * t_sdk lives on route sdktest. setUp puts the link, the model and its three preset fields
 * straight into OrmStore, then recreates t_sdk with rows (1,A,10), (2,A,20) and (3,B,5), so every
 * test starts from those three rows. Requests are JSON maps or beans parsed with fastjson; query
 * tests check returned rows and counts, and write tests check counts and then the table itself
 * through rows().
 */
package kd.epm.epdm.mservice;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.OrmStore;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.mservice.sdk.ISdkDataModelCUDServiceImpl;
import kd.epm.epdm.mservice.sdk.ISdkDataModelServiceImpl;
import kd.sdk.epm.epdm.bean.*;
import kd.sdk.epm.service.EpmResult;

public class SdkDataModelServiceTest {
    private static final DBRoute DBR = new DBRoute("sdktest");
    private final ISdkDataModelServiceImpl qs = new ISdkDataModelServiceImpl();
    private final ISdkDataModelCUDServiceImpl cud = new ISdkDataModelCUDServiceImpl();

    /**
     * Puts a record into OrmStore with each JSON property set as given, without going through a
     * save service.
     */
    private static void put(String entity, String json) {
        DynamicObject row = new DynamicObject(entity);
        JSON.parseObject(json).forEach(row::set);
        OrmStore.put(row);
    }

    private static Map<String, Object> m(String json) { return JSON.parseObject(json); }

    /**
     * Reads the live table ordered by id so the expected strings are stable.
     */
    private static List<Map<String, Object>> rows() { return DB.query(DBR, "SELECT * FROM t_sdk ORDER BY id"); }

    @Before
    public void setUp() {
        OrmStore.clear();
        put("isc_database_link", "{number:'sdktest',database_type:'mysql'}");
        put("epdm_datamodel", "{id:7,number:'sales',table:'t_sdk',databaselink:'sdktest'}");
        // Only these three fields are registered for the model; tests expect any other field name
        // to be rejected.
        for (String f : new String[]{"id", "org", "amount"}) {
            put("epdm_dm_preset", "{mainmodel:7,field:'" + f + "'}");
        }
        DB.execute(DBR, "DROP TABLE IF EXISTS t_sdk");
        DB.execute(DBR, "CREATE TABLE t_sdk (id INT, org VARCHAR(9), amount INT)");
        DB.execute(DBR, "INSERT INTO t_sdk VALUES (1,'A',10),(2,'A',20),(3,'B',5)");
    }

    @Test
    public void queryOrdersPagesGroupsAndRejectsUnknownField() {
        // Sorted by amount desc the rows are 20, 10, 5; with size 2, page 2 holds just id 3, while
        // total still counts all three rows.
        Map<String, Object> r = qs.query(m("{model:'sales',selectFields:'id,amount',ords:[{field:'amount',value:'desc'}],size:2,page:2}")).getData();
        assertEquals(3, r.get("total"));
        assertEquals("[{id=3, amount=5}]", r.get("rows").toString());
        // Grouping by org with sum of amount under alias s gives A = 10+20 = 30 and B = 5.
        r = qs.query(m("{model:'sales',group:{fields:['org'],action:'sum',param:'amount',alias:'s'},ords:[{field:'org',value:'asc'}]}")).getData();
        assertEquals("[{org=A, s=30}, {org=B, s=5}]", r.get("rows").toString());
        try {
            // A field that is not a preset is rejected, and the message quotes the name exactly as
            // given.
            qs.query(m("{model:'sales',filters:[{field:'x; drop table t_sdk',qcp:'=',value:1}]}"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("x; drop table t_sdk"));
        }
    }

    @Test
    public void queryIdStatusAndData() {
        // ords may also be one string of comma-separated field and direction pairs.
        SdkQueryRequest req = JSON.parseObject("{model:'sales',ords:'org desc, id'}", SdkQueryRequest.class);
        Object id = qs.getQueryId(req).getData().get("queryId");
        // The query runs in the background, so the test waits before asking for its status.
        EpbsThreadPools.awaitIdle();
        List<Map<String, Object>> st = qs.getQueryStatus(req).getData();
        assertEquals("finished", st.get(0).get("status"));
        assertEquals(3, st.get(0).get("count"));
        // The stored result must match the table read with ORDER BY org DESC, id: id 3, then 1,
        // then 2.
        assertEquals(DB.query(DBR, "SELECT * FROM t_sdk ORDER BY org DESC, id"), qs.queryData((Long) id).getData());
        // An id with no query gives 400.
        assertEquals(400, qs.queryData(1L).getCode());
    }

    @Test
    public void queryCountWithAndOrFilters() throws Exception {
        // (org = A and amount > 15) or id in (3)
        SdkQueryRequest req = JSON.parseObject("{model:'sales',ords:'amount desc',filters:[{field:'org',qcp:'=',value:'A',"
                + "and:[{field:'amount',qcp:'>',value:15}],or:[{field:'id',qcp:'in',value:[3]}]}]}", SdkQueryRequest.class);
        // Ids 2 (A, 20) and 3 match, so the count is 2.
        assertEquals(Integer.valueOf(2), qs.queryCount(req).getData());
        req.filters.get(0).qcp = "<>";
        // With <> the first branch needs a non-A row with amount over 15, which no row has,
        // leaving only id 3.
        assertEquals(Integer.valueOf(1), qs.queryCount(req).getData());
    }

    @Test
    public void queryByAnalysisId() {
        // Stored analysis for user 9; its filters and diagram parameters are JSON strings inside
        // the record.
        put("epdm_analysis", "{id:5,user:9,model:'sales',selectfields:'org,amount',filters:\"[{field:'org',value:'A'}]\",diagramparam:'{type:\"bar\"}'}");
        // Of the two org A rows, only the second (amount 20) comes back for the arguments 2 and 1.
        QueryResultVo vo = qs.queryByAnalysisId(5L, 9L, 2, 1).getData();
        assertEquals("[{org=A, amount=20}]", vo.rows.toString());
        assertEquals(Arrays.asList("org", "amount"), vo.dataindex);
        assertEquals("bar", vo.diagramParamMap.get("type"));
        // Asking as user 8 instead of 9 gives code 0 rather than data.
        assertEquals(0, qs.queryByAnalysisId(5L, 8L, 1, 1).getCode());
    }

    @Test
    public void createUpdateDelete() {
        // Row 5 has no amount, which the update below sets to 7.
        assertEquals(2, cud.create(m("{model:'sales',data:[{id:4,org:'C',amount:1},{id:5,org:'C'}]}")).getData().get("count"));
        assertEquals(1, cud.update(m("{model:'sales',data:{amount:7},filters:[{field:'id',qcp:'=',value:5}]}")).getData().get("count"));
        // The in filter on org removes id 3 and the two new C rows, 3 in all.
        assertEquals(3, cud.delete(m("{model:'sales',filters:[{field:'org',qcp:'in',value:['B','C']}]}")).getData().get("count"));
        // One row with an unknown field fails the whole create with 400: id 6 is not written
        // either, which the final count of 2 (ids 1 and 2) confirms.
        EpmResult<Map<String, Object>> bad = cud.create(m("{model:'sales',data:[{id:6},{id:7,nofield:1}]}"));
        assertEquals(400, bad.getCode());
        assertTrue(bad.getMessage().contains("nofield"));
        // An update with empty data and a delete on an unknown model both give 400.
        assertEquals(400, cud.update(m("{model:'sales',data:{}}")).getCode());
        assertEquals(400, cud.delete(m("{model:'nomodel'}")).getCode());
        assertEquals(2, rows().size());
    }

    @Test
    public void cudIdAndUpdateMult() {
        // The stored request is an update keyed by id over the org A rows; each batch item below
        // uses it or names its own act.
        SdkCUDRequest req = JSON.parseObject("{model:'sales',action:'update',pkey:'id',filters:[{field:'org',value:'A'}]}", SdkCUDRequest.class);
        long id = (Long) cud.createMultCUDid(Collections.singletonList(req)).getData().get("cudId");
        List<SdkBatchCudReqParam> ps = JSON.parseArray("[{sets:{amount:99},vars:{id:1}},{act:'insert',sets:{id:8,org:'D'}},{act:'delete'}]", SdkBatchCudReqParam.class);
        // One row updated through id 1, one inserted and the two org A rows deleted add up to 4.
        assertEquals(4, cud.updateMult(id, ps).getData().get("count"));
        assertEquals("[{id=3, org=B, amount=5}, {id=8, org=D, amount=null}]", rows().toString());
        // An unknown cud id gives 400, and an empty batch gives code 0.
        assertEquals(400, cud.updateMult(1L, ps).getCode());
        assertEquals(0, cud.updateMult(id, new ArrayList<>()).getCode());
    }

    @Test
    public void actionMult() {
        List<Map<String, Object>> r = cud.actionMult(JSON.parseObject("[{action:'create',model:'sales',data:{id:9,org:'E'}},"
                + "{action:'delete',model:'sales',filters:[{field:'org',value:'E'}]},{action:'delete',model:'sales',filters:[{field:'bad',value:1}]}]",
                new com.alibaba.fastjson.TypeReference<List<Map<String, Object>>>() {})).getData();
        // Each action runs on its own with its own code: creating and deleting id 9 succeed, and
        // the delete on the unknown field bad fails with 400 without undoing them.
        assertEquals(Arrays.asList(200, 200, 400), Arrays.asList(r.get(0).get("code"), r.get(1).get("code"), r.get(2).get("code")));
        // The table is back to its three seeded rows.
        assertEquals(3, rows().size());
        assertEquals(0, cud.actionMult(new ArrayList<>()).getCode());
    }
}
