/*
 * Maintains the interceptor entries attached to one data permission, and lists the interceptor
 * beans available in the Spring context. save validates the incoming set and diffs it by id
 * against what the repository holds for that permission. It then deletes, updates and creates, in
 * that order, inside one transaction. Both writing methods clear every entry of the dataAuth
 * cache, so cached permission data is rebuilt after any change. Rows written here are stamped with
 * the running application's name from PlatformContext.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthInterceptorEntity;
import com.torvevio.platform.core.interceptor.DataViewAuthInterceptor;
import com.torvevio.platform.core.repository.dauth.DataAuthInterceptorRepository;
import com.torvevio.platform.core.service.dauth.DataAuthInterceptorService;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("DataAuthInterceptorServiceImpl")
public class DataAuthInterceptorServiceImpl implements DataAuthInterceptorService {
    @Autowired
    private DataAuthInterceptorRepository dataAuthInterceptorRepository;

    @Autowired
    private DataAuthService dataAuthService;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private PlatformContext platformContext;

    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataAuth", allEntries = true)
    public Set<DataAuthInterceptorEntity> save(String authId, Set<DataAuthInterceptorEntity> interceptors) {
        // Validation runs before the permission lookup, so a blank id or a malformed entry fails
        // without touching the repository. A null or empty set passes and is treated below as an
        // empty input.
        saveValidation(authId, interceptors);
        DataAuthEntity auth = dataAuthService.findById(authId);
        Validate.notNull(auth, "未找到数据权限：%s", authId);
        if (interceptors == null) {
            interceptors = Sets.newHashSet();
        }
        // Incoming entries keyed by id. When two share an id the first one seen is kept, so toMap
        // does not throw on duplicate ids. The update loop reads its field values from this map.
        Map<String, DataAuthInterceptorEntity> interceptorsMap = interceptors.stream().collect(Collectors.toMap(DataAuthInterceptorEntity::getId, i -> i, (existing, replacement) -> existing));
        Set<DataAuthInterceptorEntity> dbInterceptors = dataAuthInterceptorRepository.findByAuth(auth);
        //对比传入数据与数据库中的数据，分出删除、修改、创建的集合
        Set<DataAuthInterceptorEntity> deletes = Sets.newHashSet();
        Set<DataAuthInterceptorEntity> updates = Sets.newHashSet();
        Set<DataAuthInterceptorEntity> creates = Sets.newHashSet();
        // The diff fills the three output sets that the loops below act on, matching incoming and
        // stored entries by id.
        nebulaToolkitService.collectionDiscrepancy(interceptors, dbInterceptors, DataAuthInterceptorEntity::getId, deletes, updates, creates);

        //删除
        for (DataAuthInterceptorEntity delete : deletes) {
            dataAuthInterceptorRepository.delete(delete);
        }
        //修改
        for (DataAuthInterceptorEntity update : updates) {
            // Only classType, interceptor and sort are copied from the incoming entry, so fields
            // such as the owning permission keep the values already on the updated entity.
            DataAuthInterceptorEntity interceptor = interceptorsMap.get(update.getId());
            update.setClassType(interceptor.getClassType());
            update.setInterceptor(interceptor.getInterceptor());
            update.setSort(interceptor.getSort());
            update.setProjectName(platformContext.getAppName());
            dataAuthInterceptorRepository.save(update);
        }
        //创建
        for (DataAuthInterceptorEntity create : creates) {
            // Clearing the id makes the repository insert a new row instead of using a
            // client-supplied id, and the entry is bound to the permission found above.
            create.setId(null);
            create.setDataAuth(auth);
            create.setProjectName(platformContext.getAppName());
            dataAuthInterceptorRepository.save(create);
        }
        // The result holds updated and created entries only; deleted ones are left out.
        updates.addAll(creates);
        return updates;
    }

    @Override
    public Set<DataAuthInterceptorEntity> findByAuthId(String authId) {
        if (StringUtils.isBlank(authId)) {
            return Sets.newHashSet();
        }
        // A transient entity carrying just the id is enough for the query by permission, so the
        // permission itself is never loaded.
        DataAuthEntity auth = new DataAuthEntity();
        auth.setId(authId);
        return dataAuthInterceptorRepository.findByAuth(auth);
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataAuth", allEntries = true)
    public void deleteByAuthId(String authId) {
        Validate.notBlank(authId, "权限ID不能为空");
        Set<DataAuthInterceptorEntity> interceptors = this.findByAuthId(authId);
        if (CollectionUtils.isEmpty(interceptors)) {
            return;
        }
        dataAuthInterceptorRepository.deleteAll(interceptors);
    }

    private void saveValidation(String authId, Set<DataAuthInterceptorEntity> interceptors) {
        Validate.notBlank(authId, "权限对象的ID不能为空");
        if (CollectionUtils.isEmpty(interceptors)) {
            return;
        }
        Set<String> interceptorSet = Sets.newHashSet();
        for (DataAuthInterceptorEntity interceptor : interceptors) {
            Validate.notNull(interceptor, "保存对象不能为空！！");
            Validate.notBlank(interceptor.getInterceptor(), "拦截器不能为空！！");
            Validate.notNull(interceptor.getClassType(), "拦截器类类型不能为空");
            Validate.notNull(interceptor.getSort(), "排序字段不能为空");
            // Set.add returns false on a repeat, so two entries naming the same interceptor in one
            // call are rejected even if their ids differ.
            Validate.isTrue(interceptorSet.add(interceptor.getInterceptor()), "重复的拦截器：%s", interceptor.getInterceptor());
        }
    }

    @Override
    public List<String> findAll() {
        // Names of every bean assignable to DataViewAuthInterceptor. An empty array yields a fresh
        // empty list.
        String[] result = applicationContext.getBeanNamesForType(DataViewAuthInterceptor.class);
        if (result.length <= 0) {
            return Lists.newArrayList();
        }
        return Arrays.asList(result);
    }
}
