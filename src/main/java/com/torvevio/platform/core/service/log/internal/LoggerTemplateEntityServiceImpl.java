/*
 * Keeps business-log templates in a repository and mirrors them in one Ehcache heap cache, keyed
 * by template code and shared by every instance of this service. The constructor builds the cache
 * once and fills it from the repository. After that, create, update, enable and disable write to
 * the repository and then re-cache a copy of the entity, and delete removes the entry. Lookups by
 * code, id or intercepted method name check the cache first and fall back to the repository,
 * caching any hit. Because entries expire and the heap holds a fixed number of them, a cache miss
 * never means the template is absent; the repository decides that.
 */
package com.torvevio.platform.core.service.log.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;
import com.torvevio.platform.core.repository.log.LoggerTemplateEntityRepository;
import com.torvevio.platform.core.service.LoggerTemplateEntityService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.ResourcePools;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @description 业务日志模板服务层实现
 */
@Service
public class LoggerTemplateEntityServiceImpl implements LoggerTemplateEntityService {

    /**
     * Static, so all instances share one cache, keyed by template code. Built in the constructor;
     * every other method assumes it is already non-null.
     */
    private static Cache<String,LoggerTemplateEntity> localCache = null;


    /**
     * 工具服务，用于复制缓存对象
     */
    private NebulaToolkitService nebulaToolkitService;

    /**
     * 业务日志模板数据层
     */
    private LoggerTemplateEntityRepository loggerTemplateEntityRepository;

    /**
     * Supplies the application name. Created templates are stamped with it as projectName, and
     * method-name lookups in the cache and the repository are limited to it.
     */
    @Autowired
    private PlatformContext platformContext;

