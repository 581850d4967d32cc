package kd.epm.epdm.mservice;

import kd.bos.algo.DataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;

/** Multidimensional queries of a business model's cube: streamed by session, or run as a data-engine job. */
public interface MDDQueryService {
    Long connect(String cube, Long modelId, MDDQueryParam cfg);

    EPDMDataResponse<MDDStreamData> queryStream(Long session, int batchSize);

    EPDMDataResponse<DataSet> queryWithR2C(Long modelId, Long bizModelId, MDDQueryParam param);

    void close(Long session);
}
