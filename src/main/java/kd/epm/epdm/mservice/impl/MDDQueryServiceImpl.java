/*
 * Serves streaming queries against a multidimensional business model, plus a one-shot query run
 * through the job engine. connect resolves the business model, turns single-value filters on
 * metric dimensions into measure filters, opens an OLAP connection, runs the query and stores the
 * reader in a shared cache under a generated session id. queryStream then pulls up to batchSize
 * rows per call from that reader, applying the measure filters row by row, and close releases it.
 * queryWithR2C instead builds a query job, submits it and returns the first DataSet output.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.bean.MDDQueryJobConfig;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSetMetaData;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;
import kd.epm.epdm.mservice.MDDQueryService;

@SDKMsService
public class MDDQueryServiceImpl implements MDDQueryService {
    private static final Log log = LogFactory.getLog(MDDQueryServiceImpl.class);

    /**
     * Static, so it is shared by all instances and threads, mapping session id to an open reader.
     * The removal listener closes the reader whenever an entry is expired, invalidated or
     * replaced. Per Guava's behaviour, expired entries are removed, and their readers closed,
     * during later cache operations rather than exactly at expiry.
     */
    private static final Cache<Long, BizModelQueryResultReader> sessionCache = CacheBuilder.newBuilder()
            .expireAfterWrite(120, TimeUnit.MINUTES)
            .removalListener((notification -> {
                if (null != notification.getValue()) {
                    ((BizModelQueryResultReader) notification.getValue()).close();
                }
            })).build();


    /**
     * Opens a query session and returns its id. The caller must then page with queryStream and
     * finish with close; an unused session lives until it expires. This method also rewrites cfg
     * in place (filters, measure filter, mddx flag).
     */
    @Override
    public Long connect(String cube, Long modelId, MDDQueryParam cfg) {
        ModelCache modelCache = ModelCacheHelper.get(modelId);

        AbstractBizModelBean bizModelBean;
        // An empty cube name falls back to the business model stored under id 0.
        if (StringUtils.isEmpty(cube)) {
            bizModelBean = modelCache.getBizModelById(0L);
        } else {
            bizModelBean = modelCache.getBizModelByCube(cube);
        }
        if (null == bizModelBean) {
            throw new KDBizException("Empty BizModelBean Error.");
        }

        // Filters keyed by a metric dimension are taken out of the dimension filters. When one
        // holds exactly one value, it becomes an "=value" measure filter under the dimension's
        // number, unless an entry for that number already exists. Metric filters with several
        // values are simply dropped. Example: filters {M:[100]} with M a metric give measureFilter
        // {number of M: "=100"} and an empty filter map.
        if (cfg.getFilters() != null && !cfg.getFilters().isEmpty()) {
            Set<String> metrics = new HashSet<>(cfg.getFilters().size());
            cfg.getFilters().forEach((k, v) -> {
                IBaseBizModelDim bizModelDim = bizModelBean.getBizModelDim(k);
                if (null != bizModelDim && bizModelDim.isMetric()) {
                    metrics.add(k);
                    if (null != v && v.size() == 1) {
                        if (cfg.getMeasureFilter() == null) {
                            cfg.setMeasureFilter(new HashMap<>(4));
                        }

                        if (!cfg.getMeasureFilter().containsKey(bizModelDim.getNumber())) {
                            cfg.getMeasureFilter().put(bizModelDim.getNumber(), "=" + v.get(0));
                        }
                    }
                }
            });

            // Removal happens after the forEach, because changing the map while it is being
            // iterated would fail.
            for (String metric : metrics) {
                cfg.getFilters().remove(metric);
            }
        }

        OlapConnection conn = OlapServiceHelper.getOlapConnection(cube, modelId);
        if (null != conn) {
            conn.Open();
            int top = -1;
            cfg.setMddx(bizModelBean.isMddx());
            // A null group list becomes an empty set, so the reader call always gets a non-null
            // set.
            HashSet<String> groupSet;
            if (null != cfg.getGroup()) {
                groupSet = new HashSet<>(cfg.getGroup());
            } else {
                groupSet = new HashSet<>(1);
            }

            // A failure after Open releases the connection and the reader before it is rethrown.
            BizModelQueryResultReader bizModelQueryResultReader = null;
            try {
                SQLBuilder sql = BizModelQueryServiceHelper.buildSql(cube, top, bizModelBean.isMultiAndNotExtModel(), cfg);
                MDResultSetReader mdResultSetReader = OlapServiceHelper.queryDataReaderWidthVirtualDim(sql, groupSet, conn, null);

                Long sessId = ID.genLongId();
                bizModelQueryResultReader = new BizModelQueryResultReader(conn, mdResultSetReader);

                // setFilters can throw for extended multidimensional models. That is why it runs
                // inside the try: the new reader is closed and no session is cached.
                this.setFilters(bizModelQueryResultReader, bizModelBean, cfg);

                // A session becomes visible to queryStream only after every step above has
                // succeeded.
                sessionCache.put(sessId, bizModelQueryResultReader);
                return sessId;
            } catch (RuntimeException e) {
                if (null != bizModelQueryResultReader) {
                    bizModelQueryResultReader.close();
                } else {
                    conn.Close();
                }
                throw e;
            }
        }

        // Reached only when no OLAP connection could be obtained for the cube and model.
        throw new KDBizException("Empty OlapConnection Error.");
    }


    /**
     * Always returns a response: code 200 with a batch, or the initial 500 with the exception
     * message, including when the session is unknown or expired. Rows removed by the measure
     * filters do not count toward batchSize. If batchSize is zero or negative, the first kept row
     * already meets the limit, so each call returns one row with hasNext true.
     */
    @Override
    public EPDMDataResponse<MDDStreamData> queryStream(Long session, int batchSize) {
        EPDMDataResponse<MDDStreamData> response = new EPDMDataResponse<>(500, "Error");
        try {
            BizModelQueryResultReader bizModelQueryResultReader = sessionCache.getIfPresent(session);
            if (null == bizModelQueryResultReader) {
                throw new KDBizException(String.format(ResManager.loadKDString("会话ID%s已经失效，请重新连接。", "MDDQueryServiceImpl_1", "epm-epml-mservice", new Object[0]), session));
            }

            MDResultSetReader reader = bizModelQueryResultReader.getReader();
            MDDStreamData streamData = new MDDStreamData();
            streamData.setSession(session);
            streamData.setBatchSize(batchSize);
            streamData.setRows(new ArrayList<>(8));
            streamData.setHasNext(true);

            int count = 0;
            // Row metadata is built once, from the first row that reaches the filter. Each
            // column's type comes from that row's value, and later rows reuse it.
            RowMetaPlus rowMeta = null;
            while (this.hasNext(reader)) {
                Row readerRow = reader.getRow();
                MDResultSetMetaData metaData = readerRow.getMetaData();

                if (CollectionUtils.isNotEmpty(bizModelQueryResultReader.getFilters())) {

                    if (rowMeta == null) {
                        int columCount = metaData.getColumCount();
                        Field[] fields = new Field[columCount];
                        for (int i = 0; i < columCount; i++) {
                            fields[i] = new Field(metaData.getColName(i), DataSetRowUtil.getObjectDataType(readerRow.getValue(i)));
                        }
                        rowMeta = new RowMetaPlus(fields);
                    }

                    // The filter receives the row's string values, while rowMeta carries the types
                    // taken from the typed values.
                    Object[] values = readerRow.getStrValues().toArray(new Object[0]);
                    if(!DataSetRowUtil.filter(values, bizModelQueryResultReader.getFilters(), rowMeta) ) {
                        continue;
                    }
                }
                // Output rows are keyed by column name, so a repeated column name keeps only its
                // last value.
                Map<String, Object> row = new HashMap<>(8);
                for (int i = 0; i < metaData.getColumCount(); i++) {
                    row.put(metaData.getColName(i), readerRow.getValue(i));
                }
                streamData.getRows().add(row);

                if (++count >= batchSize) {
                    break;
                }
            }

            // hasNext is true only when the batch was filled. With batchSize 3 and two matching
            // rows left, two rows come back with hasNext false. With exactly three left, hasNext
            // is true and the next call returns an empty batch with hasNext false.
            streamData.setHasNext(count > 0 && count >= batchSize);
            response.setData(streamData);
            response.setCode(200);
            response.setMessage("OK");
            return response;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }

        return response;
    }

    /**
     * Runs the query as a job. The config is serialized to JSON, planted into a DAG forest and
     * submitted from its top node. Any exception is logged and leaves the response at 500 with its
     * message.
     */
    @Override
    public EPDMDataResponse<DataSet> queryWithR2C(Long modelId, Long bizModelId, MDDQueryParam param) {
        EPDMDataResponse<DataSet> response = new EPDMDataResponse<>(500, "Error");
        MDDQueryJobConfig jobConfig = new MDDQueryJobConfig();
        try {
            jobConfig.build(modelId, bizModelId, param);
            long t = System.currentTimeMillis();
            String json = JSON.toJSONString(jobConfig);
            JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.QUERY);
            DAGForest dagForest = new DAGForest();

            jobWrapper.treePlanting(dagForest, json, new FuncEnv[0]);
            // The callback keeps only the first DataSetOutput found, in the map's iteration order.
            // Errors inside it are rethrown, so the response keeps code 500 with their message.
            jobWrapper.submit(dagForest.getTop(), (session, outputs) -> {
                try {
                    for (Map.Entry<String, Output> entry : outputs.entrySet()) {
                        Output out = entry.getValue();
                        if (out instanceof DataSetOutput) {
                            response.setData(session.readDataSet(((DataSetOutput) out).getId()));
                            return;
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                    throw new KDBizException(e.getMessage());
                }
            }, new FuncEnv[0]);
            // The logged time covers serialization, planting and submission of the job.
            log.info("==================AlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");
            // Code 200 is set even when the callback found no DataSetOutput and therefore set no
            // data.
            response.setCode(200);
            response.setMessage("OK");
            return response;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }

        return response;
    }

    /**
     * Closing an unknown or already expired session does nothing. For a live session, invalidate
     * also fires the removal listener, which calls close on the same reader a second time.
     */
    @Override
    public void close(Long session) {
        BizModelQueryResultReader reader = sessionCache.getIfPresent(session);
        if (null != reader) {
            reader.close();
        }
        sessionCache.invalidate(session);
    }


    /**
     * Synchronized on the service instance, so concurrent next() calls made through this instance
     * run one at a time. The getRow call that follows in queryStream is outside the lock.
     */
    private synchronized boolean hasNext(MDResultSetReader reader) {
        return reader.next();
    }


    /**
     * Turns each measure filter string into a QFilter chosen by its leading operator, and stores
     * the list on the reader for queryStream. It returns without touching the reader when there
     * are no measure filters. Keys that do not resolve to a metric dimension are skipped.
     */
    protected void setFilters(BizModelQueryResultReader bizModelQueryResultReader, AbstractBizModelBean bizModelBean, MDDQueryParam cfg) {
        if (cfg.getMeasureFilter() == null || cfg.getMeasureFilter().isEmpty()) {
            return;
        }

        // An extended multidimensional model without mddx rejects measure filters here. The whole
        // connect fails, and the message points the user to a filter node.
        if (!bizModelBean.isMddx() && bizModelBean.isExtMultiModel()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("拓展多维模型：“%s”不支持在输入节点设置度量维过滤条件，请在过滤节点配置度量过滤规则。", "MDDQueryServiceImpl_2", "epm-epml-mservice", new Object[0]), bizModelBean.getName()));
        }

        List<QFilter> filters = new ArrayList<>(cfg.getMeasureFilter().size());
        // Prefixes are tested in an order where longer operators come first: "<>" and "<=" before
        // "<", and ">=" before ">". So ">=5" yields operator ">=" with value 5, not ">" with "=5".
        // Anything unmatched is treated as equality and loses its first character as the operator,
        // so "=100" compares with 100.
        cfg.getMeasureFilter().forEach((k, v) -> {
            IBaseBizModelDim bizModelDim = bizModelBean.getBizModelDim(k);
            if (null != bizModelDim && bizModelDim.isMetric()) {
                String qcp;
                if (v.startsWith("in")) {
                    qcp = "in";
                    addFilter(bizModelBean, filters, k, qcp, toArray(v, qcp.length(), bizModelDim.getDataType()));
                } else if (v.startsWith("not in")) {
                    qcp = "not in";
                    addFilter(bizModelBean, filters, k, qcp, toArray(v, qcp.length(), bizModelDim.getDataType()));
                } else if (v.startsWith("like")) {
                    qcp = "like";
                    addFilter(bizModelBean, filters, k, qcp, toValue(v, qcp.length(), bizModelDim.getDataType()));
                } else if (v.startsWith("not like")) {
                    qcp = "not like";
                    addFilter(bizModelBean, filters, k, qcp, toValue(v, qcp.length(), bizModelDim.getDataType()));
                } else if (v.startsWith("<>")) {
                    qcp = "<>";
                    addFilter(bizModelBean, filters, k, qcp, toValue(v, qcp.length(), bizModelDim.getDataType()));
                } else if (v.startsWith("!=")) {
                    qcp = "!=";
                    addFilter(bizModelBean, filters, k, qcp, toValue(v, qcp.length(), bizModelDim.getDataType()));
                } else if (v.startsWith(">=")) {
                    qcp = ">=";
                    addFilter(bizModelBean, filters, k, qcp, toValue(v, qcp.length(), bizModelDim.getDataType()));
                } else if (v.startsWith("<=")) {
                    qcp = "<=";
                    addFilter(bizModelBean, filters, k, qcp, toValue(v, qcp.length(), bizModelDim.getDataType()));
                } else if (v.startsWith(">")) {
                    qcp = ">";
                    addFilter(bizModelBean, filters, k, qcp, toValue(v, qcp.length(), bizModelDim.getDataType()));
                } else if (v.startsWith("<")) {
                    qcp = "<";
                    addFilter(bizModelBean, filters, k, qcp, toValue(v, qcp.length(), bizModelDim.getDataType()));
                } else {
                    qcp = "=";
                    addFilter(bizModelBean, filters, k, qcp, toValue(v, qcp.length(), bizModelDim.getDataType()));
                }
            }
        });

        bizModelQueryResultReader.setFilters(filters);
    }

    /**
     * Cuts the operator off the front, trims the rest, and converts it by the dimension's database
     * field type. Dates use the pattern yyyy-MM-dd HH:mm:ss.SSS. For date, integer, long and
     * decimal types an empty remainder becomes null; other types keep the trimmed string. Example:
     * ">= 12" on a LONG dimension passes "12" to D.l.
     */
    protected Object toValue(String value, int startIndex, BizModelErDataTypeEnum type) {
        String v = value.substring(startIndex).trim();
        switch (type.getDbFieldDateTypeEnum()) {
            case DATETIME:
                if (StringUtils.isEmpty(v)) {
                    return null;
                }
                return D.toDate(v, "yyyy-MM-dd HH:mm:ss.SSS");
            case INTEGER:
                if (StringUtils.isEmpty(v)) {
                    return null;
                }
                return D.i(v);
            case LONG:
                if (StringUtils.isEmpty(v)) {
                    return null;
                }
                return D.l(v);
            case BIGDECIMAL:
            case DECIMAL:
                if (StringUtils.isEmpty(v)) {
                    return null;
                }
                return D.n(v);
            default:
                return v;
        }
    }

    /**
     * Cuts the operator off, then splits the rest on commas. Java's split drops trailing empty
     * pieces, so "in 1,2," gives two values. In the typed cases an empty piece becomes null and
     * other pieces are trimmed before conversion: "in 1,,3" on INTEGER gives D.i("1"), null,
     * D.i("3"). The default case keeps pieces untrimmed, so "in a, b" holds " b".
     */
    protected List<Object> toArray(String value, int startIndex, BizModelErDataTypeEnum type) {
        String val = value.substring(startIndex).trim();
        String[] split = val.split(",");

        List<Object> rs = new ArrayList<>(split.length);
        switch (type.getDbFieldDateTypeEnum()) {
            case DATETIME:
                for (String v : split) {
                    if (StringUtils.isEmpty(v)) {
                        rs.add(null);
                    } else {
                        rs.add(D.toDate(v.trim(), "yyyy-MM-dd HH:mm:ss.SSS"));
                    }
                }
                break;
            case INTEGER:
                for (String v : split) {
                    if (StringUtils.isEmpty(v)) {
                        rs.add(null);
                    } else {
                        rs.add(D.i(v.trim()));
                    }
                }
                break;
            case LONG:
                for (String v : split) {
                    if (StringUtils.isEmpty(v)) {
                        rs.add(null);
                    } else {
                        rs.add(D.l(v.trim()));
                    }
                }
                break;
            case BIGDECIMAL:
            case DECIMAL:
                for (String v : split) {
                    if (StringUtils.isEmpty(v)) {
                        rs.add(null);
                    } else {
                        rs.add(D.n(v.trim()));
                    }
                }
                break;
            default:
                Collections.addAll(rs, split);
                break;
        }

        return rs;
    }

    /**
     * For an extended multidimensional model without mddx, the condition becomes Metric = key AND
     * the measure column compared with the value. Otherwise the key itself is the filtered field.
     */
    protected void addFilter(AbstractBizModelBean bizModelBean, List<QFilter> filters, String k, String qcp, Object value) {
        if (bizModelBean.isExtMultiModel() && !bizModelBean.isMddx()) {
            QFilter filter = new QFilter("Metric", "=", k);
            filter.and(new QFilter(DimConstant.MEASURE_KEY, qcp, value));
            filters.add(filter);
        } else {
            filters.add(new QFilter(k, qcp, value));
        }
    }
}
