/*
 * Stores and reads the nodes of a process template together with each node's assignment,
 * multi-instance settings and permission. create checks new nodes, sets null boolean flags to
 * false, stamps project name and times, saves each node with its assignment and multi-instance
 * entity detached, then passes those to their own services. update loads the stored nodes with
 * their details, sends ID-less entries through create, merges the others into the stored nodes,
 * and deletes stored nodes that were not mentioned along with their multi-instance assignments.
 * The finders read nodes from the repository and, for the detail and current-node lookups, fill in
 * assignment variables, multi-instance assignments or permission users.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeMultiEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodePermissionEntity;
import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;
import com.torvevio.platform.titan.starter.repository.ProcessTemplateNodeRepository;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeMultiService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodePermissionService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeService;
import com.torvevio.platform.titan.starter.service.ProcessVariableService;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class ProcessTemplateNodeServiceImpl implements ProcessTemplateNodeService {

    @Autowired
    protected ProcessTemplateNodeRepository             processTemplateNodeRepository;

    @Autowired
    protected ProcessVariableService                    processVariableService;

    @Autowired
    protected ProcessAssignmentService                  processAssignmentService;

    @Autowired
    protected ProcessTemplateNodeMultiService           processTemplateNodeMultiService;

    @Autowired
    protected ProcessTemplateNodePermissionService      processTemplateNodePermissionService;

    @Autowired
    protected ProcessTemplateNodeAssignmentService      processTemplateNodeAssignmentService;

    @Autowired
    protected PlatformContext                           platformContext;

    /**
     * Process node IDs must be unique within the given set only, not against stored nodes; two
     * nodes both using process node ID "a" make the second fail.
     */
    protected void createValidation(Set<ProcessTemplateNodeEntity> processTemplateNodes) {
        Set<String> nodeIds = new HashSet<>();
        for (ProcessTemplateNodeEntity node : processTemplateNodes) {
            Validate.isTrue(node.getId() == null, "创建流程节点不能有ID");
            Validate.notBlank(node.getProcessNodeId(), "节点ID不能为空");
            Validate.notBlank(node.getProcessNodeName(), "节点名称不能为空");
            Validate.isTrue(!nodeIds.contains(node.getProcessNodeId()), "节点ID不能重复");
            nodeIds.add(node.getProcessNodeId());
        }
    }

    @Transactional
    @Override
    public void create(ProcessTemplateEntity processTemplateEntity,
            Set<ProcessTemplateNodeEntity> processTemplateNodes) {
        // Unlike listener creation, empty input leaves the template's node set untouched, which
        // update deals with after calling create.
        if (CollectionUtils.isEmpty(processTemplateNodes)) {
            return;
        }

        createValidation(processTemplateNodes);
        for (ProcessTemplateNodeEntity node : processTemplateNodes) {
            // Null flags default to false here; update instead keeps the stored value when an
            // incoming flag is null.
            if (node.getCanBack() == null) {
                node.setCanBack(false);
            }
            if (node.getCancelFlag() == null) {
                node.setCancelFlag(false);
            }
            if (node.getManualNext() == null) {
                node.setManualNext(false);
            }
            if (node.getNullSkip() == null) {
                node.setNullSkip(false);
            }
            if (node.getRepeatSkip() == null) {
                node.setRepeatSkip(false);
            }
            node.setProjectName(platformContext.getAppName());
            node.setCreateTime(new Date());
            node.setModifyTime(new Date());
            node.setProcessTemplate(processTemplateEntity);
            // The multi-instance entity and assignment are held aside and cleared from the node
            // before saving, then handed to their services with the saved node; only the
            // multi-instance entity returned by its service is set back on the node.
            ProcessTemplateNodeMultiEntity processTemplateNodeMulti =
                    node.getProcessTemplateNodeMulti();
            ProcessTemplateNodeAssignmentEntity assignment = node.getAssignment();
            node.setProcessTemplateNodeMulti(null);
            node.setAssignment(null);
            processTemplateNodeRepository.save(node);
            this.processTemplateNodeAssignmentService.create(node, assignment);
            ProcessTemplateNodeMultiEntity nodeMultiEntity =
                    processTemplateNodeMultiService.save(node, processTemplateNodeMulti);
            node.setProcessTemplateNodeMulti(nodeMultiEntity);
        }
        processTemplateEntity.setProcessTemplateNodes(processTemplateNodes);
    }

    /**
     * Same rules as createValidation, except that an ID may be present as long as it is not blank;
     * an empty set passes.
     */
    protected void updateValidation(Set<ProcessTemplateNodeEntity> processTemplateNodes) {
        if (CollectionUtils.isEmpty(processTemplateNodes)) {
            return;
        }

        Set<String> nodeIds = new HashSet<>();
        for (ProcessTemplateNodeEntity node : processTemplateNodes) {
            Validate.isTrue(node.getId() == null || StringUtils.isNotBlank(node.getId()),
                    "更新流程模版节点的ID不能为空字符串");
            Validate.notBlank(node.getProcessNodeId(), "节点ID不能为空");
            Validate.notBlank(node.getProcessNodeName(), "节点名称不能为空");
            Validate.isTrue(!nodeIds.contains(node.getProcessNodeId()), "节点ID不能重复");
            nodeIds.add(node.getProcessNodeId());
        }
    }

    @Transactional
    @Override
    public void update(ProcessTemplateEntity processTemplateEntity,
            Set<ProcessTemplateNodeEntity> processTemplateNodes) {
        // Null is treated as an empty set, so every stored node of the template is deleted below.
        if (processTemplateNodes == null) {
            processTemplateNodes = new HashSet<>();
        }

        updateValidation(processTemplateNodes);

        // The detail lookup is used so each stored node carries its multi-instance entity, whose
        // ID is needed to remove assignments when the node is deleted.
        Set<ProcessTemplateNodeEntity> oldNodes =
                this.findDetailsByProcessTemplateId(processTemplateEntity.getId());
        Map<String, ProcessTemplateNodeEntity> oldNodesMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(oldNodes)) {
            for (ProcessTemplateNodeEntity oldNode : oldNodes) {
                oldNodesMap.put(oldNode.getId(), oldNode);
            }
        }

        Set<ProcessTemplateNodeEntity> createNodes = new HashSet<>();
        Set<ProcessTemplateNodeEntity> updateNodes = new HashSet<>();
        for (ProcessTemplateNodeEntity node : processTemplateNodes) {
            if (node.getId() == null) {
                createNodes.add(node);
            } else {
                ProcessTemplateNodeEntity oldNode = oldNodesMap.get(node.getId());
                // An ID that is not among this template's stored nodes aborts the transaction.
                Validate.notNull(oldNode, "更新对象不存在，ID:%s", node.getId());

                // Boolean flags are overwritten only when given, so null keeps the stored value;
                // the fields that follow are overwritten unconditionally, even with null.
                if (node.getCanBack() != null) {
                    oldNode.setCanBack(node.getCanBack());
                }
                if (node.getCancelFlag() != null) {
                    oldNode.setCancelFlag(node.getCancelFlag());
                }
                if (node.getManualNext() != null) {
                    oldNode.setManualNext(node.getManualNext());
                }
                if (node.getNullSkip() != null) {
                    oldNode.setNullSkip(node.getNullSkip());
                }
                if (node.getRepeatSkip() != null) {
                    oldNode.setRepeatSkip(node.getRepeatSkip());
                }

                oldNode.setProcessNodeId(node.getProcessNodeId());
                oldNode.setProcessNodeName(node.getProcessNodeName());
                oldNode.setProcessNodeDoc(node.getProcessNodeDoc());
                oldNode.setBtnAuth(node.getBtnAuth());
                oldNode.setModifyTime(new Date());
                oldNode.setFormVisibilityName(node.getFormVisibilityName());
                oldNode.setProcessTemplateNodePermission(node.getProcessTemplateNodePermission());
                processTemplateNodeRepository.save(oldNode);

                // The multi-instance entity is saved against the stored node and its result set on
                // it before the assignment is updated.
                ProcessTemplateNodeMultiEntity nodeMultiEntity =
                        processTemplateNodeMultiService.save(oldNode,
                                node.getProcessTemplateNodeMulti());
                oldNode.setProcessTemplateNodeMulti(nodeMultiEntity);
                this.processTemplateNodeAssignmentService.update(oldNode, node.getAssignment());
                updateNodes.add(oldNode);
                // Removing the matched ID leaves only nodes absent from the input in the map for
                // deletion.
                oldNodesMap.remove(oldNode.getId());
            }
        }
        // When createNodes is empty, create does not set the node set, so it is replaced with an
        // empty set here.
        create(processTemplateEntity, createNodes);
        if (createNodes.isEmpty()) {
            processTemplateEntity.setProcessTemplateNodes(new HashSet<>());
        }
        processTemplateEntity.getProcessTemplateNodes().addAll(updateNodes);

        // Each leftover node is deleted, then the assignments stored under its multi-instance
        // entity's ID; a node without a multi-instance entity only has its row deleted.
        if (!oldNodesMap.isEmpty()) {
            oldNodesMap.forEach((key, oldNode) -> {
                processTemplateNodeRepository.delete(oldNode);
                if (oldNode.getProcessTemplateNodeMulti() != null) {
                    this.processAssignmentService.deleteByResourceId(oldNode
                            .getProcessTemplateNodeMulti().getId());
                }
            });
        }
    }

    @Override
    public ProcessTemplateNodeEntity findByProcessTemplateIdAndProcessNodeId(String templateId,
            String processNodeId) {
        // Returns the node as the repository gives it, with no variables or multi-instance
        // assignments loaded, unlike the detail lookup below.
        return processTemplateNodeRepository.findByProcessTemplateIdAndProcessNodeId(templateId,
                processNodeId);
    }

    @Override
    public ProcessTemplateNodeEntity findDetailByProcessTemplateIdAndProcessNodeId(
            String templateId, String processNodeId) {
        ProcessTemplateNodeEntity node =
                this.processTemplateNodeRepository
                        .findDetailsByProcessTemplateIdAndProcessNodeId(templateId, processNodeId);
        // loadNodeDetails returns null for a null node, so a missing node gives null instead of
        // failing.
        this.loadNodeDetails(node);
        return node;
    }

    /**
     * 加载详情
     * 
     * @param node
     */
    protected ProcessTemplateNodeEntity loadNodeDetails(ProcessTemplateNodeEntity node) {
        if (node == null) {
            return null;
        }
        // Fills in the node in place and returns it: assignment variables are looked up by the
        // assignment's ID and multi-instance assignments by the multi-instance entity's ID, each
        // only when that part exists.
        if (node.getAssignment() != null) {
            Set<ProcessVariableEntity> variables =
                    processVariableService.findBySourceId(node.getAssignment().getId());
            node.getAssignment().setVariables(variables);
        }
        if (node.getProcessTemplateNodeMulti() != null) {
            Set<ProcessAssignmentEntity> assignments =
                    this.processAssignmentService
                            .findByResourceId(node.getProcessTemplateNodeMulti().getId());
            node.getProcessTemplateNodeMulti().setAssignments(assignments);
        }
        return node;
    }

    @Override
    public Set<ProcessTemplateNodeEntity> findDetailsByProcessTemplateId(String processTemplateId) {
        // A blank ID returns an empty set without querying.
        if (StringUtils.isBlank(processTemplateId)) {
            return Sets.newHashSet();
        }
        Set<ProcessTemplateNodeEntity> nodes =
                this.processTemplateNodeRepository.findDetailsByProcessTemplateId(processTemplateId);

        if (!CollectionUtils.isEmpty(nodes)) {
            for (ProcessTemplateNodeEntity node : nodes) {
                this.loadNodeDetails(node);
            }
        }

        return nodes;
    }

    @Override
    public List<ProcessTemplateNodeEntity> findByProcessTemplateIdAndCancelFlag(
            String processTemplateId, boolean cancelFlag) {
        return this.processTemplateNodeRepository.findByProcessTemplateIdAndCancelFlag(
                processTemplateId, cancelFlag);
    }

    @Override
    public List<ProcessTemplateNodeEntity> findByProcessTemplateId(String templateId) {
        return this.processTemplateNodeRepository.findByProcessTemplateId(templateId);
    }

    @Override
    public Set<ProcessTemplateNodeEntity> findCurrentNodesByProcessInstanceId(String processInstanceId) {
        // The current nodes of the process instance are returned after the users for each node's
        // permission are loaded.
        Set<ProcessTemplateNodeEntity> nodes = processTemplateNodeRepository.findCurrentNodesByProcessInstanceId(processInstanceId);
        loadUser(nodes);
        return nodes;
    }
    
    /**
     * Passes each node's permission, as it stands, to the permission service, which loads users
     * into it; empty or null input does nothing.
     */
    protected void loadUser(Set<ProcessTemplateNodeEntity> nodes) {
        if(CollectionUtils.isEmpty(nodes)) {
            return;
        }
        for(ProcessTemplateNodeEntity node: nodes) {
            ProcessTemplateNodePermissionEntity permission = node.getProcessTemplateNodePermission();
            processTemplateNodePermissionService.loadUser(permission);
        }
    }
}
