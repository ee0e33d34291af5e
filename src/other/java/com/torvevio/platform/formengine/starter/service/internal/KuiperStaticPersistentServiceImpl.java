/*
 * Reads persistence metadata (classes, properties and relations) from the services held by an
 * injected SaturnContext. Each method fetches the matching service from the context on every call
 * and delegates to it, except the two that filter. "Main" classes are those with a property named
 * formInstanceId. findByConditions narrows that set by simple class name and pages it in memory.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.starter.service.KuiperStaticPersistentService;
import com.torvevio.platform.saturn.context.SaturnContext;
import com.torvevio.platform.saturn.context.service.PersistentClassService;
import com.torvevio.platform.saturn.context.service.PersistentPropertyService;
import com.torvevio.platform.saturn.context.service.PersistentRelationService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.gradle.internal.impldep.com.google.common.collect.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * StaticPersistentService服务接口实现
 * </p>
 *
 */
@Service("KuiperStaticPersistentServiceImpl")
public class KuiperStaticPersistentServiceImpl implements KuiperStaticPersistentService {

    /** 加入SaturnContext对象 */
    @Autowired
    private SaturnContext saturnContext;

    @Override
    public List<PersistentClass> findAllPersistentClasses() {
        PersistentClassService persistentClassService = saturnContext.getPersistentClassService();
        return persistentClassService.queryAllClasses();
    }

    /**
     * Returns null, not an empty list, when no classes exist. Otherwise it keeps only classes with
     * a property named exactly formInstanceId, so a class with no properties is dropped. For
     * example, classes Order (id, formInstanceId) and Item (id) yield only Order.
     */
    @Override
    public List<PersistentClass> findAllMainPersistentClasses() {
        PersistentClassService persistentClassService = saturnContext.getPersistentClassService();
        List<PersistentClass> persistentClasses = persistentClassService.queryAllClasses();
        if (persistentClasses == null || persistentClasses.isEmpty()) {
            return null;
        }
        persistentClasses = persistentClasses.stream().filter(item -> {
             List<PersistentProperty> persistentProperties = item.getProperties();
             if (persistentProperties == null || persistentProperties.isEmpty()) {
                 return false;
             }
             for (PersistentProperty persistentProperty : persistentProperties) {
                 if (StringUtils.equals(persistentProperty.getPropertyName(), "formInstanceId")) {
                     return true;
                 }
             }
            return false;
        }).collect(Collectors.toList());
        return persistentClasses;
    }

    @Override
    public PersistentClass findByPersistentClass(String className) {
        PersistentClassService persistentClassService = saturnContext.getPersistentClassService();
        return persistentClassService.queryByClassName(className);
    }

    @Override
    public PersistentProperty findPkPropertyByClass(String className) {
        PersistentPropertyService persistentPropertyService = saturnContext.getPersistentPropertyService();
        PersistentProperty pkProperty = persistentPropertyService.findPrimaryKey(className);
        return pkProperty;
    }

    @Override
    public PersistentRelation findByTargetPropertyName(String className, String propertyName) {
        PersistentRelationService persistentRelationService = saturnContext.getPersistentRelationService();
        PersistentRelation persistentRelation = persistentRelationService.findByTargetPropertyName(className, propertyName);
        return persistentRelation;
    }

    /**
     * Matching on simple class name is exact and case-sensitive, and a blank name keeps every main
     * class. A null result from findAllMainPersistentClasses is replaced by an empty list, so the
     * slicing below returns an empty page.
     */
    @Override
    public Page<PersistentClass> findByConditions(
        String simpleClassName, Pageable pageable) {
        List<PersistentClass> lists = this.findAllMainPersistentClasses();
        if (!CollectionUtils.isEmpty(lists) && StringUtils.isNotBlank(simpleClassName)) {
            lists = lists.stream().filter(e -> {
                return StringUtils.equals(e.getSimpleClassName(), simpleClassName);
            }).collect(Collectors.toList());
        }
        if (lists == null) {
            lists = Lists.newArrayList();
        }
        // The filtered list is sliced by pageable and the total is its size. For example, 120
        // matches with a page size of 50 give content of 50 for the first page and a total of 120.
        int start = (int) Math.min(pageable.getOffset(), (long) lists.size());
        // Both bounds are clamped to the list size so subList never runs past the end. Offset 100
        // with page size 50 over 120 items gives 100 to 120 (20 items), and offset 150 gives 120
        // to 120, an empty page.
        int end = (int) Math.min((long) start + pageable.getPageSize(), (long) lists.size());
        Page<PersistentClass> page = new PageImpl<>(lists.subList(start, end), pageable, Long.valueOf(Integer.valueOf(lists.size()).longValue()));
        return page;
    }

}
