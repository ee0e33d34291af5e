package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthPrefabricateEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 数据权限预制的数据操作层扩展
 *
 */
@Repository("DataAuthPrefabricateRepositoryCustom")
public interface DataAuthPrefabricateRepositoryCustom {

	/**
	 * 根据条件查询数据权限的预制
	 *
	 * @param pageable 页面参数
	 * @param name 数据权限名
	 * @param code 数据权限代码
	 * @param type 类型
	 * @param tstatus 状态
	 * @return 分页的数据权限预制
	 */
	Page<DataAuthPrefabricateEntity> findByConditions(Pageable pageable, String name, String code, Integer type, Integer tstatus);

	/**
	 * Takes a single expand value and returns a plain list rather than a page, unlike
	 * findByConditions.
	 */
	List<DataAuthPrefabricateEntity> findByNameLikeOnlyExpand(String expand);

}
