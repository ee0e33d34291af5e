/*
 * Stores and resolves the approval assignees attached to a resource ID, where each assignee is a
 * string starting with username:, position: or role:. The set-based save diffs the incoming
 * entities against the stored ones by entity ID through the toolkit's collectionDiscrepancy, then
 * inserts, updates and deletes rows. The single-entity save keeps at most one row per resource.
 * findAssignment turns a prefixed string into an unsaved entity whose display name comes from the
 * user, position or role service. equals and contains test whether a user matches an assignee by
 * account, position code or role code.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.repository.ProcessAssignmentRepository;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.TitanToolkitService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;

/**
 * <p>审批代理人相关的Service实现</p>
 *
 */

@SuppressWarnings("all")
public class ProcessAssignmentServiceImpl implements ProcessAssignmentService {

    @Autowired
    protected ProcessAssignmentRepository processAssignmentRepository;

    @Autowired
    protected RoleService roleService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected PositionService positionService;

    @Autowired
    @Qualifier("TitanToolkitService")
    protected TitanToolkitService titanToolkitService;

    @Autowired
    protected PlatformContext platformContext;

    /**
     * valid runs on the assignee string first, so a blank or unprefixed assignee fails before the
     * name is checked.
     */
    protected void saveValidation(ProcessAssignmentEntity assignment) {
        //校验审批代理人及审批代理人名称不为空
        valid(assignment.getAssignment());

        Validate.notBlank(assignment.getAssignmentName(), "\u5ba1\u6279\u4ee3\u7406\u4eba\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
    }

    /**
     * Every entity is checked before save reads or writes anything, so one bad element stops the
     * whole batch.
     */
    protected void saveValidation(Set<ProcessAssignmentEntity> assignments) {
        //校验审批代理人及审批代理人名称不为空
        for (ProcessAssignmentEntity assignment : assignments) {
            saveValidation(assignment);
        }
    }

    @Override
    @Transactional
    public Set<ProcessAssignmentEntity> save(String resourceId, Set<ProcessAssignmentEntity> assignments) {
        // A null set is treated as an empty one, so the validation and the stream below need no
        // null checks.
        if (assignments == null) {
            assignments = new HashSet<>();
        }
        //校验数据源ID不为空，审批代理人及审批代理人名称不为空
        Validate.notBlank(resourceId, "\u6570\u636e\u6e90ID\u4e0d\u80fd\u4e3a\u7a7a");
        saveValidation(assignments);

        // 将传入的assignment转换为map集合，方便后续查找
        Map<String, ProcessAssignmentEntity> assignmentsMap = assignments.stream().collect(
                Collectors.toMap(UuidEntity::getId,
                        assignment -> assignment, (key1, key2) -> key2, () -> new HashMap<>(8)));

        // 并且记录最终保存成功的实体类结果列表
        Set<ProcessAssignmentEntity> saveAssignments = new HashSet<>();
        // 首先的获取所有历史的审批代理人列表
        Set<ProcessAssignmentEntity> oldAssignments = processAssignmentRepository.findByResourceId(resourceId);

        // These sets are filled by collectionDiscrepancy below, which takes them in the order
        // delete, update, add. The ID extractor is what pairs incoming entities with stored ones.
        Set<ProcessAssignmentEntity> addEntities = new HashSet<>();
        Set<ProcessAssignmentEntity> deleteEntities = new HashSet<>();
        Set<ProcessAssignmentEntity> updateEntities = new HashSet<>();
        // 将传递过来的审批代理人列表以及历史已存在的审批代理人列表做比较
        // 需要新增的放到一个集合中、需要删除的放到一个集合中、需要更新的放到一个集合中
        titanToolkitService.collectionDiscrepancy(assignments, oldAssignments, UuidEntity::getId, deleteEntities, updateEntities, addEntities);

        // 开始逐个遍历集合列表，并且对集合进行存库
        Date date = new Date();
        //遍历新增数据
        for (ProcessAssignmentEntity addEntity : addEntities) {
            // New rows get the application name and one shared timestamp. They are bound to
            // resourceId whatever resource ID the incoming entity carried.
            addEntity.setProjectName(platformContext.getAppName());
            addEntity.setCreateTime(date);
            addEntity.setModifyTime(date);
            addEntity.setResourceId(resourceId);
            // A null sort becomes 1; an explicit sort, including 0, is kept.
            addEntity.setSort(addEntity.getSort() == null ? 1 : addEntity.getSort());
            processAssignmentRepository.save(addEntity);
            saveAssignments.add(addEntity);
        }
        // 遍历需要更新的实体列表
        for (ProcessAssignmentEntity updateEntity : updateEntities) {
            // The incoming entity with the same ID supplies the new values. If several incoming
            // entities shared an ID, the map kept the one the stream met last.
            ProcessAssignmentEntity assignmentEntity = assignmentsMap.get(updateEntity.getId());

            // On update only modify time, assignee, name and sort change. Resource ID, project
            // name and create time keep their stored values, and a null incoming sort keeps the
            // stored sort.
            updateEntity.setModifyTime(new Date());
            updateEntity.setAssignment(assignmentEntity.getAssignment());
            updateEntity.setAssignmentName(assignmentEntity.getAssignmentName());
            updateEntity.setSort(assignmentEntity.getSort() == null ?
                    updateEntity.getSort() : assignmentEntity.getSort());
            processAssignmentRepository.save(updateEntity);
            saveAssignments.add(updateEntity);
        }
        // 删除所有需要删除的实体列表
        processAssignmentRepository.deleteAll(deleteEntities);

        // The result holds the added and updated entities as saved; the deleted ones are not in
        // it.
        return saveAssignments;
    }

    @Override
    @Transactional
    public ProcessAssignmentEntity save(String resourceId, ProcessAssignmentEntity assignment) {
        // A null assignee saves nothing and returns null. This is also what save(resourceId,
        // String) gets from findAssignment for a blank string.
        if (assignment == null) {
            return null;
        }
        saveValidation(assignment);
        // 校验数据中该资源ID下只有唯一一个审批人，多余一个系统将不知道用那一个
        long count = processAssignmentRepository.countByResourceId(resourceId);
        // A count of 0 leads to an insert below and a count of 1 to an update; a count of 2 or
        // more throws IllegalArgumentException.
        Validate.isTrue(count <= 1, "\u8be5\u8d44\u6e90\u4e0b\u6709\u591a\u4e2a\u5ba1\u6279\u4eba\uff0c\u4e0d\u7b26\u5408\u4e00\u5bf9\u4e00\u5173\u7cfb\uff0c\u8bf7\u7528ProcessAssignmentService#save(java.lang.String, java.util.Set)\u65b9\u6cd5\u4fdd\u5b58");

        ProcessAssignmentEntity entity = processAssignmentRepository.findOneByResourceId(resourceId);

        Date date = new Date();
        // With no stored row, the passed entity itself is persisted. Its ID is cleared so that any
        // ID the caller set is not reused, and a null sort becomes 1.
        if (entity == null) {
            entity = assignment;
            entity.setId(null);
            entity.setSort(entity.getSort() == null ? 1 : entity.getSort());
            entity.setResourceId(resourceId);
            entity.setCreateTime(date);
        } else {
            // 更新对应信息
            entity.setSort(assignment.getSort() == null ?
                    entity.getSort() : assignment.getSort());
            entity.setAssignment(assignment.getAssignment());
            entity.setAssignmentName(assignment.getAssignmentName());
        }
        // Both branches set project name and modify time. In the update case the returned entity
        // is the stored row, not the argument.
        entity.setProjectName(platformContext.getAppName());
        entity.setModifyTime(date);
        processAssignmentRepository.save(entity);
        return entity;
    }

    @Override
    @Transactional
    public void deleteByResourceId(String resourceId) {
        processAssignmentRepository.deleteByResourceId(resourceId);
    }

    @Override
    public Set<ProcessAssignmentEntity> findByResourceId(String resourceId) {
        // Ascending by the sort field, so the assignee with the smallest sort value is requested
        // first.
        Sort sort = Sort.by(Sort.Direction.ASC, "sort");
        return processAssignmentRepository.findByResourceId(resourceId, sort);
    }

    @Override
    public boolean equals(UserVo user, String assignment) {
        // A blank assignee or a null user never matches. For example, "username:u01" matches only
        // a user whose account is exactly u01, and no service lookup is needed for it.
        if (StringUtils.isBlank(assignment) || user == null) {
            return false;
        }
        if (assignment.startsWith("username:")) {
            return assignment.equals(StringUtils.join("username:", user.getAccount()));
        }
        // Position and role checks reload the user by ID to get current positions or roles. An ID
        // with no stored user fails with NullPointerException from Validate.notNull instead of
        // returning false.
        if (assignment.startsWith("position:")) {
            UserVo userVo = userService.findDetailsById(user.getId());
            Validate.notNull(userVo, "\u672a\u67e5\u8be2\u5230\u7528\u6237\u4fe1\u606f\uff1a%s", user.getAccount());
            Set<PositionVo> positions = userVo.getPositions();
            if (CollectionUtils.isEmpty(positions)) {
                return false;
            }
            for (PositionVo position : positions) {
                if (assignment.equals(StringUtils.join("position:", position.getCode()))) {
                    return true;
                }
            }
            return false;
        }
        if (assignment.startsWith("role:")) {
            UserVo userVo = userService.findDetailsById(user.getId());
            Validate.notNull(userVo, "\u672a\u67e5\u8be2\u5230\u7528\u6237\u4fe1\u606f\uff1a%s", user.getAccount());
            // For example, "role:mgr" matches when any role returned for the reloaded user has
            // role code mgr; an empty or null role list gives false.
            List<RoleVo> roles = roleService.findAllByUserId(userVo.getId(), 0);
            if (CollectionUtils.isEmpty(roles)) {
                return false;
            }
            for (RoleVo role : roles) {
                if (assignment.equals(StringUtils.join("role:", role.getRoleCode()))) {
                    return true;
                }
            }
            return false;
        }
        // Any other prefix, including an unprefixed string, returns false here instead of failing
        // as valid does.
        return false;
    }

    @Override
    public ProcessAssignmentEntity findAssignment(String assignment) {
        // Blank input returns null, while an unknown prefix throws below.
        if (StringUtils.isBlank(assignment)) {
            return null;
        }
        ProcessAssignmentEntity processAssignmentEntity = new ProcessAssignmentEntity();
        if (assignment.startsWith("username:")) {
            // The prefix is stripped to get the account; the display name is the user's name, and
            // an unknown account fails Validate.notNull.
            String account = assignment.replaceFirst("username:", "");
            UserVo userVo = userService.findByAccount(account);
            Validate.notNull(userVo, "\u672a\u627e\u5230\u7528\u6237\uff1a%s", account);
            processAssignmentEntity.setAssignment(assignment);
            processAssignmentEntity.setAssignmentName(userVo.getUserName());
        } else if (assignment.startsWith("position:")) {
            // For example, "position:P01" gives code P01, which must exist in the position service
            // or Validate.notNull fails.
            String code = assignment.replaceFirst("position:", "");
            PositionVo positionVo = positionService.findByCode(code);
            Validate.notNull(positionVo, "\u672a\u627e\u5230\u804c\u4f4d\u4fe1\u606f\uff1a%s", code);
            processAssignmentEntity.setAssignment(assignment);
            processAssignmentEntity.setAssignmentName(positionVo.getName());
        } else if (assignment.startsWith("role:")) {
            String code = assignment.replaceFirst("role:", "");
            RoleVo roleVo = roleService.findByCode(code);
            Validate.notNull(roleVo, "\u672a\u627e\u5230\u89d2\u8272\u4fe1\u606f:%s", code);
            processAssignmentEntity.setAssignment(assignment);
            processAssignmentEntity.setAssignmentName(roleVo.getRoleName());
        } else {
            // Any prefix other than the three fails with IllegalArgumentException, so a returned
            // entity always carries one of them.
            throw new IllegalArgumentException(String.format("\u9519\u8bef\u7684\u4ee3\u7406\u4eba\uff1a%s,\u5fc5\u987b\u4ee5%s\u6216%s\u6216%s\u5f00\u5934", assignment, "username:", "position:", "role:"));
        }
        // The entity is built in memory only: it has sort 1 and fresh timestamps but no ID or
        // resource ID, which save later fills in.
        processAssignmentEntity.setSort(1);
        processAssignmentEntity.setCreateTime(new Date());
        processAssignmentEntity.setModifyTime(new Date());
        return processAssignmentEntity;
    }

    @Override
    @Transactional
    public ProcessAssignmentEntity save(String resourceId, String assignment) {
        // The display name is resolved first, so an unknown user, position or role fails before
        // anything is written; a blank string yields null and nothing is saved.
        ProcessAssignmentEntity processAssignmentEntity = findAssignment(assignment);
        return save(resourceId, processAssignmentEntity);
    }

    @Override
    public boolean contains(List<String> assignments, UserVo user) {
        // A null or empty list gives false. Otherwise the result is true at the first assignee
        // that equals matches, so later entries trigger no service lookups.
        if (!CollectionUtils.isEmpty(assignments)) {
            for (String assignment : assignments) {
                if (equals(user, assignment)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void valid(List<String> assignments) {
        // A null list fails with NullPointerException and an empty one with
        // IllegalArgumentException. Each entry is then checked in order, and the first bad entry
        // stops the loop.
        Validate.notEmpty(assignments, "\u4ee3\u7406\u4eba\u4e0d\u80fd\u4e3a\u7a7a");
        for (String assignment : assignments) {
            valid(assignment);
        }
    }

    @Override
    public void valid(String assignment) {
        Validate.notBlank(assignment, "\u4ee3\u7406\u4eba\u4e0d\u80fd\u4e3a\u7a7a");

        // Only the prefix is checked, so for example "role:" with an empty code passes.
        Validate.isTrue(
                assignment.startsWith("username:") || assignment.startsWith("position:") || assignment.startsWith("role:") ,
                "\u4ee3\u7406\u4eba\u3010%s\u3011\u9519\u8bef\uff0c\u4ee3\u7406\u4eba\u5fc5\u987b\u4ee5%s\u6216%s\u6216%s\u5f00\u5934",
                assignment,
                "username:",
                "position:",
                "role:"
        );
    }

}
