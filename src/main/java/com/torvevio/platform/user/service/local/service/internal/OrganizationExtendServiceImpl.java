/*
 * Creates, updates, soft-deletes and queries organizations together with an extension record that
 * holds data dictionary code, key and value fields. Writes go through the organization
 * repositories or OrganizationService first and then update the extension record in the same
 * transaction. Update can also move an organization under a new parent: it checks that no cycle
 * forms, keeps the leaf flags of the old and new parents correct, and notifies any registered
 * listeners. Reads load extension entities and convert them to view objects through the toolkit,
 * listing which nested organization associations to include.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.enums.DeleteStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.user.common.service.organization.OrganizationEventListener;
import com.torvevio.platform.user.common.service.organization.OrganizationExtendService;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.util.SecurityUtils;
import com.torvevio.platform.user.common.vo.OrganizationExtendVo;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.service.local.entity.OrganizationEntity;
import com.torvevio.platform.user.service.local.entity.OrganizationExtendEntity;
import com.torvevio.platform.user.service.local.repository.OrganizationExtendRepository;
import com.torvevio.platform.user.service.local.repository.OrganizationRepository;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 组织机构扩展Service实现
 */
@Service("OrganizationExtendServiceImpl")
public class OrganizationExtendServiceImpl implements OrganizationExtendService {

    @Autowired
    private OrganizationRepository organizationRepository;

    @Autowired
    private OrganizationExtendRepository organizationExtendRepository;

    @Autowired
    private OrganizationService organizationService;
    
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    /**
     * Optional dependency: if no listener bean exists, Spring leaves this field null, and
     * CollectionUtils.isEmpty treats null as empty.
     */
    @Autowired(required = false)
    private List<OrganizationEventListener> organizationEventListeners;

	@Override
	@Transactional
	public OrganizationExtendVo create(OrganizationExtendVo organizationExtendVo) {
		// Validation runs before anything is written, so incomplete input throws from Validate and
		// leaves the database untouched.
		this.createValidation(organizationExtendVo);

		OrganizationVo organizationVo = organizationExtendVo.getOrganization();
		String account = SecurityUtils.getUserAccount();
		organizationVo.setCreateUser(account);
		// Type is always forced to 1, and the description is overwritten with the organization
		// name, whatever the caller sent.
		organizationVo.setType(1);
		organizationVo.setDescription(organizationVo.getOrgName());
		// The not-deleted flag is set on the VO before the copy below, so it is stored with the
		// new extension row.
		organizationExtendVo.setIsDelete(DeleteStatusEnum.NOT_DELETE.getStatus());

		// The base organization is created first; its returned VO replaces the input so the
		// extension copied next refers to what the service returned.
		OrganizationVo organization = this.organizationService.create(organizationVo);
		organizationExtendVo.setOrganization(organization);

		OrganizationExtendEntity organizationExtend = this.nebulaToolkitService.copyObjectByWhiteList(
				organizationExtendVo, OrganizationExtendEntity.class, HashSet.class, ArrayList.class,
				new String[] { "organization" });

		// The flush writes the row immediately, and the entity's id is then copied onto the VO
		// that goes back to the caller.
		organizationExtendRepository.saveAndFlush(organizationExtend);
		organizationExtendVo.setId(organizationExtend.getId());

		return organizationExtendVo;
	}

	/**
	 * The id must be blank because the id is assigned on save; unlike update, the organization
	 * name is not checked here.
	 */
	private void createValidation(OrganizationExtendVo organizationExtendVo) {
		Validate.notNull(organizationExtendVo, "组织机构信息扩展不能为空，请检查");
		Validate.isTrue(StringUtils.isBlank(organizationExtendVo.getId()), "添加组织机构时，不能传入组织机构id,请重新添加!!");
        
		OrganizationVo organizationVo = organizationExtendVo.getOrganization();
		Validate.notNull(organizationVo, "组织机构信息不能为空，请检查");
		Validate.notNull(organizationVo.getTstatus(), "组织状态为空请检查!");
		
		Validate.notBlank(organizationExtendVo.getDictCode(), "数据字典编码不能为空");
		Validate.notBlank(organizationExtendVo.getDictKey(), "数据字典名称不能为空");
		Validate.notBlank(organizationExtendVo.getDictValue(), "数据字典值不能为空");
	}

