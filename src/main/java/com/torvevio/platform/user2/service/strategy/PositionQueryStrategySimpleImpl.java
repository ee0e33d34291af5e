/*
 * Decides whether one position is visible under fixed query conditions for a tenant, in the same
 * way as the organization strategy. filterCompetence returns null to reject a candidate or the
 * toolkit's result for it to keep it, and every condition that is set must hold. The inculding
 * flag, true when unset, switches four list conditions on or off.
 */
package com.torvevio.platform.user2.service.strategy;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.service.internal.NebulaToolkitServiceImpl;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.sdk.dto.PositionConditionDto;
import com.torvevio.platform.user2.sdk.vo.PositionVo;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * 单一的岗位检索策略，单筛选
 *
 */
public class PositionQueryStrategySimpleImpl implements PositionQueryStrategy{

	/**
	 * 多条件查询实体类
	 */
	private PositionConditionDto conditions;

	private NebulaToolkitService nebulaToolkitService = new NebulaToolkitServiceImpl();

	public PositionQueryStrategySimpleImpl(PositionConditionDto conditions) {
		this.conditions = conditions;
		Validate.notBlank(conditions.getTenantCode(), "检索策略PositionQueryStrategyImpl中，tenantCode信息必须填写");
	}

	@Override
	public PositionVo filterCompetence(PositionVo positionVo) {
		// When inculding is false, the userIds, ids, codes and orgCodes checks below are skipped
		// entirely; the account, level, code, name, nameLike and tstatus checks still apply.
		Boolean inculding = conditions.getInculding() == null ? true : conditions.getInculding();
		//先获取一些常用参数
		String tenantCode = conditions.getTenantCode();
		String account = conditions.getAccount();
		String[] userIds = conditions.getUserIds();
		Integer level = conditions.getLevel();
		String[] ids = conditions.getIds();
		String code = conditions.getCode();
		String[] codes = conditions.getCodes();
		String name = conditions.getName();
		String nameLike = conditions.getNameLike();
		Integer tstatus = conditions.getTstatus();
		String[] orgCodes = conditions.getOrgCodes();

		String currentTenantCode = TenantUtils.getTenantCode();
		//先形式上验证一下参数
		if (
				!(
						StringUtils.equals(currentTenantCode, tenantCode) &&
								StringUtils.equals(positionVo.getTenantCode(), tenantCode)
				)
		) {
			//租户编码对不上，直接返回null
			return null;
		}

		//登陆用户所拥有的岗位不一定就包含在关联的岗位中
		if(StringUtils.isNotBlank(account)){
			Set<UserVo> users = positionVo.getUsers();
			if(CollectionUtils.isEmpty(users) || users.stream().filter(item -> StringUtils.equals(item.getAccount(), account)).count() == 0){
				return null;
			}
		}

		if (userIds != null && userIds.length > 0) {
			Set<UserVo> users = positionVo.getUsers();
			// With inculding true, keeps the position only if one of its users has an id among
			// userIds; a null or empty userIds array is ignored because of the length check above.
			if ((CollectionUtils.isEmpty(users) || users.stream().filter(item -> StringUtils.equalsAny(item.getId(), userIds)).count() == 0) && inculding) {
				return null;
			}
		}

		//其他的一些检索条件，为null的无视，
		//否则要做判断,或者操作后为真的，一律跳过，不要
		if (level != null && positionVo.getLevel().intValue() != level.intValue()) {
			return null;
		}
		// Unlike userIds, an empty ids array is not treated as unset: StringUtils.equalsAny
		// returns false when there are no search strings, so with inculding true every position is
		// rejected. The same holds for codes and orgCodes.
		if (ids != null && !StringUtils.equalsAny(positionVo.getId(), ids) && inculding) {
			return null;
		}
		if (StringUtils.isNotBlank(code) && !StringUtils.equals(code, positionVo.getCode())) {
			return null;
		}
		if (codes != null && !StringUtils.equalsAny(positionVo.getCode(), codes) && inculding) {
			return null;
		}
		if (StringUtils.isNotBlank(name) && !StringUtils.equals(name, positionVo.getName())) {
			return null;
		}
		if (StringUtils.isNotBlank(nameLike) && StringUtils.indexOf(positionVo.getName(), nameLike) == -1) {
			return null;
		}
		// Level and tstatus use intValue(), so the candidate's value must be non-null when the
		// condition is set.
		if (tstatus != null && tstatus.intValue() != positionVo.getTstatus().intValue()) {
			return null;
		}
		// For example, orgCodes ["o1","o2"] keeps a position in o2 and rejects one in o3 while
		// inculding is true.
		if (orgCodes != null && !StringUtils.equalsAny(positionVo.getOrganizationCode(), orgCodes) && inculding) {
			return null;
		}
		//正确则将原本的对象复制后返回，不检查重复性
		return nebulaToolkitService.copyObjectByWhiteList(positionVo, PositionVo.class, LinkedHashSet.class, ArrayList.class, new String[]{"users", "children"});
	}

}
