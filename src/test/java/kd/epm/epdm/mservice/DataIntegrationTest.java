/*
 * Runs collection-task submission and batch integration end to end against saved metadata rows, a
 * source table, target tables, OlapConnection cubes and the ORM store. setUp creates two database
 * links, member map M + 9013 (e1 to E1, e2 left unmapped), two business models with Entity, Year
 * and Period dimensions, and fresh source and target tables. Each test saves a task or scheme,
 * triggers the service, waits for the thread pool to go idle and compares rows through text.
 */
package kd.epm.epdm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.OrmStore;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.mservice.impl.EtlTaskMsServiceImpl;

public class DataIntegrationTest {
    /**
     * Ids are offsets from M: scheme i is SCHEME + i, e.g. SCHEME + 1 = M + 9031.
     */
    private static final long M = 5000000000L, MODEL = M + 9001L, BIZ = M + 9002L, EXT = M + 9004L, EXE = M + 9005L, SCHEME = M + 9030L;
    private static final DBRoute TAR = new DBRoute("di_tar");
    private final EtlTaskMsServiceImpl service = new EtlTaskMsServiceImpl();

    @Before
    public void setUp() {
        OrmStore.clear();
        OlapConnection.clear();
        // Link ids M + 9011 and M + 9012 are what task uses as linksrc and linktar; their numbers
        // di_src and di_tar are what the schemes in bat name.
        save(ref("isc_database_link", "id", M + 9011L, "number", "di_src"));
        save(ref("isc_database_link", "id", M + 9012L, "number", "di_tar"));
        DynamicObject map = ref("epdm_groupmap", "membermap", M + 9013L);
        add(map, "isgroupsrcmapentry", "srcmembnumber", "e1");
        add(map, "isgrouptargmapentry", "tarmembnumber", "E1");
        save(map);
        // e2's map row has no usable target: e2 passes through unmapped
        DynamicObject none = ref("epdm_groupmap", "membermap", M + 9013L);
        add(none, "isgroupsrcmapentry", "srcmembnumber", "e2");
        add(none, "isgrouptargmapentry", "tarmembnumber", "");
        save(none);
        // Both models belong to MODEL, each with cube "C" plus its id and table t_ext; a
        // dimension's dbfield is f plus its lowercased number, e.g. Entity gives fentity.
        for (long id : new long[]{BIZ, EXT}) {
            DynamicObject biz = ref("epm_bizmodel", "id", id, "model", MODEL, "cube", "C" + id, "table", "t_ext");
            for (String d : new String[]{"Entity", "Year", "Period"}) {
                add(biz, "dims", "number", d, "dimtype", d, "dbfield", "f" + d.toLowerCase());
            }
            save(biz);
        }
        DBRoute src = new DBRoute("di_src");
        DB.execute(src, "DROP TABLE IF EXISTS t_epdm_mid_ditask");
        DB.execute(src, "CREATE TABLE t_epdm_mid_ditask (fid BIGINT, org VARCHAR(20), amt DECIMAL(10,2))");
        // e1 carries 10 and 20, together 30, and e2 carries 5; the expected texts below are built
        // from these amounts.
        DB.execute(src, "INSERT INTO t_epdm_mid_ditask VALUES (1,'e1',10),(2,'e1',20),(3,'e2',5)");
        for (String t : new String[]{"t_tab", "t_ext", "t_emr"}) {
            DB.execute(TAR, "DROP TABLE IF EXISTS " + t);
            DB.execute(TAR, "CREATE TABLE " + t + " (" + (t.endsWith("tab") ? "entity" : "fentity") + " VARCHAR(20), measure DECIMAL(10,2))");
        }
    }

