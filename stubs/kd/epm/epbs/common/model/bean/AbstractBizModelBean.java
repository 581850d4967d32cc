// Replacement for the EPM base library's business model (see BizModelBean).
package kd.epm.epbs.common.model.bean;

public abstract class AbstractBizModelBean {
    public abstract IBaseBizModelDim getBizModelDim(String number);

    public abstract boolean isMddx();

    public abstract boolean isMultiAndNotExtModel();

    public abstract boolean isExtMultiModel();

    public abstract String getName();
}
