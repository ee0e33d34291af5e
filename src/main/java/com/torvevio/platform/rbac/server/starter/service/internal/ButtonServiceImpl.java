/*
 * Manages buttons: creating, updating and deleting them, linking them to interface competences and
 * to roles, and looking them up for a user, role, competence or code. Every check uses
 * commons-lang Validate, so bad input throws before the repository is written. The application
 * name from PlatformContext is stored as a new button's project name, and most lookups filter on
 * it, so each application sees only its own buttons. Writes run in a transaction, so a failure
 * part-way through a loop rolls back the earlier repository changes in the same call.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac.server.enums.CompetenceTypeEnum;
import com.torvevio.platform.rbac.server.service.ButtonService;
import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.starter.entity.ButtonEntity;
import com.torvevio.platform.rbac.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac.server.starter.repository.ButtonRepository;
import com.torvevio.platform.rbac.server.vo.ButtonVo;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;

/**
 * 按钮(BUTTONS)对应的service实现类
 *
 */
public class ButtonServiceImpl implements ButtonService {

    /**
     * Role names that unlock every button of the current application in findByCurrentUser, without
     * reading per-role links.
     */
    @Value("${rbac.ignoreMethodCheckRoles}")
    private String[] ignoreMethodCheckRoles;

    @Autowired
    private ButtonRepository buttonRepository;

    @Autowired
    private CompetenceService competenceService;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private UserService userService;

    /**
     * Supplies the application name that is stamped on new buttons and passed as the project name
     * to most repository lookups.
     */
    @Autowired
    private PlatformContext platformContext;

    /**
     * Validates, copies the VO into a new entity together with its parent competence, stamps it as
     * a non-system button of this application and saves it. The VO passed in is returned with only
     * its id filled from the saved entity.
     */
    @Override
    @Transactional
    public ButtonVo create(ButtonVo button) {
        createValidation(button);
        ButtonEntity currentButton = nebulaToolkitService.copyObjectByWhiteList(button, ButtonEntity.class, HashSet.class, ArrayList.class, new String[]{"competence"});
        // One Date object is shared, so the create and modify times of a new button are exactly
        // equal.
        Date nowDate = new Date();
        currentButton.setCreateTime(nowDate);
        currentButton.setModifyTime(nowDate);
        // Non-system buttons are the only ones that update and deleteById accept later.
        currentButton.setSystem(Boolean.FALSE);
        currentButton.setProjectName(this.platformContext.getAppName());
        this.buttonRepository.save(currentButton);
        button.setId(currentButton.getId());
        return button;
    }

    /**
     * Checks the fields first, then the database: the parent competence must exist and have
     * viewItem 1 (a menu), and the code must not already exist under the current project name.
     */
    private void createValidation(ButtonVo button) {
        Validate.notNull(button, "保存的按钮对象不能为空!");
        Validate.notNull(button.getCompetence(), "菜单对象为空，请检查!");
        Validate.notBlank(button.getCompetence().getId(), "菜单ID不能为空");
        Validate.notBlank(button.getCode(), "按钮编码不能为空，请检查!");
        Validate.notBlank(button.getName(), "按钮名称不能为空，请检查!");
        Validate.isTrue(button.getId() == null, "创建数据不能有ID");

        CompetenceVo competenceVo = this.competenceService.findById(button.getCompetence().getId());
        Validate.notNull(competenceVo, "未查询到该菜单!");
        Validate.isTrue(competenceVo.getViewItem() == 1, "当前功能必须是菜单!");

        // The count is scoped by project name, so the same code may already exist in another
        // application.
        long countByCode = this.buttonRepository.countByCodeAndProjectName(button.getCode(), this.platformContext.getAppName());
        Validate.isTrue(countByCode == 0, "按钮的编码重复，请检查!");
    }

