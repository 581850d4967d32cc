/*
 * Checks the multidimensional query service and the union-model conversion service against data
 * that setUp seeds through the host helper. The seed holds two business models on cubes C1 and C2,
 * one data model with two preset fields, and six C1 cube rows. A streaming test connects with a
 * query parameter, reads batches through the session id that connect returns, and then closes that
 * session. The service is expected to rewrite the parameter's filter maps in place during connect.
 */
package kd.epm.epdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;

import host.ServiceHost;
import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.OrmStore;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epdm.mservice.impl.MDDQueryServiceImpl;
import kd.epm.epdm.mservice.impl.UnionModelConvertServiceImpl;

public class MDDQueryServiceTest {
    /**
     * Model id that both seeded business models carry and that every query call passes.
     */
    private static final Long MODEL = 5000000001L;
    private final MDDQueryServiceImpl mdd = new MDDQueryServiceImpl();
    private final UnionModelConvertServiceImpl union = new UnionModelConvertServiceImpl();

    @Before
    public void setUp() {
        // Both stores are cleared before reseeding, so records and cube rows from an earlier test
        // do not add up with the new ones; the sums below count each cube row once.
        OrmStore.clear();
        OlapConnection.clear();
        // C1 holds two E1/A1 Amount rows (100 and 20, summing to 120), E1/A2 at 40, E2 and E3 at
        // 70 and 90, and one Qty value of 5 on E1/A1; C2's model has the name ext, which
        // metricFilters looks for in its error.
        ServiceHost.run(JSON.parseObject("{data:{epm_bizmodel:["
                + "{id:5000000011,model:5000000001,cube:'C1',name:'m1',multinotext:true,dims:[{number:'Entity'},{number:'Account'},"
                + "{number:'Amount',metric:true,datatype:'DECIMAL'},{number:'Qty',metric:true,datatype:'INTEGER'}]},"
                + "{id:5000000012,model:5000000001,cube:'C2',name:'ext',extmulti:true,dims:[{number:'Amount',metric:true}]}],"
                + "epdm_datamodel:[{id:5000000021,number:'dm1',table:'t_dm1'}],"
                + "epdm_dm_preset:[{id:5000000031,mainmodel:5000000021,field:'f1',datatype:'TEXT'},{id:5000000032,mainmodel:5000000021,field:'f2',datatype:'DECIMAL'}]},"
                + "cubes:{C1:[{Entity:'E1',Account:'A1',Metric:'Amount',measure:100},{Entity:'E1',Account:'A1',Metric:'Amount',measure:20},"
                + "{Entity:'E1',Account:'A1',Metric:'Qty',measure:5},{Entity:'E1',Account:'A2',Metric:'Amount',measure:40},"
                + "{Entity:'E2',Account:'A1',Metric:'Amount',measure:70},{Entity:'E3',Account:'A1',Metric:'Amount',measure:90}]}}"));
    }

    /**
     * Builds a query parameter; any argument may be null, and tests pass mutable maps wherever
     * connect is expected to change them.
     */
    private static MDDQueryParam param(Map<String, List<String>> filters, Map<String, String> measureFilter, List<String> group) {
        MDDQueryParam p = new MDDQueryParam();
        p.setFilters(filters);
        p.setMeasureFilter(measureFilter);
        p.setGroup(group);
        return p;
    }

    /**
     * Map of one or two dimension filters; a null second key leaves just the first.
     */
    private static Map<String, List<String>> filters(String k1, List<String> v1, String k2, List<String> v2) {
        Map<String, List<String>> m = new HashMap<>();
        m.put(k1, v1);
        if (k2 != null) {
            m.put(k2, v2);
        }
        return m;
    }

    /**
     * Reads one batch of at most size rows from an open session and checks the success code and
     * the expected hasNext flag.
     */
    private String batch(Long session, int size, boolean hasNext) {
        EPDMDataResponse<MDDStreamData> r = mdd.queryStream(session, size);
        assertEquals(200, r.getCode());
        assertEquals(hasNext, r.getData().isHasNext());
        // Copying each row into a TreeMap sorts its keys, so a row prints as Account, Amount,
        // Entity, Qty whatever order the service used.
        return r.getData().getRows().stream().map(TreeMap::new).collect(Collectors.toList()).toString();
    }

