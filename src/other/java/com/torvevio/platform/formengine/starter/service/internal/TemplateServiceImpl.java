/*
 * Serves form-template reads and edits, copying loaded entities through the toolkit service's
 * white-list copy before returning them from the finders other than findByFormStyle.
 * findDetailsById builds the full tree: the template, its groups with their items, and its direct
 * items, each level with properties and relations ordered by index. update writes the basic fields
 * first, then the layouts, events and visibility, and last an operation log for the calling user.
 * updateDefaultVersion and updateStatusById guard each other: only an enabled template can become
 * the default, and a default template cannot be disabled.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateEventEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplateLayoutEntity;
import com.torvevio.platform.formengine.entity.TemplateOprtLogEntity;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.TemplateGroupRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateItemRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateRepository;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.TemplateEventService;
import com.torvevio.platform.formengine.starter.service.TemplateLayoutService;
import com.torvevio.platform.formengine.starter.service.TemplateOprtLogService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.TemplateVisibilityService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 表单模板服务接口实体
 *
 */
@Service("TemplateServiceImpl")
public class TemplateServiceImpl implements TemplateService {
    @Autowired
    private TemplateRepository templateRepository;
    @Autowired
    private TemplateGroupRepository templateGroupRepository;
    @Autowired
    private TemplateItemRepository templateItemRepository;
    @Autowired
    private TemplateEventService templateEventService;
    @Autowired
    private TemplateVisibilityService templateVisibilityService;
    @Autowired
    private TemplateLayoutService templateLayoutService;

    /**
     * Copies entities with only the property paths named in each call, so callers get new objects
     * rather than the repository's own.
     */
    @Autowired
    private KuiperToolkitService kuiperToolkitService;

    /**
     * Turns the principal's account name into a user id for the operation log written at the end
     * of update.
     */
    @Autowired
    private UserService userService;
    @Autowired
    private TemplateOprtLogService templateOprtLogService;

    /**
     * Returns null for a blank or unknown id; otherwise a copy with no extra property paths named,
     * unlike findDetailsById.
     */
    @Override
    public TemplateEntity findById(String id) {
        //验证参数信息
        if (StringUtils.isBlank(id)) {
            return null;
        }

        TemplateEntity currentTemplate = templateRepository.findOne(id);
        if (currentTemplate == null) {
            return null;
        }
        return kuiperToolkitService.copyObjectByWhiteList(currentTemplate, TemplateEntity.class, LinkedHashSet.class,
                LinkedList.class);
    }

    /**
     * Never returns null: a blank code or no match gives an empty list.
     */
    @Override
    public List<TemplateEntity> findByCode(String code) {
        //验证参数信息
        if (StringUtils.isBlank(code)) {
            return Lists.newArrayList();
        }
        List<TemplateEntity> templates = templateRepository.findByCode(code);
        if (templates == null || templates.isEmpty()) {
            return Lists.newArrayList();
        }
        Collection<TemplateEntity> resutls = kuiperToolkitService.copyCollectionByWhiteList(templates, TemplateEntity.class, TemplateEntity.class, LinkedHashSet.class,
                LinkedList.class);
        // The copied collection is wrapped in a LinkedList so its iteration order is kept.
        return new LinkedList(resutls);
    }

