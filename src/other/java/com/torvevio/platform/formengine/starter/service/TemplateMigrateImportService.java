package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportEntity;

import java.security.Principal;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

/**
 * 模板导入服务
 */
public interface TemplateMigrateImportService {
	/**
	 * 根据数据编号查询模板导入详情
	 * 
	 * @param id
	 *            模板导入信息编号
	 * @return 模板导入详情
	 */
	public TemplateMigrateImportEntity findById(String id);

	/**
	 * 根据文件上传的方式进行模板导入
	 * 
	 * @param tenantCode
	 *            当前导入所绑定的租户编号或者租户名称
	 * @param remark
	 *            本次导入时的备注信息
	 * @param principal
	 *            当前执行动作所对应的用户信息
	 * @param file
	 *            上传的文件
	 * @return 已经保存之后的导入信息
	 */
	public TemplateMigrateImportEntity upload(String tenantCode, String remark, Principal principal, MultipartFile file);

	/**
	 * 创建新的导入信息
	 * 
	 * @param entity
	 *            导入对应的新的实体信息
	 * @return 已经保存之后的新的实体数据
	 */
	public TemplateMigrateImportEntity create(TemplateMigrateImportEntity entity);

	/**
	 * 根据条件分页查询导入信息
	 * 
	 * @param pageable
	 *            分页参数
	 * @param tenantCode
	 *            租户编号
	 * @param createdAccount
	 *            创建人用户编号
	 * @param createdUsername
	 *            创建人名称
	 * @param type
	 *            查询条件
	 * @param status
	 *            导入所处的业务状态
	 * @return 条件限制之后的分页查询结果
	 */
	public Page<TemplateMigrateImportEntity> findByConditions(Pageable pageable, String tenantCode,
			String createdAccount, String createdUsername, Boolean type, String status);

	/**
	 * 执行指定的导入
	 * 
	 * @param id
	 *            需要导入的业务数据编号
	 * @param principal
	 *            当前执行动作所对应的用户信息
	 * @return 执行之后的导入信息
	 */
	public TemplateMigrateImportEntity execute(String id, Principal principal);
}
