package com.torvevio.platform.core.service.migrate;

import com.torvevio.platform.core.entity.MigrateImportEntity;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 迁移数据导入service
 *
 */
@Service("MigrateImportService")
public interface MigrateImportService {

    /**
     * 上传文件并保存
     *
     * @param file 文件对象
     * @param dataType 数据类型
     * @param remark 备注
     * @return MigrateImportEntity
     */
    MigrateImportEntity upload(MultipartFile file, Integer dataType, String remark);

    /**
     * 创建导入任务
     *
     * @param migrateImportEntity 导入实体
     * @return 导入实体
     */
    MigrateImportEntity create(MigrateImportEntity migrateImportEntity);

    /**
     * 根据dataType查找导入实体
     *
     * @param dataType 数据类型
     * @return 导入实体列表
     */
    List<MigrateImportEntity> findDetailsByDataType(Integer dataType);

    /**
     * 根据实体编号查找导入实体
     *
     * @param id 导入实体编号
     * @return 导入实体
     */
    MigrateImportEntity findDetailsById(String id);

    /**
    * 执行导入入服务
    *
    * @param id 编号
    * @param dataType 类型
    * @param tenantCode 租户标致
    * @return 导入实体
    */
    MigrateImportEntity execute(String id, Integer dataType, String tenantCode);

    /**
     * 根据原始文件名称查找导入实体
     *
     * @param originalFileName 原始文件名称
     * @return 导入实体列表
     */
    List<MigrateImportEntity> findByOriginalFileName(String originalFileName);

}
