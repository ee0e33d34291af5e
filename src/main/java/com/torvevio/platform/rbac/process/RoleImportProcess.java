/*
 * Turns one imported role row into a RoleVo and saves it. process checks four required text
 * fields, throwing ExcelMigrateException at the first blank one. It then copies the row's fields,
 * looks up the parent role by code, and maps the three description strings to the stored flag,
 * type and status values. execute passes the finished RoleVo to the role service's create. Neither
 * method reads the map or the template arguments.
 */
package com.torvevio.platform.rbac.process;

import com.torvevio.platform.common.enums.BooleanEnum;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.kuiper.starter.common.excel.exception.ExcelMigrateException;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsImportBoxProcess;
import com.torvevio.platform.rbac.server.enums.RoleTypeEnum;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.rbac.vo.RoleImportVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RoleImportProcess implements FormDetailsImportBoxProcess<RoleVo, RoleImportVo> {

    @Autowired
    private RoleService roleService;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Override
    public RoleVo process(RoleImportVo roleImportVo, Map<String, Object> map, String templateCode, String templateVersion) {
        // A null row yields null instead of an error, so no role is built from it.
        if (roleImportVo == null) return null;
        // The checks stop at the first blank field: role name, system-role flag, role type, then
        // status.
        this.validateTrue(StringUtils.isNotBlank(roleImportVo.getRoleName()), "角色名称不能为空");
        this.validateTrue(StringUtils.isNotBlank(roleImportVo.getDenyDes()), "是否系统角色不能为空");
        this.validateTrue(StringUtils.isNotBlank(roleImportVo.getRoleType()), "角色类型不能为空");
        this.validateTrue(StringUtils.isNotBlank(roleImportVo.getStatusDes()), "角色状态不能为空");
        //获取父角色编号
        String parentCode = roleImportVo.getParentCode();
        // Parent, isDeny, roleType and tstatus are set after this copy, so they win over whatever
        // the copy put there.
        RoleVo roleVo = this.nebulaToolkitService.copyObjectByWhiteList(roleImportVo, RoleVo.class, HashSet.class, ArrayList.class);
        //设置父角色
        if (StringUtils.isNotBlank(parentCode)) {
            RoleVo parent = this.roleService.findByCode(parentCode);
            roleVo.setParent(parent);
        }
        //是否系统角色
        BooleanEnum booleanEnum = BooleanEnum.valueOfDesc(roleImportVo.getDenyDes());
        // An unmatched description leaves the copied value in place without an error; the type and
        // status mappings below work the same way.
        if(booleanEnum != null) {
            roleVo.setIsDeny(booleanEnum.getStatus());
        }
        RoleTypeEnum roleTypeEnum = RoleTypeEnum.valueOfDesc(roleImportVo.getRoleType());
        if (roleTypeEnum != null) {
            roleVo.setRoleType(roleTypeEnum.getType());
        }
        NormalStatusEnum normalStatusEnum = NormalStatusEnum.valueOfDesc(roleImportVo.getStatusDes());
        if (normalStatusEnum != null) {
            roleVo.setTstatus(normalStatusEnum.getStatus());
        }
        return roleVo;
    }

    private void validateTrue(boolean expression, String message) {
        // The exception ends the handling of this row.
        if (!expression) throw new ExcelMigrateException(message);
    }

    @Override
    public void execute(RoleVo roleVo, Map<String, Object> map) {
        // Create is called with the RoleVo built by process.
        roleService.create(roleVo);
    }
}
