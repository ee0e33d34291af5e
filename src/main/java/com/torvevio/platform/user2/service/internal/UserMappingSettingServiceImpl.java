/*
 * Keeps the user-relation mapping setting, treating the first row the repository returns as the
 * setting. init returns a copy of that row, or builds the default relations, saves them and
 * returns them when the table is empty. findOne returns the stored row itself, or delegates to
 * init on an empty table. update loads a row by id and overwrites only the relation fields the
 * caller supplied.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.user2.entity.UserMappingSettingEntity;
import com.torvevio.platform.user2.enums.UserRelationEnum;
import com.torvevio.platform.user2.repository.UserMappingSettingRepository;
import com.torvevio.platform.user2.service.UserMappingSettingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 用户与rbac映射模式切换类
 *
 */
@Service
public class UserMappingSettingServiceImpl implements UserMappingSettingService {

	@Autowired
	private UserMappingSettingRepository userMappingSettingRepository;

	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	@Override
	public UserMappingSettingEntity init() {
		// findAll has no ordering, so if more than one row exists, which one counts as the setting
		// depends on the order the repository returns.
		List<UserMappingSettingEntity> rbacSettings = userMappingSettingRepository.findAll();
		if (!CollectionUtils.isEmpty(rbacSettings)) {
			// Hands back a toolkit copy of the row rather than the repository's entity; the last
			// two arguments name the collection classes given to the copy.
			return nebulaToolkitService
					.copyObjectByWhiteList(rbacSettings.get(0), UserMappingSettingEntity.class, HashSet.class, ArrayList.class);
		}
		// The defaults are saved before returning, so a later findOne finds this row instead of
		// building another.
		UserMappingSettingEntity rbacSetting = new UserMappingSettingEntity();
		// 机构-职位使用多对多，用户-用户组、用户-机构、用户-职位使用多对一
		rbacSetting.setOrgPositionRelation(UserRelationEnum.MANY_TO_MANY.getRelation());
		rbacSetting.setUserGroupRelation(UserRelationEnum.MANY_TO_ONE.getRelation());
		rbacSetting.setUserOrgRelation(UserRelationEnum.MANY_TO_ONE.getRelation());
		rbacSetting.setUserPositionRelation(UserRelationEnum.MANY_TO_ONE.getRelation());
		userMappingSettingRepository.save(rbacSetting);
		return rbacSetting;
		
	}

	@Override
	public UserMappingSettingEntity update(UserMappingSettingEntity setting) {
		// Validate.notNull and notBlank throw on a null setting or a null or blank id, and the
		// following check throws when no row has that id, so nothing is saved in these cases.
		Validate.notNull(setting, "更新时用户-信息关联方式设置不能为空!!");
		Validate.notBlank(setting.getId(), "更新时主键ID不能为空!!");
		UserMappingSettingEntity rbacSetting = this.userMappingSettingRepository.findById(setting.getId()).orElse(null);
		Validate.notNull(rbacSetting, "更新对象不存在，请检查！！！");
		// A null field means keep the stored value: a setting that carries only userOrgRelation
		// changes that field and leaves the other three as they were.
		if(setting.getOrgPositionRelation() != null) {
			rbacSetting.setOrgPositionRelation(setting.getOrgPositionRelation());
		}
		if(setting.getUserGroupRelation() != null) {
			rbacSetting.setUserGroupRelation(setting.getUserGroupRelation());
		}
		if(setting.getUserOrgRelation() != null) {
			rbacSetting.setUserOrgRelation(setting.getUserOrgRelation());
		}
		if(setting.getUserPositionRelation() != null) {
			rbacSetting.setUserPositionRelation(setting.getUserPositionRelation());
		}
		userMappingSettingRepository.save(rbacSetting);
		return rbacSetting;
	}

	@Override
	public UserMappingSettingEntity findOne() {
		List<UserMappingSettingEntity> rbacSettings = this.userMappingSettingRepository.findAll();
		if(CollectionUtils.isEmpty(rbacSettings)) {
			//先进行默认配置
			return init();
		} 
		// Unlike init, this path returns the repository's entity, not a copy.
		return rbacSettings.get(0);
	}
}