    /**
     * Loads the template, then its groups and direct items by parent template id, orders every
     * properties and relations set by index, attaches them, and returns one white-listed copy.
     */
    @Override
    public TemplateEntity findDetailsById(String id) {
        //验证参数信息
        if (StringUtils.isBlank(id)) {
            return null;
        }

        TemplateEntity currentTemplate = templateRepository.findDetailsById(id);
        if (currentTemplate == null) {
            return null;
        }
        //模板属性信息排序
        Set<TemplatePropertyEntity> properties = currentTemplate.getProperties();
        currentTemplate.setProperties(this.sortedProperties(properties));

        //模板关系信息排序
        Set<TemplateRelationEntity> relations = currentTemplate.getRelations();
        currentTemplate.setRelations(this.sortedRelations(relations));

        //模板组属性配置信息
        Set<TemplateGroupEntity> templateGroups = templateGroupRepository.findDetailsByParentTemplate(id);
        if (templateGroups != null) {
            for (TemplateGroupEntity templateGroup : templateGroups) {
                templateGroup.setProperties(this.sortedProperties(templateGroup.getProperties()));
                templateGroup.setRelations(this.sortedRelations(templateGroup.getRelations()));

                //查询对应的模板组下的模板项属性信息
                Set<TemplateItemEntity> templateItems = templateGroup.getItemRelations();
                if (templateItems != null) {
                    for (TemplateItemEntity templateItem : templateItems) {
                        templateItem.setProperties(this.sortedProperties(templateItem.getProperties()));
                        templateItem.setRelations(this.sortedRelations(templateItem.getRelations()));
                    }
                }
            }
        }
        // Set even when the query returned null, so the template then carries a null
        // groupRelations.
        currentTemplate.setGroupRelations(templateGroups);

        //模板项属性配置信息
        Set<TemplateItemEntity> templateItems = templateItemRepository.findDetailsByParentTemplate(id);
        if (templateItems != null) {
            for (TemplateItemEntity templateItem : templateItems) {
                templateItem.setProperties(this.sortedProperties(templateItem.getProperties()));
                templateItem.setRelations(this.sortedRelations(templateItem.getRelations()));
            }
        }
        currentTemplate.setItemRelations(templateItems);

        //返回最后的结果，此处也是一个深克隆复制
        TemplateEntity result = kuiperToolkitService.copyObjectByWhiteList(currentTemplate, TemplateEntity.class, LinkedHashSet.class,
                LinkedList.class,
                "properties", "relations", "creator", "groupRelations", "groupRelations.properties", "groupRelations.relations",
                "groupRelations.itemRelations", "groupRelations.itemRelations.properties", "groupRelations.itemRelations.relations",
                "itemRelations", "itemRelations.properties", "itemRelations.relations");
        return result;
    }

    /**
     * Unlike findByCode, a blank style returns null, and the repository result is returned without
     * a copy.
     */
    @Override
    public List<TemplateEntity> findByFormStyle(String formStyle) {
        //验证参数信息
        if (StringUtils.isBlank(formStyle)) {
            return null;
        }
        return this.templateRepository.findByFormStyle(formStyle);
    }

    /**
     * Returns null for null input; otherwise a LinkedHashSet in ascending getIndex order, so
     * properties with indexes 3, 1, 2 iterate as 1, 2, 3.
     */
    private Set<TemplatePropertyEntity> sortedProperties(Set<TemplatePropertyEntity> properties) {
        Set<TemplatePropertyEntity> currentProperties = null;
        if (properties != null) {
            //信息排序
            currentProperties = new LinkedHashSet<>();
            currentProperties.addAll(
                    properties.stream().sorted(Comparator.comparing(TemplatePropertyEntity::getIndex)).collect(Collectors.toList())
            );
        }
        return currentProperties;
    }

    /**
     * Same as sortedProperties for relations: null stays null, and the LinkedHashSet keeps the
     * ascending index order.
     */
    private Set<TemplateRelationEntity> sortedRelations(Set<TemplateRelationEntity> relations) {
        Set<TemplateRelationEntity> currentRelations = null;
        if (relations != null) {
            //信息排序
            currentRelations = new LinkedHashSet<>();
            currentRelations.addAll(
                    relations.stream().sorted(Comparator.comparing(TemplateRelationEntity::getIndex)).collect(Collectors.toList())
            );
        }
        return currentRelations;
    }


    /**
     * A null pageable becomes the first page of 50 rows; conditions go to the repository
     * unchanged.
     */
    @Override
    public Page<TemplateEntity> findByConditions(Map<String, Object> conditions, Pageable pageable) {
        if (pageable == null) {
            pageable = new PageRequest(0, 50);
        }

        return templateRepository.queryPage(pageable, conditions);
    }