    private void updateValidation(OrganizationExtendVo organizationExtendVo) {
		Validate.notNull(organizationExtendVo, "组织机构信息扩展不能为空，请检查");
		Validate.notBlank(organizationExtendVo.getId(), "主键ID不能为空");
		
		OrganizationVo organizationVo = organizationExtendVo.getOrganization();
		Validate.notNull(organizationVo, "组织机构信息不能为空!!");
		Validate.notBlank(organizationVo.getId(), "修改组织机构时，id不能为空,请重新添加!!");

		// The organization is loaded here only to prove it exists; update loads it again.
		OrganizationEntity currentOrg = this.organizationRepository.findById(organizationVo.getId()).orElse(null);
		Validate.notNull(currentOrg, "未在数据层找到对应的组织结构信息!!");

		Validate.notBlank(organizationVo.getOrgName(), "组织机构名称不能为空，请检查!!");
		Validate.notNull(organizationVo.getTstatus(), "组织机构状态不能为空，请检查!!");
		
		Validate.notBlank(organizationExtendVo.getDictCode(), "数据字典编码不能为空");
		Validate.notBlank(organizationExtendVo.getDictKey(), "数据字典名称不能为空");
		Validate.notBlank(organizationExtendVo.getDictValue(), "数据字典值不能为空");
	}

	@Override
	@Transactional
	public OrganizationExtendVo update(OrganizationExtendVo organizationExtendVo) {
		this.updateValidation(organizationExtendVo);

		OrganizationVo organizationVo = organizationExtendVo.getOrganization();
		// Not null here because updateValidation already found this id within the same
		// transaction.
		OrganizationEntity currentOrg = this.organizationRepository.findById(organizationVo.getId()).orElse(null);

		OrganizationVo organizationParent = organizationVo.getParent();

		// The parent changes only when the VO carries one; a null parent keeps the current parent,
		// so this path cannot turn an organization into a root.
		if (organizationParent != null) {
			OrganizationEntity oldParent = currentOrg.getParent();
			Validate.notBlank(organizationParent.getId(), "当前组织机构父级组织机构的id不能为空，请检查!!");
			OrganizationEntity parentEntity = this.organizationRepository.findDetailsById(organizationParent.getId());

			Validate.notNull(parentEntity, "创建组织机构时，传入了指定的父级机构编号信息，但是并未在本地数据中找到这样的父级机构，请检查！！");
			// The new parent must exist, have tstatus 1 and differ from the organization itself.
			Validate.isTrue(parentEntity.getTstatus() == 1, "创建组织机构时，传入了指定的父级机构编号信息，但是父级机构状态不正确，请检查！！");
			Validate.isTrue(!parentEntity.getId().equals(currentOrg.getId()), "更新时，绑定父级不能是自己，请检查！");

			// Rejects a parent taken from the organization's own subtree. Example: with A→B→C,
			// moving A under C fails because C is found among A's descendants.
			handleCircular(currentOrg.getChild(), parentEntity.getId());
			// The new parent gains a child, so it can no longer be a leaf.
			parentEntity.setLeaf(false);

			this.organizationRepository.save(parentEntity);

			currentOrg.setParent(parentEntity);
			// The old parent becomes a leaf when the moved organization was its only child.
			if (oldParent != null && !oldParent.getId().equals(parentEntity.getId())
					&& CollectionUtils.size(oldParent.getChild()) <= 1) {
				// The child set was loaded before the move and still contains the moved
				// organization. A set {A} has size 1 and becomes a leaf; a set {A, B} has size 2
				// and stays a non-leaf. Moving to the same parent skips this.
				oldParent.setLeaf(true);
				this.organizationRepository.save(oldParent);
			}
			
			/**
			 * 触发监听事件
			 */
			if (!CollectionUtils.isEmpty(organizationEventListeners)) {
				// Listeners receive the caller's VO, the old parent converted to a VO (null if
				// there was none), and the parent VO as the caller sent it. A runtime exception
				// from a listener rolls back the whole update.
				OrganizationVo oldParentVo = null;
				if (oldParent != null) {
					oldParentVo = this.nebulaToolkitService.copyObjectByWhiteList(oldParent, OrganizationVo.class, HashSet.class, ArrayList.class);
				}
				for (OrganizationEventListener listener : organizationEventListeners) {
					listener.onParentChanged(organizationVo, oldParentVo, organizationParent);
				}
			}
		}
		
		// Audit fields are stamped on every update, even when only dictionary fields change.
		String account = SecurityUtils.getUserAccount();
		currentOrg.setUpdateUser(account);
		currentOrg.setUpdateTime(new Date());

		// Only name, status and code are copied from the input; the code is not validated and can
		// overwrite a stored value with null.
		currentOrg.setOrgName(organizationVo.getOrgName());
		currentOrg.setTstatus(organizationVo.getTstatus());
		currentOrg.setCode(organizationVo.getCode());

		this.organizationRepository.save(currentOrg);
		
		//返回给前端
		OrganizationVo organization = this.nebulaToolkitService.copyObjectByWhiteList(
				currentOrg, OrganizationVo.class, HashSet.class, ArrayList.class,
				new String[] { "parent" });
		// The response carries the saved organization with its parent, not the caller's input.
		organizationExtendVo.setOrganization(organization);

		//更新数据字典
		OrganizationExtendEntity organizationExtend = this.organizationExtendRepository.findById(organizationExtendVo.getId()).orElse(null);
		// The extension is looked up by its own id. If it is missing, the exception rolls back the
		// organization changes already saved above.
		Validate.notNull(organizationExtend, "组织机构不存在，请检查数据");
		
		organizationExtend.setDictCode(organizationExtendVo.getDictCode());
		organizationExtend.setDictKey(organizationExtendVo.getDictKey());
		organizationExtend.setDictValue(organizationExtendVo.getDictValue());

		this.organizationExtendRepository.save(organizationExtend);
		return organizationExtendVo;
	}

