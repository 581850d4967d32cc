/*
 * Immutable pair of the bound model id and business model id; either may be null.
 */
package kd.epm.epdm.business.di.membermap.model;

/**
 * 数据模型绑定的体系与业务模型
 */
public class MDModel {
    private final Long modelId;
    private final Long busModelId;

    public MDModel(Long modelId, Long busModelId) {
        this.modelId = modelId;
        this.busModelId = busModelId;
    }

    public Long getModelId() { return modelId; }

    public Long getBusModelId() { return busModelId; }
}