    /**
     * Nothing is saved until every button has passed, so one bad entry stops the whole batch. The
     * database check in createValidation cannot see codes from earlier entries of the same batch,
     * because those are not saved yet; the codes set catches them. For example, two entries with
     * code "add": the first passes and is recorded, and the second fails at the contains check.
     */
    @Override
    @Transactional
    public void batchCreate(Set<ButtonVo> buttons) {
        Validate.notEmpty(buttons, "批量创建按钮时，必须至少有一个按钮!!");
        Set<ButtonEntity> buttonSet = new HashSet<>();
        Set<String> codes = new HashSet<>();
        for (ButtonVo buttonVo : buttons) {
            createValidation(buttonVo);
            Validate.isTrue(!codes.contains(buttonVo.getCode()), "传入按钮数据有重复，请检查！");
            codes.add(buttonVo.getCode());

            // Unlike create, the generated ids are not written back to the VOs.
            ButtonEntity currentButton = nebulaToolkitService.copyObjectByWhiteList(buttonVo,
                    ButtonEntity.class, HashSet.class, ArrayList.class, new String[]{"competence"});
            // Two separate Date objects, so the create and modify times may differ by a
            // millisecond.
            currentButton.setCreateTime(new Date());
            currentButton.setModifyTime(new Date());
            currentButton.setSystem(Boolean.FALSE);
            currentButton.setProjectName(this.platformContext.getAppName());
            buttonSet.add(currentButton);
        }
        if (!CollectionUtils.isEmpty(buttonSet)) {
            this.buttonRepository.saveAll(buttonSet);
        }
    }

    /**
     * Only the description, name, code and modify time change; the competence, project name and
     * system flag stay as stored. The result is a fresh copy of the entity with no associations
     * whitelisted.
     */
    @Override
    @Transactional
    public ButtonVo update(ButtonVo button) {
        this.updateValidation(button);
        ButtonEntity updateButton = buttonRepository.findById(button.getId()).orElse(null);
        Validate.notNull(updateButton, "未在数据层找到对应的按钮信息!!");
        Validate.isTrue(updateButton.getSystem() == false, "系统按钮不能更新");
        // A null description keeps the stored one, while name and code are always overwritten.
        if (button.getButtonDesc() != null) {//判断不为空才赋值进去，防止销毁
            updateButton.setButtonDesc(button.getButtonDesc());
        }
        updateButton.setName(button.getName());
        updateButton.setCode(button.getCode());
        updateButton.setModifyTime(new Date());
        buttonRepository.save(updateButton);
        return nebulaToolkitService.copyObjectByWhiteList(updateButton, ButtonVo.class, HashSet.class, ArrayList.class, new String[]{});
    }

    /**
     * The duplicate check excludes the button's own id, so saving an unchanged code passes; no
     * project name is passed to this count.
     */
    private void updateValidation(ButtonVo button) {
        Validate.notBlank(button.getCode(), "按钮编码不能为空，请检查!");
        Validate.notBlank(button.getName(), "按钮名称不能为空，请检查!");
        Validate.notBlank(button.getId(), "修改数据必须要有ID");
        long countByCode = this.buttonRepository.countByCodeWithoutId(button.getCode(), button.getId());
        Validate.isTrue(countByCode == 0, "按钮的编码重复，请检查!");
    }