	@Override
	public OrganizationExtendVo findDetailByOrganization(String orgId) {
		// A blank id returns null, while an unknown id throws on the next check.
		if(StringUtils.isBlank(orgId)) {
			return null;
		}
		OrganizationExtendEntity organizationExtendEntity = this.organizationExtendRepository.findDetailByOrganization(orgId);
		OrganizationExtendVo organizationExtendVo = null;
		Validate.notNull(organizationExtendEntity, "扩展表为空，请检查!");
		organizationExtendVo = this.nebulaToolkitService.copyObjectByWhiteList(organizationExtendEntity,OrganizationExtendVo.class,HashSet.class,ArrayList.class,
		            new String[] {"organization","organization.parent"});
		return organizationExtendVo;
	}

	@Override
	public List<OrganizationExtendVo> findByNullParent() {
		List<OrganizationExtendEntity> organizationExtends = this.organizationExtendRepository.findByNullParent();
		// Only a null result returns null; an empty list is copied and comes back as an empty
		// list.
		if(organizationExtends == null) {
			return null;
		}

		Collection<OrganizationExtendVo> vos = this.nebulaToolkitService.copyCollectionByWhiteList(
				organizationExtends, OrganizationExtendEntity.class, OrganizationExtendVo.class,
				HashSet.class, ArrayList.class, new String[] { "organization", "organization.child" });
		
		return new ArrayList<>(vos);
	}

	@Override
	@Transactional
	public void deleteByIds(String[] ids) {
		// Each id is an organization id, not an extension id. One failing check throws and rolls
		// back every deletion already made in this call.
		Validate.notEmpty(ids, "删除目标为空，请选择目标!");
		OrganizationVo organizationVo;
		OrganizationExtendEntity organizationExtend;

		for (String id : ids) {
			organizationVo = organizationService.findDetailsById(id);
			organizationExtend = this.organizationExtendRepository.findDetailByOrganization(id);

			Validate.notNull(organizationExtend, "需要删除的扩展组织为空请检查!");
			Validate.notNull(organizationVo, "组织为空，请检查，不能进行删除!");
			// An organization that has children, positions or users cannot be deleted.
			Validate.isTrue(organizationVo.getChild() == null || organizationVo.getChild().size() == 0,
					"组织下级含有组织，不能删除，请检查!");
			Validate.isTrue(organizationVo.getPositions().size() == 0,
					"组织已绑定职位，不能删除,请检查!");
			Validate.isTrue(organizationVo.getUsers().size() == 0, "组织已绑定用户，不能删除,请检查!");

			OrganizationEntity organizationEntity = this.nebulaToolkitService.copyObjectByWhiteList(
					organizationVo, OrganizationEntity.class, HashSet.class, ArrayList.class,
					new String[] { "parent" });

			OrganizationEntity parent = organizationEntity.getParent();
			if (parent != null) {
				// Reloads the parent entity, falling back to the copied one when the lookup finds
				// nothing.
				parent = this.organizationRepository.findById(parent.getId()).orElse(parent);
				List<OrganizationVo> vos = organizationService.findByParent(parent.getId());
				// The organization is detached only after this count, so a result of 1 means it
				// was the parent's sole child and the parent becomes a leaf.
				if (vos.size() <= 1) {
					parent.setLeaf(true);
				}
				organizationRepository.save(parent);
			}
			organizationEntity.setParent(null);

			organizationRepository.save(organizationEntity);
			
			// The extension is flagged as deleted rather than removed; the organization row stays
			// but loses its parent.
			organizationExtend.setIsDelete(1);
			organizationExtendRepository.save(organizationExtend);
		}
		
	}

