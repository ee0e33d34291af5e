/*
 * Stores Groovy scripts as UTF-8 text files through the file service, keeps their metadata in the
 * script repository, and runs them with compiled scripts cached per isolation key. create and
 * update write the content with saveScriptContent and record the returned file name and path on
 * the entity; findContentById later reads the file back with the same pair. The invoke overloads
 * compile a script once per key and script id (or per key and raw content), then run it under a
 * per-key lock with a fresh Binding built from listener values and caller parameters. update
 * empties both static caches, so every script is compiled again on its next run.
 */
package com.torvevio.platform.script.service.internal;

import com.torvevio.platform.common.event.RequestAppCodeEventListener;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.script.event.ScriptProcessingEventListener;
import com.torvevio.platform.script.event.ScriptVo;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.script.repository.ScriptRepository;
import com.torvevio.platform.script.service.ScriptVoService;
import com.torvevio.platform.venus.common.service.file.FileHandleService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.groovy.control.CompilationFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ConcurrentReferenceHashMap;

/**
 * @Description  脚本服务接口实现
 * @className ScriptVoServiceImpl
 * @package com.torvevio.platform.script.service.internal
 */
@Service("ScriptVoServiceImpl")
public class ScriptVoServiceImpl implements ScriptVoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptVoServiceImpl.class);


    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ScriptRepository scriptRepository;

    @Autowired
    private FileHandleService fileHandleService;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private RequestAppCodeEventListener requestAppCodeEventListener;

    /**
     * Optional, so this may be null when no listener bean exists; bindingScriptVars checks for
     * that before iterating.
     */
    @Autowired(required = false)
    private List<ScriptProcessingEventListener> scriptProcessingEventListeners;


    /**
     *
     * <p>
     * 脚本执行锁，防止多线程共同进入导致已经执行的脚本循环缓存被重复编译
     * <p>
     *
     *
     */
    private static Map<String, ReentrantLock> scriptExecuteLocks = Maps.newConcurrentMap();


    /**
     *
     * <p>
     * 脚本执行编译后缓存
     * <p>
     *
     */
    private static Map<String, Script> scriptExecuteMapping = new ConcurrentReferenceHashMap<String, Script>();


    /**
     *
     * <p>
     * 脚本执行时的环境隔离
     * DEFAULT_KEY 作为默认的调用环境
     * <p>
     *
     */
    private static final String DEFAULT_KEY = "DEFAULT_KEY";




    /**
     * Overwrites name, language, description and content of an existing script, stamps the modify
     * time and account, and returns a copy of the saved entity.
     */
    @Override
    @Transactional
    public ScriptVo update(ScriptVo scriptVo, String scriptContent){
        Validate.notNull(scriptVo, "脚本实体不能为空！");
        Validate.notBlank(scriptContent, "脚本内容不能为空！");
        Validate.notNull(scriptVo.getLanguage(), "脚本语言不能为空");
        Validate.notBlank(scriptVo.getName(), "脚本名称不能为空！");
        // Only update enforces the 255-character limit; create checks that the name is not blank
        // and not already taken, but not its length.
        Validate.isTrue(scriptVo.getName().length() <= 255, "脚本名称不能超过255个字符！");
        Validate.notBlank(scriptVo.getId(), "脚本ID不能为空");
        Optional<ScriptEntity> op = scriptRepository.findById(scriptVo.getId());
        ScriptEntity existEntity = op.orElse(null);
        Validate.notNull(existEntity, "查询脚本不能为空");
        String account = findAccount();
        // findAccount already falls back to "admin" when there is no authentication; this second
        // check also covers an authentication whose name is blank.
        account = StringUtils.isBlank(account) ? "admin" : account;
        // Each update writes a new file under a new UUID name and points the entity at it, rather
        // than rewriting the old file.
        String[] fileinfo = saveScriptContent(scriptContent);
        existEntity.setFileName(fileinfo[0]);
        existEntity.setFileCode(fileinfo[1]);
        existEntity.setModifyTime(new Date());
        existEntity.setModifyAccount(account);
        existEntity.setLanguage(scriptVo.getLanguage());
        existEntity.setName(scriptVo.getName());
        existEntity.setDescription(scriptVo.getDescription());
        try {
            existEntity = scriptRepository.save(existEntity);
            return this.nebulaToolkitService.copyObjectByBlankList(existEntity, ScriptVo.class, LinkedHashSet.class, ArrayList.class);
        } finally {
            // Runs whether or not the save succeeds, dropping every compiled script and every lock
            // for all keys, so later invocations recompile from the newly referenced file instead
            // of running stale cached code.
            scriptExecuteLocks.clear();
            scriptExecuteMapping.clear();
        }

    }

    /**
     * 通过重命名文件名和文件路径
     *
     * @param scriptContent
     * @return 文件名和路径
     */
    private String[] saveScriptContent(String scriptContent) {
        // The folder name, random bucket and relativePath built here are replaced by the path the
        // file service returns; only the UUID file name and the returned path reach the caller.
        Date nowDate = new Date();
        String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        String uuid = UUID.randomUUID().toString();
        String fileRename = uuid + ".txt";
        String path = "groovyScript";
        String relativePath = StringUtils.join("/", path, "/", folderName, "/", new Random().nextInt(100) % 10);
        byte[] scriptContentBytes = scriptContent.getBytes(StandardCharsets.UTF_8);
        String account = findAccount();
        // The file service places the file under its own relative path; that path is the one kept.
        relativePath = this.fileHandleService.fileUpload(path, account, null, fileRename, scriptContentBytes).getRelativeLocal();
        // Index 0 is the stored file name and index 1 the relative path; callers store them as
        // fileName and fileCode, and findContentById passes them back in the order path then name.
        return new String[] { fileRename, relativePath };
    }

    @Override
    @Transactional
    public ScriptVo create(ScriptVo scriptVo, String scriptContent) {
        Validate.notNull(scriptVo, "脚本实体不能为空！");
        Validate.notBlank(scriptContent, "脚本内容不能为空！");
        Validate.notNull(scriptVo.getLanguage(), "脚本语言不能为空");
        Validate.notBlank(scriptVo.getName(), "脚本名称不能为空！");
        // Name uniqueness is checked by a repository lookup before anything is written, so a
        // duplicate name fails before any file is uploaded.
        ScriptEntity existEntity = this.scriptRepository.findByName(scriptVo.getName());
        Validate.isTrue(null == existEntity, "脚本名称重复，请检查！");
        // If either account is blank, both are overwritten with the current account; a caller that
        // supplies both keeps its own values.
        if (StringUtils.isBlank(scriptVo.getCreateAccount()) || StringUtils.isBlank(scriptVo.getModifyAccount())) {
            String account = findAccount();
            account = StringUtils.isBlank(account) ? "admin" : account;
            scriptVo.setCreateAccount(account);
            scriptVo.setModifyAccount(account);
        }
        String[] fileinfo = saveScriptContent(scriptContent);
        scriptVo.setFileName(fileinfo[0]);
        scriptVo.setFileCode(fileinfo[1]);
        scriptVo.setCreateTime(new Date());
        scriptVo.setModifyTime(new Date());

        Validate.notNull(requestAppCodeEventListener, "错误的租户监听配置，请检查!!");
        // The tenant code comes from the app-code listener, not from the caller's value object.
        scriptVo.setTenantCode(requestAppCodeEventListener.onRequestAppCode());

        ScriptEntity scriptEntity = this.nebulaToolkitService.copyObjectByBlankList(scriptVo, ScriptEntity.class, LinkedHashSet.class, ArrayList.class);
        scriptRepository.save(scriptEntity);
        // The id is read from the entity instance passed to save, relying on the repository to set
        // the generated id on that instance.
        scriptVo.setId(scriptEntity.getId());
        return scriptVo;
    }


    /**
     * Blank name or language filters are left out of the condition map, so passing neither asks
     * the repository for an unfiltered page.
     */
    @Override
    public Page<ScriptVo> findByConditions(Pageable pageable, String name, String language) {
        Validate.notNull(pageable, "分页信息不能为空");
        Map<String,Object> conditions = new HashMap<>();
        if(StringUtils.isNotBlank(name)){
            conditions.put("name", name);
        }
        if(StringUtils.isNotBlank(language)){
            conditions.put("language", language);
        }
        Page<ScriptEntity> result = this.scriptRepository.findByConditions(pageable, conditions);
        // A null result or an empty page yields null rather than an empty Page, so callers must
        // null-check.
        if(result != null && result.hasContent()) {
            Collection<ScriptVo> scriptVos = this.nebulaToolkitService.copyCollectionByWhiteList(result, ScriptEntity.class, ScriptVo.class, LinkedHashSet.class, ArrayList.class);
            return new PageImpl<>(Lists.newArrayList(scriptVos), pageable, result.getTotalElements());
        }
        return null;
    }

    @Override
    public ScriptVo findById(String scriptId) {
        if(StringUtils.isBlank(scriptId)){
            return null;
        }
        ScriptEntity scriptEntity = this.scriptRepository.findById(scriptId).orElse(null);
        if(scriptEntity == null){
            return null;
        }
        return this.nebulaToolkitService.copyObjectByWhiteList(scriptEntity, ScriptVo.class, LinkedHashSet.class, ArrayList.class);
    }

    public ScriptVo findByName(String name){
        if(StringUtils.isBlank(name)){
            return null;
        }
        ScriptEntity scriptEntity = this.scriptRepository.findByName(name);
        if(scriptEntity == null){
            return null;
        }
        return this.nebulaToolkitService.copyObjectByWhiteList(scriptEntity, ScriptVo.class, LinkedHashSet.class, ArrayList.class);
    }

    /**
     * Resolves the name to an id and then reads the file, costing two repository lookups; null is
     * returned when the name is blank or unknown.
     */
    @Override
    public String findContentByName(String scriptName) {
        if(StringUtils.isBlank(scriptName)){
            return null;
        }
        ScriptVo currentScript = this.findByName(scriptName);
        if(currentScript == null){
            return null;
        }
        return this.findContentById(currentScript.getId());
    }


    @Override
    public String findContentById(String scriptId) {
        if(StringUtils.isBlank(scriptId)){
            return null;
        }
        Optional<ScriptEntity> scriptEntity = this.scriptRepository.findById(scriptId);
        if(!scriptEntity.isPresent()){
            return null;
        }
        // Assumes the file service returns non-null bytes for a stored script; the String
        // constructor would throw on null.
        byte[] contents = this.fileHandleService.findContentByFilePathAndFileRename(scriptEntity.get().getFileCode(), scriptEntity.get().getFileName());
        return new String(contents, StandardCharsets.UTF_8);
    }


    /**
     * Runs the scripts under the shared DEFAULT_KEY environment.
     */
    @Override
    public Map<String, Object> invoke(String[] scriptIds, Map<String, Object> params)
            throws InvokeProxyException {
        return this.invoke(DEFAULT_KEY, scriptIds, params);
    }

    /**
     * Runs several stored scripts in order as a pipeline and returns the accumulated variable map;
     * a non-null params map is mutated in place and returned.
     */
    public Map<String, Object> invoke(String key, String[] scriptIds,
                                      Map<String, Object> params) throws InvokeProxyException {
        Validate.notBlank(key, "进行script全局对象隔离的key值，必须传入!!");
        Validate.notNull(scriptIds, "至少需要传入一个脚本内容编号");
        Validate.isTrue(scriptIds.length > 0, "至少需要传入一个脚本内容编号");
        Map<String, Object> currentParams = params;
        if(currentParams == null){
            currentParams = new HashMap<>();
        }
        List<ScriptEntity> scriptEntities = new ArrayList<>();
        // All ids are resolved before any script runs, so a blank or unknown id fails validation
        // without executing the earlier scripts.
        for(String scriptId : scriptIds) {
            Validate.notBlank(scriptId, "脚本ID不能为空！");
            Optional<ScriptEntity> op = this.scriptRepository.findById(scriptId);
            ScriptEntity scriptEntity = op.orElse(null);
            Validate.notNull(scriptEntity, "[%s]对应的脚本不能为空", scriptId);
            scriptEntities.add(scriptEntity);
        }
        // Each script's binding variables, which include the inputs it received, are merged back
        // into currentParams and fed to the next script; for example, if script A assigns total =
        // 5 without def, script B sees total as 5 and the returned map contains total.
        for(ScriptEntity scriptItem : scriptEntities){
            Pair<Object, Map<String, Object>> results = this.invokeOne(key, scriptItem, currentParams);
            Map<String, Object> result = results.getRight();
            if(!CollectionUtils.isEmpty(result)){
                currentParams.putAll(result);
            }
        }
        return currentParams;
    }

    /**
     * Loads, compiles if needed, and runs one stored script, returning its return value on the
     * left and its final binding variables on the right.
     */
    private Pair<Object, Map<String, Object>> invokeOne(String key, ScriptEntity scriptItem,
                                           Map<String, Object> params) throws InvokeProxyException {
        String scriptItemId = scriptItem.getId();
        // The cache and lock key combines the isolation key and script id, e.g. "DEFAULT_KEY_abc",
        // so the same script under two keys gets two separately compiled instances.
        String realKey = StringUtils.join(key, "_", scriptItemId).intern();

        ReentrantLock currentLock = null;
        // computeIfAbsent hands every thread the same lock for a realKey; holding it serializes
        // compile and run per key, which keeps another thread from calling setBinding on the
        // shared Script while it is running.
        currentLock = scriptExecuteLocks.computeIfAbsent(realKey, k -> new ReentrantLock());
        currentLock.lock();

        try {
            // The cache is a ConcurrentReferenceHashMap, by default holding soft references, so an
            // entry can disappear under memory pressure and is then simply recompiled here.
            Script groovyScript = scriptExecuteMapping.get(realKey);

            if (groovyScript == null) {
                byte[] scriptContent = this.fileHandleService.findContentByFilePathAndFileRename(scriptItem.getFileCode(), scriptItem.getFileName());
                String groovyStr = new String(scriptContent, StandardCharsets.UTF_8);
                LOGGER.info("正在进行groovy脚本编译，脚本id = " + scriptItemId);
                // Using the application context's class loader as parent lets scripts resolve the
                // application's classes.
                GroovyClassLoader groovyClassLoader = new GroovyClassLoader(applicationContext.getClassLoader());
                GroovyShell shell = new GroovyShell(groovyClassLoader);
                groovyScript = shell.parse(groovyStr);
                scriptExecuteMapping.put(realKey, groovyScript);
            }
            return executeOne(realKey, groovyScript, params);
        } catch (CompilationFailedException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("编译groovy脚本时发生错误，请检查！");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            // Every other runtime failure, including errors thrown by the script itself, reaches
            // the caller as an IllegalArgumentException carrying the original message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            currentLock.unlock();
        }
    }

    /**
     * Variant for raw script text: the caller's scriptItemId forms the cache key, and the given
     * text is compiled directly without reading any file.
     */
    private Pair<Object, Map<String, Object>> invokeOne(String key, String scriptItemId, String groovyStr, Map<String, Object> params) throws InvokeProxyException {
        String realKey = StringUtils.join(key, "_", scriptItemId).intern();
        ReentrantLock currentLock = null;
        currentLock = scriptExecuteLocks.computeIfAbsent(realKey, k -> new ReentrantLock());
        currentLock.lock();
        try {
            Script groovyScript = scriptExecuteMapping.get(realKey);

            if (groovyScript == null) {
                LOGGER.info("正在进行groovy脚本编译，脚本id = " + scriptItemId);
                GroovyClassLoader groovyClassLoader = new GroovyClassLoader(applicationContext.getClassLoader());
                GroovyShell shell = new GroovyShell(groovyClassLoader);
                groovyScript = shell.parse(groovyStr);
                scriptExecuteMapping.put(realKey, groovyScript);
            }
            return executeOne(realKey, groovyScript, params);
        } catch (CompilationFailedException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("编译groovy脚本时发生错误，请检查！");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            currentLock.unlock();
        }
    }

    /**
     * 执行脚本并将返回值封装&变量值保持
     * @param key key
     * @param groovyScript 转化后的groovy script
     * @param params 参数
     * @return 脚本返回值与执行后的变量值
     */
    private Pair<Object, Map<String, Object>> executeOne(String key, Script groovyScript, Map<String, Object> params) {
        // Returns the script's return value together with a copy of every variable left in the
        // binding.
        Map<String, Object> resultVars = new HashMap<>();
        Object result = null;
        // A new Binding per run keeps one call's variables from leaking into the next even though
        // the compiled Script object is reused.
        Binding binding = bindingScriptVars(params);
        groovyScript.setBinding(binding);
        result = groovyScript.run();
        // getVariables contains the passed-in parameters as well as variables the script assigned
        // without def; local def variables are not part of the binding.
        Map<String, Object> bindingParams = binding.getVariables();
        if(!CollectionUtils.isEmpty(bindingParams)){
            for(String paramKey : bindingParams.keySet()){
                resultVars.put(paramKey, binding.getVariable(paramKey));
            }
        }
        return Pair.of(result, resultVars);
    }

    /**
     * Listener values are collected first and caller params are applied afterwards, so a caller
     * key overrides a listener value of the same name.
     */
    private Binding bindingScriptVars(Map<String, Object> params){
        Binding binding = new Binding();
        Map<String, Object> bindMapping = new HashMap<>();
        if(!CollectionUtils.isEmpty(this.scriptProcessingEventListeners)){
            for(ScriptProcessingEventListener scriptProcessingEventListener : this.scriptProcessingEventListeners) {
                // Every listener writes into the same map, and a later listener can overwrite an
                // earlier one's entry.
                scriptProcessingEventListener.onBeforeScriptRunning(bindMapping);
            }
        }
        // Throws NullPointerException if params is null; both callers replace null with an empty
        // map before reaching here.
        bindMapping.putAll(params);
        if(bindMapping != null && !CollectionUtils.isEmpty(bindMapping)) {
            Set<Map.Entry<String, Object>> entrySet = bindMapping.entrySet();
            for (Map.Entry<String, Object> item : entrySet) {
                binding.setVariable(item.getKey(), item.getValue());
            }
        }
        return binding;
    }

    /**
     * Runs raw script text under DEFAULT_KEY and returns only the script's return value.
     */
    public Object invoke(String scriptContent, Map<String, Object> params) throws InvokeProxyException {
        return this.invoke(DEFAULT_KEY, scriptContent, params);
    }

    public Object invoke(String key, String scriptContent, Map<String, Object> params) throws InvokeProxyException {
        Validate.notBlank(key, "进行script全局对象隔离的key值，必须传入!!");
        Validate.notBlank(scriptContent, "必须要有需要执行的脚本内容");
        Map<String, Object> currentParams = params;
        if(currentParams == null){
            currentParams = new HashMap<>();
        }
        // The full script text serves as the id, so identical text under the same key reuses one
        // compiled Script, while any change in the text compiles and caches a new entry.
        String scriptItemId = scriptContent;
        Pair<Object, Map<String, Object>> results = this.invokeOne(key, scriptItemId, scriptContent, currentParams);
        // Variables the script leaves in its binding are discarded here; only its return value
        // reaches the caller.
        return results.getLeft();
    }


    /**
     * Falls back to "admin" only when there is no authentication; an authenticated principal's
     * name is returned as given, even if blank.
     */
    private String findAccount() {
        String account = "admin";
        SecurityContext securityContext = SecurityContextHolder.getContext();
        if(securityContext != null) {
            Authentication authentication = securityContext.getAuthentication();
            if(authentication != null) {
                account = authentication.getName();
            }
        }
        return account;
    }

}
