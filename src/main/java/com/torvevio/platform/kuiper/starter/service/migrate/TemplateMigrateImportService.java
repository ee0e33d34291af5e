package com.torvevio.platform.kuiper.starter.service.migrate;

import com.torvevio.platform.kuiper.entity.TemplateMigrateImportEntity;

import java.security.Principal;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description 表单导入迁移记录管理服务接口
 */
public interface TemplateMigrateImportService {

    /**
     * 根据ID获取上传迁移记录
     *
     * @param id 上传迁移记录id
     * @return TemplateMigrateImportEntity 对象
     */
    TemplateMigrateImportEntity findById(String id);

    /**
     * 上传迁移文件服务接口
     *
     * @param name        文件名
     * @param remark      备注
     * @param principal   操作人
     * @param file        文件
     * @return TemplateMigrateImportEntity
     */
    TemplateMigrateImportEntity upload(String name,
                                       String remark,
                                       Principal principal,
                                       MultipartFile file);

	/**
	 * 保存表单上传信息
	 *
	 * @param entity 上传迁移dto
	 * @return TemplateMigrateImportEntity
	 */
	TemplateMigrateImportEntity create(TemplateMigrateImportEntity entity);

    /**
     * 按条件分页查询表单上传迁移记录
     *
     * @param pageable 分页参数
     * @param fileName 名字
     * @param username 登录用户
     * @param status   状态
     * @param executed 是否执行过
     * @param keyword  名字或者备注的关键字
     * @return Page<TemplateMigrateImportEntity>
     */
    Page<TemplateMigrateImportEntity> findByConditions(Pageable pageable,
                                                       String fileName,
                                                       String username,
                                                       String status,
                                                       Boolean executed,
                                                       String keyword);

    /**
     * 执行表单迁移
     *
     * @param analysisId     分析记录id
     * @return TemplateMigrateImportEntity
     */
    TemplateMigrateImportEntity execute(String analysisId, Principal principal);
}
