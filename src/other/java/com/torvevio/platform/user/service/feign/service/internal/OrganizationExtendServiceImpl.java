/*
 * Client-side implementation of OrganizationExtendService that forwards each operation to
 * OrganizationExtendFeignClient. Each method checks its arguments locally, makes at most one
 * remote call, and requires the ResponseModel's success flag through Validate.isTrue, which throws
 * IllegalArgumentException carrying the remote error message. The payload is then converted
 * through JsonUtils back into OrganizationExtendVo objects. Single-object results pass null as the
 * default when the response has no data, and list results pass an empty list.
 */
package com.torvevio.platform.user.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.user.common.service.organization.OrganizationExtendService;
import com.torvevio.platform.user.common.vo.OrganizationExtendVo;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.service.feign.OrganizationExtendFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 实体客户端服务实现
 */
@Service("OrganizationExtendServiceImpl")
public class OrganizationExtendServiceImpl implements OrganizationExtendService {

	/**
	 * Injected proxy through which each method here reaches the organization-extend endpoints; it
	 * is the class's only state.
	 */
	@Autowired
	private OrganizationExtendFeignClient organizationExtendFeignClientt;

	/**
	 * 创建层级关联实体
	 * 
	 * @param organizationExtendVo
	 *            层级关联信息
	 * @return 持久化操作结果
	 */
	@Transactional
	@Override
	public OrganizationExtendVo create(OrganizationExtendVo organizationExtendVo) {
		Validate.notNull(organizationExtendVo, "组织机构信息扩展不能为空，请检查");
		// Creation requires a blank id (null, empty or whitespace), so a VO that already carries
		// an id such as "42" is rejected here before any remote call.
		Validate.isTrue(StringUtils.isBlank(organizationExtendVo.getId()), "添加组织机构时，不能传入组织机构id,请重新添加!!");

		// Creation also requires the nested organization and its status; a null in either throws
		// NullPointerException with the given message.
		OrganizationVo organizationVo = organizationExtendVo.getOrganization();
		Validate.notNull(organizationVo, "组织机构信息不能为空，请检查");
		Validate.notNull(organizationVo.getTstatus(), "组织状态为空请检查!");

		ResponseModel response = organizationExtendFeignClientt.create(organizationExtendVo);
		// A failed remote response becomes an IllegalArgumentException carrying the remote error
		// message; on success the payload is converted back to OrganizationExtendVo, with null as
		// the default.
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		return (OrganizationExtendVo) JsonUtils.convert(response.getSuccessDataOrElse(null), OrganizationExtendVo.class);
	}

	/**
	 * 修改层级关联实体
	 * 
	 * @param organizationExtendVo
	 *            组织机构信息
	 * @return 持久化操作结果
	 */
	@Transactional
	@Override
	public OrganizationExtendVo update(OrganizationExtendVo organizationExtendVo) {
		Validate.notNull(organizationExtendVo, "组织机构信息扩展不能为空，请检查");

		// The nested organization is dereferenced directly, so it must be non-null. The id checked
		// for an update is the organization's own, not the extend VO's, and its name and status
		// must also be set.
		OrganizationVo organizationVo = organizationExtendVo.getOrganization();
		Validate.notBlank(organizationVo.getId(), "修改组织机构时，id不能为空,请重新添加!!");
		Validate.notBlank(organizationVo.getOrgName(), "组织机构名称不能为空，请检查!!");
		Validate.notNull(organizationVo.getTstatus(), "组织机构状态不能为空，请检查!!");

		ResponseModel response = organizationExtendFeignClientt.update(organizationExtendVo);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		return (OrganizationExtendVo) JsonUtils.convert(response.getSuccessDataOrElse(null), OrganizationExtendVo.class);
	}

