package com.torvevio.platform.core.service.dataview.internal;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;

/**
 * 数据权限中关联值（账号、角色、岗位、用户组、组织机构的编码）对应的业务对象查询
 */
public interface DataViewAuthRelationService {

  /**
   * 按权限种类查询关联值对应的对象：内置种类查询对应的用户/角色/岗位/用户组/组织机构，
   * 扩展种类直接以关联值作为对象编号
   *
   * @param relationId 关联值
   * @param authType 权限种类
   * @return 关联对象，没有时返回null
   */
  UuidVo findRelation(String relationId, DataAuthTypeEntity authType);

  /**
   * 按内置权限种类（innerValue：1账号、2角色、3岗位、4用户组、5组织机构）查询关联值对应的对象
   *
   * @param relationId 关联值
   * @param authType 权限种类
   * @return 关联对象，没有时返回null
   */
  UuidVo findInnerRelation(String relationId, DataAuthTypeEntity authType);
}
