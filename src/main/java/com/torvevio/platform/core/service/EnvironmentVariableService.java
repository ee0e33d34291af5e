package com.torvevio.platform.core.service;

import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.core.entity.EnvironmentVariableEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Environment variable operations. Both condition methods take several String arguments side by
 * side, so swapping paramKey, paramValue or paramType still compiles and silently filters on the
 * wrong field. Keep the declared order when calling. Status is an Integer while type is a String
 * code, and countByIds returns a long, unlike the int counts of the other services.
 */
public interface EnvironmentVariableService {

	/**
	 * 条件分页
	 *
	 * @param paramCode 环境变量id
	 * @param paramKey 环境变量名称
	 * @param paramValue 环境变量值
	 * @param paramType 环境变量类型：01为数字，02为字符串，03为逻辑，04为日期
	 * @param paramStatus 环境变量状态：00为停用，01为启用
	 * @param pageable 分页
	 * @return 返回结果
	 */
	public Page<EnvironmentVariableEntity> findByConditions(
			String paramCode,
			String paramKey,
			String paramValue,
			String paramType,
			Integer paramStatus,
			Pageable pageable);

	/**
	 * 查询环境变量的全部
	 *
	 * @return 返回结果
	 */
	public List<EnvironmentVariableEntity> findAll();

	/**
	 * 根据环境变量key查询环境变量
	 *
	 * @param paramKey 环境变量key
	 * @return 返回结果
	 */
	public EnvironmentVariableEntity findByKey(String paramKey);

	/**
	 * 根据环境变量code查询环境变量
	 *
	 * @param paramCode 环境变量code
	 * @return 返回结果
	 */
	public EnvironmentVariableEntity findByCode(String paramCode);

	/**
	 * 根据id列表获取多条环境变量数据
	 *
	 * @param ids ids
	 * @return 返回结果
	 */
    public Set<EnvironmentVariableEntity> findDetailsByIds(String[] ids);

	/**
	 * 根据id列表获取环境变量数量
	 *
	 * @param ids ids
	 * @return 返回结果
	 */
	public long countByIds(String[] ids);

	/**
	 * 启用一个环境变量
	 *
	 * @param id 环境变量id
	 * @return 返回结果
	 */
	public EnvironmentVariableEntity enable(String id);


	/**
	 * 停用一个环境变量
	 *
	 * @param id 环境变量id
	 * @return 返回结果
	 */
	public EnvironmentVariableEntity disable(String id);


	/**
	 * 保存一个新的环境变量
	 *
	 * @param entity 参数
	 * @return 返回结果
	 */
	public EnvironmentVariableEntity save(EnvironmentVariableEntity entity);


	/**
	 * 删除一个环境变量
	 *
	 * @param id 环境变量id
	 */
	public void delete(String id);

	/**
	 * 导入
	 *
	 * @param model 参数
	 */
	 public void importData(MigrateImportModel model);

	/**
	 * 查询
	 * @param tenantCode
	 * @param paramKey
	 * @param paramType
	 * @param paramStatus
	 * @return
	 */
	List<EnvironmentVariableEntity> findAllByConditions(String tenantCode, String paramKey, String paramType, Integer paramStatus);
}
