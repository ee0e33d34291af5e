/*
 * Turns a data-permission relation value into a UuidVo. findRelation handles built-in types, where
 * expand is null or 0, by passing them to findInnerRelation, which looks the value up through the
 * service matching innerValue. For other (expanded) types it wraps the value itself as the id. A
 * blank value gives null.
 */
package com.torvevio.platform.core.service.dataview.internal;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;
import com.torvevio.platform.rbac.server.service.OrganizationService;
import com.torvevio.platform.rbac.server.service.PositionService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.user.common.service.userGroup.UserGroupService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 数据权限关联值的查询：内置种类通过rbac的服务（用户组为user v1的服务）按编码查询（服务在使用时从容器获取）
 */
@Service("DataViewAuthRelationServiceImpl")
public class DataViewAuthRelationServiceImpl implements DataViewAuthRelationService {

  /**
   * Only the context is injected. Each lookup fetches its service bean from the context on every
   * call.
   */
  @Autowired
  private ApplicationContext applicationContext;

  @Override
  public UuidVo findRelation(String relationId, DataAuthTypeEntity authType) {
    Validate.notNull(authType, "传入的关联种类不能为空");
    if (authType.getExpand() == null || authType.getExpand() == 0) {
      return this.findInnerRelation(relationId, authType);
    }
    if (StringUtils.isBlank(relationId)) {
      return null;
    }
    // An expanded type does no lookup: for example, relation value "R01" gives a new UuidVo whose
    // id is "R01".
    UuidVo relation = new UuidVo();
    relation.setId(relationId);
    return relation;
  }

  @Override
  public UuidVo findInnerRelation(String relationId, DataAuthTypeEntity authType) {
    Validate.notNull(authType, "传入的关联种类不能为空");
    // A blank value returns null before innerValue is checked, so a type with no innerValue does
    // not throw here.
    if (StringUtils.isBlank(relationId)) {
      return null;
    }
    Integer innerValue = authType.getInnerValue();
    Validate.notNull(innerValue, "关联种类【%s】不是内置种类", authType.getCode());
    // innerValue 1 searches by account and 2 to 5 by code. Any other value throws
    // IllegalArgumentException instead of returning null.
    switch (innerValue) {
      case 1:
        return this.applicationContext.getBean(UserService.class).findByAccount(relationId);
      case 2:
        return this.applicationContext.getBean(RoleService.class).findByCode(relationId);
      case 3:
        return this.applicationContext.getBean(PositionService.class).findByCode(relationId);
      case 4:
        return this.applicationContext.getBean(UserGroupService.class).findByCode(relationId);
      case 5:
        return this.applicationContext.getBean(OrganizationService.class).findByCode(relationId);
      default:
        throw new IllegalArgumentException(String.format("不能识别的内置关联种类：%s", innerValue));
    }
  }
}
