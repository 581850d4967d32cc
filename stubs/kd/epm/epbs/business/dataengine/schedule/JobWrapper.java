// Replacement for the EPM base library's data-engine job: plants a query job and runs it.
package kd.epm.epbs.business.dataengine.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.schedule.bean.MDDQueryJobConfig;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.constant.DimConstant;

public class JobWrapper {
    private static final String OUT = "out";
    // measure filter operators, tested in this order; a value without one is read as "="
    private static final List<String> OPS = Arrays.asList("in", "not in", "like", "not like", "<>", "!=", ">=", "<=", ">", "<");

    /** Makes the job that the JSON describes the top of the forest. */
    public void treePlanting(DAGForest forest, String json, FuncEnv... envs) {
        forest.setTop(JSON.parseObject(json, MDDQueryJobConfig.class));
    }

    /** Runs the query into a data set, keeping the rows whose metric values meet the measure filters, and calls back with it before returning. */
    public void submit(MDDQueryJobConfig top, JobCallback callback, FuncEnv... envs) {
        OlapConnection conn = OlapServiceHelper.getOlapConnection(top.cube, top.modelId);
        if (conn == null) {
            throw new KDBizException("Empty OlapConnection Error.");
        }
        List<String> group = top.param.getGroup();
        MDResultSetReader reader = OlapServiceHelper.queryDataReaderWidthVirtualDim(
                BizModelQueryServiceHelper.buildSql(top.cube, -1, top.multiAndNotExt, top.param),
                group == null ? new HashSet<>() : new HashSet<>(group), conn, null);
        boolean pivot = top.multiAndNotExt || top.param.isMddx();
        List<QFilter> filters = new ArrayList<>();
        if (top.param.getMeasureFilter() != null) {
            top.param.getMeasureFilter().forEach((k, v) -> {
                String op = OPS.stream().filter(v::startsWith).findFirst().orElse("=");
                String rest = v.substring(op.length()).trim();
                QFilter measure = new QFilter(pivot ? k : DimConstant.MEASURE_KEY, op, op.endsWith("in") ? Arrays.asList(rest.split(",")) : rest);
                filters.add(pivot ? measure : new QFilter("Metric", "=", k).and(measure));
            });
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        while (reader.next()) {
            Row r = reader.getRow();
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < r.getMetaData().getColumCount(); i++) {
                row.put(r.getMetaData().getColName(i), r.getValue(i));
            }
            if (filters.stream().allMatch(f -> f.test(row::get))) {
                rows.add(row);
            }
        }
        JobSession session = new JobSession();
        session.put(OUT, new DataSet(rows));
        callback.onFinished(session, Collections.singletonMap(OUT, new DataSetOutput(OUT)));
    }
}
