/*
 * Manages process groups for the current application. Create and update validate the group and
 * keep names unique within the app name. Delete refuses groups that still hold templates, and
 * reads return one group by id or all groups sorted. Creation stamps the app name and creation
 * time; update copies only name and sort onto the stored entity.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.entity.ProcessGroupEntity;
import com.torvevio.platform.titan.starter.repository.ProcessGroupRepository;
import com.torvevio.platform.titan.starter.service.ProcessGroupService;
import com.torvevio.platform.titan.starter.service.TitanToolkitService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;

public class ProcessGroupServiceImpl implements ProcessGroupService {
    @Autowired
    protected ProcessGroupRepository processGroupRepository;
    @Autowired
    protected TitanToolkitService titanToolkitService;
    @Autowired
    protected PlatformContext platformContext;

    @Override
    @Transactional
    public ProcessGroupEntity create(ProcessGroupEntity group) {
        this.createValidation(group);
        // Set after validation; the uniqueness check in createValidation uses this same app name.
        group.setProjectName(platformContext.getAppName());
        group.setCreateTime(new Date());
        return processGroupRepository.save(group);
    }

    @Override
    @Transactional
    public ProcessGroupEntity update(ProcessGroupEntity group) {
        this.updateValidation(group);
        // An id that is not in the store fails with the validation message instead of creating a
        // group.
        ProcessGroupEntity dbGroup = processGroupRepository.findById(group.getId()).orElse(null);
        Validate.notNull(dbGroup, "未找到更新的对象");
        // Only name and sort come from the input; every other field of the stored group stays as
        // it was.
        dbGroup.setName(group.getName());
        dbGroup.setSort(group.getSort());
        return processGroupRepository.save(dbGroup);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "主键ID不能为空");
        ProcessGroupEntity group = processGroupRepository.findById(id).orElse(null);
        // Deleting an unknown id does nothing, while a group that still holds any template fails
        // validation and is kept.
        if(group == null){
            return;
        }
        Validate.isTrue(CollectionUtils.isEmpty(group.getProcessTemplates()),"该分组下存在流程模版，不能删除");
        processGroupRepository.delete(group);
    }

    @Override
    public List<ProcessGroupEntity> findAll() {
        // Ordered ascending by the sort field.
        Sort sort = Sort.by(Sort.Direction.ASC, "sort");
        List<ProcessGroupEntity> groups = processGroupRepository.findAll(sort);
        if (CollectionUtils.isEmpty(groups)) {
            Lists.newArrayList();
        }
        // The groups are copied through titanToolkitService, with HashSet and ArrayList as the
        // collection types and processTemplates as the white-list field. The copy is returned as a
        // new ArrayList.
        Collection<ProcessGroupEntity> collection = titanToolkitService.copyCollectionByWhiteList(
                groups,
                ProcessGroupEntity.class,
                ProcessGroupEntity.class,
                HashSet.class,
                ArrayList.class,
                "processTemplates"
        );
        return Lists.newArrayList(collection);
    }

    @Override
    public ProcessGroupEntity findById(String id) {
        // A blank id returns null without a query.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return processGroupRepository.findById(id).orElse(null);
    }

    protected void updateValidation(ProcessGroupEntity group) {
        Validate.notNull(group, "分组信息不能为空");
        Validate.notBlank(group.getId(), "更新分组时，主键ID不能为空");
        Validate.notBlank(group.getName(), "分组名称不能为空");
        Validate.notNull(group.getSort(), "排序信息不能为空");
        // Excludes the group's own id, so keeping the current name passes, while a name used by
        // another group in the same app fails.
        long count = processGroupRepository.countByNameAndExcludeIdAndProjectName(group.getName(), group.getId(), platformContext.getAppName());
        Validate.isTrue(count == 0, "分组名称重复！");
    }

    protected void createValidation(ProcessGroupEntity group) {
        Validate.notNull(group, "分组信息不能为空");
        // Create requires the id to be null, the opposite of update, which requires one.
        Validate.isTrue(group.getId() == null, "新增分组信息时，主键ID不能有值");
        Validate.notBlank(group.getName(), "分组名称不能为空");
        Validate.notNull(group.getSort(), "排序信息不能为空");
        long count = processGroupRepository.countByNameAndProjectName(group.getName(), platformContext.getAppName());
        Validate.isTrue(count == 0, "分组名称重复！");
    }
}
