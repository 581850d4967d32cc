/*
 * Key for the execution record id in an integration context's custom params.
 */
package kd.epm.epdm.business.di.ctx;

/**
 * 集成上下文参数键
 */
public interface DIContextParam {
    String EXEID = "exeid";
}
