/*
 * Keeps Groovy script records in a repository and the script text as files through the file
 * service, and compiles and runs those scripts on demand. create and update write the text through
 * saveScriptContent, whose file name and folder path are stored on the entity; update also evicts
 * the compiled script from the persistent Groovy class cache under the script id. Both invoke
 * methods look in that cache first and compile under a class-wide monitor on a miss. They then run
 * the shared Script instance under a per-script ReentrantLock from the static lock map, with a
 * Binding of service beans plus caller parameters.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.repository.script.ScriptRepository;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.script.persistent.PeristentGroovyClassService;
import com.torvevio.platform.core.service.script.persistent.SimplePersistentGroovyServiceFactory;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.codehaus.groovy.control.CompilationFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 脚本服务接口服务实现类
 *
 */
@Service("ScriptServiceImpl")
public class ScriptServiceImpl implements ScriptService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptServiceImpl.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private VenusFileService venusFileService;

    @Autowired
    private ScriptRepository scriptRepository;

    /**
     * Optional bean: bindingScriptVars binds redisMutexService only when it is present, so scripts
     * cannot rely on that variable existing.
     */
    @Autowired(required = false)
    private RedisMutexService redisMutexService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private PositionService positionService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private UserService userService;

    /**
     * Source of the cache service that holds compiled Script objects, keyed by script id in the
     * id-based invoke and by Base64 content in the content-based invoke.
     */
    @Autowired
    private SimplePersistentGroovyServiceFactory simplePersistentGroovyServiceFactory;

    /**
     * Its app name scopes findByConditions and is stamped as projectName on every script that
     * create saves.
     */
    @Autowired
    private PlatformContext platformContext;

    /**
     * 每一个脚本在执行的过程中都需要加入同步锁
     * 防止发生并发事件
     */
    private static Map<Integer, ReentrantLock> scriptExecuteLocks = new ConcurrentHashMap<>();

    @Override
    public Page<ScriptEntity> findByConditions(Pageable pageable, String name, String language) {
        Validate.notNull(pageable, "分页信息不能为空");

        // Blank filters are left out, but projectName is always added. For example, name "  " with
        // language "groovy" yields only the language and projectName conditions, so results never
        // cross applications.
        Map<String, Object> conditions = new HashMap<>(3);
        if (StringUtils.isNotBlank(name)) {
            conditions.put("name", name);
        }
        if (StringUtils.isNotBlank(language)) {
            conditions.put("language", language);
        }
        conditions.put("projectName", platformContext.getAppName());
        return this.scriptRepository.queryPage(pageable, conditions);
    }

    /**
     * Returns null rather than throwing, both for a blank id and for an id with no record.
     */
    @Override
    public ScriptEntity findById(String scriptId) {
        // 判断参数是否存在
        if (StringUtils.isBlank(scriptId)) {
            return null;
        }

        Optional<ScriptEntity> scriptEntity = this.scriptRepository.findById(scriptId);
        return scriptEntity.orElse(null);
    }

    @Override
    public ScriptEntity findByName(String name) {
        // 判断参数是否存在
        if (StringUtils.isBlank(name)) {
            return null;
        }

        return this.scriptRepository.findByName(name);
    }

    @Override
    public String findContentByName(String scriptName) {
        // 判断参数是否存在
        if (StringUtils.isBlank(scriptName)) {
            return null;
        }
        // Two lookups, by name and then by id. A null from any step, whether blank name, unknown
        // name or missing record, is passed straight back.
        ScriptEntity currentScript = this.findByName(scriptName);
        if (currentScript == null) {
            return null;
        }
        return this.findContentById(currentScript.getId());
    }

    @Override
    public String findContentById(String scriptId) {
        // 判断参数是否存在
        if (StringUtils.isBlank(scriptId)) {
            return null;
        }

        Optional<ScriptEntity> scriptEntity = this.scriptRepository.findById(scriptId);
        if (!scriptEntity.isPresent()) {
            return null;
        }

        // fileCode holds the relative folder and fileName the generated file name, as returned by
        // saveScriptContent. The bytes are decoded as UTF-8 to match the encoding used when
        // saving.
        byte[] content = this.venusFileService.readFileContent(scriptEntity.get().getFileCode(), scriptEntity.get().getFileName());
        return new String(content, StandardCharsets.UTF_8);
    }

    @Override
    @Transactional
    public ScriptEntity update(ScriptEntity scriptEntity, String scriptContent) {
        // 校验数据合法性
        Validate.notNull(scriptEntity, "脚本实体不能为空！");
        Validate.notBlank(scriptContent, "脚本内容不能为空！");
        Validate.notNull(scriptEntity.getLanguage(), "脚本语言不能为空");
        Validate.notBlank(scriptEntity.getName(), "脚本名称不能为空！");
        // Names are capped at 255 characters at this point. The id must refer to a stored script,
        // otherwise the notNull check below throws.
        Validate.isTrue(scriptEntity.getName().length() <= 255, "脚本名称不能超过255个字符！");
        Validate.notBlank(scriptEntity.getId(), "脚本ID不能为空");

        //获取脚本对象
        Optional<ScriptEntity> op = this.scriptRepository.findById(scriptEntity.getId());
        ScriptEntity existEntity = op.orElse(null);
        Validate.notNull(existEntity, "查询脚本不能为空");

        //获取当前用户
        UserVo modifyUser = SecurityUtils.getCurrentUser();

        //生成脚本文件
        String[] fileinfo = this.saveScriptContent(scriptContent);
        // The content is always written to a new file. Only language, name and description are
        // copied from the argument; create time and project are kept from the stored record.
        existEntity.setFileName(fileinfo[0]);
        existEntity.setFileCode(fileinfo[1]);
        existEntity.setModifyTime(new Date());
        existEntity.setModifyAccount(modifyUser.getAccount());

        existEntity.setLanguage(scriptEntity.getLanguage());
        existEntity.setName(scriptEntity.getName());
        existEntity.setDescription(scriptEntity.getDescription());
        try {
            return this.scriptRepository.save(existEntity);
        } finally {
            //清除缓存
            PeristentGroovyClassService peristentGroovyClassService = this.simplePersistentGroovyServiceFactory.createPeristentGroovyClassService();
            peristentGroovyClassService.delete(existEntity.getId());
        }
    }

    /**
     * Returns {fileName, relativePath} in that order, and callers read index 0 and index 1
     * accordingly. The path is "/groovyScript/" plus the current date as yyyyMMdd plus a bucket
     * from nextInt(100) % 10; for example, a draw of 47 gives bucket 7, so buckets run from 0 to
     * 9. The random UUID plus ".txt" is passed as both the name arguments.
     */
    private String[] saveScriptContent(String scriptContent) {
        //生成脚本文件
        Date nowDate = new Date();
        final String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        String uuid = UUID.randomUUID().toString();
        final String fileRename = uuid + ".txt";
        String relativePath = StringUtils.join("/groovyScript/", folderName, "/", new Random().nextInt(100) % 10);
        byte[] scriptContentByte = scriptContent.getBytes(StandardCharsets.UTF_8);
        this.venusFileService.saveFile(relativePath, fileRename, fileRename, scriptContentByte);
        return new String[] {
                fileRename,
                relativePath
        };
    }

    @Override
    @Transactional
    public ScriptEntity create(ScriptEntity scriptEntity, String scriptContent) {
        // 校验数据合法性
        Validate.notNull(scriptEntity, "脚本实体不能为空！");
        Validate.notBlank(scriptContent, "脚本内容不能为空！");
        Validate.notNull(scriptEntity.getLanguage(), "脚本语言不能为空");
        Validate.notBlank(scriptEntity.getName(), "脚本名称不能为空！");
        // Names must be unique: an existing record with the same name rejects the create.
        ScriptEntity existEntity = this.scriptRepository.findByName(scriptEntity.getName());
        Validate.isTrue(null == existEntity, "脚本名称重复，请检查！");

        // If either account is blank, both are replaced by the current user's account. For
        // example, createAccount "a" with a blank modifyAccount ends with both set to the current
        // user.
        if (StringUtils.isBlank(scriptEntity.getCreateAccount()) || StringUtils.isBlank(scriptEntity.getModifyAccount())) {
            UserVo userVo = SecurityUtils.getCurrentUser();
            scriptEntity.setCreateAccount(userVo.getAccount());
            scriptEntity.setModifyAccount(userVo.getAccount());
        }

        //生成脚本文件
        String[] fileinfo = this.saveScriptContent(scriptContent);
        scriptEntity.setFileName(fileinfo[0]);
        scriptEntity.setFileCode(fileinfo[1]);

        // 新增数据并返回
        scriptEntity.setCreateTime(new Date());
        scriptEntity.setModifyTime(new Date());
        scriptEntity.setProjectName(platformContext.getAppName());

        return this.scriptRepository.save(scriptEntity);
    }

    /**
     * All ids are resolved before any script runs, so a blank or unknown id fails before anything
     * executes. A non-null params map is the caller's own map, which is mutated and returned.
     */
    @Override
    public Map<String, Object> invoke(@ServiceMethodParam(name = "scriptIds") String[] scriptIds, Map<String, Object> params) throws InvokeProxyException {
        // 校验数据合法性
        Validate.notNull(scriptIds, "至少需要传入一个脚本内容编号");
        Validate.isTrue(scriptIds.length > 0, "至少需要传入一个脚本内容编号");

        Map<String, Object> currentParams = params;
        if (currentParams == null) {
            currentParams = new HashMap<>();
        }
        List<ScriptEntity> scriptEntities = new ArrayList<>();

        for (String scriptId : scriptIds) {
            Validate.notBlank(scriptId, "脚本ID不能为空！");

            Optional<ScriptEntity> op = this.scriptRepository.findById(scriptId);
            ScriptEntity scriptEntity = op.orElse(null);
            Validate.notNull(scriptEntity, "[%s]对应的脚本不能为空", scriptId);
            scriptEntities.add(scriptEntity);
        }

        for (ScriptEntity scriptItem : scriptEntities) {
            // Scripts run in the given order. Each result is merged into the shared map, so later
            // scripts see earlier outputs and a later value overwrites an earlier value under the
            // same key.
            Map<String, Object> result = this.invokeOne(scriptItem, currentParams);
            if (!CollectionUtils.isEmpty(result)) {
                currentParams.putAll(result);
            }
        }
        return currentParams;
    }

    private Map<String, Object> invokeOne(ScriptEntity scriptItem, Map<String, Object> params) throws InvokeProxyException {
        // Double-checked lookup: the monitor on ScriptService.class is shared with the
        // content-based invoke, so compiles of all scripts are serialized, while cache hits skip
        // the monitor.
        PeristentGroovyClassService peristentGroovyClassService = this.simplePersistentGroovyServiceFactory.createPeristentGroovyClassService();
        Script groovyScript = (Script) peristentGroovyClassService.findByClassName(scriptItem.getId());

        // Keys the lock map, so ids with equal hash codes share one lock. The log line below also
        // prints this hash rather than the id.
        Integer idHashcode = scriptItem.getId().hashCode();
        if (groovyScript == null) {
            synchronized (ScriptService.class) {
                groovyScript = (Script) peristentGroovyClassService.findByClassName(scriptItem.getId());
                if (groovyScript == null) {
                    byte[] scriptContent = venusFileService.readFileContent(scriptItem.getFileCode(), scriptItem.getFileName());
                    String groovyStr = new String(scriptContent, StandardCharsets.UTF_8);
                    LOGGER.info("正在进行groovy脚本编译，脚本id = " + idHashcode);
                    // Each compile gets a new class loader whose parent is the application
                    // context's loader, so scripts can reference application classes.
                    GroovyClassLoader groovyClassLoader = new GroovyClassLoader(applicationContext.getClassLoader());
                    GroovyShell shell = new GroovyShell(groovyClassLoader);
                    try {
                        groovyScript = shell.parse(groovyStr);
                        peristentGroovyClassService.save(scriptItem.getId(), groovyScript);

                        //是否存在脚本锁
                        if (scriptExecuteLocks.get(idHashcode) == null) {
                            scriptExecuteLocks.put(idHashcode, new ReentrantLock());
                        }
                    } catch (CompilationFailedException e) {
                        LOGGER.error(e.getMessage(), e);
                        // The compiler error is only logged. The caller receives a generic
                        // IllegalArgumentException without the cause attached.
                        throw new IllegalArgumentException("编译groovy脚本时发生错误，请检查！");
                    }
                }
            }
        }

        Map<String, Object> result = new HashMap<>();
        ReentrantLock reentrantLock = null;
        try {
            //获得执行锁
            reentrantLock = scriptExecuteLocks.get(idHashcode);
            // The lock is held across setBinding and run because one cached Script instance is
            // shared. Two threads binding the same instance at the same time would overwrite each
            // other's variables.
            reentrantLock.lock();

            Binding binding = this.bindingScriptVars(params);
            groovyScript.setBinding(binding);
            groovyScript.run();

            //将script的参数转换为map对象
            Map<String, Object> bindingParams = binding.getVariables();
            // the beans bindingScriptVars binds are not the script's variables: they stay out
            Map<String, Object> beans = this.bindingScriptVars(null).getVariables();
            // The binding holds the beans, the params and any variables the script assigned
            // without declaring them. A key is kept if the caller passed it or it is not a bean
            // name. For example, params {x:1} with a script that sets y=2 returns x and y but not
            // userService or ctx.
            if (!CollectionUtils.isEmpty(bindingParams)) {
                for (String key : bindingParams.keySet()) {
                    if (params.containsKey(key) || !beans.containsKey(key)) {
                        result.put(key, binding.getVariable(key));
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures, including the NullPointerException from a missing lock, are logged
            // and rethrown as IllegalArgumentException, keeping the message and the cause.
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            // reentrantLock stays null if fetching it failed, so the guard avoids unlocking a lock
            // that was never taken.
            if (reentrantLock != null) {
                reentrantLock.unlock();
            }
        }
        return result;
    }

    /**
     * Beans are bound first and params after, so a param with a bean's name, such as "ctx",
     * replaces that bean for the run. Calling with null yields only the beans, which the invoke
     * methods use as their exclusion set.
     */
    private Binding bindingScriptVars(Map<String, Object> params) {
        Binding binding = new Binding();
        binding.setVariable("userService", userService);
        binding.setVariable("roleService", roleService);
        binding.setVariable("positionService", positionService);
        binding.setVariable("organizationService", organizationService);
        if (redisMutexService != null) {
            binding.setVariable("redisMutexService", redisMutexService);
        }
        binding.setVariable("ctx", applicationContext);
        if (!CollectionUtils.isEmpty(params)) {
            for (Map.Entry<String, Object> item : params.entrySet()) {
                binding.setVariable(item.getKey(), item.getValue());
            }
        }
        return binding;
    }

    /**
     * Compiled scripts are cached by the Base64 of the UTF-8 text, so only identical text is
     * reused; any change, even whitespace, compiles again. A non-null params map is the caller's
     * own map and receives the script's variables.
     */
    @Override
    public Object invoke(String scriptContent, Map<String, Object> params) {
        // 校验数据合法性
        Validate.notBlank(scriptContent, "必须要有需要执行的脚本内容");

        Map<String, Object> currentParams = params;
        if (currentParams == null) {
            currentParams = new HashMap<>();
        }

        byte[] contentBytes = scriptContent.getBytes(StandardCharsets.UTF_8);
        String contentBase64 = Base64.getEncoder().encodeToString(contentBytes);
        // Lock key for this content: the hash of the Base64 string, not of the raw text.
        Integer idHashcode = contentBase64.hashCode();
        PeristentGroovyClassService peristentGroovyClassService = this.simplePersistentGroovyServiceFactory.createPeristentGroovyClassService();
        Script groovyScript = (Script) peristentGroovyClassService.findByClassName(contentBase64);
        if (groovyScript == null) {
            synchronized (ScriptService.class) {
                groovyScript = (Script) peristentGroovyClassService.findByClassName(contentBase64);
                if (groovyScript == null) {
                    GroovyClassLoader groovyClassLoader = new GroovyClassLoader(applicationContext.getClassLoader());
                    GroovyShell shell = new GroovyShell(groovyClassLoader);
                    try {
                        // The full Base64 content is written to the info log on each compile.
                        LOGGER.info("正在进行groovy脚本编译，脚本id = " + contentBase64);
                        groovyScript = shell.parse(scriptContent);
                        peristentGroovyClassService.save(contentBase64, groovyScript);

                        //是否存在脚本锁
                        if (scriptExecuteLocks.get(idHashcode) == null) {
                            scriptExecuteLocks.put(idHashcode, new ReentrantLock());
                        }
                    } catch (CompilationFailedException e) {
                        LOGGER.error(e.getMessage(), e);
                        throw new IllegalArgumentException("编译groovy脚本时发生错误，请检查！");
                    }
                }
            }
        }
        Object returnValue = null;
        ReentrantLock reentrantLock = null;
        try {
            //获得执行锁
            reentrantLock = scriptExecuteLocks.get(idHashcode);
            reentrantLock.lock();

            Binding binding = this.bindingScriptVars(currentParams);
            groovyScript.setBinding(binding);
            // run() returns the script's last evaluated value, and that value is what this method
            // returns.
            returnValue = groovyScript.run();

            //将script的参数转换为map对象
            Map<String, Object> variables = binding.getVariables();
            if (variables != null) {
                // the beans bindingScriptVars binds are not the script's variables: they stay out
                Map<String, Object> beans = this.bindingScriptVars(null).getVariables();
                Set<Map.Entry<String, Object>> entrySet = variables.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    // Same keep rule as invokeOne, but entries go straight into currentParams
                    // instead of a separate result map. Callers who passed null therefore cannot
                    // see the variables.
                    if (currentParams.containsKey(entry.getKey()) || !beans.containsKey(entry.getKey())) {
                        currentParams.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            if (reentrantLock != null) {
                reentrantLock.unlock();
            }
        }
        // Only the return value comes back. Variables reach the caller only through the params map
        // it supplied.
        return returnValue;
    }
}
