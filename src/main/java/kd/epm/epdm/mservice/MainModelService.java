/*
 * Declares the microservice contract for main models: creating, saving and deleting them,
 * reversing integration objects singly or in batches, reading, adding and removing fields, editing
 * their info, and saving union model settings. Most operations take a loosely typed parameter map
 * and wrap their result in EPDMDataResponse.
 */
package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface MainModelService {

    EPDMDataResponse<Map<String, Object>> create(Map<String, Object> param);

    EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> iscObjs);

    EPDMDataResponse<List<Map<String, Object>>> fields(Map<String , Object> params);

    EPDMDataResponse<String> delField(Map<String , Object> params);

    EPDMDataResponse<Map<String , Object>> addField(Map<String , Object> params);

    EPDMDataResponse<List<Long>> iscReverseBatch(Map<String, Object> iscObjs);
    
    /**
     * Unlike the other operations, this returns a bare String with no response wrapper, so callers
     * get no code or message with it.
     */
    String getSysPrimaryKey(String number, Map<String , Object> params);
    
    EPDMDataResponse<String> modifyinfo(Map<String , Object> params);
    
    /**
     * 保存合并模型的设置集（数据集模型和多维模型）
     * @param mainId 主模型id，作为数据集模型的irmodelid
     * @param dimvarid 合并模型的交换方案id，作为多维模型的irver
     * @param irisc 合并模型iscri
     */
    EPDMDataResponse<Boolean> saveUnionModelFromEmr(Long mainId, Long dimvarid, String irisc);

    /**
     * 中间模型
     *
     * @param params 请求参数
     * @return 操作响应结果
     */
    EPDMDataResponse<Map<String, Object>> save(Map<String, Object> params);

    /**
     * 中间模型
     *
     * @param id 删除中间模型
     * @return 操作响应结果
     */
    EPDMDataResponse<Map<String, Object>> delete(Long id);

}
