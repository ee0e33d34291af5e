package com.torvevio.platform.imports.local.service;

import com.torvevio.platform.imports.local.dto.ImportDto;
import com.torvevio.platform.imports.local.entity.ImportEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * validation only checks the file, while executeAsync and executeSync create import records.
 * queryPageByExecuteResult narrows paging to the given result codes. updateTempById switches an
 * existing record to the template with templateCode within tenantCode.
 */
public interface ImportService {

    /**
     * 校验导入文件
     *
     * @param importDto 导入DTO
     * @param params    执行参数
     * @return 校验结果
     */
    Object validation(ImportDto importDto, Map<String, Object> params);

    /**
     * 异步导入
     *
     * @param importDto 导入DTO
     * @param params    执行参数
     * @return 导入记录
     */
    ImportEntity executeAsync(ImportDto importDto, Map<String, Object> params);

    /**
     * 同步导入
     *
     * @param importDto 导入DTO
     * @param params    执行参数
     * @return 导入记录
     */
    ImportEntity executeSync(ImportDto importDto, Map<String, Object> params);

    /**
     * 分页查找
     *
     * @param pageable pageable
     * @return 导入列表
     */
    Page<ImportEntity> queryPage(Pageable pageable);

    /**
     * 分页查找
     *
     * @param pageable      pageable
     * @param executeResult 执行结果
     * @return 导入列表
     */
    Page<ImportEntity> queryPageByExecuteResult(Pageable pageable, Integer[] executeResult);

    /**
     * 根据id查找
     *
     * @param id id
     * @return 导入记录
     */
    ImportEntity findById(String id);

    /**
     * 根据id删除
     *
     * @param id id
     */
    void deleteById(String id);

    /**
     * 删除所有
     */
    void deleteAll();

    /**
     * 根据id取消
     *
     * @param id id
     */
    void cancelById(String id);

    /**
     * 根据code获取最后一次导入记录
     *
     * @param code code
     * @return 导入记录
     */
    ImportEntity findLastByCode(String code);

    /**
     * 更换模板
     *
     * @param id           导入记录id
     * @param templateCode 模板code
     * @param tenantCode   租户编码
     * @return 导入记录
     */
    ImportEntity updateTempById(String id, String templateCode, String tenantCode);

    /**
     * 根据编号导入并创建数据
     * @param code 编号
     * @return 导入记录实体
     */
    ImportEntity createByCode(String code);
}
