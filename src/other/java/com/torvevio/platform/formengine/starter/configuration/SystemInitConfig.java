/*
 * Seeds and reconciles the form engine's database once at Spring Boot startup. It creates menu
 * competences, the ADMIN and BASEROLE roles and an admin account, and adds a competence for every
 * request mapping that is not yet stored. It then binds the base role to a fixed set of endpoints,
 * rebuilds the catalogue of exposed service methods, and syncs the table list of each data source.
 * run executes the steps in a fixed order while holding the Redis mutex "_starting", and later
 * steps read rows written by earlier ones: initAdmin looks up the ADMIN role, and
 * initBaseRoleCompetence finds endpoint competences by resource. The service method scan collects
 * the interfaces of @KuiperService beans by reflection, reads @KuiperServiceMethod methods from
 * them through Javassist, and classifies each parameter and return type into
 * ServicableMethodEntity rows.
 */
package com.torvevio.platform.formengine.starter.configuration;

import com.torvevio.platform.formengine.entity.CompetenceEntity;
import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.entity.DataSourceTableEntity;
import com.torvevio.platform.formengine.entity.RoleEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodPropertyEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.annotations.KuiperService;
import com.torvevio.platform.formengine.starter.annotations.KuiperServiceMethod;
import com.torvevio.platform.formengine.starter.annotations.ServiceMethodParam;
import com.torvevio.platform.formengine.starter.common.constant.ParamClassTypeConst;
import com.torvevio.platform.formengine.starter.common.constant.UnBusinessTableConst;
import com.torvevio.platform.formengine.starter.common.enums.DataSourceTableType;
import com.torvevio.platform.formengine.starter.repository.CompetenceRepository;
import com.torvevio.platform.formengine.starter.repository.DataSourceTableRepository;
import com.torvevio.platform.formengine.starter.repository.RoleRepository;
import com.torvevio.platform.formengine.starter.repository.UserRepository;
import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.formengine.starter.service.DataSourceTableService;
import com.torvevio.platform.formengine.starter.service.KuiperStaticPersistentService;
import com.torvevio.platform.formengine.starter.service.ServicableMethodService;
import com.torvevio.platform.formengine.starter.service.dataview.DataSourceService;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;
import com.torvevio.platform.formengine.starter.service.redis.RedisMutexService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.spring.session.RedissonSessionRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.SpringProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * spring启动时初始化动作<br/>
 */
