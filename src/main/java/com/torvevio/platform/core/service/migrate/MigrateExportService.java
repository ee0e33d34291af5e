package com.torvevio.platform.core.service.migrate;

import com.torvevio.platform.core.entity.MigrateExportEntity;

import java.util.List;

/**
 * 迁移数据导出service
 *
 */
public interface MigrateExportService {

    /**
     * 保存导出数据
     *
     * @param migrateExportEntity 导出实体
     * @return 保存的实体
     */
    MigrateExportEntity save(MigrateExportEntity migrateExportEntity);

    /**
     * 根据dataType查找导出数据
     *
     * @param dataType 数据类型
     * @return 导出实体列表
     */
    List<MigrateExportEntity> findDetailsByDataType(Integer dataType);

    /**
     * 导出数据视图
     *
     * @param ids 数据视图编号
     * @return byte数组
     */
    byte[] exportDataView(String[] ids);

    /**
     * 导出远程服务
     *
     * @param ids 远程服务编号
     * @return byte数组
     */
    byte[] exportRemoteService(String[] ids);

    /**
     * 导出流水码
     *
     * @param ids 流水号编号
     * @return byte数组
     */
    byte[] exportCodeRule(String[] ids);

    /**
     * 导出环境变量
     *
     * @param ids 环境变量编号
     * @return byte数组
     */
    byte[] exportEnv(String[] ids);
}