    /**
     * A missing button is ignored and the call returns normally; a system button throws.
     */
    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notNull(id, "删除必须要给定主键信息!");
        ButtonEntity button = this.buttonRepository.findById(id).orElse(null);
        if (button == null) {
            return;
        }
        Validate.isTrue(button.getSystem() == false, "系统按钮不能删除");
        // The role and competence links are removed before the row itself is deleted, so no link
        // row is left pointing at the deleted id.
        this.buttonRepository.unbindRoleById(id);
        this.buttonRepository.unbindCompetenceById(id);
        this.buttonRepository.delete(button);
    }

    /**
     * Each id goes through deleteById inside this one transaction, so a system button anywhere in
     * the array throws and the deletions before it are rolled back.
     */
    @Override
    @Transactional
    public void batchDelete(String[] ids) {
        Validate.notEmpty(ids, "批量删除按钮时，必须至少指定一个按钮id!!");
        for (String id : ids) {
            this.deleteById(id);
        }
    }

    /**
     * Each competence must exist and have the COMPETENCE_VIEW_ITEM_ZERO view type, the interface
     * kind rather than a menu. A link that already exists is skipped, so calling twice with the
     * same ids adds no duplicate rows.
     */
    @Override
    @Transactional
    public void bindCompetences(String buttonId, String[] competenceIds) {
        Validate.notBlank(buttonId, "进行按钮和接口绑定时，必须指定当前按钮编号!!");
        Optional<ButtonEntity> op = this.buttonRepository.findById(buttonId);
        Validate.isTrue(op.isPresent(), "没有发现指定的按钮信息");
        Validate.notEmpty(competenceIds, "进行按钮和接口绑定时，必须至少指定一个按钮编号!!");
        for (String competenceId : competenceIds) {
            CompetenceVo opCompetence = this.competenceService.findById(competenceId);
            Validate.notNull(opCompetence, "没有发现指定的接口信息[%s]，请检查!!", competenceId);
            Validate.isTrue(CompetenceTypeEnum.COMPETENCE_VIEW_ITEM_ZERO.getType().equals(opCompetence.getViewItem()), "只能绑定功能接口");
            long count = this.buttonRepository.countByCompetenceIdAndButtonId(buttonId, competenceId);
            if (count == 0) {
                this.buttonRepository.bindCompetence(buttonId, competenceId);
            }
        }
    }

    /**
     * Runs the same existence and type checks as bindCompetences, but does not check that a link
     * exists before asking the repository to remove it.
     */
    @Override
    @Transactional
    public void unbindCompetences(String buttonId, String[] competenceIds) {
        Validate.notBlank(buttonId, "进行按钮和接口解绑时，必须指定当前按钮编号!!");
        Optional<ButtonEntity> op = this.buttonRepository.findById(buttonId);
        Validate.isTrue(op.isPresent(), "没有发现指定的按钮信息");
        Validate.notEmpty(competenceIds, "进行按钮和接口解绑时，必须至少指定一个按钮编号!!");
        for (String competenceId : competenceIds) {
            CompetenceVo opCompetence = this.competenceService.findById(competenceId);
            Validate.notNull(opCompetence, "没有发现指定的接口信息[%s]，请检查!!", competenceId);
            Validate.isTrue(CompetenceTypeEnum.COMPETENCE_VIEW_ITEM_ZERO.getType().equals(opCompetence.getViewItem()), "只能解绑功能接口");
            this.buttonRepository.unbindCompetence(buttonId, competenceId);
        }
    }

    /**
     * Replaces the button's whole competence set with the given one; null means an empty set,
     * which clears all links. No save is called: the new set is only assigned to the entity loaded
     * in this transaction. Every copied competence must carry a non-blank id.
     */
    @Transactional
    public ButtonVo reBindCompetences(ButtonVo buttonVo, Set<CompetenceVo> buttonCompetences) {
        Validate.notNull(buttonVo, "按钮信息不能为空");
        Validate.notBlank(buttonVo.getId(), "按钮ID不能为空");
        ButtonEntity button = this.buttonRepository.findById(buttonVo.getId()).orElse(null);
        Validate.notNull(button, "按钮不存在，请检查！！");
        Set<CompetenceEntity> competences;
        if(buttonCompetences == null) {
            competences = new HashSet<>();
        } else {
            Collection<CompetenceEntity> collection = this.nebulaToolkitService.copyCollectionByWhiteList(buttonCompetences,
                    CompetenceVo.class, CompetenceEntity.class, HashSet.class, ArrayList.class);
            competences = Sets.newHashSet(collection);
        }
        for(CompetenceEntity competence : competences) {
            Validate.notBlank(competence.getId(), "接口资源的ID不能为空！");
        }

        button.setCompetences(competences);
        // The caller's set, which may be null, is returned unchanged on the VO rather than the
        // copied entities.
        buttonVo.setCompetences(buttonCompetences);
        return buttonVo;
    }

    /**
     * The role must exist and every button id must exist; an existing role–button link is skipped,
     * so repeats add nothing.
     */
    @Override
    @Transactional
    public void bindButtons(String roleId, String[] buttonIds) {
        Validate.notBlank(roleId, "进行角色和按钮绑定时，必须指定当前角色编号!!");
        RoleVo role = this.roleService.findById(roleId);
        Validate.notNull(role, "没有发现指定的角色信息");
        Validate.notEmpty(buttonIds, "进行角色和按钮绑定时，必须至少指定一个按钮编号!!");
        for (String buttonId : buttonIds) {
            Optional<ButtonEntity> opButton = this.buttonRepository.findById(buttonId);
            Validate.isTrue(opButton.isPresent(), "没有发现指定的按钮信息[%s]，请检查!!", buttonId);
            long count = this.buttonRepository.countByRoleIdAndButtonId(roleId, buttonId);
            if (count == 0) {
                this.buttonRepository.bindButton(roleId, buttonId);
            }
        }
    }

    /**
     * Every button must exist, but no link needs to be present for unbindButton to be called.
     */
    @Override
    @Transactional
    public void unbindButtons(String roleId, String[] buttonIds) {
        Validate.notBlank(roleId, "进行角色和按钮解绑时，必须指定当前角色编号!!");
        RoleVo role = this.roleService.findById(roleId);
        Validate.notNull(role, "没有发现指定的角色信息");
        Validate.notEmpty(buttonIds, "进行角色和按钮解绑时，必须至少指定一个按钮编号!!");
        for (String buttonId : buttonIds) {
            Optional<ButtonEntity> opButton = this.buttonRepository.findById(buttonId);
            Validate.isTrue(opButton.isPresent(), "没有发现指定的按钮信息[%s]，请检查!!", buttonId);
            this.buttonRepository.unbindButton(roleId, buttonId);
        }
    }

    /**
     * Only the role's buttons in the current application are found, so links to other
     * applications' buttons stay. The call goes through unbindButtons, which looks up the role and
     * each button again.
     */
    @Transactional
    public void unbindAllByRoleId(String roleId) {
        Validate.notBlank(roleId, "角色主键不能为空");
        Set<ButtonEntity> buttonEntities = this.buttonRepository.findByRoleIdAndProjectName(roleId, this.platformContext.getAppName());
        if (CollectionUtils.isEmpty(buttonEntities)) {
            return;
        }
        String[] buttonIdArray = this.getButtonIdArray(buttonEntities);
        this.unbindButtons(roleId, buttonIdArray);
    }

    /**
     * A blank id returns null instead of throwing. The copy includes the button's competences,
     * parent competence and roles.
     */
    @Override
    public ButtonVo findDateilsById(String buttonId) {
        if (StringUtils.isBlank(buttonId)) {
            return null;
        }
        ButtonEntity button = this.buttonRepository.findDateilsById(buttonId);
        if (button != null) {
            return nebulaToolkitService.copyObjectByWhiteList(button, ButtonVo.class, HashSet.class, ArrayList.class, new String[]{"competences", "competence", "roles"});
        }
        return null;
    }

    /**
     * Looks the code up only within the current project name, and copies only the parent
     * competence.
     */
    public ButtonVo findDetailsByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        ButtonEntity button = this.buttonRepository.findByCodeAndProjectName(code, this.platformContext.getAppName());
        return (button == null) ? null : nebulaToolkitService.copyObjectByWhiteList(button, ButtonVo.class, HashSet.class, ArrayList.class, new String[]{"competence"});
    }

    /**
     * Gathers the current application's buttons for each role of the user, then collapses buttons
     * that share a code. For example, roles A and B both linked to a button with code "export"
     * give one "export" in the result. The 0 is passed to findAllByUserId as given.
     */
    @Override
    public Set<ButtonVo> findByUserId(String userId) {
        if (StringUtils.isBlank(userId)) {
            return Sets.newHashSet();
        }
        Set<ButtonVo> buttonVos = new HashSet<>();
        List<RoleVo> roleVos = this.roleService.findAllByUserId(userId, 0);
        for (RoleVo role : roleVos) {
            Set<ButtonEntity> buttons = this.buttonRepository.findByRoleIdAndProjectName(role.getId(), this.platformContext.getAppName());
            if (CollectionUtils.isEmpty(buttons)) {
                continue;
            }
            Collection<ButtonVo> buttonVo = nebulaToolkitService.copyCollectionByWhiteList(buttons, ButtonEntity.class, ButtonVo.class, LinkedHashSet.class, ArrayList.class);
            buttonVos.addAll(buttonVo);
        }
        return this.distinctByCode(buttonVos);
    }

    /**
     * No project name is used here, and insertion order is kept through LinkedHashSet.
     */
    @Override
    public Set<ButtonVo> findByCompetenceId(String competenceId) {
        if (StringUtils.isBlank(competenceId)) {
            return Sets.newHashSet();
        }
        Set<ButtonEntity> buttons = this.buttonRepository.findByCompetenceId(competenceId);
        if (CollectionUtils.isEmpty(buttons)) {
            return Sets.newHashSet();
        }
        Collection<ButtonVo> buttonVos = this.nebulaToolkitService.copyCollectionByWhiteList(buttons, ButtonEntity.class, ButtonVo.class, LinkedHashSet.class, ArrayList.class);
        return Sets.newLinkedHashSet(buttonVos);
    }

    /**
     * Filtered by project name; the result is a plain HashSet, so the order the repository
     * returned is not kept.
     */
    @Override
    public Set<ButtonVo> findByRoleCode(String roleCode) {
        if (StringUtils.isBlank(roleCode)) {
            return Sets.newHashSet();
        }

        Set<ButtonEntity> buttons = this.buttonRepository.findByRoleCodeAndProjectName(roleCode, this.platformContext.getAppName());
        if (CollectionUtils.isEmpty(buttons)) {
            return Sets.newHashSet();
        }

        Collection<ButtonVo> buttonVos = this.nebulaToolkitService.copyCollectionByWhiteList(buttons, ButtonEntity.class, ButtonVo.class, LinkedHashSet.class, ArrayList.class);
        return Sets.newHashSet(buttonVos);
    }

    /**
     * Blank role code or competence id returns an empty set. The query takes no project name.
     */
    @Override
    public Set<ButtonVo> findButtonByRoleCodeAndCompetenceId(String code, String id) {
        if (StringUtils.isAnyBlank(code, id)) {
            return Sets.newHashSet();
        }
        Set<ButtonEntity> sets = this.buttonRepository.findByRoleCodeAndCompetenceId(code, id);
        if (CollectionUtils.isEmpty(sets)) {
            return Sets.newHashSet();
        }
        Collection<ButtonVo> buttonVos = this.nebulaToolkitService.copyCollectionByWhiteList(sets, ButtonEntity.class, ButtonVo.class, LinkedHashSet.class, LinkedList.class);

        return Sets.newHashSet(buttonVos);
    }

    /**
     * Resolves principal name to user, then user to roles; any missing step returns an empty set.
     * If any role name is in ignoreMethodCheckRoles, the user gets every button of this
     * application; otherwise, only buttons linked to their roles.
     */
    @Override
    public Set<ButtonVo> findByCurrentUser(Principal principal) {
        if (principal == null) {
            return Sets.newHashSet();
        }
        String account = principal.getName();
        if (StringUtils.isBlank(account)) {
            return Sets.newHashSet();
        }

        UserVo user = this.userService.findByAccount(account);
        if (user == null) {
            return Sets.newHashSet();
        }
        List<RoleVo> roles = this.roleService.findAllByUserId(user.getId(), 0);
        if (roles == null || roles.isEmpty()) {
            return Sets.newHashSet();
        }
        List<String> roleNames = roles.stream().map(RoleVo::getRoleName).collect(Collectors.toList());
        // A non-empty intersection means at least one of the user's role names is listed. For
        // example, a listed {"ADMIN"} and roles {"ADMIN","CLERK"} give {"ADMIN"}.
        Sets.SetView<String> intersections = Sets.intersection(Sets.newHashSet(this.ignoreMethodCheckRoles), Sets.newHashSet(roleNames));
        Set<ButtonVo> buttonVos = new HashSet<>();
        if (!CollectionUtils.isEmpty(intersections)) {

            // Loads every button and filters by project name in memory. This branch returns
            // without distinctByCode.
            List<ButtonEntity> buttons = this.buttonRepository.findAll();
            if (!CollectionUtils.isEmpty(buttons)) {
                //过滤按钮对应的项目名称
                buttons = buttons.stream().filter(b -> StringUtils.equals(b.getProjectName(), this.platformContext.getAppName())).collect(Collectors.toList());
            }
            Collection<ButtonVo> vos = this.nebulaToolkitService.copyCollectionByWhiteList(buttons,
                    ButtonEntity.class, ButtonVo.class, HashSet.class, ArrayList.class);
            buttonVos.addAll(vos);
            return buttonVos;
        }

        // Same per-role gathering as findByUserId, but without skipping roles that have no
        // buttons.
        for (RoleVo role : roles) {
            Set<ButtonEntity> buttons = this.buttonRepository.findByRoleIdAndProjectName(role.getId(), this.platformContext.getAppName());
            Collection<ButtonVo> vos = this.nebulaToolkitService.copyCollectionByWhiteList(buttons, ButtonEntity.class, ButtonVo.class, HashSet.class, ArrayList.class);
            buttonVos.addAll(vos);
        }
        return distinctByCode(buttonVos);
    }

    /**
     * Changes the given set in place and returns that same set. A button is removed when its code
     * was already added, so the first one met in the set's iteration order is kept for each code.
     * A null or empty set is returned as is.
     */
    private Set<ButtonVo> distinctByCode(Set<ButtonVo> buttons) {
        if (CollectionUtils.isEmpty(buttons)) {
            return buttons;
        }
        Set<String> buttonCodes = new HashSet<>();
        buttons.removeIf(button -> !buttonCodes.add(button.getCode()));
        return buttons;
    }

    /**
     * The array length equals the set size, and the ids are filled in the set's iteration order.
     * An empty set or any blank id throws.
     */
    private String[] getButtonIdArray(Set<ButtonEntity> list) {
        Validate.notEmpty(list, "绑定的按钮为空，请检查");
        String[] buttonIdArray = new String[list.size()];
        int i = 0;
        for (ButtonEntity buttonEntity : list) {
            String id = buttonEntity.getId();
            Validate.notBlank(id, "绑定的按钮主键数据有误，请检查");
            buttonIdArray[i] = id;
            i += 1;
        }
        return buttonIdArray;
    }

}