@Component("systemInitConfig")
public class SystemInitConfig implements CommandLineRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInitConfig.class);
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private UserRepository userRepository;
    /**
     * Source of every live request mapping; initFrameworkEndpoint turns each path and method pair
     * it reports into a competence row.
     */
    @Autowired
    private RequestMappingHandlerMapping frameworkEndpointHandler;
    @Autowired
    private CompetenceRepository competenceRepository;
    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private KuiperStaticPersistentService kuiperStaticPersistentService;
    /**
     * Clears and persists the service method catalogue; a full delete precedes each startup scan.
     */
    @Autowired
    private ServicableMethodService kuiperServiceMethodService;
    /**
     * Holds the "_starting" lock for the whole of run.
     */
    @Autowired
    private RedisMutexService redisMutexService;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private DataSourceTableRepository dataSourceTableRepository;
    @Autowired
    private DataSourceTableService dataSourceTableService;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private RedissonSessionRepository redissonSessionRepository;
    /**
     * Default session lifetime passed to the Redisson session repository; it is 1800 when the
     * property is absent.
     */
    @Value("${server.session.timeout:1800}")
    private Integer invalidTime;
    /**
     * Shared Javassist class pool used to resolve interfaces, parameter types and return types by
     * their class names.
     */
    private ClassPool pool = ClassPool.getDefault();

    @Override
    @Transactional
    public void run(String... args) throws Exception {
        try {
            // The lock is taken before any step runs, and the finally block releases it even when
            // a step throws; the exception then propagates out of run.
            redisMutexService.lock("_starting");

            // The session timeout is applied first and does not depend on any database step.
            initMaxSessionInvalidTime();
            // 菜单权限数据初始化
            initMenuCompetences();
            // 初始化角色
            initRole();
            // 初始化admin账户及账户与角色关系
            initAdmin();
            // 初始化动态数据源
            initDynamicDataSource();
            // 初始化权限表
            initFrameworkEndpoint();
            // 初始化用户基础角色的菜单权限
            initBaseRoleCompetence();
            // 初始化可访问的服务方法和相关属性
            initServicableMethod();
            // 初始化数据源的表清单
            initDataSourceTable();
        } finally {
            redisMutexService.unlock("_starting");
        }
    }

    /**
     * Inserts the built-in menu tree, keyed by display comment: a row is created only when no
     * competence with the same comment exists, so re-running never duplicates rows and never
     * overwrites edits to existing ones.
     */
    private void initMenuCompetences() {
        // Each array holds, in order: comment, icon, methods, resource, sortIndex, tstatus,
        // viewItem and the parent's comment; the numeric columns are parsed with Integer.valueOf
        // when saved.
        List<String[]> competences = new ArrayList<>();
        // 初始权限菜单，创建了初始数据。
        // 如果用户加入了新的权限菜单，则在这里添加。
        /*String[]数组的每个元素为： comment:名称; icon:图标样式; methods:访问样式; resource:跳转地址;
           sortIndex：排序索引; tstatus：状态; viewItem：是否为页面的菜单项; parent:父级权限的名称，作为父子级映射参照*/

        competences.add(new String[]{"首页", "home", "get", "/", "1", "1", "1", ""});
        // 用户与权限下的菜单信息
        competences.add(new String[]{"用户与权限", "solution", "get", "/", "2", "1", "1", ""});
        // 功能与角色下的菜单信息
        competences.add(new String[]{"功能与角色", "appstore", "get", "/", "3", "1", "1", ""});
        // 大类表单配置
        competences.add(new String[]{"表单模板管理", "idcard", "get", "/template", "4", "1", "1", ""});
        // 大类表单中的子类表单信息
        competences.add(new String[]{"表单实例管理", "profile", "get", "/instance", "5", "1", "1", ""});
        // Top-level rows have an empty parent column and single-digit sort indexes; their children
        // use two-digit indexes starting with the parent's digit, for example 21 to 25 under index
        // 2.
        competences.add(new String[]{"表单样式管理", "skin", "get", "/styles", "6", "1", "1", ""});
        competences.add(new String[]{"数据字典管理", "read", "get", "/enum", "7", "1", "1", ""});
        competences.add(new String[]{"数据视图", "database", "get", "/", "8", "1", "1", ""});
        competences.add(new String[]{"流程管理", "cluster", "get", "/", "9", "1", "1", ""});
        // A child names its parent by comment in the last column, and the parent must appear
        // earlier in this list, because the lookup only sees rows that have already been saved.
        competences.add(new String[]{"账户管理", "", "get", "/accountManagement", "21", "1", "1", "用户与权限"});
        competences.add(new String[]{"角色管理", "", "get", "/roleManagement", "22", "1", "1", "用户与权限"});
        competences.add(new String[]{"岗位管理", "", "get", "/positionManagement", "23", "1", "1", "用户与权限"});
        competences.add(new String[]{"用户组管理", "", "get", "/usersGroupManagement", "24", "1", "1", "用户与权限"});
        competences.add(new String[]{"组织机构管理", "", "get", "/organizationManagement", "25", "1", "1", "用户与权限"});
        competences.add(new String[]{"功能菜单权限管理", "", "get", "/menuAuthorityManage", "31", "1", "1", "功能与角色"});
        competences.add(new String[]{"功能按钮权限管理", "", "get", "/buttonAuthorityManage", "32", "1", "1", "功能与角色"});
        competences.add(new String[]{"数据源管理", "", "get", "/datasourcemanage", "81", "1", "1", "数据视图"});
        competences.add(new String[]{"数据视图管理", "", "get", "/dataviewsourcemanage", "82", "1", "1", "数据视图"});
        competences.add(new String[]{"流程编辑", "", "get", "/flowcontrol?www.engine.com/activiti/processMainController.do", "91", "1", "1", "流程管理"});
        competences.add(new String[]{"测试发起流程", "", "get", "/flowcontrol?www.engine.com/activiti/processRestController/goTestStartProcess", "92", "1", "1", "流程管理"});
        competences.add(new String[]{"我的待办", "", "get", "/flowcontrol?www.engine.com/activiti/taskController/goMyTaskMain", "93", "1", "1", "流程管理"});
        competences.add(new String[]{"我的已办", "", "get", "/flowcontrol?www.engine.com/activiti/processOptRecordController/goMyDoTaskMain", "94", "1", "1", "流程管理"});
        competences.add(new String[]{"我的已发", "", "get", "/flowcontrol?www.engine.com/activiti/actBaseController", "95", "1", "1", "流程管理"});
        competences.add(new String[]{"按钮权限配置", "", "get", "/flowcontrol?www.engine.com/activiti/funcAuthController/goTaProcessFuncAuthMain", "96", "1", "1", "流程管理"});
        competences.add(new String[]{"监听器维护", "", "get", "/flowcontrol?www.engine.com/activiti/listenerController", "97", "1", "1", "流程管理"});
        competences.add(new String[]{"监听器挂载", "", "get", "/flowcontrol?www.engine.com/activiti/listenerController/goTaListenerExtMain", "98", "1", "1", "流程管理"});

        for (String[] row : competences) {
            // Re-reading all rows on every iteration makes a parent saved by saveAndFlush earlier
            // in this loop visible to its children.
            List<CompetenceEntity> all = this.competenceRepository.findAll();
            List<CompetenceEntity> sameComment = all.stream().filter((o) -> {
                // The comparison calls equals on the stored comment, so every stored competence is
                // expected to have a non-null comment.
                return o.getComment().equals(row[0]);
            }).collect(Collectors.toList());
            // An existing row with this comment means the entry is already seeded, and it is left
            // as it is.
            if (null == sameComment || sameComment.size() == 0) {
                CompetenceEntity c = new CompetenceEntity();
                // A null id marks the entity as new, so saveAndFlush inserts it.
                c.setId(null);
                c.setComment(row[0]);
                c.setIcon(row[1]);
                c.setMethods(row[2]);
                c.setResource(row[3]);
                c.setSortIndex(Integer.valueOf(row[4]));
                c.setTstatus(Integer.valueOf(row[5]));
                c.setViewItem(Integer.valueOf(row[6]));
                // The parent is resolved only when the last column is non-empty; if no stored row
                // carries that comment, the child is saved without a parent.
                if (!StringUtils.isEmpty(row[7])) {
                    List<CompetenceEntity> parrents = all.stream().filter((o1) -> {
                        return o1.getComment().equals(row[7]);
                    }).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(parrents)) {
                        // When several rows share the parent's comment, the first one returned by
                        // findAll is used.
                        c.setParent(parrents.get(0));
                    }
                }

                c.setCreateDate(new Date());
                c.setModifyDate(new Date());
                this.competenceRepository.saveAndFlush(c);
            }
        }
    }

    /**
     * Creates the ADMIN and BASEROLE roles by name if they are missing; only BASEROLE also gets a
     * roleCode, and both are saved with tstatus 1 and isDeny true.
     */
    private void initRole() {
        // Looking up by roleName makes this idempotent across restarts.
        if (this.roleRepository.findByRoleName("ADMIN") == null) {
            RoleEntity role = new RoleEntity();
            role.setComment("管理员角色");
            role.setCreateDate(new Date());
            role.setRoleName("ADMIN");
            role.setTstatus(1);
            role.setIsDeny(true);
            this.roleRepository.saveAndFlush(role);
        }

        if (this.roleRepository.findByRoleName("BASEROLE") == null) {
            RoleEntity role = new RoleEntity();
            role.setComment("用户基础角色");
            role.setCreateDate(new Date());
            role.setRoleName("BASEROLE");
            role.setRoleCode("BASEROLE");
            role.setTstatus(1);
            role.setIsDeny(true);
            this.roleRepository.saveAndFlush(role);
        }

    }

    /**
     * Binds BASEROLE to a fixed list of endpoint competences, but only while the role has no
     * bindings yet, so paths added to the list later are not bound on a database that was seeded
     * before.
     */
    private void initBaseRoleCompetence() {
        RoleEntity baserole = this.roleRepository.findByRoleName("BASEROLE");
        // Validate.notNull throws a NullPointerException with this message, which aborts startup;
        // initRole normally guarantees the role exists.
        Validate.notNull(baserole, "初始化用户基础角色时未找到基础角色!");
        // Any existing binding for the role, even one made by hand, counts and causes the whole
        // method to return.
        int count = roleRepository.countByRoleId(baserole.getId());
        if (count > 0) {
            return;
        }
        // These paths must equal the pattern strings stored as resources by initFrameworkEndpoint,
        // which runs just before this method; a path with no matching competence is silently
        // skipped.
        ArrayList<String> resources = new ArrayList<>();
        resources.add("/v1/formengine/login");
        resources.add("/v1/formengine/competences/findByCurrentUser");
        resources.add("/v1/formengine/roles/findByUserId");
        resources.add("/v1/formengine/competences/findByRoleNamesAndStatus");
        resources.add("/v1/formengine/users");
        resources.add("/v1/formengine/templates/findByConditions");
        resources.add("/v1/formengine/templateEvents/findByTemplateId");
        resources.add("/v1/formengine/templatevisibilities/findDetailsByTemplateId");
        resources.add("/v1/formengine/templates/findById");
        resources.add("/v1/formengine/templateLayouts/findDetailsByTemplateId");
        resources.add("/v1/formengine/servicableMethods/findByConditions");
        resources.add("/v1/formengine/static/findByPersistentClass");
        resources.add("/v1/dataViewFields/findByDataView");
        resources.add("/v1/formengine/instances/findByConditions");
        resources.add("/v1/formengine/activities/findById");
        resources.add("/v1/formengine/proxy/servicableMethodInvoke");
        resources.add("/v1/formengine/templateStyles/findContentByCode");
        resources.add("/v1/formengine/competences/findByUrlResource");
        for (String resource : resources) {
            // One path can map to several competences, for example one per HTTP method, and each
            // of them is bound to the role.
            List<CompetenceEntity> competenceEntities = this.competenceRepository.findByResource(resource);
            if (!CollectionUtils.isEmpty(competenceEntities)) {
                List<String> ids = competenceEntities.stream().map(p -> p.getId()).collect(Collectors.toList());
                for (String id : ids) {
                    this.competenceRepository.bindCompetence(baserole.getId(), id);
                }
            }
        }

    }

    /**
     * Creates the admin account only if no account named admin exists, and binds it to ADMIN at
     * that moment; an existing admin account is never changed or rebound.
     */
    private void initAdmin() {
        UserEntity admin = this.userRepository.findByAccount("admin");
        if (admin == null) {
            admin = new UserEntity();
            admin.setAccount("admin");
            admin.setGender(0);
            // The password is stored only in the form produced by the injected PasswordEncoder.
            admin.setPassword(passwordEncoder.encode("12345678"));
            admin.setPhone("13000000000");
            admin.setIdcard("123456789123456789");
            admin.setUserName("后台超级管理员");
            admin.setUseStatus(1);
            // The user is saved and flushed before the role binding so that the user row already
            // exists when bindUser references it.
            userRepository.saveAndFlush(admin);
            // Depends on initRole having created ADMIN earlier in run.
            RoleEntity adminRole = roleRepository.findByRoleName("ADMIN");
            this.roleRepository.bindUser(admin.getId(), adminRole.getId());
        }
    }

    private void initDynamicDataSource() {
        // Delegates all dynamic data source set-up to the manager, before endpoints, service
        // methods and table lists are processed.
        this.dynamicDataSourceManager.init();
    }

    /**
     * Adds a competence for each request mapping that has no stored competence with the same
     * resource and methods; stored competences whose mapping no longer exists are left untouched.
     */
    private void initFrameworkEndpoint() {
        LOGGER.info("正在检测和调整requestMapping和数据库中Competence的对应关系======");
        Map<RequestMappingInfo, HandlerMethod> pathMapping = this.frameworkEndpointHandler.getHandlerMethods();
        // Each key has the form pattern+METHODS, for example "/v1/users/{id}+GET", or
        // "/v1/users+GET|POST" for a mapping that lists two methods.
        Set<String> currentRequstUrls = Sets.newHashSet();
        // 为保证每个资源拥有唯一的资源路径，此处以请求路径和请求方式拼接为唯一键值
        Set<RequestMappingInfo> requestMappings = pathMapping.keySet();
        for (RequestMappingInfo requestMappingInfo : requestMappings) {
            Set<RequestMethod> requestMethods = requestMappingInfo.getMethodsCondition().getMethods();
            Set<String> patterns = requestMappingInfo.getPatternsCondition().getPatterns();
            // RequestMethod values become their enum names such as GET, and the comparison with
            // stored rows below is case-sensitive.
            String[] methodValues = requestMethods.stream().map(Object::toString).collect(Collectors.toList()).toArray(new String[0]);
            // A mapping that declares no HTTP method contributes no key and therefore never gets a
            // competence.
            if (methodValues != null && methodValues.length > 0) {
                patterns.forEach(
                        item -> {
                            // A mapping with several patterns yields one key per pattern, each
                            // carrying the same joined method list.
                            currentRequstUrls.add(
                                    item + "+"
                                            + StringUtils.join(methodValues, "|"));
                        }
                );
            }
        }
        List<CompetenceEntity> dbCompetenes = this.competenceRepository.findAll();
        Set<String> dbRequstUrls = null;
        if (dbCompetenes != null) {
            // Stored rows are keyed the same way from resource and methods, so a row matches a
            // mapping only when both strings agree exactly.
            dbRequstUrls = dbCompetenes
                    .stream()
                    .map(
                            (item) -> {
                                return item.getResource() + "+" + item.getMethods();
                            }
                    )
                    .collect(Collectors.toSet());
        } else {
            dbRequstUrls = Sets.newHashSet();
        }
        // Sets.difference returns a live view of the mapping keys that are absent from the
        // database; neither underlying set is modified afterwards.
        Sets.SetView<String> difference =
                Sets.difference(currentRequstUrls, dbRequstUrls);
        // Matches a path variable such as {id} in a URL pattern.
        Pattern pattern = Pattern.compile("\\{[\\w]+\\}");
        if (difference != null) {
            List<CompetenceEntity> newCompetences =
                    difference
                            .stream()
                            .map(
                                    (item) -> {
                                        // The key is split on the plus sign, so the URL part is
                                        // everything before the first plus and the method part is
                                        // the next segment.
                                        String[] urlAndMethod = item.split("\\+");
                                        String url = urlAndMethod[0];
                                        String method = urlAndMethod[1];
                                        CompetenceEntity currentCompetence = new CompetenceEntity();
                                        // The URL doubles as the display comment and the resource
                                        // of the new competence.
                                        currentCompetence.setComment(url);
                                        currentCompetence.setMethods(method);
                                        currentCompetence.setResource(url);
                                        // Sort index 100 and viewItem 0 place generated entries
                                        // after the seeded menu rows and keep them out of the
                                        // menu.
                                        currentCompetence.setSortIndex(100);
                                        currentCompetence.setViewItem(0);
                                        // 表达式中包含动态参数，表明该URI需要进行字符串的提取
                                        if (pattern.matcher(url).find()) {
                                            // For example "/v1/users/{id}" contains {id} and gets
                                            // extractUri 1, while "/v1/users" gets 0.
                                            currentCompetence.setExtractUri(1);
                                        } else {
                                            currentCompetence.setExtractUri(0);
                                        }
                                        return currentCompetence;
                                    })
                            .collect(Collectors.toList());
            if (newCompetences != null && !newCompetences.isEmpty()) {
                // All new competences are saved in a single call.
                this.competenceRepository.save(newCompetences);
            }
        }
    }

    /**
     * 初始化当前系统中可用的服务方法和相关信息
     */
    private void initServicableMethod() throws Exception {
        // The catalogue is rebuilt from scratch: annotated interface methods are collected from
        // every @KuiperService bean, then each one is validated, described as a
        // ServicableMethodEntity with its parameter and return type rows, and persisted one by
        // one.
        LOGGER.info("启动器正在进行初始化服务方法扫描.......");
        // Beans are found by the KuiperService annotation; their interfaces, not the bean classes,
        // supply the method definitions.
        Map<String, Object> beanMapping = applicationContext.getBeansWithAnnotation(KuiperService.class);
        Collection<Object> mappingAnnotations = beanMapping.values();
        //每次启动时，先删除所有的服务方法信息及其相关属性
        this.kuiperServiceMethodService.deleteKuiperServiceMethodAndProperties();

        // The delete has already run, so when no bean is found the catalogue stays empty after
        // startup.
        if (CollectionUtils.isEmpty(mappingAnnotations)) {
            LOGGER.info("启动器结束初始化服务方法扫描.......警告：未能发现任何服务方法信息!!");
            return;
        }

        final ArrayList<CtMethod> kuiperServiceMethods = new ArrayList<>();
        for (Object mappingAnnotationItem : mappingAnnotations) {
            // The runtime class may be a Spring CGLIB proxy; recursionFindInterface unwraps it to
            // the real class before collecting interfaces.
            final Class<?> targetClass = mappingAnnotationItem.getClass();
            final Set<Class<?>> currentInterfaces = new LinkedHashSet<>();
            this.recursionFindInterface(targetClass, currentInterfaces);
            // 未找到任何接口时跳过
            if (currentInterfaces.isEmpty()) {
                // A bean whose class resolves to no interface exposes no methods.
                continue;
            }
            final List<CtClass> implInterfaceClasses = new LinkedList<>();
            for (Class<?> currentInterfaceItem : currentInterfaces) {
                // Interfaces are looked up by name in the Javassist pool, so the annotations read
                // below are those declared on interface methods, not on implementations.
                implInterfaceClasses.add(pool.getCtClass(currentInterfaceItem.getName()));
            }
            // getDeclaredMethods returns only the methods declared on each interface itself;
            // super-interfaces are already in the set and contribute their own methods. An
            // interface implemented by two @KuiperService beans contributes its methods twice, and
            // the duplicate-name check below then rejects the second copy.
            implInterfaceClasses.stream().map(CtClass::getDeclaredMethods).forEach(
                    arrayItems -> Arrays.stream(arrayItems).filter(item -> item.hasAnnotation(KuiperServiceMethod.class))
                            .forEach(item -> {
                                        kuiperServiceMethods.add(item);
                                    }
                            )

            );
        }


        // 3.逐一解析服务方法
        List<ServicableMethodEntity> kuiperServiceMethodReops = new ArrayList<>();
        // The checks in this loop abort startup by throwing IllegalArgumentException, while a
        // missing name or desc only logs a warning and skips that method.
        for (CtMethod ctMethod : kuiperServiceMethods) {
            ServicableMethodEntity kuiperServiceMethodReop = new ServicableMethodEntity();
            // Javassist builds the annotation instance by loading the annotation class, which is
            // why this method declares checked exceptions.
            KuiperServiceMethod kuiperServiceMethodAnno = (KuiperServiceMethod) ctMethod.getAnnotation(KuiperServiceMethod.class);
            //获取服务方法的name
            String kuiperServiceMethodAnnoName = kuiperServiceMethodAnno.name();
            if (StringUtils.isBlank(kuiperServiceMethodAnnoName)) {
                LOGGER.warn("指定的kuiperServiceMethodAnno[" + kuiperServiceMethodAnnoName + "]没有设定name，请检查!!");
                // A method without a name is skipped, not rejected, so it simply does not appear
                // in the catalogue.
                continue;
            }
            //获取服务方法的描述
            String kuiperServiceMethodAnnoDesc = kuiperServiceMethodAnno.desc();
            if (StringUtils.isBlank(kuiperServiceMethodAnnoDesc)) {
                LOGGER.warn("指定的kuiperServiceMethodAnno[" + kuiperServiceMethodAnnoName + "]没有设定desc，请检查!!");
                // A blank desc likewise skips the method with a warning.
                continue;
            }
            //获取返回值属性过滤设定
            String returnPropertiesFilter = kuiperServiceMethodAnno.returnPropertiesFilter();
            // The simple name together with the declaring interface name identifies the method for
            // later reflective lookups.
            String methodSimpleName = ctMethod.getName();
            String className = ctMethod.getDeclaringClass().getName();
            //分析名称是否重复
            Set<String> hasAnalysisedMethodNames = kuiperServiceMethodReops.stream().map(ServicableMethodEntity::getName).collect(Collectors.toSet());
            // A duplicate name throws IllegalArgumentException and stops startup.
            Validate.isTrue(!hasAnalysisedMethodNames.contains(kuiperServiceMethodAnnoName), "在进行服务暴露定义分析时，发现有重复的name[" + kuiperServiceMethodAnnoName + "]，请检查!!");
            // Fills recordQuery and recordUpdate for WRITE methods and checks that other scopes
            // leave them blank.
            analysisWriteMethodAnno(kuiperServiceMethodAnno, kuiperServiceMethodReop, ctMethod);
            kuiperServiceMethodReop.setUsedScope(kuiperServiceMethodAnno.scope().name());
            kuiperServiceMethodReop.setDescription(kuiperServiceMethodAnnoDesc);
            kuiperServiceMethodReop.setInterfaceName(className);
            // For example interface com.a.UserService with method create gives
            // "com.a.UserService.create".
            String methodName = StringUtils.join(new String[]{className, ".", methodSimpleName});
            kuiperServiceMethodReop.setMethodName(methodName);
            kuiperServiceMethodReop.setName(kuiperServiceMethodAnnoName);
            kuiperServiceMethodReop.setSimpleMethodName(methodSimpleName);
            kuiperServiceMethodReop.setReturnPropertiesFilter(returnPropertiesFilter);
            // 解析参数
            analysisMethodParameters(kuiperServiceMethodReop, ctMethod);
            // 解析返回值类型
            analysisMethodReturnParameter(kuiperServiceMethodReop, ctMethod);
            // The entity joins the list before it is persisted, so later iterations see its name
            // in the duplicate check.
            kuiperServiceMethodReops.add(kuiperServiceMethodReop);
            //持久化保存结果
            kuiperServiceMethodService.create(kuiperServiceMethodReop);
        }


    }

    /**
     * For WRITE methods the default recordQuery is the interface's simple name plus
     * ".findDetailsByFormInstanceId", and the default recordUpdate is the annotation's own name;
     * an explicit value must name an existing method and passes checkMethodExist first. Any other
     * scope must leave both attributes blank.
     */
    private void analysisWriteMethodAnno(KuiperServiceMethod kuiperServiceMethodAnno, ServicableMethodEntity kuiperServiceMethodReop, CtMethod ctMethod) throws ClassNotFoundException, NotFoundException {
        String recordQuery = kuiperServiceMethodAnno.recordQuery();
        String recoveryService = kuiperServiceMethodAnno.recoveryService();
        if (kuiperServiceMethodAnno.scope() != KuiperServiceMethod.ScopeType.WRITE) {
            // Validate.isTrue formats the message with the interface simple name and method name,
            // and throws IllegalArgumentException when the check fails.
            Validate.isTrue(StringUtils.isBlank(recordQuery), "%s类%s方法是READ性质的操作，不能含有recordQuery注释，请检查!!", new Object[]{ctMethod.getDeclaringClass().getSimpleName(), ctMethod.getName()});
            Validate.isTrue(StringUtils.isBlank(recoveryService), "%s类%s方法是READ性质的操作，不能含有recoveryService注释，请检查!!", new Object[]{ctMethod.getDeclaringClass().getSimpleName(), ctMethod.getName()});
        } else {
            if (StringUtils.isBlank(recordQuery)) {
                // For example com.a.UserService yields "UserService.findDetailsByFormInstanceId".
                kuiperServiceMethodReop.setRecordQuery(StringUtils.join(new String[]{StringUtils.substringAfterLast(ctMethod.getDeclaringClass().getName(), "."), ".findDetailsByFormInstanceId"}));
            } else {
                // The scope passed here is WRITE, so the one-parameter rule for READ inside
                // checkMethodExist does not apply.
                this.checkMethodExist(recordQuery, ctMethod, kuiperServiceMethodAnno.scope());
                kuiperServiceMethodReop.setRecordQuery(recordQuery);
            }

            if (StringUtils.isNotBlank(recoveryService)) {
                this.checkMethodExist(recoveryService, ctMethod, kuiperServiceMethodAnno.scope());
                kuiperServiceMethodReop.setRecordUpdate(recoveryService);
            } else {
                // Without a recoveryService the method's own catalogue name serves as its update
                // entry.
                kuiperServiceMethodReop.setRecordUpdate(kuiperServiceMethodAnno.name());
            }

        }
    }

    /**
     * Accepts only names of the form SimpleInterfaceName.method that point to exactly one public
     * method of the declaring interface; for example "UserService.findById" is accepted on
     * com.a.UserService when that interface has a single public findById.
     */
    private void checkMethodExist(String specityMethodName, CtMethod ctMethod, KuiperServiceMethod.ScopeType type) throws ClassNotFoundException, NotFoundException {
        String className = ctMethod.getDeclaringClass().getName();
        // StringUtils.split treats adjacent dots as a single separator, so "UserService..x" still
        // yields two parts, but the full-string comparison below then fails to find it.
        String[] specityMethodNames = StringUtils.split(specityMethodName, ".");
        Validate.isTrue(specityMethodNames.length == 2, "%s类的自定义日志服务方法名称不符合规定，请检查!!", new Object[]{className});
        String simpleClassName = StringUtils.substringAfterLast(className, ".");
        // The first part must equal the declaring interface's simple name, so a method on another
        // class cannot be referenced.
        Validate.isTrue(StringUtils.equals(specityMethodNames[0], simpleClassName), "%s类的自定义日志服务方法名称不符合规定，请检查!!", new Object[]{className});
        // The interface is loaded through this class's class loader; Class.forName throws
        // ClassNotFoundException if it cannot be found.
        Class<?> clazz = Class.forName(className);
        // getMethods returns public methods including inherited ones, so a matching method may
        // also come from a super-interface.
        Method[] methods = clazz.getMethods();
        Validate.notEmpty(methods, "根据%s类未能获取到任何的方法定义，请检查!!", new Object[]{className});
        boolean methodExist = false;
        int count = 0;
        int paramCount = 0;

        for (Method method : methods) {
            if (StringUtils.equals(simpleClassName + "." + method.getName(), specityMethodName)) {
                methodExist = true;
                // Overloads are counted: two findById methods give count 2 and are rejected below.
                ++count;
                // Only the parameter count of the last match is kept, which is enough because a
                // count above 1 is rejected anyway.
                paramCount = method.getParameterCount();
            }
        }

        Validate.isTrue(methodExist, "%s类未能获取到%s方法定义，请检查!!", new Object[]{simpleClassName, specityMethodName});
        Validate.isTrue(count == 1, "%s类%s方法，获取到多个同名方法定义，请变更方法名!!", new Object[]{simpleClassName, specityMethodName});
        // READ references must take exactly one parameter.
        if (type == KuiperServiceMethod.ScopeType.READ) {
            Validate.isTrue(paramCount == 1, "%s类%s方法参数只能为一个，请变更方法参数!!", new Object[]{simpleClassName, specityMethodName});
        }

    }

    /**
     * Collects into currentInterfaces every interface reachable from targetClass through
     * implements and extends clauses; superclasses are never visited, so an interface declared
     * only on a superclass of the bean is not collected.
     */
    private void recursionFindInterface(final Class<?> targetClass, final Set<Class<?>> currentInterfaces) {
        // Spring's CGLIB proxies implement SpringProxy; the proxy's own interfaces are skipped and
        // the real class is examined instead.
        if (SpringProxy.class.isAssignableFrom(targetClass)) {
            String cglibClassName = targetClass.getName();
            // For example "com.a.UserServiceImpl$$EnhancerBySpringCGLIB$$1f2e" becomes
            // "com.a.UserServiceImpl".
            String realClassName = cglibClassName.split("\\$\\$")[0];
            Class<?> realClass = null;
            try {
                realClass = Class.forName(realClassName);
            } catch (ClassNotFoundException e) {
                // If the real class cannot be loaded, only a warning is logged and the bean
                // contributes no interfaces.
                LOGGER.warn(e.getMessage());
            }
            if (realClass != null) {
                recursionFindInterface(realClass, currentInterfaces);
            }
            // Returning here keeps SpringProxy and the other proxy marker interfaces out of the
            // set.
            return;
        }
        // Only interfaces are added; the starting class itself is only a source of interfaces.
        if (targetClass.isInterface()) {
            currentInterfaces.add(targetClass);
        }
        // getInterfaces returns only the directly declared interfaces, so the recursion walks each
        // one's super-interfaces, and the LinkedHashSet drops repeats while keeping discovery
        // order.
        final Class<?>[] interfaces = targetClass.getInterfaces();
        if (interfaces != null && interfaces.length > 0) {
            for (Class<?> interfaceItem : interfaces) {
                recursionFindInterface(interfaceItem, currentInterfaces);
            }
        }
    }

    /**
     * 解析方法中的参数，分清哪个是基本类型的级别非绑定请求参数，而哪个是绑定用户自定义类型的绑定请求参数
     */
    private void analysisMethodParameters(ServicableMethodEntity kuiperServiceMethodReop, CtMethod ctMethod) throws NotFoundException, ClassNotFoundException {
        // Sorts each parameter into one of five kinds, each stored with a paramType code: 1 for
        // base types, 2 for Principal, 3 for Pageable, 4 for a registered static model entity and
        // 5 for KuiperInvokeParams. Each kind is then turned into a property row, and the rows are
        // attached to the entity.
        String className = ctMethod.getDeclaringClass().getName();
        String methodName = ctMethod.getName();
        Set<ServicableMethodPropertyEntity> kuiperServiceMethodProperties = new LinkedHashSet<>();
        CtClass[] parameterTypes = ctMethod.getParameterTypes();
        // For a method with no parameters, properties are never set and keep whatever value the
        // entity starts with.
        if (parameterTypes == null || parameterTypes.length == 0) {
            return;
        }
        // Base parameters are grouped by Javassist type name and then by position; for (String a,
        // int b, String c) this gives "java.lang.String" to {0, 2} and "int" to {1}.
        Map<String, Map<Integer, CtClass>> baseParameters = new HashMap<String, Map<Integer, CtClass>>();
        Map<Integer, CtClass> objectParameters = new HashMap<Integer, CtClass>();
        Map<Integer, CtClass> pageParameters = new HashMap<Integer, CtClass>();
        Map<Integer, CtClass> principalParameters = new HashMap<Integer, CtClass>();
        Map<Integer, CtClass> mapParameters = new HashMap<Integer, CtClass>();
        //获取注解信息
        Object[][] paramAnno = ctMethod.getParameterAnnotations();
        // 1.取出并将参数分类解析，值绑定放在后续的属性解析中
        for (int index = 0; index < parameterTypes.length; index++) {
            // Each parameter ends in exactly one map or fails validation, so every position is
            // represented when the return type analysis rebuilds the Java signature.
            CtClass parameterTypeItem = parameterTypes[index];
            //标记该参数是否已被归为特殊基本类型
            boolean flag = false;
            //首先先判断是不是基本参数类型
            Map<Integer, CtClass> maps = baseParameters.get(parameterTypeItem.getName()) == null ? new HashMap<Integer, CtClass>() : baseParameters.get(parameterTypeItem.getName());
            // Javassist writes arrays as the element name followed by [], so stripping the
            // brackets lets "java.lang.String[][]" be checked as "java.lang.String".
            String baseParamName = parameterTypeItem.getName().replaceAll("\\[\\]", "");
            // Names listed in either constant list count as base types directly.
            if (ParamClassTypeConst.BASE_PARAM_CLASS_TYPE_LIST.contains(baseParamName) || ParamClassTypeConst.BASE_PARAM_SPECIAL_TYPE_LIST.contains(baseParamName)) {
                maps.put(index, parameterTypeItem);
                baseParameters.put(parameterTypeItem.getName(), maps);
            } else {
                for (String specialType : ParamClassTypeConst.BASE_PARAM_SPECIAL_TYPE_LIST) {
                    // Otherwise a subtype of any special base type also counts as a base type; the
                    // flag records this so that the later branches are skipped.
                    if (pool.getCtClass(baseParamName).subtypeOf(pool.getCtClass(specialType))) {
                        maps.put(index, parameterTypeItem);
                        baseParameters.put(parameterTypeItem.getName(), maps);
                        flag = true;
                        break;
                    }
                }
                // Order matters: KuiperInvokeParams is tested before Principal and Pageable, so a
                // type matching several of them is classified by the first test only.
                if (!flag) {
                    // 如果该参数的类型为KuiperInvokeParams，则应该使用Map来作为封装的方法参数 , 包含在此处
                    if (parameterTypeItem.subtypeOf(pool.getCtClass(KuiperInvokeParams.class.getName()))) {
                        mapParameters.put(index, parameterTypeItem);
                    }
                    // Principal类型参数
                    else if (parameterTypeItem.subtypeOf(pool.getCtClass("java.security.Principal"))) {
                        principalParameters.put(index, parameterTypeItem);
                    }
                    // Pageable类型参数
                    else if (parameterTypeItem.subtypeOf(pool.getCtClass("org.springframework.data.domain.Pageable"))) {
                        pageParameters.put(index, parameterTypeItem);
                    }
                    // 其余参数理应为实体类
                    else {
                        // 这里的目的只有一个，判断当前类是否是一个Kuiper静态模型
                        String parameterClaaName = parameterTypeItem.getName();
                        // Any remaining type must be registered as a static persistent class;
                        // otherwise the Validate below throws IllegalArgumentException and startup
                        // stops.
                        PersistentClass persistentClazz = kuiperStaticPersistentService.findByPersistentClass(parameterClaaName);
                        Validate.isTrue(persistentClazz != null, "在扫描服务暴露[" + className + ":" + methodName + "]时，发现有不能识别的参数对象类型，请检查!!");
                        objectParameters.put(index, parameterTypeItem);
                    }
                }
            }
        }

        // 2.分析基本参数
        CtClass parameterTypeItem = null;
        Integer parameterAnnoIndex = null;
        // 2.1如果该方法只含有一种基本类型，不论该类型有几个参数
        if (baseParameters.size() == 1) {
            // With a single base type group, every parameter in it becomes a property row.
            Map<Integer, CtClass> map = baseParameters.values().iterator().next();
            for (Map.Entry<Integer, CtClass> entry : map.entrySet()) {
                parameterTypeItem = entry.getValue();
                parameterAnnoIndex = entry.getKey();
                // Every base parameter, in all three branches, must carry @ServiceMethodParam,
                // otherwise startup stops with IllegalArgumentException.
                Validate.isTrue(Arrays.stream(paramAnno[parameterAnnoIndex]).anyMatch(e -> e instanceof ServiceMethodParam), "在扫描服务暴露[" + className + ":" + methodName + "]时，规定的基本类型参数上并没有发现ServiceMethodParam注解标注，请检查!!");
                ServicableMethodPropertyEntity methodPropertyEntity = buildMethodPropertyEntity(parameterTypeItem.getName(), 1, parameterAnnoIndex, null, kuiperServiceMethodReop, paramAnno);
                kuiperServiceMethodProperties.add(methodPropertyEntity);
            }
        }
        // 2.2 如果包含多个不同类型的基本类型参数，不论有几个同类型多参数
        else if (baseParameters.size() > 1) {
            // With several base types, each group is handled on its own: a group of one uses its
            // only entry, and a larger group iterates over all its positions; both paths build the
            // same kind of paramType 1 row.
            Set<String> paramClassTypes = baseParameters.keySet();
            Map<Integer, CtClass> sameBaseParamsMap = null;
            for (String v : paramClassTypes) {
                sameBaseParamsMap = baseParameters.get(v);
                // 2.2.1 多种类型中的唯一类型
                if (sameBaseParamsMap.size() == 1) {
                    Validate.isTrue(Arrays.stream(paramAnno[sameBaseParamsMap.keySet().iterator().next()]).anyMatch(e -> e instanceof ServiceMethodParam), "在扫描服务暴露[" + className + ":" + methodName + "]时，规定的基本类型参数上并没有发现ServiceMethodParam注解标注，请检查!!");
                    ServicableMethodPropertyEntity methodPropertyEntity = buildMethodPropertyEntity(sameBaseParamsMap.values().iterator().next().getName(), 1, sameBaseParamsMap.keySet().iterator().next(), null, kuiperServiceMethodReop, paramAnno);
                    kuiperServiceMethodProperties.add(methodPropertyEntity);
                }
                // 2.2.2 多种类型中的复数种类型
                else {
                    Set<Integer> indexSet = sameBaseParamsMap.keySet();
                    for (Integer index : indexSet) {
                        Validate.isTrue(Arrays.stream(paramAnno[index]).anyMatch(item -> item instanceof ServiceMethodParam), "在扫描服务暴露[" + className + ":" + methodName + "]时，规定的基本类型参数上并没有发现ServiceMethodParam注解标注，请检查!!");
                        ServicableMethodPropertyEntity methodPropertyEntity = buildMethodPropertyEntity(sameBaseParamsMap.get(index).getName(), 1, index, null, kuiperServiceMethodReop, paramAnno);
                        kuiperServiceMethodProperties.add(methodPropertyEntity);
                    }
                }
            }
        }
        // 3.分析principal参数
        parameterTypeItem = null;
        parameterAnnoIndex = null;
        // Principal parameters need no annotation, and any number of them is accepted.
        if (principalParameters.size() > 0) {
            Set<Integer> parameterIndexs = principalParameters.keySet();
            for (Integer parameterIndex : parameterIndexs) {
                parameterTypeItem = principalParameters.get(parameterIndex);
                parameterAnnoIndex = parameterIndex;
                ServicableMethodPropertyEntity methodPropertyEntity = buildMethodPropertyEntity(parameterTypeItem.getName(), 2, parameterAnnoIndex, null, kuiperServiceMethodReop, paramAnno);
                kuiperServiceMethodProperties.add(methodPropertyEntity);
            }
        }

        // 4.分析pageBy参数
        parameterTypeItem = null;
        parameterAnnoIndex = null;
        // At most one Pageable parameter is allowed; two of them abort startup.
        Validate.isTrue(pageParameters.size() <= 1, "在扫描服务暴露[" + className + ":" + methodName + "]时，发现多个Pageable类型参数，至多只允许一个，请检查!!");
        if (pageParameters.size() == 1) {
            parameterTypeItem = pageParameters.get(pageParameters.keySet().iterator().next());
            parameterAnnoIndex = pageParameters.keySet().iterator().next();
            kuiperServiceMethodProperties.add(buildMethodPropertyEntity(parameterTypeItem.getName(), 3, parameterAnnoIndex, null, kuiperServiceMethodReop, paramAnno));
        }

        // 5.分析实体类参数
        parameterTypeItem = null;
        parameterAnnoIndex = null;
        // At most one entity parameter is allowed, and its class name is also stored as modelType
        // so that it can be matched to its static model.
        Validate.isTrue(objectParameters.size() <= 1, "在扫描服务暴露[" + className + ":" + methodName + "]时，发现多个符合Kuiper静态模型的对象类型，请检查!!");
        if (objectParameters.size() == 1) {
            parameterTypeItem = objectParameters.values().iterator().next();
            parameterAnnoIndex = objectParameters.keySet().iterator().next();
            String objectClassName = parameterTypeItem.getName();
            kuiperServiceMethodProperties.add(buildMethodPropertyEntity(parameterTypeItem.getName(), 4, parameterAnnoIndex, objectClassName, kuiperServiceMethodReop, paramAnno));
        }

        // 6.分析封装的参数
        parameterTypeItem = null;
        parameterAnnoIndex = null;
        // At most one KuiperInvokeParams parameter is allowed.
        Validate.isTrue(mapParameters.size() <= 1, "在扫描服务暴露[" + className + ":" + methodName + "]时，发现多个KuiperInvokeParams类型参数，至多只允许一个，请检查!!");
        if (mapParameters.size() == 1) {
            parameterTypeItem = mapParameters.get(mapParameters.keySet().iterator().next());
            parameterAnnoIndex = mapParameters.keySet().iterator().next();
            kuiperServiceMethodProperties.add(buildMethodPropertyEntity(parameterTypeItem.getName(), 5, parameterAnnoIndex, null, kuiperServiceMethodReop, paramAnno));
        }

        // 7.校验
        Set<String> annonIsRepeat = new HashSet<>();
        for (ServicableMethodPropertyEntity e : kuiperServiceMethodProperties) {
            // Annotated names must be unique within one method: two parameters both named "id"
            // abort startup, while rows with a blank or null name are skipped by the
            // short-circuit.
            Validate.isTrue(!StringUtils.isNotBlank(e.getAnnonQualifiedName()) || annonIsRepeat.add(e.getAnnonQualifiedName()), "在扫描服务暴露[" + className + ":" + methodName + "]时，发现多个有注解的参数限定名相同，请检查!!");
        }
        // The LinkedHashSet keeps rows in classification order, which is not parameter order; the
        // return type analysis re-sorts them by propertyIndex.
        kuiperServiceMethodReop.setProperties(kuiperServiceMethodProperties);
    }

    /**
     * 分析返回值类型是否是集合，分析它们的类全名<br/>
     */
    private void analysisMethodReturnParameter(ServicableMethodEntity kuiperServiceMethodReop, CtMethod ctMethod) throws NotFoundException, ClassNotFoundException {
        // Uses the Javassist return type to decide whether the result is a collection and which
        // class it carries; for collections the reflective Method is needed because the element
        // type is read from its generic return type. That Method is found by rebuilding the Java
        // parameter types from the property rows sorted by position.
        CtClass returnClass = null, collectionClass = null;
        Boolean isCollectionInterface = false;
        String className = ctMethod.getDeclaringClass().getName();
        String methodName = ctMethod.getName();
        Class<?> javaClass = Class.forName(className);
        final List<Class<?>> parametersClasses = new LinkedList<>();
        // Sorting by propertyIndex restores declaration order, for example rows for positions 2,
        // 0, 1 become 0, 1, 2; indexes are distinct positions, so no two rows compare as equal.
        final TreeSet<ServicableMethodPropertyEntity> properties = new TreeSet<>((e1, e2) -> {
            return e1.getPropertyIndex() - e2.getPropertyIndex();
        });
        // Without property rows the list stays empty and the lookup below looks for a no-argument
        // method.
        if (kuiperServiceMethodReop.getProperties() != null && kuiperServiceMethodReop.getProperties().size() > 0) {
            properties.addAll(kuiperServiceMethodReop.getProperties());
        }

        for (ServicableMethodPropertyEntity parametersCtClassItem : properties) {
            String parametersClassName = parametersCtClassItem.getParamClass();
            // Base type names are mapped through BASE_CLASS_MAP, for names such as primitives that
            // Class.forName cannot load; every other name, including JVM array names like
            // "[Ljava.lang.String;" produced by buildMethodPropertyEntity, goes through
            // Class.forName.
            if (parametersCtClassItem.getParamType() == 1 && ParamClassTypeConst.BASE_CLASS_MAP.get(parametersClassName) != null) {
                parametersClasses.add(ParamClassTypeConst.BASE_CLASS_MAP.get(parametersClassName));
            } else {
                parametersClasses.add(Class.forName(parametersClassName));
            }
        }
        Method javaMethod = null;
        try {
            // getDeclaredMethod searches only the interface's own methods, matching the earlier
            // use of getDeclaredMethods; a mismatch in the rebuilt signature throws
            // IllegalArgumentException.
            javaMethod = javaClass.getDeclaredMethod(methodName, (Class[]) parametersClasses.toArray(new Class[0]));
        } catch (NoSuchMethodException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("错误的方法" + className + ":" + methodName + "，请检查!!");
        }
        try {
            returnClass = ctMethod.getReturnType();
            collectionClass = pool.get(Collection.class
                    .getName());
            // Javassist names the void return type "void"; it is replaced by java.lang.Void so
            // that the checks below can handle it like any other class.
            if (returnClass == null || StringUtils.equals(returnClass.getName(), "void")) {
                returnClass = pool.get(Void.class.getName());
            }
            // Both Collection and Page subtypes are treated as collections.
            isCollectionInterface =
                    returnClass.subtypeOf(collectionClass)
                            || returnClass.subtypeOf(pool.get(Page.class.getName()));
        } catch (NotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
        // 如果是一个集合类
        if (isCollectionInterface) {
            String fieldTypeName = null;
            Type genericType = javaMethod.getGenericReturnType();
            // For Collection and Page returns, the first type argument is stored: List<UserEntity>
            // gives UserEntity's class name, and Page<X> gives X. A raw type stores null. A
            // parameterized argument stores its raw class, and any other argument stores null.
            if (genericType instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) genericType;
                Type argType = pt.getActualTypeArguments()[0];
                if (argType instanceof ParameterizedType) {
                    argType = ((ParameterizedType) argType).getRawType();
                }
                if (argType instanceof Class) {
                    fieldTypeName = ((Class<?>) argType).getName();
                }
            }
            kuiperServiceMethodReop.setReturnCollection(true);
            kuiperServiceMethodReop.setReturnClassName(fieldTypeName);
        }
        // 如果返回值类型为void，比如update、create方法
        else if (StringUtils.equals(returnClass.getName(), Void.class.getName())) {
            // A READ method must return something; a void READ method throws
            // IllegalArgumentException.
            Validate.isTrue(!KuiperServiceMethod.ScopeType.READ.name().equalsIgnoreCase(kuiperServiceMethodReop.getUsedScope()), "错误的方法标注" + className + ":" + methodName + "是查询方法，但返回值类型为void，请检查!!");
            kuiperServiceMethodReop.setReturnCollection(false);
            kuiperServiceMethodReop.setReturnClassName("java.lang.Void");
        } else {
            kuiperServiceMethodReop.setReturnCollection(false);
            // Any other return type is stored under its Javassist name.
            kuiperServiceMethodReop.setReturnClassName(returnClass.getName());
        }
    }

    private String getAnnonQualifiedName(int index, Object[][] paramAnno) {
        if (paramAnno == null || paramAnno.length == 0) {
            return null;
        }
        for (Object annon : paramAnno[index]) {
            if (annon instanceof ServiceMethodParam) {
                ServiceMethodParam smp = (ServiceMethodParam) annon;
                return smp.name();
            }
        }
        return null;
    }

    /**
     * 构建服务方法的参数属性信息<br/>
     */
    private ServicableMethodPropertyEntity buildMethodPropertyEntity(String paramClass, int paramType, int index, String modelType, ServicableMethodEntity serviceMethodEntity, Object[][] paramAnno) {

        // Only base type parameters (paramType 1) have their class name rewritten; names of every
        // other kind are stored as Javassist reports them.
        ServicableMethodPropertyEntity kuiperServiceMethodProperty = new ServicableMethodPropertyEntity();
        // 当参数为基本类型数组的处理
        if (paramType == 1) {
            // 对象类型数组，至多支持二维
            if (paramClass.contains(".") && paramClass.contains("[]")) {
                // For example "java.lang.String[][]" gives num 2, so brackets becomes "[[" and the
                // stored name "[[Ljava.lang.String;", which is the form Class.forName accepts.
                int num = count(paramClass, "[]");
                // Arrays of objects with more than two dimensions abort startup.
                Validate.isTrue(num <= 2, "在扫描服务暴露[" + serviceMethodEntity.getInterfaceName() + ":" + serviceMethodEntity.getSimpleMethodName() + "]时，发现错误的数组类型，目前只支持到二维，请检查!!");
                //按维数拼接[
                String brackets = "";
                // The do-while adds one bracket per dimension and runs at least once, which is
                // correct because num is at least 1 whenever the name contains [].
                do {
                    brackets += "[";
                } while (--num > 0);
                // The element name is stripped of all bracket pairs before it is wrapped in L and
                // ;.
                paramClass = paramClass.replaceAll("\\[\\]", "");
                //转换为JVM数组类名的形式，如[Ljava.lang.String;
                paramClass = brackets + "L" + paramClass + ";";
            } else if (!paramClass.contains(".") && paramClass.contains("[]")) {
                // 基本类型数组
                paramClass = ParamClassTypeConst.JAVASSIST_TO_BASE_MAPPING.get(paramClass);
            }
        }
        // A primitive array name such as "int[]" has no dot and is replaced through
        // JAVASSIST_TO_BASE_MAPPING; a name without [] is stored unchanged.
        kuiperServiceMethodProperty.setParamClass(paramClass);
        // Uses the parameter's annotation name, which is null when the parameter is unannotated;
        // the uniqueness check in analysisMethodParameters relies on this value.
        kuiperServiceMethodProperty.setAnnonQualifiedName(this.getAnnonQualifiedName(index, paramAnno));
        kuiperServiceMethodProperty.setParamType(paramType);
        // propertyIndex is the parameter's position in the method signature, used later to rebuild
        // the signature in order.
        kuiperServiceMethodProperty.setPropertyIndex(index);
        kuiperServiceMethodProperty.setModelType(modelType);
        kuiperServiceMethodProperty.setServiceMethod(serviceMethodEntity);
        return kuiperServiceMethodProperty;
    }

    /**
     * 统计字符串中子串出现的次数<br/>
     */
    private int count(String source, String reg) {
        // Counts occurrences of reg in source, for example 2 for "int[][]" with "[]".
        int n = 0;
        int index = 0;
        // Each search restarts one character after the previous match; "[]" cannot overlap with
        // itself, so every pair of brackets is counted once.
        for (index = source.indexOf(reg); index != -1; index = source.indexOf(reg, index + 1)) {
            n++;
        }
        return n;
    }

    /**
     * Syncs the main data source first, represented by null, and then every data source whose
     * status is 1.
     */
    public void initDataSourceTable() {
        //初始化主数据源
        this.initDataSourceTableWithDataSource(null);

        // When no data source has status 1, only the main data source has been synced.
        List<DataSourceEntity> dataSources = dataSourceService.findByStatus(1);
        if (CollectionUtils.isEmpty(dataSources)) {
            return;
        }
        for (DataSourceEntity dataSource : dataSources) {
            this.initDataSourceTableWithDataSource(dataSource);
        }
    }

    /**
     * Makes the stored table rows of one data source match its live table names: new tables are
     * inserted, vanished ones are set to status 0 instead of being deleted, and rows present on
     * both sides are reactivated and re-typed as needed.
     */
    private void initDataSourceTableWithDataSource(DataSourceEntity dataSource) {
        List<DataSourceTableEntity> oldTables;
        if (dataSource != null) {
            oldTables =
                    dataSourceTableRepository.findByDataSource(dataSource.getId());
        } else {
            oldTables =
                    dataSourceTableRepository.findMainDataSourceTables();
        }
        Set<String> oldTableSet = new HashSet<>(128);
        //获取每个数据源下的表
        Set<String> tables;
        try {
            // If the live table list cannot be read, the error is logged and this data source's
            // rows are left unchanged; the other data sources are still processed.
            tables = dataSourceTableService.getDataSourceTables(dataSource);
        } catch (Exception e) {
            LOGGER.error("获取数据源[{}]的表数据失败:{}", dataSource == null ? null : dataSource.getCode(), e.getMessage());
            return;
        }
        // If two stored rows share a table name, the map keeps the later one, and only that row is
        // updated below.
        Map<String, DataSourceTableEntity> oldTablesMap = new HashMap<>(128);
        oldTables.forEach(oldTable -> {
            oldTableSet.add(oldTable.getTableName());
            oldTablesMap.put(oldTable.getTableName(), oldTable);
        });
        //新增的表
        Set<String> newTables = Sets.difference(tables, oldTableSet);
        //删除的表
        Set<String> deletedTables = Sets.difference(oldTableSet, tables);
        //新旧都存在的表
        Set<String> isTables =
                Sets.intersection(oldTableSet, tables);

        //新增表信息
        for (String tableName : newTables) {
            // New rows are typed by initEntity with the same rule as the re-typing below.
            DataSourceTableEntity entity = this.initEntity(dataSource, tableName);
            this.dataSourceTableRepository.saveAndFlush(entity);
        }

        //对deletedTables和isTables进行操作
        for (String tableName : deletedTables) {
            DataSourceTableEntity dataSourceTable = oldTablesMap.get(tableName);
            // Missing tables are only disabled, so the row and its settings return if the table
            // reappears.
            dataSourceTable.settStatus(0);
            this.dataSourceTableRepository.saveAndFlush(dataSourceTable);
        }

        for (String table : isTables) {
            DataSourceTableEntity dataSourceTable = oldTablesMap.get(table);
            boolean update = false;
            // A table that is live again is reactivated.
            if (dataSourceTable.gettStatus() == 0) {
                dataSourceTable.settStatus(1);
                update = true;
            }
            //判断是否来自于用户自定义的数据源
            Integer tableType = dataSourceTable.getTableType();
            // In the main data source, a table recognised by UnBusinessTableConst must be
            // UN_BUSINESS; any other table, or any table of an added data source, must not be
            // UN_BUSINESS and is reset to BUSINESS.
            if (dataSourceTable.getDataSource() == null && UnBusinessTableConst.isUnBusinessTable(dataSourceTable.getTableName())) {
                if (DataSourceTableType.BUSINESS_TABLE.getType().equals(tableType)) {
                    //如果用户误将非业务表设置为业务表
                    dataSourceTable.setTableType(DataSourceTableType.UN_BUSINESS_TABLE.getType());
                    // A table description is filled in only when none exists, so a description set
                    // by a user is kept.
                    if (StringUtils.isBlank(dataSourceTable.getTableDesc())) {
                        dataSourceTable.setTableDesc("只读的数据表");
                    }
                    update = true;
                }
            } else if (DataSourceTableType.UN_BUSINESS_TABLE.getType().equals(tableType)) {
                //用户将由我们系统本身生成的性质的表修改成了一般数据表
                dataSourceTable.setTableType(DataSourceTableType.BUSINESS_TABLE.getType());
                update = true;
            }
            // Rows are written only when something changed, and their modifyTime is refreshed at
            // that point.
            if (update) {
                //同时更新了对应的modifyTime
                dataSourceTable.setModifyTime(new Date());
                this.dataSourceTableRepository.saveAndFlush(dataSourceTable);
            }
        }
    }

    /**
     * Builds an active row for a newly found table: in the main data source, a table recognised by
     * UnBusinessTableConst is typed UN_BUSINESS and given a read-only description, and every other
     * table is typed BUSINESS.
     */
    private DataSourceTableEntity initEntity(DataSourceEntity dataSource, String tableName) {
        DataSourceTableEntity entity = new DataSourceTableEntity();
        Date now = new Date();
        entity.setCreateTime(now);
        entity.setModifyTime(now);
        entity.setTableName(tableName);
        entity.settStatus(1);
        if (dataSource == null && UnBusinessTableConst.isUnBusinessTable(tableName)) {
            entity.setTableType(DataSourceTableType.UN_BUSINESS_TABLE.getType());
            entity.setTableDesc("只读的数据表");
        } else {
            entity.setTableType(DataSourceTableType.BUSINESS_TABLE.getType());
        }
        entity.setDataSource(dataSource);
        return entity;
    }

    private void initMaxSessionInvalidTime() {
        // Sets the default maximum inactive interval of sessions in the Redisson session
        // repository to invalidTime.
        redissonSessionRepository.setDefaultMaxInactiveInterval(invalidTime);
    }
}