    @Test
    public void connectQueryStreamClose() {
        // the multi-valued metric filter is dropped; the rows sum by all dimensions, the >= filter runs in memory
        MDDQueryParam cfg = param(filters("Entity", Arrays.asList("E1", "E2"), "Qty", Arrays.asList("5", "6")),
                new HashMap<>(Collections.singletonMap("Amount", ">=50")), null);
        Long s = mdd.connect("C1", MODEL, cfg);
        assertEquals("[Entity]", cfg.getFilters().keySet().toString());
        // E1/A1 sums 100+20 to 120 and passes >=50; E1/A2 at 40 fails it, and E3 is outside the
        // Entity filter.
        assertEquals("[{Account=A1, Amount=120, Entity=E1, Qty=5}]", batch(s, 1, true));
        // E2 has no Qty cube row, so Qty is null; hasNext stays true after this last matching row,
        // and only the next, empty batch reports false.
        assertEquals("[{Account=A1, Amount=70, Entity=E2, Qty=null}]", batch(s, 1, true));
        assertEquals("[]", batch(s, 1, false));
        mdd.close(s);
        // A second close on the same session is expected not to throw.
        mdd.close(s);
        // Reading from a closed session must give code 500 and a message holding the session id
        // followed by the fixed expiry text.
        for (Long gone : new Long[]{s}) {
            EPDMDataResponse<MDDStreamData> r = mdd.queryStream(gone, 10);
            assertEquals(500, r.getCode());
            assertTrue(r.getMessage(), r.getMessage().contains(gone + "已经失效"));
        }
    }

    @Test
    public void metricFilters() {
        // a single-valued metric filter becomes "=value"; "in" converts its values; the group sums the accounts
        MDDQueryParam cfg = param(filters("Amount", Collections.singletonList("160"), null, null),
                new HashMap<>(Collections.singletonMap("Qty", "in 5,6")), Collections.singletonList("Entity"));
        Long s = mdd.connect("C1", MODEL, cfg);
        // The moved filter appears in the same parameter's measure filter map, so connect edits
        // the object it is given.
        assertEquals("=160", cfg.getMeasureFilter().get("Amount"));
        // Grouping by Entity sums E1's accounts 120+40 to 160, which matches =160; E2 (70) and E3
        // (90) fail it. One row against a batch size of 10 gives hasNext false at once.
        assertEquals("[{Amount=160, Entity=E1, Qty=5}]", batch(s, 10, false));
        // an extension model outside MDDX refuses measure filters, and its connection is released
        int open = OlapConnection.opened();
        KDBizException e = assertThrows(KDBizException.class, () -> mdd.connect("C2", MODEL, param(null, new HashMap<>(Collections.singletonMap("Amount", ">1")), null)));
        // The error names the extension model by its name ext.
        assertTrue(e.getMessage().contains("ext"));
        assertEquals(open, OlapConnection.opened());
    }

    @Test
    public void queryWithR2C() {
        // Without grouping, the E2 row keeps Account and has no Qty key at all; these rows keep
        // the service's key order, not a sorted one.
        EPDMDataResponse<DataSet> r = mdd.queryWithR2C(MODEL, 5000000011L, param(filters("Entity", Collections.singletonList("E2"), null, null), null, null));
        assertEquals(200, r.getCode());
        assertEquals("[{Entity=E2, Account=A1, Amount=70}]", r.getData().getRows().toString());
        // measure filters keep the rows whose metric values meet them
        r = mdd.queryWithR2C(MODEL, 5000000011L, param(null, Collections.singletonMap("Amount", ">=80"), Collections.singletonList("Entity")));
        assertEquals("[{Entity=E1, Amount=160, Qty=5}, {Entity=E3, Amount=90, Qty=null}]", r.getData().getRows().toString());
        // The space after the comma is expected to be tolerated, so both 70 and 160 are excluded,
        // leaving E3.
        r = mdd.queryWithR2C(MODEL, 5000000011L, param(null, Collections.singletonMap("Amount", "not in 70, 160"), Collections.singletonList("Entity")));
        assertEquals("[{Entity=E3, Amount=90, Qty=null}]", r.getData().getRows().toString());
    }

    @Test
    public void unionModelConvert() {
        // Each #{name} is replaced by the parameter of that name; the number 2024 goes in unquoted
        // as year=2024.
        EPDMDataResponse<String> r = union.unionModelConvert("{\"src\":\"#{tbl}\",\"where\":\"year=#{year}\"}", "{\"tbl\":\"t_a\",\"year\":2024}");
        assertEquals("{\"src\":\"t_a\",\"where\":\"year=2024\"}", r.getData());
        // A placeholder with no matching parameter fails with 500 and names the placeholder.
        r = union.unionModelConvert("{\"src\":\"#{nope}\"}", "{}");
        assertEquals(500, r.getCode());
        assertTrue(r.getMessage().contains("nope"));
        // A template that is not complete JSON also gives 500.
        assertEquals(500, union.unionModelConvert("{\"src\":", "{}").getCode());
    }

    @Test
    public void getFuncEnv() {
        // Data model dm1's id gives a map keyed by the model's number, holding its table and a
        // field-to-datatype map built from its two preset records.
        FuncEnv env = union.getFuncEnv("5000000021").getData().get("dm1");
        assertEquals("t_dm1 {f1=TEXT, f2=DECIMAL}", env.getTable() + " " + env.getFields());
        // An id with no data model gives 500.
        EPDMDataResponse<Map<String, FuncEnv>> r = union.getFuncEnv("1");
        assertEquals(500, r.getCode());
        assertTrue(r.getMessage().contains("1"));
    }
}