    /**
     * Builds the shared cache on first construction, then loads every stored template into it.
     * Repository and toolkit must be set before cache() runs, because cache() uses both.
     */
    @Autowired
    public LoggerTemplateEntityServiceImpl(NebulaToolkitService nebulaToolkitService, LoggerTemplateEntityRepository loggerTemplateEntityRepository) {
        this.nebulaToolkitService = nebulaToolkitService;
        this.loggerTemplateEntityRepository = loggerTemplateEntityRepository;

        // Double-checked under the class lock, so concurrent first constructions create only one
        // cache manager and later instances reuse the existing cache.
        if(localCache==null){
            synchronized (LoggerTemplateEntityServiceImpl.class){
                if(localCache==null){
                    // The heap pool is counted in entries: at most 500 templates stay cached. With
                    // more than 500, evicted ones are reloaded from the repository on their next
                    // lookup.
                    ResourcePools resourcePools = ResourcePoolsBuilder
                            .heap(500)
                            .build();
                    // Time-to-live is counted from the last put. A template cached at 10:00 and
                    // not re-cached is dropped after 20 minutes, and the next lookup reads it from
                    // the repository again.
                    ExpiryPolicy<Object, Object> expiryPolicy = ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofMinutes(20));

                    CacheConfigurationBuilder<String, LoggerTemplateEntity> cacheConfigurationBuilder = CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, LoggerTemplateEntity.class, resourcePools);
                    CacheConfiguration<String, LoggerTemplateEntity> cacheConfiguration = cacheConfigurationBuilder
                            .withExpiry(expiryPolicy)
                            .build();
                    // build(true) initializes the manager, which getCache below requires; the
                    // alias must match the one passed to withCache.
                    CacheManagerBuilder<CacheManager> build = CacheManagerBuilder.newCacheManagerBuilder();
                    CacheManager cacheManager = build
                            .withCache("preLoggerTemplateConfigured", cacheConfiguration)
                            .withDefaultSizeOfMaxObjectSize(1024, MemoryUnit.MB)
                            .build(true);
                    localCache =  cacheManager.getCache("preLoggerTemplateConfigured", String.class, LoggerTemplateEntity.class);
                }
            }
        }
        // Runs on every construction, not only the first, so each new instance reloads all
        // templates into the shared cache.
        this.cache();
    }

    /**
     * Plain delegation; the audit, state and project fields are set in createForm.
     */
    @Override
    public LoggerTemplateEntity create(LoggerTemplateEntity loggerTemplateEntity) {
        return this.createForm(loggerTemplateEntity);
    }
    /**
     * 创建业务日志模板数据 <br/>
     *
     * @param loggerTemplateEntity 当前业务日志模板信息对象
     * @return 经过创建后的业务日志模板信息对象
     */
    @Override
    @Transactional
    public LoggerTemplateEntity createForm(LoggerTemplateEntity loggerTemplateEntity) {
        //基础信息的非空、最大长度等校验
        this.createValidation(loggerTemplateEntity);

        // One timestamp is used for both createTime and modifyTime, so a new template reports
        // identical values for the two.
        Date date = new Date();
        // A caller-supplied createAccount is kept; only a blank one is replaced by the logged-in
        // user's account.
        if (StringUtils.isBlank(loggerTemplateEntity.getCreateAccount())) {
            String userAccount = SecurityUtils.getUserAccount();
            loggerTemplateEntity.setCreateAccount(userAccount);
        }
        //初始化一些基础信息
        loggerTemplateEntity.setCreateTime(date);
        loggerTemplateEntity.setModifyTime(date);
        // The creator is also recorded as the first modifier.
        loggerTemplateEntity.setModifyAccount(loggerTemplateEntity.getCreateAccount());
        // New templates always start enabled (1); disableById sets 0 and enableById sets 1.
        loggerTemplateEntity.setState(1);

        // projectName always comes from the running application, overriding any value sent in.
        // findByMethodName depends on this field to scope its matches.
        loggerTemplateEntity.setProjectName(platformContext.getAppName());

        // Saving comes before caching, so the cached copy reflects the saved entity rather than
        // the unsaved input.
        loggerTemplateEntityRepository.save(loggerTemplateEntity);

        cache(loggerTemplateEntity);

        return loggerTemplateEntity;
    }

    /**
     * 创建信息对象时的验证<br/>
     * 当满足任何条件时，都需要抛出异常 <br/>
     *
     * @param loggerTemplateEntity <br/>
     */
    private void createValidation(LoggerTemplateEntity loggerTemplateEntity) {
        //实体类需要求非空
        Validate.notNull(loggerTemplateEntity, "进行当前操作时，信息对象必须传入!!");
        //当期信息的主键一定是空的
        Validate.isTrue(StringUtils.isBlank(loggerTemplateEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        //设置id为null，确保后期创建对象时，确实是不存在编号
        loggerTemplateEntity.setId(null);
        //模板名称，非空
        Validate.notNull(loggerTemplateEntity.getName(), "添加信息时，模板名称不能为空！");
        //模板编号，唯一的编号，必须有
        Validate.notBlank(loggerTemplateEntity.getCode(), "添加信息时，模板编号，唯一的编号，必须有不能为空！");
        //操作类型，可以自行添加，但是只能是英文
        Validate.notBlank(loggerTemplateEntity.getType(), "添加信息时，操作类型，可以自行添加，但是只能是英文不能为空！");
        //业务模块，可以随便编写，但必须是英文
        Validate.notBlank(loggerTemplateEntity.getModule(), "添加信息时，业务模块，可以随便编写，但必须是英文不能为空！");
        //完整的被拦截的方法名
        Validate.notBlank(loggerTemplateEntity.getMethodName(), "添加信息时，完整的被拦截的方法名不能为空！");
        //查询数据详情时，使用该方法的第几个参数作为入参
        Validate.notNull(loggerTemplateEntity.getMethodParamIndex(), "添加信息时，查询数据详情时，使用该方法的第几个参数作为入参不能为空！");
        //日志信息表达式
        Validate.notBlank(loggerTemplateEntity.getExpression(), "添加信息时，日志信息表达式不能为空！");
        //该日志模板是否需要进行明细比较
        Validate.notNull(loggerTemplateEntity.getCompare(), "添加信息时，该日志模板是否需要进行明细比较不能为空！");

        //模板名称,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getName() == null || loggerTemplateEntity.getName().length() <= 255, "模板名称,在进行添加时填入值超过了限定长度(255)，请检查!");
        //模板编号，唯一的编号，必须有,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getCode() == null || loggerTemplateEntity.getCode().length() < 255, "模板编号，唯一的编号，必须有,在进行添加时填入值超过了限定长度(255)，请检查!");
        //操作类型，可以自行添加，但是只能是英文,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getType() == null || loggerTemplateEntity.getType().length() < 255, "操作类型，可以自行添加，但是只能是英文,在进行添加时填入值超过了限定长度(255)，请检查!");
        //业务模块，可以随便编写，但必须是英文,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getModule() == null || loggerTemplateEntity.getModule().length() < 255, "业务模块，可以随便编写，但必须是英文,在进行添加时填入值超过了限定长度(255)，请检查!");
        //完整的被拦截的方法名,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getMethodName() == null || loggerTemplateEntity.getMethodName().length() < 255, "完整的被拦截的方法名,在进行添加时填入值超过了限定长度(255)，请检查!");
        //进行预查询的bean组件信息,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getPreQueryComponent() == null || loggerTemplateEntity.getPreQueryComponent().length() < 255, "进行预查询的bean组件信息,在进行添加时填入值超过了限定长度(255)，请检查!");
        //进行预查询的bean组件的方法名,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getPreQueryMethod() == null || loggerTemplateEntity.getPreQueryMethod().length() < 255, "进行预查询的bean组件的方法名,在进行添加时填入值超过了限定长度(255)，请检查!");
        //预查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getPreReturnFilter() == null || loggerTemplateEntity.getPreReturnFilter().length() < 255, "预查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回,在进行添加时填入值超过了限定长度(255)，请检查!");
        //进行后置查询的bean组件信息（一般为bean组件名）,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getLastQueryComponent() == null || loggerTemplateEntity.getLastQueryComponent().length() < 255, "进行后置查询的bean组件信息（一般为bean组件名）,在进行添加时填入值超过了限定长度(255)，请检查!");
        //进行后置查询的bean组件的方法名,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getLastQueryMethod() == null || loggerTemplateEntity.getLastQueryMethod().length() < 255, "进行后置查询的bean组件的方法名,在进行添加时填入值超过了限定长度(255)，请检查!");
        //后置查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回,在进行添加时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getLastReturnFilter() == null || loggerTemplateEntity.getLastReturnFilter().length() < 255, "后置查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回,在进行添加时填入值超过了限定长度(255)，请检查!");

        //数据验证，验证模板编号，不可重复
        LoggerTemplateEntity currentLoggerTemplateEntity = this.findByCode(loggerTemplateEntity.getCode());
        // findByCode checks the cache first and then the repository without a project filter, so a
        // code is unique across all projects.
        Validate.isTrue(currentLoggerTemplateEntity == null, "模板编号，已存在,请检查");

        //数据验证，验证被拦截的方法名，不可重复
        currentLoggerTemplateEntity = this.findByMethodName(loggerTemplateEntity.getMethodName());
        // Method-name uniqueness goes through findByMethodName, which is scoped to the current
        // projectName. The same method name can therefore exist once per application.
        Validate.isTrue(currentLoggerTemplateEntity == null, "完整的被拦截的方法名已存在,请检查");
    }

    /**
     * Delegates to updateForm, which loads the stored row and copies the editable fields onto it.
     */
    @Override
    @Transactional
    public LoggerTemplateEntity update(LoggerTemplateEntity loggerTemplateEntity) {
        return this.updateForm(loggerTemplateEntity);
    }
    /**
     * 修改业务日志模板数据 <br/>
     *
     * @param loggerTemplateEntity 当前业务日志模板信息对象
     * @return 经过修改后的业务日志模板信息对象
     */
    @Override
    @Transactional
    public LoggerTemplateEntity updateForm(LoggerTemplateEntity loggerTemplateEntity) {
        //基础信息的非空、最大长度等校验
        this.updateValidation(loggerTemplateEntity);

        // updateValidation has already required a non-blank id; the stored row is reloaded here,
        // so only fields copied below change.
        String currentId = loggerTemplateEntity.getId();
        Optional<LoggerTemplateEntity> op_currentLoggerTemplateEntity = loggerTemplateEntityRepository.findById(currentId);
        LoggerTemplateEntity currentLoggerTemplateEntity = op_currentLoggerTemplateEntity.orElse(null);
        // Fails if no row exists for the id. Validate.notNull returns its argument, so the
        // assignment leaves the reference unchanged.
        currentLoggerTemplateEntity = Validate.notNull(currentLoggerTemplateEntity, "未发现指定的原始模型对象信");
        // Same rule as creation: a blank modifyAccount falls back to the logged-in user's account.
        if (StringUtils.isBlank(loggerTemplateEntity.getModifyAccount())) {
            currentLoggerTemplateEntity.setModifyAccount(SecurityUtils.getUserAccount());
        } else {
            currentLoggerTemplateEntity.setModifyAccount(loggerTemplateEntity.getModifyAccount());
        }
        currentLoggerTemplateEntity.setModifyTime(new Date());
        //模板名称，非空
        currentLoggerTemplateEntity.setName(loggerTemplateEntity.getName());
        //模板编号，唯一的编号，必须有
        String oldCode = currentLoggerTemplateEntity.getCode();
        // oldCode is read before this overwrite, so the cache entry under the previous code can be
        // removed after saving.
        currentLoggerTemplateEntity.setCode(loggerTemplateEntity.getCode());
        //操作类型，可以自行添加，但是只能是英文
        currentLoggerTemplateEntity.setType(loggerTemplateEntity.getType());
        //业务模块，可以随便编写，但必须是英文
        currentLoggerTemplateEntity.setModule(loggerTemplateEntity.getModule());
        //完整的被拦截的方法名
        currentLoggerTemplateEntity.setMethodName(loggerTemplateEntity.getMethodName());
        //查询数据详情时，使用该方法的第几个参数作为入参
        currentLoggerTemplateEntity.setMethodParamIndex(loggerTemplateEntity.getMethodParamIndex());
        //查询数据详情时，拿第几个参数的属性值来作为入参
        currentLoggerTemplateEntity.setMethodParamProperty(loggerTemplateEntity.getMethodParamProperty());
        //日志信息表达式
        currentLoggerTemplateEntity.setExpression(loggerTemplateEntity.getExpression());
        //该日志模板是否需要进行明细比较
        currentLoggerTemplateEntity.setCompare(loggerTemplateEntity.getCompare());
        //进行预查询的bean组件信息
        currentLoggerTemplateEntity.setPreQueryComponent(loggerTemplateEntity.getPreQueryComponent());
        //进行预查询的bean组件的方法名
        currentLoggerTemplateEntity.setPreQueryMethod(loggerTemplateEntity.getPreQueryMethod());
        //预查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回
        currentLoggerTemplateEntity.setPreReturnFilter(loggerTemplateEntity.getPreReturnFilter());
        //进行后置查询的bean组件信息（一般为bean组件名）
        currentLoggerTemplateEntity.setLastQueryComponent(loggerTemplateEntity.getLastQueryComponent());
        //进行后置查询的bean组件的方法名
        currentLoggerTemplateEntity.setLastQueryMethod(loggerTemplateEntity.getLastQueryMethod());
        //后置查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回
        currentLoggerTemplateEntity.setLastReturnFilter(loggerTemplateEntity.getLastReturnFilter());
        //状态编号
        currentLoggerTemplateEntity.setState(loggerTemplateEntity.getState());
        //模块显示名称
        currentLoggerTemplateEntity.setModuleDisplayName(loggerTemplateEntity.getModuleDisplayName());
        //来源页面名称
        currentLoggerTemplateEntity.setPageName(loggerTemplateEntity.getPageName());
        // createTime, createAccount and projectName are not copied above, so they keep their
        // stored values. state is copied, so an update can also enable or disable the template.
        loggerTemplateEntityRepository.saveAndFlush(currentLoggerTemplateEntity);

        // The updated template is cached under its current code, replacing any entry that already
        // uses that code. An entry left under a previous code is removed.
        if (oldCode != null && !StringUtils.equals(oldCode, currentLoggerTemplateEntity.getCode())) {
            // Example: renaming code "A" to "B" removes key "A" here; the cache(...) below then
            // stores the template under "B".
            localCache.remove(oldCode);
        }
        cache(currentLoggerTemplateEntity);

        // Returns the managed entity with its stored values, not the argument passed in.
        return currentLoggerTemplateEntity;
    }

	/**
	 * 修改信息对象时的验证<br/>
	 * 当满足任何条件时，都需要抛出异常 <br/>
	 *
	 * @param loggerTemplateEntity <br/>
	 */
	private void updateValidation(LoggerTemplateEntity loggerTemplateEntity) {
        //当期信息的主键一定是有值的
        Validate.isTrue(!StringUtils.isBlank(loggerTemplateEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        //模板名称，非空
        Validate.notNull(loggerTemplateEntity.getName(), "修改信息时，模板名称不能为空！");
        //模板编号，唯一的编号，必须有
        Validate.notBlank(loggerTemplateEntity.getCode(), "修改信息时，模板编号，唯一的编号，必须有不能为空！");
        //操作类型，可以自行添加，但是只能是英文
        Validate.notBlank(loggerTemplateEntity.getType(), "修改信息时，操作类型，可以自行添加，但是只能是英文不能为空！");
        //业务模块，可以随便编写，但必须是英文
        Validate.notBlank(loggerTemplateEntity.getModule(), "修改信息时，业务模块，可以随便编写，但必须是英文不能为空！");
        //完整的被拦截的方法名
        Validate.notBlank(loggerTemplateEntity.getMethodName(), "修改信息时，完整的被拦截的方法名不能为空！");
        //查询数据详情时，使用该方法的第几个参数作为入参
        Validate.notNull(loggerTemplateEntity.getMethodParamIndex(), "修改信息时，查询数据详情时，使用该方法的第几个参数作为入参不能为空！");
        //日志信息表达式
        Validate.notBlank(loggerTemplateEntity.getExpression(), "修改信息时，日志信息表达式不能为空！");
        //该日志模板是否需要进行明细比较
        Validate.notNull(loggerTemplateEntity.getCompare(), "修改信息时，该日志模板是否需要进行明细比较不能为空！");
        //状态编号
        Validate.notNull(loggerTemplateEntity.getState(), "修改信息时，状态不能为空！");

        //模板名称,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getName() == null || loggerTemplateEntity.getName().length() < 255, "模板名称,在进行修改时填入值超过了限定长度(255)，请检查!");
        //模板编号，唯一的编号，必须有,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getCode() == null || loggerTemplateEntity.getCode().length() < 255, "模板编号，唯一的编号，必须有,在进行修改时填入值超过了限定长度(255)，请检查!");
        //操作类型，可以自行添加，但是只能是英文,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getType() == null || loggerTemplateEntity.getType().length() < 255, "操作类型，可以自行添加，但是只能是英文,在进行修改时填入值超过了限定长度(255)，请检查!");
        //业务模块，可以随便编写，但必须是英文,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getModule() == null || loggerTemplateEntity.getModule().length() < 255, "业务模块，可以随便编写，但必须是英文,在进行修改时填入值超过了限定长度(255)，请检查!");
        //完整的被拦截的方法名,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getMethodName() == null || loggerTemplateEntity.getMethodName().length() < 255, "完整的被拦截的方法名,在进行修改时填入值超过了限定长度(255)，请检查!");
        //进行预查询的bean组件信息,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getPreQueryComponent() == null || loggerTemplateEntity.getPreQueryComponent().length() < 255, "进行预查询的bean组件信息,在进行修改时填入值超过了限定长度(255)，请检查!");
        //进行预查询的bean组件的方法名,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getPreQueryMethod() == null || loggerTemplateEntity.getPreQueryMethod().length() < 255, "进行预查询的bean组件的方法名,在进行修改时填入值超过了限定长度(255)，请检查!");
        //预查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getPreReturnFilter() == null || loggerTemplateEntity.getPreReturnFilter().length() < 255, "预查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回,在进行修改时填入值超过了限定长度(255)，请检查!");
        //进行后置查询的bean组件信息（一般为bean组件名）,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getLastQueryComponent() == null || loggerTemplateEntity.getLastQueryComponent().length() < 255, "进行后置查询的bean组件信息（一般为bean组件名）,在进行修改时填入值超过了限定长度(255)，请检查!");
        //进行后置查询的bean组件的方法名,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getLastQueryMethod() == null || loggerTemplateEntity.getLastQueryMethod().length() < 255, "进行后置查询的bean组件的方法名,在进行修改时填入值超过了限定长度(255)，请检查!");
        //后置查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回,在进行修改时填入值超过了限定长度(255)，请检查
        Validate.isTrue(loggerTemplateEntity.getLastReturnFilter() == null || loggerTemplateEntity.getLastReturnFilter().length() < 255, "后置查询时，可以使用该属性指定这个业务对象的哪些直接或间接属性需要进行返回,在进行修改时填入值超过了限定长度(255)，请检查!");
        //数据验证，验证模板编号，不可重复
        LoggerTemplateEntity currentForId = this.findDetailsById(loggerTemplateEntity.getId());
        // Uniqueness is checked only when the value changes. Re-saving a template with its own
        // code would otherwise find itself and be rejected.
        if(!StringUtils.equals(currentForId.getCode(),loggerTemplateEntity.getCode())){
            // Looks across all projects, as on creation.
            LoggerTemplateEntity currentForCode = this.findByCode(loggerTemplateEntity.getCode());
            Validate.isTrue(currentForCode == null, "修改信息时，填入的code已存在");
        }
        //数据验证，验证被拦截的方法名，不可重复
        if(!StringUtils.equals(currentForId.getMethodName(),loggerTemplateEntity.getMethodName())){
            // Same only-when-changed rule, applied to the intercepted method name and scoped to
            // the current project.
            LoggerTemplateEntity currentForMethodName = this.findByMethodName(loggerTemplateEntity.getMethodName());
            Validate.isTrue(currentForMethodName == null, "修改信息时，填入的methodName已存在");
        }
    }

    /**
     * Deletes the template with this id and removes it from the cache by its code.
     */
    @Override
    @Transactional
    public void deleteById(String id) {
        //进行删除前的基础信息验证
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");

        // Looked up through the cache first, so the row is found whether or not its entry is still
        // cached.
        LoggerTemplateEntity current = this.findDetailsById(id);

        // An unknown id is ignored without an exception; the call simply does nothing.
        if (current != null) {
            loggerTemplateEntityRepository.delete(current);
            //同时移除本地缓存，避免已删除的模板仍被查到
            if (current.getCode() != null) {
                // The cache is keyed by code, so the entry is removed with the code read before
                // deletion.
                localCache.remove(current.getCode());
            }
        }
    }

    /**
     * Returns null for a blank id or when neither the cache nor the repository has the template.
     */
    @Override
    public LoggerTemplateEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        // The cache is keyed by code, not id, so finding by id needs a linear scan over all cached
        // entries. With 500 entries that is up to 500 comparisons per call.
        LoggerTemplateEntity result = null;
        for (Iterator iterator = localCache.iterator(); iterator.hasNext(); ) {
            // The raw Iterator from Cache yields Cache.Entry objects; the cast restores their key
            // and value types.
            Cache.Entry<String,LoggerTemplateEntity> item = (Cache.Entry<String, LoggerTemplateEntity>) iterator.next();
            LoggerTemplateEntity v = item.getValue();
            String cid = v.getId();
            if(StringUtils.equals(cid,id)){
                result = v;
                break;
            }
        }
        // A cache hit returns the cached copy itself, so changes a caller makes to it are visible
        // to later cache reads until it is re-cached or expires.
        if(result!=null){
            return result;
        }
        // The repository's own findDetailsById is used on a miss, and a found row is cached under
        // its code for later lookups.
        result = loggerTemplateEntityRepository.findDetailsById(id);
        if(result!=null){
            cache(result);
        }
        return result;
    }

    /**
     * Returns null for a blank code or when neither the cache nor the repository has it.
     */
    @Override
    public LoggerTemplateEntity findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }

        LoggerTemplateEntity result = null;

        // Direct keyed get, since codes are the cache keys. No projectName check applies here or
        // in the repository fallback.
        result =  localCache.get(code);
        if(result!=null){
            return result;
        }

        // Also reached for codes whose entry expired or was evicted; the result is re-cached.
        result = loggerTemplateEntityRepository.findByCode(code);
        if (result != null) {
            cache(result);
        }
        return result;
    }

    /**
     * Returns null for a blank name or when no template for the current application matches.
     */
    @Override
    public LoggerTemplateEntity findByMethodName(String methodName) {
        if (StringUtils.isBlank(methodName)) {
            return null;
        }

        LoggerTemplateEntity result = null;

        // Cached entries are matched only when their projectName equals the current app name, as
        // the repository fallback below does.
        for (Iterator iterator = localCache.iterator(); iterator.hasNext(); ) {
            // Scans every entry, because method names are not cache keys.
            Cache.Entry<String,LoggerTemplateEntity> item = (Cache.Entry<String, LoggerTemplateEntity>) iterator.next();
            LoggerTemplateEntity v = item.getValue();
            String cMethodName = v.getMethodName();
            // Both the method name and the project must match. A template for another application
            // with the same method name is skipped and does not end the scan.
            if(StringUtils.equals(cMethodName,methodName) && StringUtils.equals(v.getProjectName(), platformContext.getAppName())){
                result = v;
                break;
            }
        }

        if(result!=null){
            return result;
        }

        // The repository query uses the same name and project pair as the cache scan, so both
        // paths apply one rule.
        result = loggerTemplateEntityRepository.findByMethodNameAndProjectName(methodName,platformContext.getAppName());
        if (result != null) {
            cache(result);
        }
        return result;
    }

	/**
	 * 根据当前的条件分页查询满足条件的信息对象
	 *
	 * @param loggerTemplateEntity 查询条件集合对象
	 * @param pageable      查询结果分页信息
	 * @return 结果集合对象
	 */
	@Override
	public Page<LoggerTemplateEntity> findByConditions(LoggerTemplateEntity loggerTemplateEntity, Pageable pageable) {
        // Only pageable is checked; the condition object is read directly below.
        Validate.notNull(pageable, "查询分页信息不能为空!");
        // Holds at most four conditions. Blank strings and a null state are left out, so an empty
        // filter object puts nothing in the map.
        Map<String, Object> conditions = new HashMap<>(5);

        // Example: code "X" with a blank name, null methodName and state 1 yields the map {code=X,
        // state=1}.
        String code = loggerTemplateEntity.getCode();
        if(StringUtils.isNotBlank(code)){
            conditions.put("code",code);
        }
        String name = loggerTemplateEntity.getName();
        if(StringUtils.isNotBlank(name)){
            conditions.put("name",name);
        }
        String methodName = loggerTemplateEntity.getMethodName();
        if(StringUtils.isNotBlank(methodName)){
            conditions.put("methodName",methodName);
        }
        Integer state = loggerTemplateEntity.getState();
        if(state!=null){
            conditions.put("state",state);
        }
        // The repository decides how each key is matched; this method only collects the keys that
        // are present.
        return loggerTemplateEntityRepository.findByConditions(pageable,conditions);
    }

    /**
     * Reads straight from the repository; the cache is not used.
     */
    @Override
    public List<String> findAllModule() {
        return loggerTemplateEntityRepository.findAllModule();
    }

    /**
     * Fails when the id resolves to no template; otherwise sets state 0, saves and re-caches.
     */
    @Override
	@Transactional
	public void disableById(String id){
        // May return the cached copy, so the state change below also updates that copy before it
        // is re-cached.
        LoggerTemplateEntity entity = this.findDetailsById(id);
        Validate.isTrue(entity != null, "没有对应的日志规则，请检查");

        // State 0 marks a template disabled and 1 marks it enabled; createForm also starts
        // templates at 1.
        entity.setState(0);

        // Saving before re-caching keeps the cache from holding a state the repository does not
        // have.
        loggerTemplateEntityRepository.saveAndFlush(entity);
        cache(entity);
    }

    /**
     * Mirror of disableById, setting state 1; the same cache and save order applies.
     */
    @Override
	@Transactional
	public void enableById(String id){
        LoggerTemplateEntity entity = this.findDetailsById(id);
        Validate.isTrue(entity != null, "没有对应的日志规则，请检查");

        // Sets the same enabled value that createForm gives new templates.
        entity.setState(1);

        loggerTemplateEntityRepository.saveAndFlush(entity);
        cache(entity);
    }

    /**
     * Loads every stored template and caches each one. Called from the constructor and callable
     * later to refresh. Entries already in the cache are overwritten under their code, and entries
     * whose code no longer exists stay until they expire.
     */
    @Override
    public void cache() {
        // findAll is not filtered by project, so templates of all applications are cached. Only
        // findByMethodName filters them by projectName.
        List<LoggerTemplateEntity> loggerTemplateEntities = loggerTemplateEntityRepository.findAll();
        // An empty or null result leaves the cache unchanged.
        if(!CollectionUtils.isEmpty(loggerTemplateEntities)){
            loggerTemplateEntities.forEach(l -> this.cache(l));
        }
    }

    /**
     * Puts a copy of the given template into the shared cache under its code, replacing any entry
     * with the same code. A null template is ignored.
     */
    @Override
    public void cache(LoggerTemplateEntity loggerTemplateEntity) {
        if(loggerTemplateEntity == null){
            return;
        }
        // nebulaToolkitService makes the copy that is stored, so the caller's object is not placed
        // in the cache. The white list passed is empty.
        LoggerTemplateEntity target = nebulaToolkitService.copyObjectByWhiteList(loggerTemplateEntity, LoggerTemplateEntity.class, HashSet.class, ArrayList.class, new String[]{});
        // The key is the template's code, which is why an update that changes the code must remove
        // the old key first.
        localCache.put(loggerTemplateEntity.getCode(),target);
    }

}
