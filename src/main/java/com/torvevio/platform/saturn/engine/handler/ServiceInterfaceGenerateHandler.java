/*
 * Generates one Java service interface source per scanned persistent model and passes the text to
 * buildJavaFile to be written. handle reads the root package, the source path and the class,
 * property and relation services from SaturnContext. It narrows the models by the entity and VO
 * flags, the ignored packages and the table rule, then calls buildIServiceFileContext for each
 * model that remains. That method writes the package line and the fixed create, createForm, update
 * and updateForm declarations, then appends the text returned by the inherited scanAndBuild
 * methods; the overridden build hooks further down write declarations into a given codeView
 * buffer. A per-model importMapping is the shared state: every builder adds qualified type names
 * to it, and it is turned into import lines only after all builders have run.
 */
package com.torvevio.platform.saturn.engine.handler;

import com.torvevio.platform.saturn.context.SaturnContext;
import com.torvevio.platform.saturn.context.service.PersistentClassService;
import com.torvevio.platform.saturn.context.service.PersistentPropertyService;
import com.torvevio.platform.saturn.context.service.PersistentRelationService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentQueryMethod;
import com.torvevio.platform.saturn.model.PersistentRelation;
import com.torvevio.platform.saturn.model.PersistentRelation.RelationType;
import com.torvevio.platform.saturn.model.PersistentUpdateMethod;
import com.torvevio.platform.saturn.utils.TStringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于进行Service业务层的代码编写
 */
public class ServiceInterfaceGenerateHandler extends AbstractGenerateHandler {
    /**
     * Used for the skip and failure warnings and for the debug dump of each generated interface.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceInterfaceGenerateHandler.class);

    /**
     * Generates one service interface per scanned model and writes it under the service package of
     * rootPackage, below the project source path.
     */
    @Override
    public Void handle(SaturnContext context) {
        String rootPackage = context.getRootPackage();
        String projectAbsolutePath = context.getProjectAbsolutePath();
        // StringUtils.join concatenates the parts with no separator of its own, so project path
        // '/work/app' and source path 'src/main/java' give '/work/app/src/main/java'; a null part
        // is joined as an empty string.
        String projectSrcAbsolutePath = StringUtils.join(new String[] { projectAbsolutePath, "/", context.getProjectSrcPath() });
        Validate.notBlank(rootPackage, "必须指定根包路径[rootPackages]，才能在根包路径的位置完成数据层代码生成");
        Validate.notBlank(projectSrcAbsolutePath, "必须指定主代码路径[projectSrcAbsolutePath]");

        // Validate.notNull throws a NullPointerException with the given message when a service is
        // missing, so a context without these services fails here, before the per-model loop
        // starts.
        PersistentClassService persistentClassService = context.getPersistentClassService();
        Validate.notNull(persistentClassService, "not found persistentClassService!!error");
        List<PersistentClass> persistentClasses = persistentClassService.queryAllClasses();
        // Generation needs the model scan to have run first; an empty result stops the whole
        // handler.
        Validate.isTrue(persistentClasses != null && !persistentClasses.isEmpty(), "未发现任何模型信息，请检查是否前置运行扫描器");
        PersistentPropertyService persistentPropertyService = context.getPersistentPropertyService();
        PersistentRelationService persistentRelationService = context.getPersistentRelationService();
        // The property and relation services back the primary key lookups, the custom update
        // checks and the dotted query parameter resolution, so both are checked once here rather
        // than once per model.
        Validate.notNull(persistentPropertyService, "not found persistentPropertyService!!error");
        Validate.notNull(persistentRelationService, "not found persistentRelationService!!error");
        // The two filters exclude each other. When both flags are set, the list ends up empty and
        // no interface is generated.
        if (context.getOnlyBuildEntity()) {
            // Keeps only models marked as repository entities; collect builds a new list, so the
            // list returned by the service is left as it was.
            persistentClasses = persistentClasses.stream().filter(item -> item.getRepositoryEntity()).collect(Collectors.toList());
        }
        if (context.getOnlyBuildVo()) {
            // Keeps only models whose repository-entity flag is false.
            persistentClasses = persistentClasses.stream().filter(item -> !item.getRepositoryEntity()).collect(Collectors.toList());
        }
        // Each model is handled on its own: a skip or a caught exception affects only that model's
        // interface, and the loop goes on with the next one.
        for (PersistentClass itemPersistentClass : persistentClasses) {
            // A fresh map per model keeps one interface's imports from leaking into the next
            // generated file.
            Map<String, String> importMapping = new HashMap<String, String>();
            // 构建业务层接口的代码信息
            String simpleClassName = itemPersistentClass.getSimpleClassName();
            String domain = itemPersistentClass.getDomain();
            String persistentClassName = itemPersistentClass.getClassName();
            String persistentPackageName = TStringUtils.getPreviousPackage(persistentClassName);
            // Models whose package, derived from the class name, is listed in IGNOREPACKAGES get
            // no service interface.
            if (IGNOREPACKAGES.contains(persistentPackageName)) {
                continue;
            }
            // For rootPackage "a.b" and domain "order" this gives "a.b.service.order"; a blank
            // domain gives "a.b.service".
            String servicePackage = null;
            // The same derivation is repeated in buildIServiceFileContext for the package
            // statement. The two must stay identical, because this value picks the directory the
            // file goes to, while that one declares the package inside the file.
            if (StringUtils.isBlank(domain)) {
                servicePackage = StringUtils.join(new String[] { rootPackage, ".service" });
            } else {
                servicePackage = StringUtils.join(new String[] { rootPackage, ".service", ".", domain });
            }
            // This must equal the interface name built in buildIServiceFileContext, because a
            // public Java type has to live in a file of the same name. "User" gives "UserService".
            String serviceSimpleClass = StringUtils.join(new String[] { simpleClassName, "Service" });
            // A repository entity without a table name is skipped; non-entity models always go on
            // to generation.
            if (itemPersistentClass.getRepositoryEntity() && StringUtils.isBlank(itemPersistentClass.getRepositoryTable())) {
                continue;
            }
            try {
                // The builder returns the full source text, or null when no file should be
                // produced; importMapping is filled as a side effect while the text is built.
                StringBuffer repositoryFileContext =
                        buildIServiceFileContext(itemPersistentClass, importMapping, rootPackage, persistentClassService, persistentPropertyService,
                                persistentRelationService);
                // A null content means no file is written for this model.
                if (repositoryFileContext == null) {
                    continue;
                }
                // The file goes under the source root, in the directory of servicePackage, named
                // after serviceSimpleClass, which the builder also uses for the interface
                // declaration.
                buildJavaFile(repositoryFileContext.toString(), projectSrcAbsolutePath, servicePackage, serviceSimpleClass);
            } catch (Exception e) {
                // Only the message goes to the log; the stack trace is printed to standard output.
                LOGGER.warn(e.getMessage());
                e.printStackTrace(System.out);
            }
        }
        // Void admits only null, so the handler reports nothing back; its results are the written
        // files and the log output.
        return null;
    }

