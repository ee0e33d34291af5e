/*
 * Startup step that makes sure roles ADMIN and BASEROLE exist and that the admin account is bound
 * to ADMIN. doProcess reports whether any of these three is missing. init then creates only the
 * parts that are absent, so running it again over a complete set changes nothing.
 */
package com.torvevio.platform.rbac.server.starter.service.init;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.entity.RoleUserMappingEntity;
import com.torvevio.platform.rbac.server.starter.repository.RoleRepository;
import com.torvevio.platform.rbac.server.starter.repository.RoleUserMappingRepository;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * rbac v1 的基础角色：ADMIN（管理员，账号 admin 绑定此角色）与 BASEROLE（新用户默认绑定的基础角色，名称与编码相同）。
 * 在 UserInitProcess（sort 1，创建 admin 账号）之后执行。
 */
@Component("RbacRoleInitProcess")
public class RbacRoleInitProcess implements InitProcessService {

  private static final String ADMIN = "ADMIN";
  private static final String BASEROLE = "BASEROLE";
  private static final String ADMIN_ACCOUNT = "admin";

  @Autowired
  private RoleRepository roleRepository;

  @Autowired
  private RoleUserMappingRepository roleUserMappingRepository;

  @Override
  public boolean doProcess() {
    // Returns true as soon as one part is missing; the conditions short-circuit, so the later
    // lookups are skipped once an earlier one is missing.
    return roleRepository.findByRoleCode(ADMIN) == null || roleRepository.findByRoleCode(BASEROLE) == null
        || roleUserMappingRepository.countByRoleCodeAndUserAccount(ADMIN, ADMIN_ACCOUNT) == 0;
  }

  @Override
  public int sort() {
    return 2;
  }

  @Override
  public boolean stopOnException() {
    return true;
  }

  @Override
  public void init() {
    // The ADMIN entity is kept because the mapping below must refer to this found or saved role.
    RoleEntity admin = findOrCreate(ADMIN, "管理员");
    findOrCreate(BASEROLE, "基础角色");
    // Checked again here so an existing binding is never duplicated, even when only a role was
    // missing.
    if (roleUserMappingRepository.countByRoleCodeAndUserAccount(ADMIN, ADMIN_ACCOUNT) == 0) {
      RoleUserMappingEntity mapping = new RoleUserMappingEntity();
      mapping.setRole(admin);
      mapping.setUserAccount(ADMIN_ACCOUNT);
      roleUserMappingRepository.save(mapping);
    }
  }

  /**
   * Returns the stored role when the code exists. Otherwise it saves a new enabled, non-deny role
   * and returns the result of save.
   */
  private RoleEntity findOrCreate(String code, String comment) {
    RoleEntity role = roleRepository.findByRoleCode(code);
    if (role != null) {
      return role;
    }
    role = new RoleEntity();
    role.setRoleCode(code);
    // The name is set to the code; the readable label goes into the comment.
    role.setRoleName(code);
    role.setComment(comment);
    role.setIsDeny(Boolean.FALSE);
    role.setTstatus(NormalStatusEnum.ENABLE.getStatus());
    role.setCreateDate(new Date());
    return roleRepository.save(role);
  }
}