	@Override
	public OrganizationExtendVo findDetailsById(String id) {
		// A blank id throws here, unlike findDetailByOrganization, which returns null.
		Validate.notBlank(id, "查询参数，请选择目标!");
		OrganizationExtendEntity organizationExtendEntity = this.organizationExtendRepository.findDetailsById(id);
		// LinkedHashSet keeps nested collections in the order they were loaded.
		return this.nebulaToolkitService.copyObjectByWhiteList(organizationExtendEntity, OrganizationExtendVo.class,
				LinkedHashSet.class, ArrayList.class, new String[] {
						"organization", "organization.parent", "organization.child", "organization.roles",
						"organization.users", "organization.positions"});
	}

	@Override
	public List<OrganizationExtendVo> findByOrgIdStruSelfAndDescendant(String orgId) {
		List<OrganizationExtendEntity> orgs;
		// orgId为空，返回所有未删除的
		if (StringUtils.isBlank(orgId)) {
			// With no orgId, every extension record with the not-deleted status is returned.
			orgs = organizationExtendRepository.findDetailsByIsDelete(DeleteStatusEnum.NOT_DELETE.getStatus());
		} else {
			OrganizationExtendEntity orgExtend = organizationExtendRepository.findDetailByOrganization(orgId);
			// orgId不为空，但未找到扩展信息，返回空列表
			if (orgExtend == null) {
				return Lists.newArrayList();
			}
			orgs = Lists.newArrayList();
			// orgId不为空，返回自己以及所有下级组织结构
			orgs.add(orgExtend);
			// Order is the organization itself, then all of its children, then each child's
			// subtree in turn. Example: if A has children B and C, and B has child D, the result
			// is [A, B, C, D].
			orgs.addAll(findDescendant(orgExtend));
		}
		if (CollectionUtils.isEmpty(orgs)) {
			return Lists.newArrayList();
		}
		Collection<OrganizationExtendVo> collection = nebulaToolkitService.copyCollectionByWhiteList(orgs,
				OrganizationExtendEntity.class, OrganizationExtendVo.class, LinkedHashSet.class, ArrayList.class,
				new String[] { "organization", "organization.parent" });
		return Lists.newArrayList(collection);
	}

	@Override
	public List<OrganizationExtendVo> findDetailsByDictCodeAndDictValue(String dictCode, String dictValue) {
		// If either argument is blank, the result is an empty list rather than a query.
		if(StringUtils.isAnyBlank(dictCode, dictValue)) {
			return Lists.newArrayList();
		}
		List<OrganizationExtendEntity> orgExtends = organizationExtendRepository.findDetailsByDictCodeAndDictValue(dictCode, dictValue);
		if(CollectionUtils.isEmpty(orgExtends)) {
			return Lists.newArrayList();
		}
		Collection<OrganizationExtendVo> collection = nebulaToolkitService.copyCollectionByWhiteList(orgExtends,
				OrganizationExtendEntity.class, OrganizationExtendVo.class, LinkedHashSet.class, ArrayList.class,
				new String[] { "organization" });
		return Lists.newArrayList(collection);
	}

	/**
	 * Children are looked up by their parent organization and recursed into. The recursion ends
	 * only if the parent links form no cycle, which update enforces through handleCircular.
	 */
	private List<OrganizationExtendEntity> findDescendant(OrganizationExtendEntity orgExtend) {
		List<OrganizationExtendEntity> orgExtends = new ArrayList<>();
		List<OrganizationExtendEntity> children = organizationExtendRepository.findDetailsByParentOrg(orgExtend.getOrganization());
		// 如果该节点无直接子节点，直接返回空列表
		if (CollectionUtils.isEmpty(children)){
			return Lists.newArrayList();
		}
		orgExtends.addAll(children);
		// 遍历子节点，取得子节点的所有下级节点，并加入本层级的orgExtends中
		for (OrganizationExtendEntity chid : children) {
			List<OrganizationExtendEntity> descendant = findDescendant(chid);
			if (CollectionUtils.isEmpty(descendant)) {
				continue;
			}
			orgExtends.addAll(descendant);
		}
		return orgExtends;
	}

	/**
	 * Depth-first check over every descendant of the moved organization; an empty child set or a
	 * blank parentId ends that branch without error.
	 */
	private void handleCircular(Set<OrganizationEntity> children, String parentId) {
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        if (StringUtils.isBlank(parentId)) {
            return;
        }
        for (OrganizationEntity child : children) {
            Validate.isTrue(!StringUtils.equals(child.getId(), parentId), "形成循环依赖，更新失败");
            handleCircular(child.getChild(), parentId);
        }
    }
}