	/**
	 * 根据组织机构实体查询组织机构详情信息
	 * 
	 * @param orgId
	 *            实体主键
	 * @return 实体VO
	 */
	@Override
	public OrganizationExtendVo findDetailByOrganization(String orgId) {
		// A blank id returns null without calling the remote service, so a null result can mean
		// either no input or no matching data.
		if (StringUtils.isBlank(orgId)) {
			return null;
		}
		ResponseModel response = organizationExtendFeignClientt.findDetailByOrganization(orgId);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		return (OrganizationExtendVo) JsonUtils.convert(response.getSuccessDataOrElse(null), OrganizationExtendVo.class);
	}

	/**
	 * 查询所有根节点
	 * 
	 * @return 返回所有根节点
	 */
	@Override
	public List<OrganizationExtendVo> findByNullParent() {
		ResponseModel response = organizationExtendFeignClientt.findByNullParent();
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		// The TypeReference makes the list elements OrganizationExtendVo rather than generic maps;
		// an empty list is supplied as the default when the response has no data.
		return (List<OrganizationExtendVo>) JsonUtils.convert(
				response.getSuccessDataOrElse(Lists.newArrayList()), 
				new TypeReference<List<OrganizationExtendVo>>() {
				});
	}

	/**
	 * 根据组织机构实体扩展ID删除组织机构
	 * 
	 * @param ids
	 *            扩展ID集合
	 */
	@Transactional
	@Override
	public void deleteByIds(String[] ids) {
		// A null array throws NullPointerException and a zero-length one throws
		// IllegalArgumentException, so the remote delete is never sent without targets.
		Validate.notEmpty(ids, "删除目标为空，请选择目标!");
		ResponseModel response = organizationExtendFeignClientt.deleteByIds(ids);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
	}

	/**
	 * 根据组织机构主键查询扩展信息详情
	 * 
	 * @param id
	 *            主键ID
	 * @return 实体VO
	 */
	@Override
	public OrganizationExtendVo findDetailsById(String id) {
		Validate.notBlank(id, "查询参数，请选择目标!");
		ResponseModel response = organizationExtendFeignClientt.findDetailsById(id);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		return (OrganizationExtendVo) JsonUtils.convert(response.getSuccessDataOrElse(null), OrganizationExtendVo.class);
	}

	/**
	 * 查询该组织机构的自关系及其后代关系
	 * 
	 * @param orgId
	 *            组织机构主键
	 * @return 实体集合VO
	 */
	@Override
	public List<OrganizationExtendVo> findByOrgIdStruSelfAndDescendant(String orgId) {
		// orgId is not checked locally here, unlike findDetailsById, so a blank value is still
		// sent to the remote service.
		ResponseModel response = organizationExtendFeignClientt.findByOrgIdStruSelfAndDescendant(orgId);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		return (List<OrganizationExtendVo>) JsonUtils.convert(
				response.getSuccessDataOrElse(Lists.newArrayList()), 
				new TypeReference<List<OrganizationExtendVo>>() {
				});
	}

	/**
	 * 根据字典值的配置编码及字典值的名称查询定义为该值的组织机构
	 * 
	 * @param dictCode
	 *            字典表配置代码
	 * @param dictValue
	 *            字典值
	 * @return 实体集合VO
	 */
	@Override
	public List<OrganizationExtendVo> findDetailsByDictCodeAndDictValue(String dictCode, String dictValue) {
		// If either argument is null, empty or whitespace, for example dictCode "level" with
		// dictValue " ", an empty list is returned and no remote call is made.
		if (StringUtils.isAnyBlank(dictCode, dictValue)) {
			return com.google.common.collect.Lists.newArrayList();
		}
		ResponseModel response = organizationExtendFeignClientt.findDetailsByDictCodeAndDictValue(dictCode, dictValue);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		return (List<OrganizationExtendVo>) JsonUtils.convert(
				response.getSuccessDataOrElse(Lists.newArrayList()),
				new TypeReference<List<OrganizationExtendVo>>() {
				});
	}
}