    /**
     * 构建IService类相关代码
     */
    private StringBuffer buildIServiceFileContext(
            PersistentClass persistentClass,
            Map<String, String> importMapping,
            String rootPackage,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService) {
        // Reads the names from the model and recomputes the service package and interface name the
        // way handle does, so the declaration and the file location agree. For model User with
        // domain 'order' under root 'a.b', the text starts with 'package a.b.service.order;' and
        // declares 'public interface UserService'.
        String simpleClassName = persistentClass.getSimpleClassName();
        String className = persistentClass.getClassName();
        StringBuffer javacontexts = new StringBuffer();
        String domain = persistentClass.getDomain();
        String servicePackage = null;
        // Must match the servicePackage derivation in handle; a change to one without the other
        // leaves the package statement out of step with the directory the file is written to.
        if (StringUtils.isBlank(domain)) {
            servicePackage = StringUtils.join(new String[] { rootPackage, ".service" });
        } else {
            servicePackage = StringUtils.join(new String[] { rootPackage, ".service", ".", domain });
        }
        String serviceSimpleClassName = StringUtils.join(new String[] { simpleClassName, "Service" });
        // The primary key may be absent; the entity class is imported either way.
        PersistentProperty primaryKey = persistentPropertyService.findPrimaryKey(className);

        // 添加当前实体的导包内容
        importMapping.put(className, className);
        // Registering the key type here means a model with a key always imports it, even when no
        // later builder emits a method that uses it; a repeat put by a later builder keeps a
        // single entry.
        if (primaryKey != null) {
            String primaryKeyClass = primaryKey.getPropertyClass();
            importMapping.put(primaryKeyClass, primaryKeyClass);
        }
        // The package line is written first. The import block is appended after it only once the
        // body is finished, because the builders below keep adding to importMapping.
        javacontexts.append("package " + servicePackage + ";" + System.lineSeparator());

        if (importMapping.isEmpty()) {
            // 防御逻辑
            LOGGER.error("错误的import参数信息，请检查!!");
            return null;
        }

        // 拼装类的基本代码注释信息
        StringBuffer javaBodyContext = new StringBuffer();
        // The body opens with an empty line, so a blank line separates the import block from the
        // interface Javadoc in the output.
        javaBodyContext.append(System.lineSeparator());
        javaBodyContext.append("/**").append(System.lineSeparator());
        javaBodyContext.append(" * ").append(simpleClassName).append("业务模型的服务层接口定义").append(System.lineSeparator());
        javaBodyContext.append(" * @author saturn").append(System.lineSeparator());
        javaBodyContext.append(" */").append(System.lineSeparator());

        // 接口声明
        javaBodyContext.append("public interface ").append(serviceSimpleClassName).append(" { ").append(System.lineSeparator());

        // 1.创建方法
        StringBuffer createContext =
                buildCreateMethod(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        // The append order here is the order of the declarations in the generated interface: the
        // four fixed methods first, then custom updates, relation queries, unique-value queries
        // and custom queries.
        javaBodyContext.append(createContext);

        // 2.创建表单方法
        StringBuffer createFormContext =
                buildCreateFormMethod(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(createFormContext);

        // 3.更新方法
        StringBuffer updateContext =
                buildUpdateMethod(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(updateContext);

        // 4.更新表单方法
        StringBuffer updateFormContext =
                buildUpdateFormMethod(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(updateFormContext);

        // 5.检查自定义更新方法，并生成相关代码
        StringBuffer methodContexts = scanAndBuildCustomUpdateMethods(persistentClass, importMapping, persistentPropertyService, persistentRelationService);
        // The same methodContexts variable is reused for each scan section, which works because
        // each result is appended to the body before the variable is reassigned.
        javaBodyContext.append(methodContexts);

        // 6.关联带查询方法
        methodContexts = scanAndBuildRelationQueryMethods(persistentClass, importMapping, persistentClassService, persistentPropertyService,
                persistentRelationService);
        javaBodyContext.append(methodContexts);

        // 7.唯一值查询方法
        methodContexts = scanAndbuildUniquenessQueryMethod(persistentClass, importMapping, persistentClassService, persistentPropertyService,
                persistentRelationService);
        javaBodyContext.append(methodContexts);

        // 8.检查自定义查询方法，并生成相关代码
        methodContexts = scanAndBuildCustomQueryMethods(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(methodContexts);
        
        // 拼装import内容
        List<String> importsList = new LinkedList<>();
        // Keys are sorted so the import order is the same on every run, whatever the HashMap
        // iteration order. Because the map is keyed by the qualified name, a type added by several
        // builders is imported only once.
        importMapping.keySet().stream().sorted((target, souce) -> StringUtils.compare(target, souce)).forEach(importItem -> importsList.add("import " + importItem + ";"));
        // The import lines are joined with line separators but get no trailing one; the append
        // below supplies it before the body.
        String importContext = StringUtils.join(importsList.toArray(new String[] {}), System.lineSeparator());
        
        // import拼装的字符必须放在最前面
        javacontexts.append(importContext).append(System.lineSeparator());
        javacontexts.append(javaBodyContext);
        // Only this brace closes the interface body; the builders append member declarations and
        // their Javadoc and nothing else.
        javacontexts.append("}");
        // The whole generated text is logged at debug level under the interface name, which lets
        // the output be inspected without opening the written file.
        LOGGER.debug("===================" + serviceSimpleClassName + ":" + javacontexts.toString());
        return javacontexts;
    }

    /**
     * Emits the create declaration, which takes and returns the model type. Only the simple class
     * name is read; the model class is already in importMapping from buildIServiceFileContext, so
     * no import is added here. For model User the output is a three-line Javadoc followed by 'User
     * create(User user);', indented by two spaces.
     */
    protected StringBuffer buildCreateMethod(
            PersistentClass persistentClass,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService PersistentRelationService,
            Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();

        String simpleClassName = persistentClass.getSimpleClassName();
        String desc = "创建一个新的" + simpleClassName + "模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）";
        codeView.append("  /**" + System.lineSeparator());
        codeView.append("   * " + desc + System.lineSeparator());
        codeView.append("   */" + System.lineSeparator());
        // The parameter name is the class name with its first letter lowercased, so "User" gives
        // "User create(User user);".
        codeView.append("  " + simpleClassName + " create(" + simpleClassName + " " + TStringUtils.letterLowercase(simpleClassName)
                + ");" + System.lineSeparator());
        return codeView;
    }

    /**
     * Same shape as buildCreateMethod but named createForm, with a longer Javadoc that ties it to
     * updateForm as the path for plain form data.
     */
    protected StringBuffer buildCreateFormMethod(
            PersistentClass persistentClass,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService PersistentRelationService,
            Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();

        String simpleClassName = persistentClass.getSimpleClassName();

        // desc is assembled as multi-line Javadoc text. Each join appends a line separator
        // followed by a line that already carries its '   * ' prefix, and the last piece has no
        // separator, which the append further down supplies.
        String desc = "创建一个新的" + simpleClassName + "模型对象" + System.lineSeparator();
        desc = StringUtils.join(new String[] { desc, "   * 该代码由satrun骨架生成，默认不包括任何可能第三方系统调用、任何复杂逻辑处理等，主要应用场景为前端表单数据的暂存功能" + "</br>", System.lineSeparator() });
        desc = StringUtils.join(new String[] { desc, "   * 该方法与本接口中的updateFrom方法呼应" });

        codeView.append("  /**" + System.lineSeparator());
        // Only the first description line gets its " * " prefix here; each later line carries its
        // own prefix after the line separator.
        codeView.append("   * " + desc + System.lineSeparator());
        codeView.append("   */" + System.lineSeparator());
        codeView.append("  " + simpleClassName + " createForm(" + simpleClassName + " " + TStringUtils.letterLowercase(simpleClassName)
                + ");" + System.lineSeparator());
        return codeView;
    }

    /**
     * Emits the update declaration with a Javadoc listing its three default steps: validation,
     * updateForm and developer-written calls. For model User the signature is 'User update(User
     * user);'.
     */
    protected StringBuffer buildUpdateMethod(
            PersistentClass persistentClass,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService,
            Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();

        String simpleClassName = persistentClass.getSimpleClassName();
        String simpleDesc = StringUtils.join(new String[] { "更新一个已有的", simpleClassName, "模型对象，其主键属性必须有值(1.1.4-release版本调整)。" });
        String desc = StringUtils.join(new String[] { simpleDesc, System.lineSeparator() });
        desc = StringUtils.join(new String[] { desc, "   * 这个方法实际上一共分为三个步骤（默认）：" + "</br>", System.lineSeparator() });
        desc = StringUtils.join(new String[] { desc, "   * 1、调用updateValidation方法完成表单数据更新前的验证" + "</br>", System.lineSeparator() });
        desc = StringUtils.join(new String[] { desc, "   * 2、调用updateForm方法完成表单数据的更新" + "</br>", System.lineSeparator() });
        desc = StringUtils.join(new String[] { desc, "   * 3、完成开发人员自行在本update方法中书写的，进行第三方系统调用（或特殊处理过程）的执行。" + "</br>", System.lineSeparator() });
        desc = StringUtils.join(new String[] { desc, "   * 这样做的目的，实际上是为了保证updateForm方法中纯粹是处理表单数据的，在数据恢复表单引擎默认调用updateForm方法时，不会影响任何第三方业务数据", System.lineSeparator() });
        desc = StringUtils.join(new String[] { desc, "   * （当然，如果系统有特别要求，可由开发人员自行完成代码逻辑调整）", System.lineSeparator() });

        codeView.append("  /**" + System.lineSeparator());
        // desc already ends with a line separator, so none is added here, unlike the createForm
        // comment.
        codeView.append("   * " + desc);
        codeView.append("   */" + System.lineSeparator());
        codeView.append(
                "  " + simpleClassName + " update(" + simpleClassName + " " + TStringUtils.letterLowercase(simpleClassName) + ");"
                        + System.lineSeparator());
        return codeView;
    }

    /**
     * Emits updateForm, which the generated Javadoc describes as the form-only update called
     * during data recovery. Its desc is built as in buildUpdateMethod, ending in a line separator,
     * so no extra one is added after it.
     */
    protected StringBuffer buildUpdateFormMethod(
            PersistentClass persistentClass,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService,
            Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();

        String simpleClassName = persistentClass.getSimpleClassName();
        String simpleDesc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等";
        String desc = StringUtils.join(new String[] { simpleDesc, System.lineSeparator() });
        desc = StringUtils.join(new String[] { desc, "   * 该方法非常重要，因为如果进行静态表单的数据恢复，那么表单引擎将默认调用主业务模型（服务层）的这个方法。" + "</br>", System.lineSeparator() });
        desc = StringUtils.join(new String[] { desc, "   * 这样一来保证了数据恢复时，不会涉及任何第三方系统的调用（当然，如果开发人员需要涉及的，可以自行进行修改）", System.lineSeparator() });
        codeView.append("  /**" + System.lineSeparator());
        codeView.append("   * " + desc);
        codeView.append("   */" + System.lineSeparator());
        codeView.append(
                "  " + simpleClassName + " updateForm(" + simpleClassName + " " + TStringUtils.letterLowercase(simpleClassName) + ");"
                        + System.lineSeparator());
        return codeView;
    }

    /**
     * 该模块目前不承接关联查询方法的代码生成
     */
    @Override
    protected void buildRelationQueryMethods(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentRelation persistentRelation,
            PersistentProperty relationPrimaryProperty,
            PersistentClassService persistentClassService,
            Map<String, String> importMapping) {
    }

    /**
     * 构建自定义查询方法的代码
     */
    @Override
    protected void buildCustomQueryMethods(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentQueryMethod queryMethodItem,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService,
            Map<String, String> importMapping) {
        // Turns one custom query definition into 'List<Model> methodName(params);'. Each entry in
        // params is resolved by foundRelationParams, which appends the typed parameter to
        // paramsContexts, the matching @param line to descParamsContexts and any needed import to
        // importMapping.
        String className = persistentClass.getClassName();
        String simpleClassName = persistentClass.getSimpleClassName();
        String methodName = queryMethodItem.getMethodName();
        String description = queryMethodItem.getDescription();
        String[] params = queryMethodItem.getParams();

        StringBuffer descParamsContexts = new StringBuffer();
        StringBuffer paramsContexts = new StringBuffer();

        // 递归解析param路径，找到参数字段的类型
        for (String param : params) {
            // Each parameter is a dotted path. "user.name" splits into ["user", "name"] and starts
            // resolving at index 0 on the root model.
            String[] paramItems = StringUtils.split(param, ".");
            // Root and current model start as the same class; only the current one moves as
            // relation segments are followed, while single-segment names are always looked up on
            // the root.
            foundRelationParams(persistentClass, persistentClass, paramItems, 0, persistentClassService, persistentPropertyService,
                    persistentRelationService, importMapping, paramsContexts, descParamsContexts);
        }

        codeView.append("  /**").append(System.lineSeparator());
        codeView.append("   * ").append(description).append(System.lineSeparator());
        // The @param lines gathered during resolution go between the description and the end of
        // the Javadoc, one per resolved parameter, in the order of params.
        codeView.append(descParamsContexts);
        codeView.append("   */").append(System.lineSeparator());

        // The generated method returns a List of the model, so java.util.List and the model class
        // are always imported.
        importMapping.put("java.util.List", "java.util.List");
        importMapping.put(className, className);
        // paramsContexts already joins the parameters with ' , ', so params 'age' and
        // 'customer.name' on model Order yield 'List<Order> methodName(T1 age , T2
        // customer_name);', with the type names taken from TStringUtils.
        codeView.append("  List<" + simpleClassName + "> " + methodName + "(" + paramsContexts + ");").append(System.lineSeparator());
    }

    /**
     * 递归查询关联属性的相关参数信息
     * 
     * @param rootPersistentClass      根模型描述
     * @param currentPersistentClass   当前模型描述（递归使用）
     * @param paramArrayItems         参数被分解后的集合
     * @param itemIndex               当前解析参数下标
     * @param importMapping           当前类import信息集合
     * @param paramsContexts          参数暂存区
     * @param descParamsContexts      注释
     */
    private void foundRelationParams(
            PersistentClass rootPersistentClass,
            PersistentClass currentPersistentClass,
            String[] paramArrayItems,
            int itemIndex,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService,
            Map<String, String> importMapping,
            StringBuffer paramsContexts,
            StringBuffer descParamsContexts) {
        // Validate throws on a null model or on an empty path, so a parameter string that splits
        // into no segments raises an exception instead of being skipped like an unknown name.
        Validate.notNull(rootPersistentClass, "没有找到模型结构描述[rootPrsistentClass]!!");
        Validate.notNull(currentPersistentClass, "没有找到模型结构描述[currentPrsistentClass]!!");
        Validate.isTrue(paramArrayItems != null && paramArrayItems.length > 0, "没有找到模型结构中的指定属性!!");
        
        // A single-segment parameter is always resolved on the root model and keeps its plain
        // name. Longer paths walk one relation per call until the last segment, which is read as a
        // property of the model reached.
        if(paramArrayItems.length == 1) {
            // 简单的属性信息描述
            String className = rootPersistentClass.getClassName();
            String param = paramArrayItems[0];
            PersistentProperty persistentProperty = persistentPropertyService.findByPropertyName(className, param);
            // A missing property only logs and returns, so this parameter adds nothing to either
            // buffer while the other parameters are still processed.
            if(persistentProperty == null) {
                LOGGER.warn("没有发现属性信息，该自定义查询方法的构造终止!!");
                return;
            }
            String propertyClass = persistentProperty.getPropertyClass();
            String propertyDesc = persistentProperty.getPropertyDesc();
            
            // 注释构造
            descParamsContexts.append("   * @param " + param + " " + propertyDesc + System.lineSeparator());
            
            // 方法参数构造
            if (paramsContexts.length() != 0) {
                // The ' , ' separator is added only when something was written before, so the
                // first parameter never gets a leading separator.
                paramsContexts.append(" , ");
            }
            // 检查是否有import信息需要封装
            if (StringUtils.indexOf(propertyClass, ".") != -1) {
                // Only qualified names are imported: 'java.math.BigDecimal' is added to
                // importMapping, while a primitive such as 'int' has no dot and is not.
                importMapping.put(propertyClass, propertyClass);
            }
            paramsContexts.append(TStringUtils.getSimpleClassName(propertyClass, true) + " " + param);
        }else if(paramArrayItems.length == itemIndex + 1) {
            // 简单的属性信息描述
            String className = currentPersistentClass.getClassName();
            // The last segment is read as a property of currentPersistentClass, the model reached
            // by the previous relation steps, not of the root.
            String param = paramArrayItems[itemIndex];
            PersistentProperty persistentProperty = persistentPropertyService.findByPropertyName(className, param);
            if(persistentProperty == null) {
                LOGGER.warn("没有发现属性信息，该自定义查询方法的构造终止!!");
                return;
            }
            String propertyDesc = persistentProperty.getPropertyDesc();
            String propertyClass = persistentProperty.getPropertyClass();
            // A multi-segment path becomes one parameter name joined by underscores, for example
            // "user.account.name" gives "user_account_name".
            String params = StringUtils.join(paramArrayItems, "_");
            
            // 注释构造
            descParamsContexts.append("   * @param " + params + " " + propertyDesc + System.lineSeparator());
            
            // 方法参数构造
            if (paramsContexts.length() != 0) {
                paramsContexts.append(" , ");
            }
            // 检查是否有import信息需要封装
            if (StringUtils.indexOf(propertyClass, ".") != -1) {
                importMapping.put(propertyClass, propertyClass);
            }
            // The parameter name carries the whole path, so lookups of 'name' through different
            // relations get distinct parameter names.
            paramsContexts.append(TStringUtils.getSimpleClassName(propertyClass, true) + " " + params);
        }else {
            // 关联的属性信息描述，需要递归
            String propertyName = paramArrayItems[itemIndex];
            // Every segment before the last must be a relation. For root Order and
            // 'customer.name', index 0 lands here, 'customer' is found as a relation of Order and
            // its class is loaded, then the call with index 1 takes the last-segment branch on
            // that class and produces the parameter customer_name.
            String className = currentPersistentClass.getClassName();
            // The segment is looked up as a relation of the current model, and the relation's
            // class becomes the model on which the next segment is resolved.
            PersistentRelation persistentRelation = persistentRelationService.findByPropertyName(className, propertyName);
            // A missing relation or related class returns without touching the buffers, so the
            // query method is still emitted, only without this parameter.
            if(persistentRelation == null) {
                LOGGER.warn("没有发现关联属性信息，该自定义查询方法的构造终止!!");
                return;
            }
            String propertyClass = persistentRelation.getPropertyClass();
            // 查找到下一级关联模型的描述
            PersistentClass nextPersistentClass = persistentClassService.queryByClassName(propertyClass);
            // 防御
            if(nextPersistentClass == null) {
                LOGGER.warn("没有发现关联属性信息的类型，该自定义查询方法的构造终止!!");
                return;
            }
            
            // 递归
            foundRelationParams(rootPersistentClass, nextPersistentClass, paramArrayItems, itemIndex + 1, persistentClassService, 
                    persistentPropertyService, persistentRelationService, importMapping, paramsContexts, descParamsContexts);
        }
    }

    /**
     * 自定义更新方法代码生成
     */
    @Override
    protected void buildCustomUpdateMethods(
            StringBuffer codeView,
            PersistentUpdateMethod updateMethodItem,
            PersistentClass persistentClass,
            Map<String, String> importMapping,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService) {
        // Builds a void method whose parameters are the update values first and then the query
        // conditions.
        String description = updateMethodItem.getDescription();
        String methodName = updateMethodItem.getMethodName();
        String[] queryParams = updateMethodItem.getQueryParams();
        String[] updateParams = updateMethodItem.getUpdateParams();
        String targetClassName = persistentClass.getClassName();
        
        StringBuffer descParamContexts = new StringBuffer();
        StringBuffer updateContexts = new StringBuffer();
        StringBuffer paramContexts = new StringBuffer();
        
        // 检查更新字段
        for (int index = 0; index < updateParams.length; index++) {
            // Each update name is first looked up as a plain property of the model and only then,
            // if that fails, as a relation; both branches name the parameter with a leading
            // underscore.
            String updateParam = updateParams[index];
            PersistentProperty persistentProperty = persistentPropertyService
                    .findByPropertyName(targetClassName, updateParam);
            if(persistentProperty != null) {
                if(persistentProperty.getCanUpdate() == false) {
                    LOGGER.warn("canUpdate设置为false的属性[" + updateParam + "]不允许进行更新操作，忽略该自定义更新操作的创建过程!!");
                    // Any rejected parameter ends the whole method with nothing written, because
                    // codeView is only appended at the very end. Parameters already collected are
                    // dropped with the local buffers.
                    return;
                }else {
                    // 简单的属性
                    if(index != 0) {
                        // A comma goes before every update parameter after the first, so update
                        // values 'status' and 'remark' give 'T1 _status,T2 _remark'.
                        updateContexts.append(",");
                        paramContexts.append(",");
                    }
                    String propertyClass = persistentProperty.getPropertyClass();
                    String propertyDesc = persistentProperty.getPropertyDesc();

                    // The underscore keeps an update value apart from a query condition on the
                    // same property: updating 'status' where 'status' also selects the rows gives
                    // the parameters '_status' and 'status'.
                    descParamContexts.append("   * @param _" + updateParam + " 可以被更新的属性："
                            + propertyDesc + System.lineSeparator());
                    // Qualified types are imported and shortened; unqualified ones such as int are
                    // written unchanged.
                    if(propertyClass.indexOf(".") != -1) {
                        importMapping.put(propertyClass, propertyClass);
                        paramContexts.append(TStringUtils.getSimpleClassName(propertyClass, true) + " _" + updateParam);
                    }else {
                        paramContexts.append(propertyClass + " _" + updateParam);
                    }
                }
            }else {
                // 检查是否可能是关联属性信息
                PersistentRelation persistentRelation = persistentRelationService.findByPropertyName(targetClassName, updateParam);
                if(persistentRelation == null) {
                    LOGGER.warn("未找到属性[" + updateParam + "]，忽略该自定义更新操作的创建过程!!");
                    return;
                }
                // Relations carry their own canUpdate flag, which is checked the same way as the
                // one on plain properties.
                if(persistentRelation.getCanUpdate() == false) {
                    LOGGER.warn("canUpdate设置为false的属性[" + updateParam + "]不允许进行更新操作，忽略该自定义更新操作的创建过程!!");
                    return;
                }
                RelationType relationType = persistentRelation.getRelationType();
                // Only relations that are neither ManyToMany nor ManyToOne can be updated through
                // a custom method; the other relation types carry on.
                if(relationType == RelationType.ManyToMany || relationType == RelationType.ManyToOne) {
                    LOGGER.warn("属性[" + updateParam + "]关联方式存在异常，请检查，忽略该自定义更新操作的创建过程!!");
                    return;
                }

                String propertyDesc = persistentRelation.getPropertyDesc();
                String propertyClass = persistentRelation.getPropertyClass();
                // The related model needs a primary key for the update to be built, even though
                // this branch types the parameter as the related model and does not use the key's
                // type.
                PersistentProperty relationPrimaryKey = persistentPropertyService.findPrimaryKey(propertyClass);
                if(relationPrimaryKey == null) {
                    LOGGER.warn("关联属性[" + updateParam + "]没有设定主键信息，请检查，忽略该自定义更新操作的创建过程!!");
                    return;
                }
                
                if(index != 0) {
                    updateContexts.append(",");
                    paramContexts.append(",");
                }
                
                descParamContexts.append("   * @param _" + updateParam + " " + propertyDesc + System.lineSeparator());
                // The related model class is imported because it is the parameter type of this
                // update value.
                if (StringUtils.indexOf(propertyClass, ".") != -1) {
                    importMapping.put(propertyClass, propertyClass);
                }
                // For a relation, the update value is typed as the related model itself. A
                // relation used as a query condition is instead passed by its primary key type.
                paramContexts.append(TStringUtils.getSimpleClassName(propertyClass, true) + " _" + updateParam);
            }
        }

        // 检查查询字段
        for (int index = 0; index < queryParams.length; index++) {
            // Query conditions go through the same property-then-relation lookup as update values,
            // but they are not checked against canUpdate and keep their plain names with no
            // underscore.
            String queryParamItem = queryParams[index];
            PersistentProperty persistentProperty = persistentPropertyService.findByPropertyName(targetClassName, queryParamItem);
            if(persistentProperty != null) {
                // A comma is written before every query condition, since the conditions follow the
                // update values in the signature.
                paramContexts.append(",");
                
                String propertyDesc = persistentProperty.getPropertyDesc();
                String propertyClass = persistentProperty.getPropertyClass();

                descParamContexts.append("   * @param " + queryParamItem + " 更新所依据的查询属性："
                        + propertyDesc + System.lineSeparator());
                
                if (StringUtils.indexOf(propertyClass, ".") != -1) {
                    importMapping.put(propertyClass, propertyClass);
                }
                paramContexts.append(TStringUtils.getSimpleClassName(propertyClass, true) + " " + queryParamItem);
            }else {
                // 检查是否是关联属性信息
                PersistentRelation persistentRelation = persistentRelationService.findByPropertyName(targetClassName, queryParamItem);
                if(persistentRelation == null) {
                    LOGGER.warn("未找到属性[" + queryParamItem + "]，忽略该自定义更新操作的创建过程!!");
                    return;
                }
                RelationType relationType = persistentRelation.getRelationType();
                if(relationType == RelationType.ManyToMany || relationType == RelationType.ManyToOne) {
                    LOGGER.warn("属性[" + queryParamItem + "]关联方式存在异常，请检查，忽略该自定义更新操作的创建过程!!");
                    return;
                }
                
                String propertyDesc = persistentRelation.getPropertyDesc();
                String propertyClass = persistentRelation.getPropertyClass();
                PersistentProperty relationPrimaryKey = persistentPropertyService.findPrimaryKey(propertyClass);
                if(relationPrimaryKey == null) {
                    LOGGER.warn("关联属性[" + queryParamItem + "]没有设定主键信息，请检查，忽略该自定义更新操作的创建过程!!");
                    return;
                }
                
                paramContexts.append(",");
                // The query condition for a relation takes the related model's primary key type,
                // so the caller passes only the key value.
                propertyClass = relationPrimaryKey.getPropertyClass();
                
                descParamContexts.append("   * @param " + queryParamItem + " "
                        + propertyDesc + System.lineSeparator());
                // Unlike the other branches, this one adds nothing to importMapping for the
                // condition, neither the related model nor the key type.
                paramContexts.append(TStringUtils.getSimpleClassName(propertyClass, true) + " " + queryParamItem + " ");
            }
        }

        // Reached only when every parameter resolved: the description goes on the first Javadoc
        // line, then the collected @param lines, then 'void methodName(...)' with the assembled
        // parameters.
        codeView.append("  /**" + System.lineSeparator());
        codeView.append("   * " + description + System.lineSeparator());
        codeView.append(descParamContexts);
        codeView.append("   */" + System.lineSeparator());
        codeView.append("  void " + methodName + "(" + paramContexts + ");" + System.lineSeparator());
    }

    /**
     * 构建根据唯一值进行查询的方法代码
     */
    @Override
    protected void buildUniquenessQueryMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentProperty persistentProperty,
            Map<String, String> importMapping) {
        // Writes a lookup by one unique property that returns a single model. The property's type
        // is imported when it is qualified and is written by its simple name in the signature.
        String simpleClassName = persistentClass.getSimpleClassName();
        String propertyName = persistentProperty.getPropertyName();
        String propertyDesc = persistentProperty.getPropertyDesc();
        String propertyClassName = persistentProperty.getPropertyClass();
        String propertySimpleClassName = TStringUtils.getSimpleClassName(propertyClassName, true);
        if (StringUtils.indexOf(propertyClassName, ".") != -1) {
            importMapping.put(propertyClassName, propertyClassName);
        }
        // For a property "code" this gives "findByCode", which returns a single model.
        String methodName = "findBy" + TStringUtils.letterUppercase(propertyName);
        String desc = "按照" + propertyDesc + "进行查询";

        codeView.append("  /**" + System.lineSeparator());
        codeView.append("   * " + desc + System.lineSeparator());
        codeView.append("   * @param " + propertyName + " " + propertyDesc + System.lineSeparator());
        codeView.append("   */" + System.lineSeparator());
        codeView.append("  " + simpleClassName + " " + methodName + "(" + propertySimpleClassName + " " + propertyName + ");"
                + System.lineSeparator());
    }

    /**
     * 构建根据唯一键信息，查询明细数据的代码
     */
    @Override
    protected void buildDetailsQueryMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentProperty persistentProperty,
            Map<String, String> importMapping,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService) {
        // A plain property always yields a detail query that returns a single object.
        buildDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService, false);
    }

    /**
     * 绑定关联关系查询明细
     */
    @Override
    protected void buildDetailsQueryMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentRelation persistentRelation,
            Map<String, String> importMapping,
            PersistentClassService persistentClassService,
            PersistentPropertyService persistentPropertyService,
            PersistentRelationService persistentRelationService) {
        // A transient property is built from the relation so the shared detail builder can be
        // reused. Its type is the related model's primary key type.
        PersistentProperty persistentProperty = new PersistentProperty();
        // The property name comes from the relation, so a relation 'customer' gives
        // findDetailsByCustomer with a parameter named customer, and its description gets a fixed
        // prefix marking it as related.
        persistentProperty.setPropertyName(persistentRelation.getPropertyName());
        persistentProperty.setPropertyDesc("关联的 " + persistentRelation.getPropertyDesc());
        // The related model must have a primary key here, since the result is used without a null
        // check.
        PersistentProperty relationProperty = persistentPropertyService.findPrimaryKey(persistentRelation.getPropertyClass());
        persistentProperty.setPropertyClass(relationProperty.getPropertyClass());
        
        // ManyToOne and ManyToMany relations produce a method returning a Set of the model; other
        // relation types return a single object.
        if(persistentRelation.getRelationType() == RelationType.ManyToOne || persistentRelation.getRelationType() == RelationType.ManyToMany) {
            // 请按照关联属性 + 查询所有对应的关联数据信息
            buildDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService, true);
        }else {
            buildDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService, false);
        }
    }
    
    
    /**
     * Shared builder for detail queries. isSet switches the return type between a Set of the model
     * and a single model, and adds the java.util.Set import only when needed.
     */
    private void buildDetailsQueryMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentProperty persistentProperty,
            Map<String, String> importMapping,
            PersistentClassService persistentClassService,
            boolean isSet) {
        // The given property supplies the name and the type of the lookup value; the method name
        // is findDetailsBy plus the capitalised property name.
        String simpleClassName = persistentClass.getSimpleClassName();
        String propertyName = persistentProperty.getPropertyName();
        String propertyDesc = persistentProperty.getPropertyDesc();
        String propertyClassName = persistentProperty.getPropertyClass();

        String propertySimpleClassName = TStringUtils.getSimpleClassName(propertyClassName, true);

        // Qualified types are imported so that the signature can use the simple name returned by
        // TStringUtils.
        if (StringUtils.indexOf(propertyClassName, ".") != -1) {
            importMapping.put(propertyClassName, propertyClassName);
        }

        // For a property "code" this gives "findDetailsByCode".
        String methodName = "findDetailsBy" + TStringUtils.letterUppercase(propertyName);
        String desc = "按照" + propertyDesc + "进行详情查询（包括关联信息）";

        codeView.append("  /**" + System.lineSeparator());
        codeView.append("   * " + desc + System.lineSeparator());
        codeView.append("   * @param " + propertyName + " " + propertyDesc + System.lineSeparator());
        codeView.append("   */" + System.lineSeparator());
        // With isSet true, model Order and property customer give 'Set<Order>
        // findDetailsByCustomer(KeyType customer);' and java.util.Set joins the imports; otherwise
        // the method returns 'Order'.
        if (isSet) {
            importMapping.put("java.util.Set", "java.util.Set");
            codeView.append("  Set<" + simpleClassName + "> " + methodName + "(" + propertySimpleClassName + " " + propertyName + ");"
                    + System.lineSeparator());
        } else {
            codeView.append("  " + simpleClassName + " " + methodName + "(" + propertySimpleClassName + " " + propertyName + ");"
                    + System.lineSeparator());
        }
    }

    /**
     * 构建根据主键进行查询的方法代码
     */
    @Override
    protected void buildPkQueryMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentProperty pkProperty,
            Map<String, String> importMapping) {
        // Writes a lookup by primary key that, per its generated Javadoc, returns one model
        // without related data.
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String pkPropertyName = pkProperty.getPropertyName();
        String pkPropertyDesc = pkProperty.getPropertyDesc();
        String pkPropertyClassName = pkProperty.getPropertyClass();
        // Here the key type is written without being added to the imports.
        String pkSimplePropertyClassName = TStringUtils.getSimpleClassName(pkPropertyClassName, false);
        codeView.append("  /**").append(System.lineSeparator());
        codeView.append("   * 按照" + persistentSimpleClassName + "的主键编号，查询指定的数据信息（不包括任何关联信息）").append(System.lineSeparator());
        codeView.append("   * @param " + pkPropertyName + " " + pkPropertyDesc).append(System.lineSeparator());
        codeView.append("   * */").append(System.lineSeparator());
        // For model User with key 'id' this gives 'User findById(KeyType id);', the same findBy
        // naming as buildUniquenessQueryMethod.
        codeView.append("  " + persistentSimpleClassName + " findBy" + TStringUtils.letterUppercase(pkPropertyName) + "(" 
                + pkSimplePropertyClassName + " " + pkPropertyName + ");" + System.lineSeparator());
    }

    /**
     * 根据主键信息，进行真删除
     */
    @Override
    protected void buildPkDeleteMethod(
            StringBuffer codeView,
            PersistentClass persistentClass,
            PersistentProperty persistentProperty,
            Map<String, String> importMapping,
            PersistentClassService persistentClassService) {
        // Writes a void delete by primary key. The key type is imported when it is qualified and
        // shortened in the signature, the same way the query builders handle it.
        String propertyName = persistentProperty.getPropertyName();
        String propertyDesc = persistentProperty.getPropertyDesc();
        String propertyClassName = persistentProperty.getPropertyClass();
        String propertySimpleClassName = TStringUtils.getSimpleClassName(propertyClassName, true);
        if (StringUtils.indexOf(propertyClassName, ".") != -1) {
            importMapping.put(propertyClassName, propertyClassName);
        }
        codeView.append("  /**" + System.lineSeparator());
        codeView.append("   *  按照主键进行信息的真删除 " + System.lineSeparator());
        codeView.append("   * @param " + propertyName + " " + propertyDesc + " " + System.lineSeparator());
        codeView.append("   */" + System.lineSeparator());
        // For a key "id" this gives "deleteById".
        codeView.append("  void deleteBy" + TStringUtils.letterUppercase(propertyName) + "(" + propertySimpleClassName + " "
                + propertyName + ");" + System.lineSeparator());
    }

}