    /**
     * Runs in one transaction: the entity must already exist, and any Validate failure after the
     * first save throws before the later steps run.
     */
    @Override
    @Transactional
    public TemplateEntity update(TemplateEntity template, Principal principal) {
        //验证必填属性
        Validate.notNull(template, "需要保存的表单模板信息必须传入!!");
        String templateId = template.getId();
        Validate.notBlank(templateId, "表单模板编号必须传入!!");

        TemplateEntity currentTemplate = templateRepository.findOne(templateId);
        Validate.notNull(currentTemplate, "未找到当前指定编号对应的模板信息!!");

        //首先修改基本信息
        currentTemplate.setCode(template.getCode());
        currentTemplate.setCversion(template.getCversion());
        currentTemplate.setDomain(template.getDomain());
        currentTemplate.setFormStyle(template.getFormStyle());
        currentTemplate.setName(template.getName());
        currentTemplate.setType(template.getType());
        templateRepository.save(currentTemplate);

        //保存template layout
        try {
            Object templateLayout = template.getTemplateLayout();
            Validate.notNull(templateLayout, "错误的表单模板布局信息，请检查!!");
            TemplateLayoutEntity currentLayout = templateLayoutService.save(templateId, 1, templateLayout);
            Validate.notNull(currentLayout, "错误的表单模板布局保存过程，请检查!!");

            Object mobileTemplateLayout = template.getMobileTemplateLayout();
            if (mobileTemplateLayout != null) {
                currentLayout = templateLayoutService.save(templateId, 2, mobileTemplateLayout);
                Validate.notNull(currentLayout, "错误的表单模板布局保存过程（移动端），请检查!!");
            }

            Object printTemplateLayout = template.getPrintTemplateLayout();
            if (printTemplateLayout != null) {
                currentLayout = templateLayoutService.save(templateId, 3, printTemplateLayout);
                Validate.notNull(currentLayout, "错误的表单模板布局保存过程（打印端），请检查!!");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        //然后更新事件信息
        Set<TemplateEventEntity> templateEvents = template.getEvent();
        List<TemplateEventEntity> events;
        if ( CollectionUtils.isEmpty(templateEvents)) {
            events = new  ArrayList<TemplateEventEntity>();
        } else {
            events = new ArrayList<TemplateEventEntity>(templateEvents);
        }
        this.templateEventService.save(templateId, events);

        //修改模板可见性信息
        Set<TemplateVisibilityEntity> templateVisibilities = template.getVisibility();
        if (templateVisibilities != null && !templateVisibilities.isEmpty()) {
            templateVisibilityService.save(currentTemplate, templateVisibilities);
        }

        //保存操作日志
        UserVo userVo = userService.findByAccount(principal.getName());
        Validate.notNull(userVo, "未获取到操作人员信息，请检查!!");
        Validate.isTrue(StringUtils.isNotBlank(userVo.getId()), "未能获取到操作人员id信息，请检查!!");
        UserEntity user = new UserEntity();
        user.setId(userVo.getId());
        TemplateOprtLogEntity log = new TemplateOprtLogEntity();
        log.setCreateTime(new Date());
        log.setOprtUser(user);
        log.setTemplate(currentTemplate);
        this.templateOprtLogService.create(log);

        // Returns the loaded entity itself, not a white-listed copy as the finders do.
        return currentTemplate;
    }

    /**
     * Requires a non-blank id, an existing template and tstatus 1. It then calls the repository by
     * code alone, and after that by code and version.
     */
    @Override
    @Transactional
    public void updateDefaultVersion(String templateId) {
        Validate.notBlank(templateId, "指定默认版本信息时,原始指定的templateId必须传入");
        TemplateEntity currentTemplate = templateRepository.findOne(templateId);
        Validate.notNull(currentTemplate, "未找到指定的模板信息，请检查!!");
        Validate.isTrue(currentTemplate.getTstatus() == 1, "当前指定模板的状态不正确，请检查（模板状态不能为禁用）!");
        templateRepository.updateDefaultVersion(currentTemplate.getCode());
        templateRepository.updateDefaultVersion(currentTemplate.getCode(), currentTemplate.getCversion());
    }

    @Override
    @Transactional
    public void updateStatusById(String templateId, Integer tstatus) {
        // A null tstatus throws NullPointerException on unboxing before this message can apply;
        // only 0 and 1 pass.
        Validate.isTrue(tstatus == 1 || tstatus == 0, "模板状态只能设定为1（正常）或者0（禁用）");
        Validate.notBlank(templateId, "指定默认版本信息时,原始指定的templateId必须传入");
        TemplateEntity currentTemplate = templateRepository.findOne(templateId);
        Validate.notNull(currentTemplate, "未找到指定的模板信息，请检查!!");
        // A default template may only be set to 1, while a non-default one may take 0 or 1. For
        // example, disabling a default version fails with a message naming the templateId.
        Validate.isTrue((currentTemplate.getDefaultVersion() && tstatus == 1) || !currentTemplate.getDefaultVersion(), "当前指定的模板[%s]为默认版本，其状态不允许被禁用.", templateId);

        currentTemplate.setTstatus(tstatus);
        templateRepository.save(currentTemplate);
    }

}