    private static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        // Keys and values alternate; an odd count of arguments fails at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static DynamicObject ref(String entity, Object... kv) {
        DynamicObject row = new DynamicObject(entity);
        row.getValues().putAll(map(kv));
        return row;
    }

    private static void add(DynamicObject row, String entry, Object... kv) {
        row.getDynamicObjectCollection(entry).addNew().getValues().putAll(map(kv));
    }

    private static void save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static String text(List<Map<String, Object>> rows) {
        // Each row is printed with sorted keys and the rows are sorted, so the comparison ignores
        // row and column order.
        return rows.stream().map(r -> new TreeMap<>(r).toString()).sorted().collect(Collectors.joining(";"));
    }

    private static DynamicObject task(String col, Object... kv) {
        DynamicObject task = ref("epdm_etl_task", kv);
        // These values are put after kv, so they override any equal keys the caller gave.
        task.getValues().putAll(map("number", "ditask", "linksrc", M + 9011L, "linktar", M + 9012L, "batchscpt_size", 2));
        add(task, "mapping_entries", "src_column", "org", "tar_column", col, "membermap", ref("m", "id", M + 9013L));
        add(task, "mapping_entries", "src_column", "amt", "tar_column", "measure");
        return task;
    }

    private void bat(int i, String targtype, long biz, String tartable) {
        DynamicObject scheme = ref("epdm_discheme", "id", SCHEME + i, "targtype", targtype, "srctable", "t_epdm_mid_ditask", "srclink", "di_src", "tarlink", "di_tar", "tartable", tartable);
        add(scheme, "mappings", "src_column", "org", "tar_column", "Entity", "membermap", M + 9013L);
        add(scheme, "mappings", "src_column", "amt", "tar_column", "measure");
        save(scheme);
        save(ref("epdm_diexecute", "id", EXE, "params", new HashMap<>()));
        // The message carries a contentMap with model, business model, scheme, FY2024 and M01, and
        // a paramMap with the target type, the execution id EXE and mark "m" plus i.
        service.exeDIIntegrationBat(ObjectSerialUtil.toByteSerialized(map("contentMap", map("modelId", MODEL, "busModelId", biz, "schemeId", SCHEME + i, "app", "epm",
                "org", new HashMap<>(), "year", map("Year", Arrays.asList("FY2024")), "period", map("Period", Arrays.asList("M01"))),
                "paramMap", map("targtype", targtype, DIContextParam.EXEID, EXE, "batchType", "hand", "offset", 0, "batchNumber", 10, "mark", "m" + i))));
    }

    @Test
    public void submitToModel() {
        DynamicObject task = task("Entity", "apptar", "epm", "modeltar", ref("m", "id", MODEL), "bizmodeltarid", BIZ);
        add(task, "mapping_entries", "tar_column", "Year", "fixed_value", "FY2024", "mappedtype", "2");
        add(task, "mapping_entries", "tar_column", "Period", "fixed_value", "M01", "mappedtype", "2");
        save(task);
        List<Map<String, Object>> cube = OlapConnection.cube("C" + BIZ);
        // Of the two pre-existing E9 rows only the FY2024 one is missing from the expected text,
        // so the submission replaces the FY2024/M01 slice it writes and leaves FY2023 alone.
        cube.add(map("Entity", "E9", "Year", "FY2024", "Period", "M01", "measure", 7));
        cube.add(map("Entity", "E9", "Year", "FY2023", "Period", "M01", "measure", 8));
        service.submitDITask(map("number", "ditask", "batchNo", "77"));
        // Submission finishes on pool threads, so the cube is read only after the pool is idle.
        EpbsThreadPools.awaitIdle();
        // E1's 30.00 is e1's 10 + 20 after mapping; e2 keeps its lowercase number and its 5.00.
        assertEquals("{Entity=E1, Period=M01, Year=FY2024, measure=30.00};{Entity=E9, Period=M01, Year=FY2023, measure=8};{Entity=e2, Period=M01, Year=FY2024, measure=5.00}",
                text(cube));
    }

    @Test
    public void submitToTable() {
        // target table bound to EMR: fentity = dim Entity
        save(ref("epdm_dm", "id", M + 9021L, "table", "t_emr"));
        save(ref("epdm_dm_preset", "datamodel", M + 9021L, "mainmodel", M + 9022L));
        save(ref("epdm_datamodel", "id", M + 9022L, "bizext", "{\"modelId\":" + MODEL + ",\"busModelId\":" + BIZ + ",\"app\":\"emr\"}"));
        DynamicObject task = task("fentity", "datamodetar", ref("m", "id", M + 9021L));
        add(task, "params", "param_number", "org_in");
        add(task, "filters", "filter_column", "org");
        add(task.getDynamicObjectCollection("filters").get(0), "vars_basedata", "fbasedataid", ref("p", "number", "org_in"));
        save(task);
        // E1 and E2 rows exist before the run; the expected text keeps E2 (2.00) but not the old
        // E1 row (1.00).
        DB.execute(TAR, "INSERT INTO t_emr VALUES ('E1',1),('E2',2)");
        service.submitDITask(map("number", "ditask", "batchNo", "78", "org_in", Arrays.asList("e1")));
        EpbsThreadPools.awaitIdle();
        // param e1 maps to E1: only old E1 rows cleared
        assertEquals("{fentity=E1, measure=10.00};{fentity=E1, measure=20.00};{fentity=E2, measure=2.00};{fentity=e2, measure=5.00}",
                text(DB.query(TAR, "SELECT * FROM t_emr")));
    }

    @Test
    public void integrateBatchPerTarget() {
        // Target types 1, 2, 5, 6 and 9 run against BIZ and type 3 against EXT; only the last
        // three name a target table.
        bat(1, "1", BIZ, null);
        bat(2, "2", BIZ, null);
        bat(3, "3", EXT, null);
        bat(5, "5", BIZ, "t_tab");
        bat(6, "6", BIZ, "di_bat");
        bat(9, "9", BIZ, "di_none");
        EpbsThreadPools.awaitIdle();
        String rows = "{entity=E1, measure=10.00};{entity=E1, measure=20.00};{entity=e2, measure=5.00}";
        // The cube holds every amount twice, E1 60.00 = 2 × (10 + 20) and e2 10.00 = 2 × 5, while
        // the tables keep the source rows one by one.
        assertEquals("{Entity=E1, measure=60.00};{Entity=e2, measure=10.00}", text(OlapConnection.cube("C" + BIZ)));
        assertEquals(rows.replace("entity", "fentity"), text(DB.query(TAR, "SELECT * FROM t_ext")));
        assertEquals(rows, text(DB.query(TAR, "SELECT * FROM t_tab")));
        assertEquals(rows.replace("entity", "Entity"), text(QueryServiceHelper.query("di_bat", "Entity,measure", null).stream().map(DynamicObject::getValues).collect(Collectors.toList())));
        // The scheme with target type 9 stores nothing under di_none.
        assertEquals(0, OrmStore.find("di_none", null, null).size());
    }

    @Test
    public void traceForm() {
        bat(1, "1", BIZ, null);
        bat(3, "3", EXT, null);
        EpbsThreadPools.awaitIdle();
        Map<String, String> e1 = new HashMap<>(Collections.singletonMap("Entity", "E1"));
        // The trace for E1 with no extension model (0) gives the detail form of scheme SCHEME + 1
        // for FY2024 and M01.
        ReportShowParameter form = service.buildEPMDataTraceForm(e1, "epm", MODEL, 0L).getData();
        assertEquals("epdm_diexecutedetail", form.getFormId());
        assertEquals("{fromReport=1, executeId=" + EXE + ", sourceId=2, schemeId=" + (SCHEME + 1) + ", periodNumber=M01, yearNumber=FY2024}", form.getCustomParams().toString());
        // Passing EXT selects the scheme that wrote to that model instead, SCHEME + 3.
        assertEquals(SCHEME + 3, service.buildEPMDataTraceForm(e1, "epm", MODEL, EXT).getData().getCustomParams().get("schemeId"));
        e1.put("Entity", "E7");
        // E7 was never written: the call still answers 200, but with no form.
        EPDMDataResponse<?> none = service.buildEPMDataTraceForm(e1, "epm", MODEL, 0L);
        assertEquals(200, none.getCode());
        assertNull(none.getData());
    }
}
