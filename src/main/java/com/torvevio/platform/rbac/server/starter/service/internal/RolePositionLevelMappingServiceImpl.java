/*
 * Keeps the links between position-level codes and roles, stored as mapping rows through
 * RolePositionLevelMappingRepository. Each input is checked with Validate, and a failed check
 * throws and stops the call. Binding looks up the level and each role, runs validateBindPosition
 * against the RBAC settings and then saves one row per role. Rebinding clears the level's rows and
 * then reuses the bind path. The delete methods refuse while positions still reference a level,
 * remove its mappings by code and then delete the level by id, while the query methods either
 * delegate to the repository or build flat level-role rows in memory.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac.server.service.RbacSettingService;
import com.torvevio.platform.rbac.server.service.RolePositionLevelMappingService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.entity.RolePositionLevelMappingEntity;
import com.torvevio.platform.rbac.server.starter.repository.RolePositionLevelMappingRepository;
import com.torvevio.platform.rbac.server.vo.RbacSettingVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.position.PositionLevelService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.vo.PositionLevelSimpleVo;
import com.torvevio.platform.user.common.vo.PositionLevelVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class RolePositionLevelMappingServiceImpl implements RolePositionLevelMappingService {

    @Autowired
    private RolePositionLevelMappingRepository rolePositionLevelMappingRepository;

    @Autowired
    private PositionLevelService positionLevelService;

    @Autowired
    private PositionService positionService;

    @Autowired
    private RbacSettingService rbacSettingService;
    
    @Autowired
    private RoleService roleService;
    
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    /**
     * The RBAC setting and the position level are each loaded once before the loop, and every role
     * is checked and saved within its own iteration, so a failing role partway through throws
     * after earlier rows were saved in this same transactional call.
     */
    @Override
    @Transactional
    public void bindPositionLevelRoles(String positionLevelCode, String[] roleCodes) {
        Validate.notBlank(positionLevelCode, "进行职位级别-角色绑定时，必须指定当前的职位级别信息!!");
        Validate.isTrue(roleCodes != null && roleCodes.length > 0, "进行职位级别-角色绑定时,至少传入一个角色编码信息!!");

        // Repeated codes collapse here, so an input like {"r1","r1"} leads to one role lookup, one
        // validation and one save for r1.
        Set<String> roleCodeSet = Sets.newHashSet(Arrays.asList(roleCodes));

        RbacSettingVo rbacSetting = rbacSettingService.findRbacSetting();

        PositionLevelVo positionLevelVo = this.positionLevelService.findByCode(positionLevelCode);
        Validate.notNull(positionLevelVo, "未找到职位级别：%s", positionLevelCode);

        for (String roleCode : roleCodeSet) {
        	RoleVo role = roleService.findByCode(roleCode);
            Validate.notNull(role, "未找到角色信息：%s", roleCode);

            this.validateBindPosition(rbacSetting, role, positionLevelVo);

            RolePositionLevelMappingEntity mapping = new RolePositionLevelMappingEntity();

            // Only the id and role code are set on a new RoleEntity, so it serves as a reference
            // to the existing role for the mapping's role association rather than a fully loaded
            // role.
            RoleEntity currentRole = new RoleEntity();
            currentRole.setId(role.getId());
            currentRole.setRoleCode(role.getRoleCode());
            mapping.setRole(currentRole);
            mapping.setPositionLevelCode(positionLevelCode);
            this.rolePositionLevelMappingRepository.save(mapping);
        }
    }

    /**
     * Removing the old rows first keeps the duplicate check in validateBindPosition from rejecting
     * roles the level already had, and it clears the many-to-one count for roles bound to this
     * level. Unbinding and binding share one transaction, so a bind failure such as an unknown
     * role or an empty roleCodes array also aborts the unbinding.
     */
    @Override
    @Transactional
    public void rebindPositionLevelRoles(String positionLevelCode, String[] roleCodes) {
        Validate.notBlank(positionLevelCode, "传入的职位级别编号不能为空!!");
        
        PositionLevelVo positionLevelVo = positionLevelService.findByCode(positionLevelCode);
        Validate.notNull(positionLevelVo, "未找到职位级别：%s", positionLevelCode);
        
        // The level is confirmed to exist before anything is removed, so an unknown code fails
        // without touching any mappings.
        this.rolePositionLevelMappingRepository.unbindPositionLevelCode(positionLevelCode);
        
        this.bindPositionLevelRoles(positionLevelCode, roleCodes);
    }

    /**
     * Unlike binding, duplicates are not collapsed here. An unknown role code throws, while a
     * known role that has no mapping to this level is skipped silently.
     */
    @Override
    @Transactional
    public void unbindPositionLevelRoles(String positionLevelCode, String[] roleCodes) {
        Validate.notBlank(positionLevelCode, "进行职位级别-角色解绑时，必须指定当前的职位级别信息!!");
        Validate.isTrue(roleCodes != null && roleCodes.length > 0, "进行职位级别-角色解绑时,至少传入一个角色编码信息!!");

        for (String roleCode : roleCodes) {
        	RoleVo role = roleService.findByCode(roleCode);
            Validate.notNull(role, "未找到角色信息：%s", roleCode);
            
            RolePositionLevelMappingEntity mapping = this.rolePositionLevelMappingRepository.findByRoleAndPositionLevelCode(role.getRoleCode(), positionLevelCode);
            if (mapping != null) {
                this.rolePositionLevelMappingRepository.delete(mapping);
            }
        }
    }

    /**
     * Codes are not checked one by one, so a code with no mappings removes nothing. Rows are
     * deleted one entity at a time.
     */
    @Override
    @Transactional
    public void unbindPositionLevels(String[] positionLevelCodes) {
        Validate.notEmpty(positionLevelCodes, "进行职位级别解绑全部角色时,职位级别编码信息不能为空，请检查!!");

        for (String positionLevelCode : positionLevelCodes) {
            List<RolePositionLevelMappingEntity> list = this.rolePositionLevelMappingRepository.findByPositionLevelCode(positionLevelCode);
            for (RolePositionLevelMappingEntity rolePositionLevelMappingEntity : list) {
                this.rolePositionLevelMappingRepository.delete(rolePositionLevelMappingEntity);
            }
        }
    }
    
    /**
     * The order matters: positions are checked by level id first, and the id is then resolved to a
     * code because mappings are keyed by level code. The level record is deleted only after its
     * mappings are gone.
     */
    @Override
    @Transactional
	public void deletePositionLevelUnbindRole(String id) {
		Validate.notBlank(id, "职级主键不能为空");
    	// Any position still attached to this level makes the whole deletion fail before any
    	// change is made.
    	Set<PositionVo> positionVos = this.positionService.findByPositionLevelIds(new String[]{id});
		Validate.isTrue(CollectionUtils.isEmpty(positionVos), "存在已绑定的职位");
    	PositionLevelVo positionLevelVo = positionLevelService.findById(id);
    	Validate.notNull(positionLevelVo, "通过主键找不到对应的职级 : " + id);
    	String positionLevelCode = positionLevelVo.getCode();
    	this.unbindPositionLevels(new String[] {positionLevelCode});
    	this.positionLevelService.deleteByIds(new String[] {id});
	}
    
	@Override
	@Transactional
	public void deletePositionLevelsUnbindRole(String[] ids) {
		Validate.notEmpty(ids, "职级主键不能为空");
		Set<PositionVo> positionVos = this.positionService.findByPositionLevelIds(ids);
		Validate.isTrue(CollectionUtils.isEmpty(positionVos), "已存在关联的职位，请检查！");
    	// codes is parallel to ids, so codes[i] holds the code of the level whose id is ids[i].
    	String[] codes = new String[ids.length];
		for(int i = 0 ; i< ids.length ; i++) {
			String id = ids[i];
			// A single unknown id throws here, before any mapping or level is deleted.
			PositionLevelVo positionLevelVo = positionLevelService.findById(id);
	    	Validate.notNull(positionLevelVo, "通过主键找不到对应的职级 : " + id);
	    	String code = positionLevelVo.getCode();
	    	codes[i] = code;
		}
		Validate.notEmpty(codes, "职级编码不能为空");
    	this.unbindPositionLevels(codes);
    	this.positionLevelService.deleteByIds(ids);
	}
    
    /**
     * A null condition becomes an empty map, so the repository always receives a map to read its
     * filters from.
     */
    @Override
    public Page<PositionLevelSimpleVo> findByConditions(Map<String, Object> condition, Pageable pageable) {
        if (condition == null) {
            condition = Maps.newHashMap();
        }

        return this.rolePositionLevelMappingRepository.findByConditions(condition, pageable);
    }

	/**
	 * Every position level is loaded and its mappings are queried one level at a time. The results
	 * are flattened into one row per level-role pair that passes both filters, and a blank filter
	 * matches everything.
	 */
	@Override
	public List<PositionLevelSimpleVo> findByNameAndRoleName(String name, String roleName) {
		List<PositionLevelVo> positionLevelVos = this.positionLevelService.findAll();
		if (CollectionUtils.isEmpty(positionLevelVos)) {
			return Lists.newArrayList();
		}
		List<PositionLevelSimpleVo> result = Lists.newArrayList();
		positionLevelVos.forEach(positionLevel -> {
			List<PositionLevelSimpleVo> returnPositionLevelVos = this.buildResultByNameAndRoleName(positionLevel, name,
					roleName);
			if (!CollectionUtils.isEmpty(returnPositionLevelVos)) {
				result.addAll(returnPositionLevelVos);
			}
		});
		return result;
	}

	@Override
	public List<PositionLevelSimpleVo> findByPositionLevelCode(String positionLevelCode) {
		if (StringUtils.isBlank(positionLevelCode)) {
			return Lists.newArrayList();
		}
		return this.rolePositionLevelMappingRepository.findDetailsByPositionLevelCode(positionLevelCode);
	}

	/**
	 * Mappings without a role are skipped. Each remaining role is converted to a RoleVo through
	 * nebulaToolkitService, and an empty list is returned for a blank code or a level with no
	 * mappings.
	 */
	@Override
	public List<RoleVo> findRolesByPositionLevelCode(String positionLevelCode) {
		if (StringUtils.isBlank(positionLevelCode)) {
			return Lists.newArrayList();
		}
		List<RoleVo> roleVos = Lists.newArrayList();
		List<RolePositionLevelMappingEntity> positionLevelMappingEntities = this.rolePositionLevelMappingRepository.findByPositionLevelCode(positionLevelCode);
		if (CollectionUtils.isEmpty(positionLevelMappingEntities)) {
			return Lists.newArrayList();
		}
		positionLevelMappingEntities.forEach(mapping->{
			if (mapping.getRole() != null) {
				RoleVo roleVo = this.nebulaToolkitService.copyObjectByWhiteList(mapping.getRole(), RoleVo.class, HashSet.class, ArrayList.class, new String[0]);
				roleVos.add(roleVo);
			}
		});
		return roleVos;
	}

	/**
	 * A level with no mappings gives no rows even if its name matches. The name filter matches a
	 * substring, while the role-name filter must match exactly: a level named "Senior Engineer"
	 * passes name "Senior", but roleName "adm" does not match a role named "admin".
	 */
	private List<PositionLevelSimpleVo> buildResultByNameAndRoleName(PositionLevelVo positionLevelVo, String name,
			String roleName) {
		List<RolePositionLevelMappingEntity> rolePositionLevelMappingEntities = this.rolePositionLevelMappingRepository
				.findByPositionLevelCode(positionLevelVo.getCode());
		if (CollectionUtils.isEmpty(rolePositionLevelMappingEntities)) {
			return Lists.newArrayList();
		}
		List<RoleEntity> roleEntities = Lists.newArrayList();
		rolePositionLevelMappingEntities.forEach(mapping -> roleEntities.add(mapping.getRole()));
		// A blank level name is only checked once the level has mappings, and it then aborts the
		// whole search, not just this level.
		Validate.notBlank(positionLevelVo.getName(), "数据异常，职级名称不能为空");
		if (!StringUtils.isBlank(name) && !positionLevelVo.getName().contains(name)) {
			return Lists.newArrayList();
		}
		List<PositionLevelSimpleVo> result = Lists.newArrayList();
		roleEntities.forEach(role -> {
			if (StringUtils.isBlank(roleName) || StringUtils.equals(roleName, role.getRoleName())) {
				PositionLevelSimpleVo returnPositionLevelVo = new PositionLevelSimpleVo();
				returnPositionLevelVo.setCode(positionLevelVo.getCode());
				returnPositionLevelVo.setName(positionLevelVo.getName());
				returnPositionLevelVo.setRoleCode(role.getRoleCode());
				returnPositionLevelVo.setRoleName(role.getRoleName());
				returnPositionLevelVo.setState(positionLevelVo.getState());
				returnPositionLevelVo.setId(positionLevelVo.getId());
				result.add(returnPositionLevelVo);
			}
		});
		return result;
	}

    /**
     * The pair check always applies. The second check applies only when the configured
     * role-position relation equals MANY_TO_ONE, and then a role already bound to any level, even
     * a different one, is rejected. Under that setting a role can hold at most one level, though a
     * level can still have many roles.
     */
    private void validateBindPosition(RbacSettingVo rbacSetting, RoleVo role, PositionLevelVo positionLevelVo) {
        // 判断当前已经存在
        long count = this.rolePositionLevelMappingRepository.countByRoleAndPositionLevel(role.getRoleCode(), positionLevelVo.getCode());
        Validate.isTrue(count == 0L, "在批量绑定时,指定职位级别[%s]已经绑定了，不能重复绑定，请检查!!", positionLevelVo.getName());

        // 角色和职位级别多对一时，一个角色只能绑定一个职位级别
        if (rbacSetting.getRolePositionRelation() == RbacRelationEnum.MANY_TO_ONE.getRelation()) {
            count = this.rolePositionLevelMappingRepository.countByRole(role.getRoleCode());
            Validate.isTrue(count == 0L, "在批量绑定时,角色和职位级别多对一，指定角色[%s]已经绑定了职位级别，不能继续绑定，请检查!!", role.getRoleName());
        }
    }
}
