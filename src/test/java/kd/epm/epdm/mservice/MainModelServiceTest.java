/*
 * Exercises the main data model service on the database route mmtest: creating and saving models
 * builds their tables, field calls change both field definitions and columns, and ISC reverse
 * produces a linked epdm_dm record. Most tests create a model through the create helper, call the
 * service, then check the response code or message, the stored records through load or
 * OrmStore.find, and the live columns through cols. setUp sets the epdm.dbroute property to the
 * same route R uses and drops every object there, so each test starts with no tables.
 */
package kd.epm.epdm.mservice;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.OrmStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.mservice.impl.MainModelServiceImpl;

public class MainModelServiceTest {
    /**
     * Route named in the epdm.dbroute property and also used by the test to inspect tables
     * directly.
     */
    private static final DBRoute R = new DBRoute("mmtest");
    private final MainModelServiceImpl svc = new MainModelServiceImpl();

    @Before
    public void setUp() {
        System.setProperty("epdm.dbroute", "mmtest");
        OrmStore.clear();
        DB.execute(R, "DROP ALL OBJECTS");
    }

    /**
     * Builds a map from alternating keys and values, so p("a", 1, "b", 2) gives {a=1, b=2}; an odd
     * count of arguments throws on the missing value, and each key must be a String.
     */
    private static Map<String, Object> p(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Field list with a string key field k of the given length, whose ispk is set from pk, a
     * decimal v defaulting to "0", and one int field per extra name.
     */
    private static List<Object> details(String pk, int len, String... more) {
        List<Object> l = new ArrayList<>(Arrays.asList(p("field", "k", "datatype", "string", "length", len, "ispk", pk), p("field", "v", "datatype", "decimal", "defvalue", "0")));
        for (String f : more) {
            l.add(p("field", f, "datatype", "int"));
        }
        return l;
    }

    /**
     * Creates a model with the standard k/v fields and returns its new id; number and details
     * override any same keys passed in kv.
     */
    private long create(String number, Object... kv) {
        Map<String, Object> m = p(kv);
        m.put("number", number);
        m.put("details", details("1", 20));
        return (Long) svc.create(m).getData().get("id");
    }

    private static Set<String> cols(String table) { return MainModelCreateServiceHelper.columns(R, table); }

    private static DynamicObject load(String entity, Object id) { return BusinessDataServiceHelper.loadSingle(id, entity); }

    @Test
    public void create() {
        long id = create("m1");
        assertEquals("[k, v]", cols("t_m1").toString());
        // Creating a model is expected both to build t_m1 and to mark the stored model's table as
        // existing.
        assertTrue(load("epdm_datamodel", id).getBoolean("tableexists"));
        DB.execute(R, "ALTER TABLE t_m1 DROP COLUMN v");
        // Creating the same number again with DDLCkByTable set is refused with the already-exists
        // message.
        assertTrue(svc.create(p("number", "m1", "DDLCkByTable", true)).getMessage().contains("已经存在"));
        assertEquals("[k, v]", cols("t_m1").toString());
        long sid = create("s1", "type", "DataModel.Struct");
        // Waits for background work queued by the service before the resulting epdm_dm record is
        // read.
        EpbsThreadPools.awaitIdle();
        DynamicObject res = OrmStore.find("epdm_dm", null, null).get(0);
        // The Struct model is expected to produce an epdm_dm record of that type whose second
        // field is v, and the model's field rows point back at it through datamodel.
        assertEquals("DataModel.Struct", res.get("type.number"));
        assertEquals("v", res.getDynamicObjectCollection("fields").get(1).get("field"));
        assertEquals(res.getLong("id"), svc.fields(p("model", sid)).getData().get(0).get("datamodel"));
    }

    @Test
    public void save() {
        Map<String, Object> m = p("number", "m2", "details", details("1", 20));
        // The first save creates the model under a new number; the second, with field x added,
        // updates it and adds the column.
        assertEquals(200, svc.save(m).getCode());
        m.put("details", details("1", 20, "x"));
        assertEquals(200, svc.save(m).getCode());
        assertEquals("[k, v, x]", cols("t_m2").toString());
        // Row inserted with only k, so the check below sees what v holds when left out.
        DB.execute(R, "INSERT INTO t_m2 (k) VALUES (?)", "a");
        m.put("details", details("1", 20, "x", "y"));
        assertEquals(200, svc.save(m).getCode());
        assertEquals("[k, v, x, y]", cols("t_m2").toString());
        // v reads 0 in that row, matching its defvalue of "0".
        assertEquals(0, ((Number) DB.query(R, "SELECT v FROM t_m2").get(0).get("v")).intValue());
        m.put("details", details("1", 30));
        // Widening k from 20 to 30 while t_m2 holds a row is refused, and the message carries the
        // not-empty text.
        assertTrue(svc.save(m).getMessage().contains("不为空"));
    }

    @Test
    public void saveRoutedTableToLink() {
        // a stored name with the @route suffix is cut; a link given on save is kept by the model
        DynamicObject dm = new DynamicObject("epdm_datamodel");
        dm.getValues().putAll(p("number", "m8", "table", "t_m8@mmtest"));
        SaveServiceHelper.save(new DynamicObject[]{dm, new DynamicObject("isc_database_link")});
        // The link record is given the number mmlink, the same name as the route the test clears
        // and inspects.
        OrmStore.find("isc_database_link", null, null).get(0).set("number", "mmlink");
        DBRoute link = new DBRoute("mmlink");
        DB.execute(link, "DROP ALL OBJECTS");
        assertEquals(200, svc.save(p("number", "m8", "link", "mmlink", "details", details("1", 20))).getCode());
        assertEquals(200, svc.addField(p("model", dm.getLong("id"), "field", p("field", "x", "datatype", "int"))).getCode());
        // Columns are read on the link's route, not on R, so the field change is expected to reach
        // the table through the link.
        assertEquals("[k, v, x]", MainModelCreateServiceHelper.columns(link, "t_m8").toString());
        assertEquals(200, svc.delField(p("model", dm.getLong("id"), "field", "v", "reBuildTable", true)).getCode());
        assertEquals("[k, x]", MainModelCreateServiceHelper.columns(link, "t_m8").toString());
    }

    @Test
    public void addFieldsAndDelField() {
        Long id = create("m3");
        // addField returns the stored field, here its name x, and adds the column at once.
        assertEquals("x", svc.addField(p("model", id, "field", p("field", "x", "datatype", "long"))).getData().get("field"));
        assertEquals("[k, v, x]", cols("t_m3").toString());
        // cols limits each returned field map to the listed properties.
        List<Map<String, Object>> f = svc.fields(p("model", id, "cols", Arrays.asList("field"))).getData();
        assertEquals("[{field=k}, {field=v}, {field=x}]", f.toString());
        // a failed step leaves no field definition behind
        assertEquals(500, svc.addField(p("model", id, "field", p("field", "bad", "datatype", "int", "defvalue", "abc"))).getCode());
        // The count stays at k, v and x.
        assertEquals(3, svc.fields(p("model", id)).getData().size());
        assertEquals(200, svc.delField(p("model", id, "field", "x")).getCode());
        assertEquals(2, svc.fields(p("model", id)).getData().size());
        // Without reBuildTable, deleting x removes only its definition; the column stays in t_m3.
        assertTrue(cols("t_m3").contains("x"));
        // field may also be a list; with reBuildTable the table loses v but keeps x, whose column
        // outlived its definition above.
        svc.delField(p("model", id, "field", Arrays.asList("v"), "reBuildTable", true));
        assertEquals("[k, x]", cols("t_m3").toString());
    }

    @Test
    public void iscReverseAndBatch() {
        // appid a is what iscReverseBatch selects on below.
        Long id = create("m4", "appid", "a");
        EPDMDataResponse<Map<String, Object>> r = svc.iscReverse(p("model", id));
        assertEquals(200, r.getCode());
        // The reverse record stores the table name with the route suffix @mmtest.
        assertEquals("t_m4@mmtest", load("epdm_dm", r.getData().get("id")).get("table"));
        assertEquals(r.getData().get("id"), svc.fields(p("model", id)).getData().get(0).get("datamodel"));
        // Exactly one ACL table record exists after the single reverse.
        assertEquals(1, OrmStore.find("iscx_acl_table", null, null).size());
        assertEquals(Collections.singletonList(id), svc.iscReverseBatch(p("appid", "a")).getData());
        // Without appid the batch call fails with 500.
        assertEquals(500, svc.iscReverseBatch(p()).getCode());
        DB.execute(R, "DROP TABLE t_m4");
        // Once the table is dropped, reverse reports it as missing, naming t_m4.
        assertTrue(svc.iscReverse(p("model", id)).getMessage().contains("t_m4不存在"));
    }

    @Test
    public void getSysPrimaryKey() {
        long id = create("m5");
        String key = svc.getSysPrimaryKey(String.valueOf(id), p("k", "a"));
        // The key depends only on the primary key field k: the model may be given by id or by
        // number, and the extra value v does not change it.
        assertEquals(key, svc.getSysPrimaryKey("m5", p("k", "a", "v", 1)));
        for (String model : new String[]{"m5", "nope"}) {
            try {
                svc.getSysPrimaryKey(model, p("v", 1));
                fail();
            } catch (RuntimeException e) {
                // Without k the call throws with a message naming k; an unknown model throws
                // naming the model.
                assertTrue(e.getMessage(), e.getMessage().contains(model.equals("m5") ? "k" : "nope"));
            }
        }
    }

    @Test
    public void modifyinfo() {
        Long id = create("m6");
        // Reverse runs first so an epdm_dm record exists for the rename to reach.
        Object res = svc.iscReverse(p("model", id)).getData().get("id");
        assertEquals(200, svc.modifyinfo(p("model", id, "name", "N", "catalog", 7L, "dsmulti", "1")).getCode());
        DynamicObject m = load("epdm_datamodel", id);
        assertEquals("N|7|1", m.get("name") + "|" + m.get("catalog") + "|" + m.get("dsmulti"));
        // The new name is also copied onto the reverse record.
        assertEquals("N", load("epdm_dm", res).get("name"));
    }

    @Test
    public void saveUnionModelFromEmrAndDelete() {
        Long id = create("m7");
        DynamicObject biz = new DynamicObject("epm_bizmodel");
        // The business model's model value 3 shows up as modelId in the stored bizext JSON.
        biz.set("model", 3L);
        SaveServiceHelper.save(new DynamicObject[]{biz});
        assertTrue(svc.saveUnionModelFromEmr(id, biz.getLong("id"), "emr").getData());
        assertEquals("{\"modelId\":3,\"busModelId\":" + biz.getLong("id") + ",\"app\":\"emr\"}", load("epdm_datamodel", id).get("bizext"));
        // A business model id with no record gives 500.
        assertEquals(500, svc.saveUnionModelFromEmr(id, 1L, "emr").getCode());
        assertEquals("success", svc.delete(id).getMessage());
    }
}
