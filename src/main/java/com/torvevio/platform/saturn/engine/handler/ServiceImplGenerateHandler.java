/*
 * Generates, for each scanned model class, the source of a Spring service implementation and
 * passes it to the inherited file writer. handle picks packages and names per class and calls
 * buildServiceFileContext, which runs one builder per emitted member into a shared body buffer:
 * fields first, then create, update, validation, query and custom methods. Every builder records
 * the imports its code needs in one importMapping per class, so the import block is assembled only
 * after the whole body exists. Most builders branch on whether a class is a main form model, on
 * its OneToOne group and OneToMany item relations, and on whether it has a repository.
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
import com.torvevio.platform.saturn.model.PersistentUpdateMethod;
import com.torvevio.platform.saturn.utils.TStringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务实现层代码构造器
 */
public class ServiceImplGenerateHandler extends ServiceInterfaceGenerateHandler {

    /**
     * Used to warn when a class's generation fails or a query parameter cannot be resolved, and to
     * dump each generated file at debug level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceImplGenerateHandler.class);

    /**
     * Drives generation over all scanned classes and returns null, since the Void result carries
     * nothing. A failure while building one class is caught inside the loop, so the remaining
     * classes are still generated. Only an empty model list aborts the whole run, through the
     * Validate check before the loop.
     */
    @Override
    public Void handle(SaturnContext context) {
        String rootPackage = context.getRootPackage();
        String projectAbsolutePath = context.getProjectAbsolutePath();
        // The source root is the project path, a slash, then the configured source path; for
        // example /work/app and src/main/java give /work/app/src/main/java. It is passed with the
        // package and class name to buildJavaFile.
        String projectSrcAbsolutePath = StringUtils.join(new String[]{projectAbsolutePath, "/", context.getProjectSrcPath()});
        PersistentClassService persistentClassService = context.getPersistentClassService();
        //首先取得所有Class的信息
        List<PersistentClass> persistentClasses = persistentClassService.queryAllClasses();
        // A null or empty list makes Validate.isTrue throw IllegalArgumentException before any
        // file is written; the message asks to check that the scanner ran first.
        Validate.isTrue(!(persistentClasses == null || persistentClasses.isEmpty()), "未发现任何模型信息，请检查是否前置运行扫描器");
        PersistentPropertyService persistentPropertyService = context.getPersistentPropertyService();
        PersistentRelationService persistentRelationService = context.getPersistentRelationService();
        // Both flags reduce the list to classes whose getRepositoryEntity is true, so in either
        // mode classes without a repository get no service implementation. The two filters are
        // independent; setting both filters twice with the same result.
        if (context.getOnlyBuildEntity()) {
            persistentClasses = persistentClasses.stream().filter(PersistentClass::getRepositoryEntity).collect(Collectors.toList());
        }
        if (context.getOnlyBuildVo()) {
            //VO模式下同样只保留持久化模型
            persistentClasses = persistentClasses.stream().filter(PersistentClass::getRepositoryEntity).collect(Collectors.toList());
        }
        // Each pass uses a fresh importMapping, so imports never leak from one generated class
        // into the next. A class is skipped when its package is in IGNOREPACKAGES or when it is a
        // repository entity without a table name; otherwise its text is built and written.
        for (PersistentClass itemPersistentClass : persistentClasses) {
            //整理import的信息
            Map<String, String> importMapping = new HashMap<>();
            String simpleClassName = itemPersistentClass.getSimpleClassName();
            String domain = itemPersistentClass.getDomain();
            String persistentClassName = itemPersistentClass.getClassName();
            // The value derived here from the class name is what the inherited IGNOREPACKAGES set
            // is matched against.
            String persistentPackageName = TStringUtils.getPreviousPackage(persistentClassName);
            //如果属于忽略包，那么就直接跳过
            if (IGNOREPACKAGES.contains(persistentPackageName)) {
                continue;
            }

            // Output package is rootPackage plus .service.internal, with .domain appended when the
            // domain is not blank. For root com.example.app and domain order this gives
            // com.example.app.service.internal.order; with a blank domain,
            // com.example.app.service.internal. buildServiceFileContext computes the same value
            // for the package line, so the two must be kept in step.
            String servicePackage = null;
            if (StringUtils.isBlank(domain)) {
                servicePackage = StringUtils.join(new String[]{rootPackage, ".service.internal"});
            } else {
                servicePackage = StringUtils.join(new String[]{rootPackage, ".service.internal", ".", domain});
            }
            // The file name ends in ServiceImpl, the same name buildServiceFileContext uses for
            // the @Service value and the class declaration, so file and class name agree.
            String serviceSimpleClass = StringUtils.join(new String[]{simpleClassName, "ServiceImpl"});
            //持久化模型但没有填写TABLE名称的表，被视为无效表
            if (itemPersistentClass.getRepositoryEntity() && StringUtils.isBlank(itemPersistentClass.getRepositoryTable())) {
                continue;
            }
            // Any exception from the builders lands in the catch below and only skips this class.
            // That covers Validate failures and the IllegalArgumentException thrown for a custom
            // update method without parameters.
            try {
                StringBuffer repositoryFileContext = buildServiceFileContext(itemPersistentClass,
                        importMapping,
                        rootPackage,
                        persistentClassService,
                        persistentPropertyService,
                        persistentRelationService);
                // buildServiceFileContext returns null only from its empty-import branch; in that
                // case nothing is written for this class.
                if (repositoryFileContext != null) {
                    buildJavaFile(repositoryFileContext.toString(), projectSrcAbsolutePath, servicePackage, serviceSimpleClass);
                }
            } catch (Exception e) {
                // The message is logged at warn level and the stack trace goes to standard output.
                // The loop then moves on to the next class, so one broken model does not stop the
                // run.
                LOGGER.warn(e.getMessage());
                e.printStackTrace(System.out);
            }
        }
        return null;
    }

    /**
     * Assembles the whole source of one implementation class: package line, sorted imports, then
     * the body. The body is built in its own buffer first because each builder adds to
     * importMapping as it emits code, so the imports are complete only once every builder has run.
     * The importMapping passed in is filled here and by every builder called below.
     */
    private StringBuffer buildServiceFileContext(PersistentClass persistentClass,
                                                 Map<String, String> importMapping,
                                                 String rootPackage,
                                                 PersistentClassService persistentClassService,
                                                 PersistentPropertyService persistentPropertyService,
                                                 PersistentRelationService persistentRelationService) {
        String simpleClassName = persistentClass.getSimpleClassName();
        String domain = persistentClass.getDomain();
        String className = persistentClass.getClassName();
        StringBuffer javacontexts = new StringBuffer();
        String servicePackage = null;
        String serviceInternalPackage = null;
        // Two packages are needed. The interface package rootPackage.service[.domain] serves the
        // implements clause and its import, and the internal package
        // rootPackage.service.internal[.domain] serves the package line. For domain order under
        // com.example.app they are com.example.app.service.order and
        // com.example.app.service.internal.order.
        if (StringUtils.isBlank(domain)) {
            servicePackage = StringUtils.join(new String[]{rootPackage, ".service"});
            serviceInternalPackage = StringUtils.join(new String[]{rootPackage, ".service.internal"});
        } else {
            servicePackage = StringUtils.join(new String[]{rootPackage, ".service", ".", domain});
            serviceInternalPackage = StringUtils.join(new String[]{rootPackage, ".service.internal", ".", domain});
        }
        //拼接的service接口类
        String serviceSimpleClassName = StringUtils.join(new String[]{simpleClassName, "Service"});
        String serviceClassName = StringUtils.join(new String[]{servicePackage, ".", serviceSimpleClassName});
        String serviceInternalSimpleClassName = StringUtils.join(new String[]{simpleClassName, "ServiceImpl"});

        // The primary key's type is imported up front because the generated update code declares a
        // variable of that type. A class with no primary key gets no such import here.
        PersistentProperty primaryKey = persistentPropertyService.findPrimaryKey(className);
        importMapping.put(className, className);
        importMapping.put(serviceClassName, serviceClassName);
        if (primaryKey != null) {
            String primaryKeyClass = primaryKey.getPropertyClass();
            importMapping.put(primaryKeyClass, primaryKeyClass);
        }
        // The package line goes to the outer buffer first; the import block and body are appended
        // to it after all builders finish.
        javacontexts.append("package " + serviceInternalPackage + ";" + System.lineSeparator());
        if (importMapping.isEmpty()) {
            LOGGER.error("错误的import参数信息，请检查!!");
            return null;
        }
        // The body buffer is kept apart so imports can precede it. Its length is also used as the
        // insertion point for a field that can only be decided after all methods are built.
        StringBuffer javaBodyContext = new StringBuffer();
        // Service and Autowired are imported for every class, because the body carries @Service
        // and, where any are emitted, @Autowired fields.
        importMapping.put("org.springframework.stereotype.Service", "org.springframework.stereotype.Service");
        importMapping.put("org.springframework.beans.factory.annotation.Autowired", "org.springframework.beans.factory.annotation.Autowired");
        javaBodyContext.append(System.lineSeparator());
        javaBodyContext.append("/**")
                .append(System.lineSeparator());
        javaBodyContext.append(" * ").append(simpleClassName).append("业务模型的服务层接口实现").append(System.lineSeparator());
        javaBodyContext.append(" * @author saturn").append(System.lineSeparator());
        javaBodyContext.append(" */").append(System.lineSeparator());
        // The bean name is the implementation's simple name; for model Invoice it becomes
        // @Service("InvoiceServiceImpl").
        javaBodyContext.append("@Service(\"" + serviceInternalSimpleClassName + "\")").append(System.lineSeparator());
        javaBodyContext.append("public class ").append(serviceInternalSimpleClassName).append(" implements " + serviceSimpleClassName + " { ").append(System.lineSeparator());

        // Fields come first: service fields for related models, then the repository field.
        // toolkitFieldOffset marks the end of this block so a later field can be slotted in after
        // them and before any method.
        StringBuffer globaVariableContext = buildGlobaVariable(rootPackage, persistentClass, persistentClassService, persistentPropertyService, importMapping);
        javaBodyContext.append(globaVariableContext);
        int toolkitFieldOffset = javaBodyContext.length();

        // The builders run in a fixed order that sets the order of members in the generated class.
        // create calls createForm, and createForm and updateForm call the private createValidation
        // and updateValidation emitted after them. Some builders rely on imports added by another
        // one: SecurityUtils, for instance, is imported only by buildUpdateFormMethod but also
        // used in createForm.
        StringBuffer createContext = buildCreateMethod(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(createContext);

        StringBuffer createFormContext = buildCreateFormMethod(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(createFormContext);

        StringBuffer createValidationContext = buildCreateValidation(rootPackage, persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(createValidationContext);

        StringBuffer updateContext = buildUpdateMethod(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(updateContext);

        StringBuffer updateFormContext = buildUpdateFormMethod(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(updateFormContext);

        StringBuffer updateValidationContext = buildUpdateValidation(rootPackage, persistentClass, persistentPropertyService, importMapping);
        javaBodyContext.append(updateValidationContext);

        // The remaining sections come from inherited scan methods. Each returns its own buffer,
        // which is appended in turn; methodContexts is only a reused temporary.
        StringBuffer methodContexts = scanAndBuildCustomUpdateMethods(persistentClass, importMapping, persistentPropertyService, persistentRelationService);
        javaBodyContext.append(methodContexts);

        methodContexts = scanAndBuildRelationQueryMethods(persistentClass, importMapping, persistentClassService, persistentPropertyService, persistentRelationService);
        javaBodyContext.append(methodContexts);

        methodContexts = scanAndbuildUniquenessQueryMethod(persistentClass, importMapping, persistentClassService, persistentPropertyService, persistentRelationService);
        javaBodyContext.append(methodContexts);

        methodContexts = scanAndBuildCustomQueryMethods(persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        javaBodyContext.append(methodContexts);
        // A builder that emits a kuiperToolkitService call adds its import; the field then joins
        // the other fields.
        if (importMapping.containsKey("com.torvevio.platform.kuiper.starter.service.KuiperToolkitService")) {
            // The toolkit service import is added only by builders whose generated code calls the
            // toolkit service: the ManyToMany and OneToMany difference code in update methods and
            // the whitelist copy in main-model detail queries. When it is present, an @Autowired
            // field for it is inserted at toolkitFieldOffset, after the other fields and before
            // the first method. The need is known only once every method builder has run, so this
            // step has to come last.
            javaBodyContext.insert(toolkitFieldOffset, "  @Autowired" + System.lineSeparator() + "  private KuiperToolkitService kuiperToolkitService;" + System.lineSeparator());
        }

        // Imports are emitted one per key in lexicographic order via StringUtils.compare, so the
        // output is stable even though importMapping is a HashMap. Every put uses the fully
        // qualified name as both key and value, so a type added by several builders appears once.
        List<String> importsList = new LinkedList<>();
        importMapping.keySet().stream()
                .sorted((target, souce) -> StringUtils.compare(target, souce))
                .forEach(importItem -> {
                    importsList.add("import " + importItem + ";");
                });
        // Import lines are joined with line separators; the last one gets its separator from the
        // append that follows.
        String importContext = StringUtils.join(importsList.toArray(new String[]{}), System.lineSeparator());
        javacontexts.append(importContext).append(System.lineSeparator());
        javacontexts.append(javaBodyContext);
        // Closes the class whose opening line was written into the body buffer.
        javacontexts.append("} ").append(System.lineSeparator());
        LOGGER.debug("===================" + serviceSimpleClassName + ":" + javacontexts.toString());
        return javacontexts;
    }

    protected StringBuffer buildGlobaVariable(String rootPackageName, PersistentClass persistentClass, PersistentClassService persistentClassService,
                                              PersistentPropertyService persistentPropertyService, Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();
        String className = persistentClass.getClassName();
        String simpleClassName = persistentClass.getSimpleClassName();
        List<PersistentRelation> persistentRelations = persistentClass.getRelations();
        String persistentClassName = persistentClass.getClassName();
        // Main form status here comes from isFormInstancePersistent, the same test used by
        // createForm and the detail query. The validation builders and updateForm instead test for
        // a formInstanceId property.
        boolean isMainForm = persistentClassService.isFormInstancePersistent(className);
        // Shared by every call below so that a service reached through several relations, such as
        // two ManyToOne fields of the same type, is declared once; a duplicate field would not
        // compile.
        Set<String> alreadyRelationIServiceClassNames = new HashSet<>();
        if (persistentRelations != null && !persistentRelations.isEmpty()) {
            for (PersistentRelation persistentRelation : persistentRelations) {
                boolean isHandle = false;
                // Example: a main form with a OneToMany to Item and a ManyToOne to Customer gets
                // fields for both services. A non-main class with the same relations gets only the
                // Customer service.
                if (persistentRelation.getRelationType() == PersistentRelation.RelationType.OneToMany
                        || persistentRelation.getRelationType() == PersistentRelation.RelationType.OneToOne) {
                    if (isMainForm) {
                        isHandle = true;
                    }
                } else if (persistentRelation.getRelationType() == PersistentRelation.RelationType.ManyToMany
                        || persistentRelation.getRelationType() == PersistentRelation.RelationType.ManyToOne) {
                    isHandle = true;
                }
                //用户、角色、组织等内置模型不在这里生成关联服务
                if (StringUtils.equals(persistentClassName, "com.torvevio.platform.user2.entity.UserEntity") ||
                        StringUtils.equals(persistentClassName, "com.torvevio.platform.user2.entity.UserGroupEntity") ||
                        StringUtils.equals(persistentClassName, "com.torvevio.platform.rbac2.server.starter.entity.RoleEntity") ||
                        StringUtils.equals(persistentClassName, "com.torvevio.platform.user2.entity.PositionEntity") ||
                        StringUtils.equals(persistentClassName, "com.torvevio.platform.user2.entity.OrganizationEntity")) {
                    //无需处理，如果是这类属性，则跳过
                } else if (isHandle) {
                    // The fixed-name check above compares the class being generated, not the
                    // relation target. For those five user, group, role, position and organization
                    // classes, no relation service field is emitted whatever their relations are.
                    buildGlobalVariableService(codeView, persistentRelation, persistentClassService,
                            importMapping, alreadyRelationIServiceClassNames);

                    //对于oneToOne的对象，需要对分组模型下加挂的明细进行继续的处理
                    if (persistentRelation.getRelationType() == PersistentRelation.RelationType.OneToOne) {
                        // A OneToOne target is treated as a group. Its own OneToMany item services
                        // are needed because the main model's createForm and updateForm call them
                        // directly. A group class with no relations, or none of type OneToMany,
                        // adds nothing more.
                        PersistentClass relationPersistentClass = persistentClassService.queryByClassName(persistentRelation.getPropertyClass());
                        List<PersistentRelation> relationPersistentRelations = relationPersistentClass.getRelations();
                        if (relationPersistentRelations == null || relationPersistentRelations.isEmpty()) {
                            continue;
                        }
                        List<PersistentRelation> oneToManys = relationPersistentRelations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany).collect(Collectors.toList());
                        if (oneToManys == null || oneToManys.isEmpty()) {
                            continue;
                        } else {
                            for (PersistentRelation oneToMany : oneToManys) {
                                buildGlobalVariableService(codeView, oneToMany, persistentClassService, importMapping, alreadyRelationIServiceClassNames);
                            }
                        }
                    }
                }
            }
        }
        if (persistentClass.getRepositoryEntity()) {
            String domain = persistentClass.getDomain();
            String repositoryClassName = null;
            if (StringUtils.isBlank(domain)) {
                // The repository type is rootPackage.repository[.domain].<Simple>Repository, for
                // example com.example.app.repository.order.InvoiceRepository. The method builders
                // rebuild its variable name on their own from the simple class name plus
                // Repository, so both derivations must stay aligned.
                repositoryClassName = StringUtils.join(new String[]{rootPackageName, ".repository.", simpleClassName, "Repository"});
            } else {
                repositoryClassName = StringUtils.join(new String[]{rootPackageName, ".repository.", domain, ".", simpleClassName, "Repository"});
            }
            importMapping.put(repositoryClassName, repositoryClassName);
            String repositorySimpleClassName = TStringUtils.getSimpleClassName(repositoryClassName, true);
            String repositoryVar = TStringUtils.letterLowercase(repositorySimpleClassName);
            codeView.append("  @Autowired").append(System.lineSeparator());
            codeView.append("  private ").append(repositorySimpleClassName).append(" ").append(repositoryVar).append(";").append(System.lineSeparator());
        }
        // Added again here; because keys are unique this has no effect when the caller or a field
        // above already added it.
        importMapping.put("org.springframework.beans.factory.annotation.Autowired", "org.springframework.beans.factory.annotation.Autowired");
        return codeView;
    }

    private void buildGlobalVariableService(StringBuffer codeView, PersistentRelation persistentRelation, PersistentClassService persistentClassService,
                                            Map<String, String> importMapping, Set<String> alreadyRelationIServiceClassNames) {
        String relationClassName = persistentRelation.getPropertyClass();
        String relationPackage = TStringUtils.getPreviousPackage(relationClassName);
        String relationPreviousPackage = TStringUtils.getPreviousPackage(relationPackage);
        String relationSimpleClassName = TStringUtils.getSimpleClassName(relationClassName, true);
        PersistentClass relationPersistentClass = persistentClassService.queryByClassName(relationClassName);
        // A relation whose target was not scanned stops the whole class with a
        // NullPointerException from Validate.notNull, which handle catches and logs.
        Validate.notNull(relationPersistentClass, "错误的关联模型类型——未找到模型类【%s】", relationClassName);
        String relationDomain = relationPersistentClass.getDomain();
        String relationIServiceClassName = null;
        // With a derived package P, domain sales and target Customer this yields
        // P.service.sales.CustomerService; with a blank domain it yields
        // P.service.CustomerService.
        if (StringUtils.isBlank(relationDomain)) {
            relationIServiceClassName = StringUtils.join(new String[]{relationPreviousPackage, ".service.", relationSimpleClassName, "Service"});
        } else {
            relationIServiceClassName = StringUtils.join(new String[]{relationPreviousPackage, ".service.", relationDomain, ".", relationSimpleClassName, "Service"});
        }
        String relationServiceVar = TStringUtils.letterLowercase(TStringUtils.getSimpleClassName(relationIServiceClassName, true));
        // The import is recorded on every call, and repeats are harmless because importMapping
        // keys are unique; the field itself is guarded by the set.
        importMapping.put(relationIServiceClassName, relationIServiceClassName);
        if (!alreadyRelationIServiceClassNames.contains(relationIServiceClassName)) {
            codeView.append("  @Autowired").append(System.lineSeparator());
            codeView.append("  private ").append(TStringUtils.getSimpleClassName(relationIServiceClassName, true)).append(" ").append(relationServiceVar).append(";").append(System.lineSeparator());
            alreadyRelationIServiceClassNames.add(relationIServiceClassName);
        }
    }

    /**
     * Emits createForm, the transactional method that validates and stores a new object and
     * returns it. Non-main models go through buildEntityCreateMethod, which sets audit fields and
     * saves only the object. Main form models go through buildMainEntityCreateMethod, which also
     * creates groups and items. Both paths return modelVar.
     */
    @Override
    protected StringBuffer buildCreateFormMethod(PersistentClass persistentClass, PersistentClassService persistentClassService,
                                                 PersistentPropertyService persistentPropertyService, PersistentRelationService persistentRelationService, Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();
        String simpleClassName = persistentClass.getSimpleClassName();
        String persistentClassName = persistentClass.getClassName();
        // Transactional is taken from javax.transaction, as in the other transactional builders
        // here, so the generated class imports a single Transactional type.
        importMapping.put("javax.transaction.Transactional", "javax.transaction.Transactional");
        importMapping.put("java.lang.Override", "java.lang.Override");
        codeView.append("  @Transactional").append(System.lineSeparator());
        codeView.append("  @Override").append(System.lineSeparator());
        codeView.append("  public " + simpleClassName + " createForm(" + simpleClassName + " " + TStringUtils.letterLowercase(simpleClassName) + ") { " + System.lineSeparator());
        String modelVar = TStringUtils.letterLowercase(simpleClassName);

        boolean isMainForm = persistentClassService.isFormInstancePersistent(persistentClassName);

        // The emitted block comment, in Chinese, restates in the generated file the create rules
        // for non-main and main models that the two branches below produce.
        codeView.append("   /* ").append(System.lineSeparator());
        codeView.append("    * 针对1.1.3版本的需求，这个对静态模型的保存操作做出调整，新的包裹过程为：").append(System.lineSeparator());
        codeView.append("    * 1、如果当前模型对象不是主模型").append(System.lineSeparator());
        codeView.append("    * 1.1、那么创建前只会验证基本信息，直接的ManyToOne关联（单选）和ManyToMany关联（多选）").append(System.lineSeparator());
        codeView.append("    * 1.2、验证完成后，也只会保存当前对象的基本信息，直接的单选").append(System.lineSeparator());
        codeView.append("    * TODO 1.3、ManyToMany的关联（多选），暂时需要开发人员自行处理").append(System.lineSeparator());
        codeView.append("    * 2、如果当前模型对象是主业务模型").append(System.lineSeparator());
        codeView.append("    *  2.1、创建前会验证当前模型的基本属性，单选和多选属性").append(System.lineSeparator());
        codeView.append("    *  2.2、然后还会验证当前模型关联的各个OneToMany明细信息，调用明细对象的服务，明每一条既有明细进行验证").append(System.lineSeparator());
        codeView.append("    *  （2.2的步骤还需要注意，如果当前被验证的关联对象是回溯对象，则不需要验证了）").append(System.lineSeparator());
        codeView.append("    * 2.3、还会验证当前模型关联的各个OneToOne分组，调用分组对象的服务，对分组中的信息进行验证").append(System.lineSeparator());
        codeView.append("    *   2.3.1、包括验证每一个分组项的基本信息、直接的单选、多选信息").append(System.lineSeparator());
        codeView.append("    *   2.3.2、以及验证每个分组的OneToMany明细信息").append(System.lineSeparator());
        codeView.append("    * */").append(System.lineSeparator());

        //如果不是主模型，只处理当前对象的基本信息
        if (!isMainForm) {
            // relations may be null here; buildEntityCreateMethod checks for that before looking
            // for ManyToMany relations.
            List<PersistentRelation> relations = persistentClass.getRelations();
            buildEntityCreateMethod(codeView, simpleClassName, modelVar, persistentClass, relations);
        } else {
            //主模型还需要一并处理分组和明细信息
            buildMainEntityCreateMethod(codeView, persistentClass, persistentClassService, persistentPropertyService, persistentRelationService, importMapping);
        }
        // The returned object is the same instance the caller passed in, after the code above has
        // set its links.
        codeView.append("    // 返回最终处理的结果，里面带有详细的关联信息").append(System.lineSeparator());
        codeView.append("    return ").append(modelVar).append(";").append(System.lineSeparator());
        codeView.append("  }").append(System.lineSeparator());
        return codeView;
    }

    /**
     * Writes the createForm body for a main form model, and the order matters. Groups (OneToOne)
     * are created first through their services, then createValidation runs. Next, back-references
     * from each group to the main object are set and the main object is saved and flushed. Only
     * then are the OneToMany items and each group's items created with their back-reference set,
     * since they need the saved parent. The returned buffer is the same one passed in.
     */
    private StringBuffer buildMainEntityCreateMethod(StringBuffer codeView, PersistentClass persistentClass,
                                                     PersistentClassService persistentClassService,
                                                     PersistentPropertyService persistentPropertyService,
                                                     PersistentRelationService persistentRelationService,
                                                     Map<String, String> importMapping) {
        String simpleClassName = persistentClass.getSimpleClassName();
        String persistentClassName = persistentClass.getClassName();
        String modelVar = TStringUtils.letterLowercase(simpleClassName);
        String repositorySimpleClassName = StringUtils.join(new String[]{simpleClassName, "Repository"});
        String repositoryVar = TStringUtils.letterLowercase(repositorySimpleClassName);

        List<PersistentRelation> relations = persistentClass.getRelations();
        // A null relation list is replaced by an empty one so the stream filters below need no
        // null checks.
        if (relations == null || relations.isEmpty()) {
            relations = new LinkedList<>();
        }
        // Example: a main Order with a OneToOne invoiceInfo to InvoiceInfo gets a non-null check
        // on that group and a call to the group service's create, all before Order itself is
        // validated.
        List<PersistentRelation> groupRelations = relations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToOne).collect(Collectors.toList());
        // 优先处理分组信息的保存——————————生成始代码（主模型调用分组模型的服务）
        for (int index = 0; groupRelations != null && index < groupRelations.size(); index++) {
            PersistentRelation groupRelationItem = groupRelations.get(index);
            String groupRelationPropertyName = groupRelationItem.getPropertyName();
            String groupRelationPropertyDesc = groupRelationItem.getPropertyDesc();
            String groupRelationClassName = groupRelationItem.getPropertyClass();
            String groupRelationSimpleClassName = TStringUtils.getSimpleClassName(groupRelationClassName, false);
            String groupRelationVarName = TStringUtils.letterLowercase(groupRelationSimpleClassName) + "Group";
            importMapping.put(groupRelationClassName, groupRelationClassName);
            codeView.append("    // 优先处理分组信息的保存：" + groupRelationPropertyDesc + "").append(System.lineSeparator());
            codeView.append("    " + groupRelationSimpleClassName + " " + groupRelationVarName + " = " + modelVar + ".get" + TStringUtils.letterUppercase(groupRelationPropertyName) + "();").append(System.lineSeparator());
            // The group must be present: the generated code throws through Validate.notNull when
            // the caller leaves it out, so a main model cannot be created without all of its
            // groups.
            codeView.append("    Validate.notNull(" + groupRelationVarName + " , \"" + groupRelationPropertyDesc + "分组信息，必须传入，请检查!!\");").append(System.lineSeparator());
            String targetRelationServiceVarName = TStringUtils.letterLowercase(groupRelationSimpleClassName) + "Service";
            codeView.append("    this." + targetRelationServiceVarName + ".create(" + groupRelationVarName + ");").append(System.lineSeparator());
        }

        // Validation of the main object is emitted after the group create calls and before any
        // save, followed by a marked area for business checks.
        codeView.append("    this.createValidation(" + modelVar + ");").append(System.lineSeparator());
        codeView.append("    ").append(System.lineSeparator());
        codeView.append("    // ===============================").append(System.lineSeparator());
        codeView.append("    //  和业务有关的验证填写在这个区域    ").append(System.lineSeparator());
        codeView.append("    // ===============================").append(System.lineSeparator());
        codeView.append("    ").append(System.lineSeparator());

        //有数据层时，先为分组建立回溯关联，再保存主模型
        if (persistentClass.getRepositoryEntity()) {
            //生成分组信息的回溯关联代码
            for (int index = 0; groupRelations != null && index < groupRelations.size(); index++) {
                PersistentRelation groupRelationItem = groupRelations.get(index);
                String groupRelationPropertyName = groupRelationItem.getPropertyName();
                String groupRelationClassName = groupRelationItem.getPropertyClass();
                String groupRelationSimpleClassName = TStringUtils.getSimpleClassName(groupRelationClassName, false);
                String groupRelationVarName = TStringUtils.letterLowercase(groupRelationSimpleClassName) + "Group";
                // The relation returned for the main class and the group's property name supplies
                // the setter that is called on the group object with the main object. When none is
                // found, no setter is emitted for that group.
                PersistentRelation targetPersistentRelation = persistentRelationService.findByTargetPropertyName(persistentClassName, groupRelationPropertyName);
                if (targetPersistentRelation != null) {
                    String targetRelationName = targetPersistentRelation.getPropertyName();
                    codeView.append("    " + groupRelationVarName + ".set" + TStringUtils.letterUppercase(targetRelationName) + "(" + modelVar + ");").append(System.lineSeparator());
                }
            }
            //生成主模型的代码
            codeView.append("    this.").append(repositoryVar).append(".saveAndFlush(").append(modelVar).append(");").append(System.lineSeparator());
        } else {
            codeView.append("    // TODO 没有数据层，需要开发人员自行完善").append(System.lineSeparator());
        }

        // With no relations there are no items or groups to handle, so the item creation and
        // flushes below are skipped.
        if (relations.isEmpty()) {
            return codeView;
        }

        // The main model's OneToMany relations are its item lists; buildItemsCreateMethod creates
        // each item after pointing it back at the main object.
        List<PersistentRelation> itemsRelations = relations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany).collect(Collectors.toList());
        buildItemsCreateMethod(codeView, persistentClassName, modelVar, itemsRelations, persistentRelationService, importMapping);

        //如果有OneToMany的关联数据，因为需要产生回溯关联，那么需要做一个flush操作，让OneToMany对象的数据生效
        if (itemsRelations != null && !itemsRelations.isEmpty()) {
            // A flush follows when there is at least one OneToMany relation, whether or not
            // buildItemsCreateMethod found a back-reference for it.
            codeView.append("    this.").append(repositoryVar).append(".flush();").append(System.lineSeparator());
        }
        //这里要生成OneToMany跟随的分组的明细生成过程——————————生成尾代码（调用分组对象的服务，处理各个分组的明细信息）
        boolean continueFlash = false;
        // Second pass over the groups: for each one, queryByClassName supplies the group's own
        // relations, and its OneToMany item lists are created with the group variable as parent.
        // continueFlash records whether any group had such items, so at most one extra flush is
        // emitted after all groups.
        for (int index = 0; groupRelations != null && index < groupRelations.size(); index++) {
            PersistentRelation groupRelationItem = groupRelations.get(index);
            String groupRelationClassName = groupRelationItem.getPropertyClass();
            String groupRelationSimpleClassName = TStringUtils.getSimpleClassName(groupRelationClassName, false);
            String groupRelationVarName = TStringUtils.letterLowercase(groupRelationSimpleClassName) + "Group";
            PersistentClass groupRelationPersistentClass = persistentClassService.queryByClassName(groupRelationClassName);
            List<PersistentRelation> groupOfRelations = groupRelationPersistentClass.getRelations();
            if (groupOfRelations != null && !groupOfRelations.isEmpty()) {
                List<PersistentRelation> groupOfitems = groupOfRelations
                        .stream()
                        .filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany)
                        .collect(Collectors.toList());
                buildItemsCreateMethod(codeView, groupRelationClassName, groupRelationVarName, groupOfitems, persistentRelationService, importMapping);
                if(groupOfitems != null && !groupOfitems.isEmpty()){
                    continueFlash = true;
                }
            }
        }
        if(continueFlash){
            codeView.append("    this.").append(repositoryVar).append(".flush();").append(System.lineSeparator());
        }
        return codeView;
    }

    /**
     * Emits the public create method, which only delegates to createForm and leaves a marked area
     * for extra calls before returning the result. The Date import serves the Date now lines
     * written by buildEntityCreateMethod and buildEntityUpdateMethod.
     */
    @Override
    protected StringBuffer buildCreateMethod(PersistentClass persistentClass,
                                             PersistentClassService persistentClassService,
                                             PersistentPropertyService persistentPropertyService,
                                             PersistentRelationService persistentRelationService,
                                             Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();
        importMapping.put("javax.transaction.Transactional", "javax.transaction.Transactional");
        importMapping.put("java.lang.Override", "java.lang.Override");
        importMapping.put("java.util.Date", "java.util.Date");
        codeView.append("  @Transactional").append(System.lineSeparator());
        codeView.append("  @Override").append(System.lineSeparator());
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String varName = TStringUtils.letterLowercase(persistentSimpleClassName);
        codeView.append("  public " + persistentSimpleClassName + " create(" + persistentSimpleClassName + " " + varName + ") { " + System.lineSeparator());
        codeView.append("    " + persistentSimpleClassName + " current = this.createForm(" + varName + ");").append(System.lineSeparator());
        codeView.append("    //==================================================== ").append(System.lineSeparator());
        codeView.append("    //    这里可以处理第三方系统调用（或特殊处理过程）").append(System.lineSeparator());
        codeView.append("    //====================================================").append(System.lineSeparator());
        codeView.append("    return current;").append(System.lineSeparator());
        codeView.append("  } ").append(System.lineSeparator());
        return codeView;
    }

    private void buildEntityCreateMethod(StringBuffer codeView, String simpleClassName, String modelVar, PersistentClass persistentClass, List<PersistentRelation> relations) {
        String repositorySimpleClassName = StringUtils.join(new String[]{simpleClassName, "Repository"});
        String repositoryVar = TStringUtils.letterLowercase(repositorySimpleClassName);
        // Create and modify account both come from SecurityUtils.getUserAccount, and both times
        // share one Date, so a new record's create and modify time are equal. createValidation
        // skips these four properties, leaving them to this code.
        codeView.append("    Date now = new Date();").append(System.lineSeparator());
        codeView.append("    " + modelVar + ".setCreateAccount(SecurityUtils.getUserAccount());").append(System.lineSeparator());
        codeView.append("    " + modelVar + ".setCreateTime(now);").append(System.lineSeparator());
        codeView.append("    " + modelVar + ".setModifyAccount(SecurityUtils.getUserAccount());").append(System.lineSeparator());
        codeView.append("    " + modelVar + ".setModifyTime(now);").append(System.lineSeparator());
        codeView.append(System.lineSeparator());
        codeView.append("    this.createValidation(" + modelVar + ");").append(System.lineSeparator());
        codeView.append("    ").append(System.lineSeparator());
        codeView.append("    // ===============================").append(System.lineSeparator());
        codeView.append("    //  和业务有关的验证填写在这个区域    ").append(System.lineSeparator());
        codeView.append("    // ===============================").append(System.lineSeparator());
        codeView.append("    ").append(System.lineSeparator());
        // save is used here rather than saveAndFlush, which the main model path uses before
        // attaching items.
        if (persistentClass.getRepositoryEntity()) {
            codeView.append("    this.").append(repositoryVar).append(".save(").append(modelVar).append(");").append(System.lineSeparator());
        } else {
            codeView.append("    // TODO 没有数据层，需要开发人员自行完善").append(System.lineSeparator());
        }
        if (relations == null || relations.isEmpty()) {
            return;
        }
        List<PersistentRelation> manyToManyRelations = relations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.ManyToMany).collect(Collectors.toList());
        for (int index = 0; manyToManyRelations != null && index < manyToManyRelations.size(); index++) {
            PersistentRelation manyToManyRelationItem = manyToManyRelations.get(index);
            String manyToManyRelationPropertyDesc = manyToManyRelationItem.getPropertyDesc();
            codeView.append("    // TODO manyToMany关联" + manyToManyRelationPropertyDesc + "目前版本下还需要开发人员自行处理").append(System.lineSeparator());
        }
        codeView.append("    ").append(System.lineSeparator());

    }

    /**
     * Emits, for each OneToMany relation with a back-reference, code that reads the item set from
     * modelVar, checks it if required, and creates each item through its service after pointing it
     * at modelVar. persistentClassName is the parent's class used to find the back-reference,
     * either the main model or a group class. A relation with no back-reference emits nothing.
     */
    private void buildItemsCreateMethod(StringBuffer codeView, String persistentClassName, String modelVar, List<PersistentRelation> itemsRelations, PersistentRelationService persistentRelationService, Map<String, String> importMapping) {
        for (int index = 0; itemsRelations != null && index < itemsRelations.size(); index++) {
            PersistentRelation itemsRelationItem = itemsRelations.get(index);
            String itemsRelationPropertyName = itemsRelationItem.getPropertyName();
            String itemsRelationPropertyDesc = itemsRelationItem.getPropertyDesc();
            String itemsRelationClassName = itemsRelationItem.getPropertyClass();
            String itemsRelationSimpleClassName = TStringUtils.getSimpleClassName(itemsRelationClassName, false);
            String itemsRelationVarNames = TStringUtils.letterLowercase(itemsRelationSimpleClassName) + "Items";
            String itemsRelationVarName = TStringUtils.letterLowercase(itemsRelationSimpleClassName) + "Item";
            PersistentRelation targetPersistentRelation = persistentRelationService.findByTargetPropertyName(persistentClassName, itemsRelationPropertyName);
            if (targetPersistentRelation != null) {
                String targetRelationName = targetPersistentRelation.getPropertyName();
                String targetRelationServiceVarName = TStringUtils.letterLowercase(itemsRelationSimpleClassName) + "Service";
                importMapping.put("java.util.Set", "java.util.Set");
                importMapping.put(itemsRelationClassName, itemsRelationClassName);
                codeView.append("    // 处理明细信息：" + itemsRelationPropertyDesc + "").append(System.lineSeparator());
                codeView.append("    Set<" + itemsRelationSimpleClassName + "> " + itemsRelationVarNames + " = " + modelVar + ".get" + TStringUtils.letterUppercase(itemsRelationPropertyName) + "();").append(System.lineSeparator());
                // A relation that is not nullable requires at least one item: a null or empty set
                // fails the generated Validate.isTrue. For a nullable relation a null set is
                // allowed and the loop is skipped.
                if (itemsRelationItem.getNullable() == false) {
                    codeView.append("    Validate.isTrue(" + itemsRelationVarNames + " != null && !" + itemsRelationVarNames + ".isEmpty() , \"" + itemsRelationPropertyDesc + "明细信息，至少填写一条，请检查!!\");").append(System.lineSeparator());
                }
                codeView.append("    if(" + itemsRelationVarNames + " != null) {").append(System.lineSeparator());
                codeView.append("      for (" + itemsRelationSimpleClassName + " " + itemsRelationVarName + " : " + itemsRelationVarNames + ") {").append(System.lineSeparator());
                // The parent link is set on each item before its create call, so create receives
                // an item already tied to modelVar, which has been created earlier in the
                // generated method.
                codeView.append("        " + itemsRelationVarName + ".set" + TStringUtils.letterUppercase(targetRelationName) + "(" + modelVar + ");").append(System.lineSeparator());
                codeView.append("        this." + targetRelationServiceVarName + ".create(" + itemsRelationVarName + ");").append(System.lineSeparator());
                codeView.append("      }").append(System.lineSeparator());
                codeView.append("    }").append(System.lineSeparator());
            }
        }
        codeView.append("    ").append(System.lineSeparator());
    }

    /**
     * Emits the private createValidation that the generated createForm calls before saving. It
     * checks that the object is present, that required properties are filled and the primary key
     * is empty, and it normalizes unique nullable strings. It also checks string lengths, rejects
     * unique values already taken, and, for a main model, checks that required relations point at
     * existing records.
     */
    private StringBuffer buildCreateValidation(String rootPackageName, PersistentClass persistentClass,
                                               PersistentClassService persistentClassService,
                                               PersistentPropertyService persistentPropertyService,
                                               PersistentRelationService persistentRelationService, Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();
        String simpleClassName = persistentClass.getSimpleClassName();
        String varName = TStringUtils.letterLowercase(simpleClassName);
        codeView.append("  /**" + System.lineSeparator());
        codeView.append("   * 在创建一个新的" + simpleClassName + "模型对象之前，检查对象各属性的正确性，其主键属性必须没有值" + System.lineSeparator());
        codeView.append("   */" + System.lineSeparator());
        codeView.append("  private void createValidation(" + simpleClassName + " " + varName + ") { " + System.lineSeparator());

        List<PersistentProperty> persistentProperties = persistentClass.getProperties();
        List<PersistentRelation> relations = persistentClass.getRelations();
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String persistentClassName = persistentClass.getClassName();

        // Main status here is the presence of a formInstanceId property, not
        // isFormInstancePersistent; only the relation checks at the end depend on it.
        PersistentProperty instanceProperty = persistentPropertyService.findByPropertyName(persistentClassName, "formInstanceId");
        // 判断当前对象是否为主模型
        boolean isMainForm = (instanceProperty != null);

        //筛选出nullable = false的属性
        List<PersistentProperty> notNullProperties = persistentProperties.stream().filter(item -> item.getNullable() == false).collect(Collectors.toList());
        // Validate is imported here for the generated Validate calls, including those emitted by
        // other builders such as createForm's item checks.
        importMapping.put("org.apache.commons.lang3.Validate", "org.apache.commons.lang3.Validate");
        codeView.append("    Validate.notNull(" + varName + " , \"进行当前操作时，信息对象必须传入!!\");").append(System.lineSeparator());

        codeView.append("    // 判定那些不能为null的输入值：条件为 caninsert = true，且nullable = false").append(System.lineSeparator());
        for (PersistentProperty notNullProperty : notNullProperties) {
            String propertyClass = notNullProperty.getPropertyClass();
            String propertyName = notNullProperty.getPropertyName();
            String propertyDesc = notNullProperty.getPropertyDesc();
            String methodName = StringUtils.join(new String[]{varName, ".get", TStringUtils.letterUppercase(propertyName), "()"});
            // The four audit properties are filled by createForm itself, so they are never
            // required from the caller.
            if ("createAccount".equals(propertyName) || "modifyAccount".equals(propertyName)
                    || "createTime".equals(propertyName) || "modifyTime".equals(propertyName)) {
                continue;
            }
            // Branches by type and key. A non-key String gets notBlank; a String key must be blank
            // and is then set to null; a non-String key must be null and is reset to null; any
            // other required value gets notNull. A key reaches this loop only when it is marked
            // not nullable. For example, a required Long amount gets Validate.notNull, and a Long
            // id key gets an isTrue check that it is null.
            if (StringUtils.equals(propertyClass, "java.lang.String") && !notNullProperty.getPrimaryKey()) {
                codeView.append("    Validate.notBlank(" + methodName + ", \"添加信息时，" + propertyDesc + "不能为空！\");").append(System.lineSeparator());
            } else if (StringUtils.equals(propertyClass, "java.lang.String") && notNullProperty.getPrimaryKey()) {
                // Setting the key to null right after the blank check turns an empty-string key
                // into null before the object is saved.
                codeView.append("    Validate.isTrue(StringUtils.isBlank(" + methodName + "), \"添加信息时，当期信息的数据编号（主键）不能有值！\");").append(System.lineSeparator());
                String setMethodName = StringUtils.join(new String[]{varName, ".set", TStringUtils.letterUppercase(propertyName), "(null)"});
                codeView.append("    " + setMethodName + ";").append(System.lineSeparator());
            } else if (StringUtils.equals(propertyClass, "java.lang.String") == false && notNullProperty.getPrimaryKey()) {
                codeView.append("    Validate.isTrue(" + methodName + " == null, \"添加信息时，当期信息的数据编号（主键）不能有值！\");").append(System.lineSeparator());
                String setMethodName = StringUtils.join(new String[]{varName, ".set", TStringUtils.letterUppercase(propertyName), "(null)"});
                codeView.append("    " + setMethodName + ";").append(System.lineSeparator());
            } else {
                codeView.append("    Validate.notNull(" + methodName + ", \"添加信息时，" + propertyDesc + "不能为空！\");").append(System.lineSeparator());
            }
        }
        //如果有字段，设定为“唯一”，且又允许为null，说明这个字段有可能使用空字符串的方式，来填写，这里把空字符串处理成null字符串
        List<PersistentProperty> checkNullProperties = persistentProperties.stream().filter(item -> item.getUnique() && !item.getPrimaryKey() && item.getNullable() && StringUtils.equals(item.getPropertyClass(), "java.lang.String")).collect(Collectors.toList());
        // Only String properties that are unique, nullable and not keys are normalized. This runs
        // before the uniqueness lookups below, so those lookups see null instead of a blank value.
        for (int index = 0; checkNullProperties != null && index < checkNullProperties.size(); index++) {
            PersistentProperty checkNullProperty = checkNullProperties.get(index);
            String propertyName = checkNullProperty.getPropertyName();
            codeView.append("    // 属性" + propertyName + "设定为“唯一”，且又允许为null，所以需要修正空字符串形式的赋值").append(System.lineSeparator());
            codeView.append("    if(StringUtils.isBlank(" + varName + ".get" + TStringUtils.letterUppercase(propertyName) + "())) {").append(System.lineSeparator());
            codeView.append("      " + varName + ".set" + TStringUtils.letterUppercase(propertyName) + "(null);").append(System.lineSeparator());
            codeView.append("    } ").append(System.lineSeparator());
        }

        //默认创建时的最大长度校验：条件=>字段为String，不是主键，且设定了最大长度
        List<PersistentProperty> stringProperties = persistentProperties.stream().filter(item -> item.getPrimaryKey() == false
                && StringUtils.equals("java.lang.String", item.getPropertyClass())
                && item.getMaxLen() != null).collect(Collectors.toList());
        // Length checks allow null and compare length() with maxLen inclusively: with maxLen 32 a
        // 32-character value passes and a 33-character one fails. The audit properties are
        // skipped, as in the required-value loop.
        if (stringProperties != null) {
            codeView.append("    // 验证长度，被验证的这些字段符合特征: 字段类型为String，且不为PK （注意连续空字符串的情况） ").append(System.lineSeparator());
            for (PersistentProperty persistentPropertyItem : stringProperties) {
                if ("createAccount".equals(persistentPropertyItem.getPropertyName())
                        || "modifyAccount".equals(persistentPropertyItem.getPropertyName())
                        || "createTime".equals(persistentPropertyItem.getPropertyName())
                        || "modifyTime".equals(persistentPropertyItem.getPropertyName())) {
                    continue;
                }
                Integer maxLen = persistentPropertyItem.getMaxLen();
                String propertyName = persistentPropertyItem.getPropertyName();
                String propertyDesc = persistentPropertyItem.getPropertyDesc();
                codeView.append("    Validate.isTrue(" + varName + ".get" + TStringUtils.letterUppercase(propertyName) + "() == null || " + varName + ".get" + TStringUtils.letterUppercase(propertyName) + "().length() <= " + maxLen + " , \"" + propertyDesc + ",在进行添加时填入值超过了限定长度(" + maxLen + ")，请检查!\");").append(System.lineSeparator());
            }
        }

        //数据唯一性验证的校验：属性字段没有包含在主键中，但包含与数据表唯一约束中，且可以插入的字段且不是主键PK
        List<PersistentProperty> uniquenessProperties = persistentProperties.stream().filter(item -> item.getUnique() && item.getCanInsert() && !item.getPrimaryKey()).collect(Collectors.toList());
        // Uniqueness is checked for properties that are unique, insertable and not keys, by
        // calling the generated findBy for that property; any existing match fails creation. The
        // result variable is named current plus the model variable name, declared on the first
        // property and reassigned afterwards, so unique properties code and email produce one
        // declaration and one reassignment.
        for (int index = 0; uniquenessProperties != null && index < uniquenessProperties.size(); index++) {
            PersistentProperty uniquenessProperty = uniquenessProperties.get(index);
            if (uniquenessProperty.getPrimaryKey()) { //唯一性判断需要排除主键
                continue;
            }
            String propertyName = uniquenessProperty.getPropertyName();
            String propertyDesc = uniquenessProperty.getPropertyDesc();
            String getMethodName = StringUtils.join(new String[]{varName, ".get", TStringUtils.letterUppercase(propertyName), "()"});
            String findMethodName = StringUtils.join(new String[]{"this.findBy", TStringUtils.letterUppercase(propertyName), "(" + getMethodName + ")"});
            String currentVarName = "current" + TStringUtils.letterUppercase(varName);
            if (index == 0) {
                codeView.append("    " + persistentSimpleClassName + " " + currentVarName + " = " + findMethodName).append(";").append(System.lineSeparator());
            } else {
                codeView.append("    " + currentVarName + " = " + findMethodName).append(";").append(System.lineSeparator());
            }
            codeView.append("    Validate.isTrue(" + currentVarName + " == null, \"" + propertyDesc + "已存在,请检查\");").append(System.lineSeparator());
        }

        // Relation checks run only for a main model, since isMainForm is part of the loop
        // condition, and only for relations that are not nullable. OneToMany item lists are
        // excluded.
        List<PersistentRelation> notNullRelations = relations.stream().filter(item -> item.getNullable() == false).collect(Collectors.toList());
        //某些关联属性必须没有空字段，如果有空字段，那么说名信息填写不完整
        for (int index = 0; notNullRelations != null && isMainForm && index < notNullRelations.size(); index++) {
            PersistentRelation notNullRelationItem = notNullRelations.get(index);
            if (notNullRelationItem.getRelationType() == PersistentRelation.RelationType.OneToMany) { //明细属性在验证中排除掉
                continue;
            }
            String relationClassName = notNullRelationItem.getPropertyClass();
            String relationSimpleClassName = TStringUtils.getSimpleClassName(relationClassName, true);
            String relationName = notNullRelationItem.getPropertyName();
            String relationDesc = notNullRelationItem.getPropertyDesc();
            String getMethodName = StringUtils.join(new String[]{varName, ".get", TStringUtils.letterUppercase(relationName), "()"});

            importMapping.put(relationClassName, relationClassName);
            String currentVarName = StringUtils.join(new String[]{"current", TStringUtils.letterUppercase(relationName)});
            String currentVarPkName = StringUtils.join(new String[]{"currentPk", TStringUtils.letterUppercase(relationName)});
            String relationServiceVarName = StringUtils.join(new String[]{TStringUtils.letterLowercase(relationSimpleClassName), "Service"});
            // The target's primary key drives the generated checks: its getter reads the linked
            // key, and findBy<key> on the target service confirms the record exists. A target with
            // no key stops this class with a NullPointerException; the five built-in classes still
            // look up their key before being skipped below.
            PersistentProperty relationPkProperty = persistentPropertyService.findPrimaryKey(relationClassName);
            String relationPkClassName = relationPkProperty.getPropertyClass();
            String relationPkSimpleClassName = TStringUtils.getSimpleClassName(relationPkClassName, false);
            String relationPkMethod = StringUtils.join(new String[]{"get", TStringUtils.letterUppercase(relationPkProperty.getPropertyName())});
            String relationServicePkMethodName = "findBy" + TStringUtils.letterUppercase(relationPkProperty.getPropertyName());
            //用户、角色、组织等内置模型的关联不生成验证代码
            if (StringUtils.equals(relationClassName, "com.torvevio.platform.user2.entity.UserEntity") ||
                    StringUtils.equals(relationClassName, "com.torvevio.platform.user2.entity.UserGroupEntity") ||
                    StringUtils.equals(relationClassName, "com.torvevio.platform.rbac2.server.starter.entity.RoleEntity") ||
                    StringUtils.equals(relationClassName, "com.torvevio.platform.user2.entity.PositionEntity") ||
                    StringUtils.equals(relationClassName, "com.torvevio.platform.user2.entity.OrganizationEntity")) {
                //无需处理
            } else if (notNullRelationItem.getRelationType() == PersistentRelation.RelationType.OneToOne) {
                // A required OneToOne group only has to be present; its content is validated when
                // the group service creates it.
                codeView.append("    // 验证OneToOne关联：" + relationDesc + "绑定值的正确性").append(System.lineSeparator());
                codeView.append("    " + relationSimpleClassName + " " + currentVarName + " = " + getMethodName + ";").append(System.lineSeparator());
                codeView.append("    Validate.notNull(" + currentVarName + " , \"" + relationDesc + "信息必须传入，请检查!!\");").append(System.lineSeparator());
            } else if (notNullRelationItem.getRelationType() == PersistentRelation.RelationType.ManyToOne) {
                // A required ManyToOne must be present, must carry a key (notBlank for String
                // keys, notNull otherwise), and must resolve through the target service. For a
                // target keyed by Long, the key type is imported and checked with notNull.
                codeView.append("    // 验证ManyToOne关联：" + relationDesc + "绑定值的正确性").append(System.lineSeparator());
                codeView.append("    " + relationSimpleClassName + " " + currentVarName + " = " + getMethodName + ";").append(System.lineSeparator());
                codeView.append("    Validate.notNull(" + currentVarName + " , \"" + relationDesc + "信息必须传入，请检查!!\");").append(System.lineSeparator());
                if (StringUtils.equals(relationPkClassName, "java.lang.String")) {
                    codeView.append("    String " + currentVarPkName + " = " + currentVarName + "." + relationPkMethod + "();").append(System.lineSeparator());
                    codeView.append("    Validate.notBlank(" + currentVarPkName + ", \"创建操作时，当前" + relationDesc + "信息必须关联！\");").append(System.lineSeparator());
                } else {
                    importMapping.put(relationPkClassName, relationPkClassName);
                    codeView.append("    " + relationPkSimpleClassName + " " + currentVarPkName + " = " + currentVarName + "." + relationPkMethod + "();").append(System.lineSeparator());
                    codeView.append("    Validate.notNull(" + currentVarPkName + ", \"创建操作时，当前" + relationDesc + "信息必须关联！\");").append(System.lineSeparator());
                }
                codeView.append("    Validate.notNull(this." + relationServiceVarName + "." + relationServicePkMethodName + "(" + currentVarPkName + ") , \"" + relationDesc + "关联信息未找到，请检查!!\");").append(System.lineSeparator());
            } else if (notNullRelationItem.getRelationType() == PersistentRelation.RelationType.ManyToMany) {
                // A required ManyToMany must be a non-empty collection, and each element must
                // carry a key that the target service resolves; one unknown element fails the
                // whole creation.
                codeView.append("    // 验证ManyToMany关联：" + relationDesc + "绑定值的正确性").append(System.lineSeparator());
                importMapping.put("java.util.Collection", "java.util.Collection");
                codeView.append("    Collection<" + relationSimpleClassName + "> " + currentVarName + " = " + getMethodName + ";").append(System.lineSeparator());
                codeView.append("    Validate.isTrue(" + currentVarName + " != null && !" + currentVarName + ".isEmpty());").append(System.lineSeparator());
                String currentVarItemName = StringUtils.join(new String[]{currentVarName, "Item"});
                String currentVarItemPkName = StringUtils.join(new String[]{currentVarName, "ItemPk"});
                codeView.append("    for (" + relationSimpleClassName + " " + currentVarItemName + " : " + currentVarName + ") {").append(System.lineSeparator());
                if (StringUtils.equals(relationPkClassName, "java.lang.String")) {
                    codeView.append("      String " + currentVarItemPkName + " = " + currentVarItemName + "." + relationPkMethod + "();").append(System.lineSeparator());
                    codeView.append("      Validate.notBlank(" + currentVarItemPkName + ", \"创建操作时，当前" + relationDesc + "信息必须全部关联！\");").append(System.lineSeparator());
                } else {
                    importMapping.put(relationPkClassName, relationPkClassName);
                    codeView.append("      " + relationPkSimpleClassName + " " + currentVarItemPkName + " = " + currentVarItemName + "." + relationPkMethod + "();").append(System.lineSeparator());
                    codeView.append("      Validate.notNull(" + currentVarItemPkName + ", \"创建操作时，当前" + relationDesc + "信息必须全部关联！\");").append(System.lineSeparator());
                }
                codeView.append("      Validate.notNull(this." + relationServiceVarName + "." + relationServicePkMethodName + "(" + currentVarItemPkName + ") , \"" + relationDesc + "关联信息未找到，请检查!!\");").append(System.lineSeparator());
                codeView.append("    } ").append(System.lineSeparator());
            }
        }

        codeView.append("  }").append(System.lineSeparator());
        return codeView;
    }

    /**
     * Emits the public update method, which delegates to updateForm and returns its result, with a
     * marked area for extra calls, mirroring create.
     */
    @Override
    protected StringBuffer buildUpdateMethod(PersistentClass persistentClass, PersistentClassService persistentClassService,
                                             PersistentPropertyService persistentPropertyService,
                                             PersistentRelationService persistentRelationService,
                                             Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();
        importMapping.put("javax.transaction.Transactional", "javax.transaction.Transactional");
        importMapping.put("java.lang.Override", "java.lang.Override");
        codeView.append("  @Transactional").append(System.lineSeparator());
        codeView.append("  @Override").append(System.lineSeparator());
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String varName = TStringUtils.letterLowercase(persistentSimpleClassName);
        codeView.append("  public " + persistentSimpleClassName + " update(" + persistentSimpleClassName + " " + varName + ") { " + System.lineSeparator());
        codeView.append("    " + persistentSimpleClassName + " current = this.updateForm(" + varName + ");").append(System.lineSeparator());
        codeView.append("    //==================================================== ").append(System.lineSeparator());
        codeView.append("    //    这里可以处理第三方系统调用（或特殊处理过程）").append(System.lineSeparator());
        codeView.append("    //====================================================").append(System.lineSeparator());
        codeView.append("    return current;").append(System.lineSeparator());
        codeView.append("  } ").append(System.lineSeparator());
        return codeView;
    }

    /**
     * Emits updateForm, which validates the incoming object, loads the stored one by key, copies
     * values onto it, saves it and returns the stored object. Non-main models use
     * buildEntityUpdateMethod alone; main models add item and group handling through
     * buildMainEntityUpdateMethod.
     */
    @Override
    protected StringBuffer buildUpdateFormMethod(PersistentClass persistentClass, PersistentClassService persistentClassService,
                                                 PersistentPropertyService persistentPropertyService,
                                                 PersistentRelationService persistentRelationService,
                                                 Map<String, String> importMapping) {
        StringBuffer codeView = new StringBuffer();
        importMapping.put("javax.transaction.Transactional", "javax.transaction.Transactional");
        importMapping.put("java.lang.Override", "java.lang.Override");
        // SecurityUtils supplies the modifying account in updateForm and the create and modify
        // accounts in createForm; this builder is the only one here that imports it.
        importMapping.put("com.torvevio.platform.rbac.server.util.SecurityUtils", "com.torvevio.platform.rbac.server.util.SecurityUtils");
        codeView.append("  @Transactional").append(System.lineSeparator());
        codeView.append("  @Override").append(System.lineSeparator());
        String persistentClassName = persistentClass.getClassName();
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String varCurrentObject = StringUtils.join(new String[]{"current", persistentSimpleClassName});
        String varName = TStringUtils.letterLowercase(persistentSimpleClassName);
        codeView.append("  public " + persistentSimpleClassName + " updateForm(" + persistentSimpleClassName + " " + varName + ") { " + System.lineSeparator());

        PersistentProperty instanceProperty = persistentPropertyService.findByPropertyName(persistentClassName, "formInstanceId");
        // 判断当前对象是否为主模型
        boolean isMainForm = (instanceProperty != null);

        codeView.append("    /* ").append(System.lineSeparator());
        codeView.append("     * 针对1.1.3版本的需求，这个对静态模型的修改操作做出调整，新的过程为：").append(System.lineSeparator());
        codeView.append("     * 1、如果当前模型对象不是主模型").append(System.lineSeparator());
        codeView.append("     * 1.1、那么创建前只会验证基本信息，直接的ManyToOne关联（单选）和ManyToMany关联（多选）").append(System.lineSeparator());
        codeView.append("     * 1.2、验证完成后，也只会保存当前对象的基本信息，直接的单选").append(System.lineSeparator());
        codeView.append("     * TODO 1.3、ManyToMany的关联（多选），暂时需要开发人员自行处理（求删除、新增绑定的代码已生成）").append(System.lineSeparator());
        codeView.append("     * ").append(System.lineSeparator());
        codeView.append("     * 2、如果当前模型对象是主业务模型").append(System.lineSeparator());
        codeView.append("     *  2.1、创建前会验证当前模型的基本属性，单选和多选属性").append(System.lineSeparator());
        codeView.append("     *  2.2、然后还会验证当前模型关联的各个OneToMany明细信息，调用明细对象的服务，明每一条既有明细进行验证").append(System.lineSeparator());
        codeView.append("     *  （2.2的步骤还需要注意，如果当前被验证的关联对象是回溯对象，则不需要验证了）").append(System.lineSeparator());
        codeView.append("     *  2.3、还会验证当前模型关联的各个OneToOne分组，调用分组对象的服务，对分组中的信息进行验证").append(System.lineSeparator());
        codeView.append("     *    2.3.1、包括验证每一个分组项的基本信息、直接的单选、多选信息").append(System.lineSeparator());
        codeView.append("     *    2.3.2、以及验证每个分组的OneToMany明细信息").append(System.lineSeparator());
        codeView.append("     * */").append(System.lineSeparator());
        codeView.append("    ").append(System.lineSeparator());
        if (!isMainForm) {
            buildEntityUpdateMethod(codeView, persistentClass, persistentClassService, persistentRelationService, persistentPropertyService, importMapping);
        } else {
            buildMainEntityUpdateMethod(codeView, persistentClass, persistentClassService, persistentRelationService, persistentPropertyService, importMapping);
        }
        // The variable current plus the simple class name is declared by buildEntityUpdateMethod
        // on both of its branches, so this return statement has a variable to refer to.
        codeView.append("    return ").append(varCurrentObject).append(";").append(System.lineSeparator());
        codeView.append("  }").append(System.lineSeparator());
        return codeView;
    }

    /**
     * Writes the updateForm body for a main model in three steps. First the main object itself is
     * updated, then its OneToMany items are synced. Finally each OneToOne group is linked back,
     * updated through its service, and its own items are synced. Items are synced after the main
     * object's save, against the stored parent.
     */
    private void buildMainEntityUpdateMethod(StringBuffer codeView, PersistentClass persistentClass, PersistentClassService persistentClassService,
                                             PersistentRelationService persistentRelationService, PersistentPropertyService persistentPropertyService, Map<String, String> importMapping) {
        String persistentClassName = persistentClass.getClassName();
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String varName = TStringUtils.letterLowercase(persistentSimpleClassName);
        List<PersistentRelation> persistentRelations = persistentClass.getRelations();
        //处理主模型的内容
        buildEntityUpdateMethod(codeView, persistentClass, persistentClassService, persistentRelationService, persistentPropertyService, importMapping);
        //此处把明细的变更处理掉
        buildItemsUpdateMethod(codeView, persistentRelations, persistentClassName, varName, persistentRelationService, persistentPropertyService, importMapping);
        //处理OneToOne的关联属性，即分组的部分
        List<PersistentRelation> oneToOneRelations = persistentRelations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToOne).collect(Collectors.toList());
        // Groups without a back-reference relation are skipped entirely, including their items.
        for (int index = 0; oneToOneRelations != null && index < oneToOneRelations.size(); index++) {
            PersistentRelation relationItem = oneToOneRelations.get(index);

            String relationClassName = relationItem.getPropertyClass();
            String relationSimpleClassName = TStringUtils.getSimpleClassName(relationClassName, true);
            String relationName = relationItem.getPropertyName();
            String relationNameVar = TStringUtils.letterLowercase(relationName);
            importMapping.put(relationClassName, relationClassName);
            String relationServiceVar = TStringUtils.letterLowercase(StringUtils.join(new String[]{relationSimpleClassName, "Service"}));
            PersistentRelation targetRelation = persistentRelationService.findByTargetPropertyName(persistentClassName, relationName);
            if (targetRelation != null) {
                String targetRelationPropertyName = targetRelation.getPropertyName();
                codeView.append("    // 处理OneToOne关系（分组）" + relationName + "").append(System.lineSeparator());
                codeView.append("    " + relationSimpleClassName + " " + relationNameVar + " = " + varName + ".get" + TStringUtils.letterUppercase(relationName) + "();").append(System.lineSeparator());
                codeView.append("    " + relationNameVar + ".set" + TStringUtils.letterUppercase(targetRelationPropertyName) + "(" + varName + ");").append(System.lineSeparator());
                codeView.append("    this." + relationServiceVar + ".update(" + relationNameVar + ");").append(System.lineSeparator());

                // The group's own OneToMany items are synced with the group variable as parent,
                // using the group class both to find back-references and for the key getter that
                // loads the stored items.
                PersistentClass groupPersistentClass = persistentClassService.queryByClassName(relationClassName);
                List<PersistentRelation> groupPersistentRelations = groupPersistentClass.getRelations();
                if (groupPersistentRelations == null || groupPersistentRelations.isEmpty()) {
                    continue;
                }
                List<PersistentRelation> itemsPersistentRelations = groupPersistentRelations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany).collect(Collectors.toList());
                codeView.append("    // 处理OneToOne关系（分组）" + relationName + "下的各个明细信息").append(System.lineSeparator());
                buildItemsUpdateMethod(codeView, itemsPersistentRelations, relationClassName, relationNameVar, persistentRelationService, persistentPropertyService, importMapping);
                codeView.append("    ").append(System.lineSeparator());
            }
        }

    }

    /**
     * Writes the part of updateForm shared by all models: validation, loading the stored object by
     * key, copying plain properties and ManyToOne links, saving, and, for qualifying models,
     * computing ManyToMany differences. The stored object lives in the variable current plus the
     * simple class name, which updateForm returns.
     */
    private void buildEntityUpdateMethod(StringBuffer codeView, PersistentClass persistentClass,
                                         PersistentClassService persistentClassService,
                                         PersistentRelationService persistentRelationService,
                                         PersistentPropertyService persistentPropertyService,
                                         Map<String, String> importMapping) {
        String persistentClassName = persistentClass.getClassName();
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String varName = TStringUtils.letterLowercase(persistentSimpleClassName);
        String varRepositoryName = StringUtils.join(new String[]{TStringUtils.letterLowercase(persistentSimpleClassName), "Repository"});

        // updateValidation runs on the incoming object before anything is loaded, so a bad key or
        // value fails before any repository call in the generated method.
        codeView.append("    this.updateValidation(" + varName + ");").append(System.lineSeparator());
        codeView.append("    // ===================基本信息").append(System.lineSeparator());

        PersistentProperty primaryKeyProperty = persistentPropertyService.findPrimaryKey(persistentClassName);
        // Without a primary key the class cannot be loaded by key, so generation of this class
        // stops here with a NullPointerException that handle logs.
        Validate.notNull(primaryKeyProperty, "未找到主键信息[" + persistentClassName + "]，请检查!!");
        String primaryKeyClassName = primaryKeyProperty.getPropertyClass();
        String primaryKeyName = primaryKeyProperty.getPropertyName();
        String primaryKeySimpleClassName = TStringUtils.getSimpleClassName(primaryKeyClassName, true);
        String pkMethodName = StringUtils.join(new String[]{varName, ".", "get", TStringUtils.letterUppercase(primaryKeyName), "()"});
        String varPk = StringUtils.join(new String[]{"current", TStringUtils.letterUppercase(primaryKeyName)});
        String varCurrentObject = StringUtils.join(new String[]{"current", persistentSimpleClassName});
        String varOpCurrentObject = StringUtils.join(new String[]{"op_", varCurrentObject});
        // The generated lookup calls findById on the repository with the key read from the
        // incoming object; the Optional is unwrapped with orElse(null), and a missing record fails
        // the Validate.notNull that follows.
        String queryMethodName = StringUtils.join(new String[]{"this." + varRepositoryName + ".findById(", varPk, ")"});

        if (persistentClass.getRepositoryEntity()) {
            codeView.append("    " + primaryKeySimpleClassName + " " + varPk + " = " + pkMethodName + ";").append(System.lineSeparator());
            importMapping.put("java.util.Optional", "java.util.Optional");
            codeView.append("    Optional<" + persistentSimpleClassName + "> " + varOpCurrentObject + " = " + queryMethodName + ";").append(System.lineSeparator());
            codeView.append("    " + persistentSimpleClassName + " " + varCurrentObject + " = " + varOpCurrentObject + ".orElse(null);").append(System.lineSeparator());
            codeView.append("    " + varCurrentObject + " = Validate.notNull(" + varCurrentObject + " ,\"未发现指定的原始模型对象信\");").append(System.lineSeparator());

            // This list holds every non-key property, nullable or not. Each one is copied from the
            // incoming object to the stored one, so a null sent by the caller replaces the stored
            // value. Audit properties are skipped in the loop below, and only the modify pair is
            // set.
            List<PersistentProperty> notNullProperties = persistentClass.getProperties().stream().filter(item -> item.getPrimaryKey() == false).collect(Collectors.toList());
            codeView.append("    // 开始赋值——更新时间与更新人").append(System.lineSeparator());
            codeView.append("    Date now = new Date();").append(System.lineSeparator());
            // The modify account and time are refreshed on every update, while create account and
            // time keep their stored values.
            codeView.append("    " + varCurrentObject + ".setModifyAccount(SecurityUtils.getUserAccount());").append(System.lineSeparator());
            codeView.append("    " + varCurrentObject + ".setModifyTime(now);").append(System.lineSeparator());
            if (notNullProperties != null && !notNullProperties.isEmpty()) {
                codeView.append("    // 开始重新赋值——一般属性").append(System.lineSeparator());
            }
            //生成update语句
            for (PersistentProperty persistentPropertyItem : notNullProperties) {
                String propertyName = persistentPropertyItem.getPropertyName();
                if ("createAccount".equals(persistentPropertyItem.getPropertyName())
                        || "modifyAccount".equals(persistentPropertyItem.getPropertyName())
                        || "createTime".equals(persistentPropertyItem.getPropertyName())
                        || "modifyTime".equals(persistentPropertyItem.getPropertyName())) {
                    continue;
                }

                String setMethod = StringUtils.join(new String[]{varCurrentObject, ".set", TStringUtils.letterUppercase(propertyName)});
                String getMethod = StringUtils.join(new String[]{varName, ".get", TStringUtils.letterUppercase(propertyName), "()"});
                codeView.append("    " + setMethod + "(" + getMethod + ");").append(System.lineSeparator());
            }

            List<PersistentRelation> persistentRelations = persistentClass.getRelations();
            if (persistentRelations != null && !persistentRelations.isEmpty()) {
                // ManyToOne links are copied as whole objects. OneToOne groups and OneToMany items
                // are handled by buildMainEntityUpdateMethod, and ManyToMany links by the
                // difference code below.
                List<PersistentRelation> manyToOneRelations = persistentRelations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.ManyToOne).collect(Collectors.toList());
                for (int index = 0; manyToOneRelations != null && index < manyToOneRelations.size(); index++) {
                    PersistentRelation manyToOneRelationItem = manyToOneRelations.get(index);
                    String propertyName = manyToOneRelationItem.getPropertyName();
                    String setMethod = StringUtils.join(new String[]{varCurrentObject, ".set", TStringUtils.letterUppercase(propertyName)});
                    String getMethod = StringUtils.join(new String[]{varName, ".get", TStringUtils.letterUppercase(propertyName), "()"});
                    codeView.append("    " + setMethod + "(" + getMethod + ");").append(System.lineSeparator());
                }
            }
            codeView.append("    ").append(System.lineSeparator());
            if (persistentClass.getRepositoryEntity()) {
                //把数据立即进行持久化处理
                codeView.append("    this." + varRepositoryName + ".saveAndFlush(" + varCurrentObject + ");").append(System.lineSeparator());
            } else {
                codeView.append("    // TODO 没有数据层，需要开发人员自行完善").append(System.lineSeparator());
            }

            // Without relations nothing after the save applies, so the method ends here.
            if (persistentRelations == null || persistentRelations.isEmpty()) {
                return;
            }

            //如果当前模型有关联关系，需要判断当前模型是不是主模型（是否为主业务模型 ）
            boolean isHandleManyToMany = false;
            // ManyToMany difference code is produced only for a main form model, or for a model
            // with a ManyToOne target that itself has a OneToOne to a main form model. Example:
            // Line has a ManyToOne to Section, and Section has a OneToOne to Order, a main form;
            // Line then qualifies.
            if (persistentClassService.isFormInstancePersistent(persistentClassName)) {
                isHandleManyToMany = true;
            }
            List<PersistentRelation> manyToOneRelations = persistentRelations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.ManyToOne).collect(Collectors.toList());
            for (int index = 0; manyToOneRelations != null && index < manyToOneRelations.size(); index++) {
                PersistentRelation manyToOneRelation = manyToOneRelations.get(index);
                String manyToOneClassName = manyToOneRelation.getPropertyClass();
                // queryByClassName must find each ManyToOne target; a target with no relations is
                // passed over.
                PersistentClass manyToOnePersistentClass = persistentClassService.queryByClassName(manyToOneClassName);
                List<PersistentRelation> manyToOneRersistentRelations = manyToOnePersistentClass.getRelations();
                if (manyToOneRersistentRelations == null || manyToOneRersistentRelations.isEmpty()) {
                    //无关联
                    continue;
                } else {
                    //快速验证是否有OneToOne关联
                    List<PersistentRelation> oneToOneRelations = manyToOneRersistentRelations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToOne).collect(Collectors.toList());
                    for (int mindex = 0; oneToOneRelations != null && mindex < oneToOneRelations.size(); mindex++) {
                        PersistentRelation oneToOneRelation = oneToOneRelations.get(mindex);
                        if (persistentClassService.isFormInstancePersistent(oneToOneRelation.getPropertyClass())) {
                            isHandleManyToMany = true;
                            break;
                        }
                    }
                }
            }
            // Models that do not qualify leave their ManyToMany links untouched in the generated
            // updateForm.
            if (isHandleManyToMany == false) {
                return;
            }
            List<PersistentRelation> manyToManyRelations = persistentRelations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.ManyToMany).collect(Collectors.toList());
            for (int index = 0; manyToManyRelations != null && index < manyToManyRelations.size(); index++) {
                PersistentRelation manyToManyRelationItem = manyToManyRelations.get(index);

                String manyToManyRelationDesc = manyToManyRelationItem.getPropertyDesc();
                String relationClassName = manyToManyRelationItem.getPropertyClass();
                String relationName = manyToManyRelationItem.getPropertyName();
                String relationSimpleClassName = TStringUtils.getSimpleClassName(relationClassName, false);
                PersistentProperty manyToManyPkProperty = persistentPropertyService.findPrimaryKey(relationClassName);
                String manyToManyPkPropertyClassName = manyToManyPkProperty.getPropertyClass();
                String manyToManyPkPropertySimpleClassName = TStringUtils.getSimpleClassName(manyToManyPkPropertyClassName, false);
                String manyToManyPkPropertyName = manyToManyPkProperty.getPropertyName();

                String oldManyToManyVarNames = StringUtils.join(new String[]{"old", TStringUtils.letterUppercase(relationName), "s"});
                String currentManyToManyVarNames = StringUtils.join(new String[]{"current", TStringUtils.letterUppercase(relationName), "s"});
                String relationService = StringUtils.join(new String[]{TStringUtils.letterLowercase(relationSimpleClassName), "Service"});
                String deletePkVarNames = StringUtils.join(new String[]{TStringUtils.letterLowercase(relationName), "DeleteIds"});
                String newPkVarNames = StringUtils.join(new String[]{TStringUtils.letterLowercase(relationName), "NewIds"});

                // Only ManyToMany relations with a back-reference on the target side get code; the
                // back-reference name picks the target service's findDetailsBy method used to read
                // the stored links.
                PersistentRelation targetRelationProperty = persistentRelationService.findByTargetPropertyName(persistentClassName, relationName);
                if (targetRelationProperty != null) {
                    String targetRelationPropertyName = targetRelationProperty.getPropertyName();

                    importMapping.put("java.util.Set", "java.util.Set");
                    importMapping.put(relationClassName, relationClassName);
                    importMapping.put("com.google.common.collect.Sets", "com.google.common.collect.Sets");
                    // Adding the toolkit service import here also triggers the insertion of its
                    // field in buildServiceFileContext, since the generated code calls that
                    // service.
                    importMapping.put("com.torvevio.platform.kuiper.starter.service.KuiperToolkitService", "com.torvevio.platform.kuiper.starter.service.KuiperToolkitService");
                    codeView.append("    // 对ManyToMany关系" + manyToManyRelationDesc + "进行处理").append(System.lineSeparator());
                    codeView.append("    Set<" + relationSimpleClassName + "> " + currentManyToManyVarNames + " = " + varName + ".get" + TStringUtils.letterUppercase(relationName) + "();").append(System.lineSeparator());
                    // Stored links are read through the target service using the key variable from
                    // the load above. A null result or a null incoming set is replaced by an empty
                    // LinkedHashSet, so the difference calls never receive null.
                    codeView.append("    Set<" + relationSimpleClassName + "> " + oldManyToManyVarNames + " = this." + relationService + ".findDetailsBy" + TStringUtils.letterUppercase(targetRelationPropertyName) + "(" + varPk + ");").append(System.lineSeparator());
                    codeView.append("    if(" + oldManyToManyVarNames + " == null) { ").append(System.lineSeparator());
                    codeView.append("      " + oldManyToManyVarNames + " = Sets.newLinkedHashSet();").append(System.lineSeparator());
                    codeView.append("    }").append(System.lineSeparator());
                    codeView.append("    if(" + currentManyToManyVarNames + " == null) { ").append(System.lineSeparator());
                    codeView.append("      " + currentManyToManyVarNames + " = Sets.newLinkedHashSet();;").append(System.lineSeparator());
                    codeView.append("    } ").append(System.lineSeparator());
                    // Two difference calls map elements to their key through a method reference.
                    // The generated comments label the result of old against current as removed
                    // link ids, and the result of current against old as added link ids. Writing
                    // the mapping-table changes is left to the developer.
                    codeView.append("    Set<" + manyToManyPkPropertySimpleClassName + "> " + deletePkVarNames + " = kuiperToolkitService.collectionDiffent(" + oldManyToManyVarNames + ", " + currentManyToManyVarNames + ", " + relationSimpleClassName + "::get" + TStringUtils.letterUppercase(manyToManyPkPropertyName) + ");").append(System.lineSeparator());
                    codeView.append("    if(!" + deletePkVarNames + ".isEmpty()) { ").append(System.lineSeparator());
                    codeView.append("      // TODO " + deletePkVarNames + "结果是被删除的关联id，映射表的删除操作需开发人员自行处理").append(System.lineSeparator());
                    codeView.append("    } ").append(System.lineSeparator());
                    codeView.append("    Set<" + manyToManyPkPropertySimpleClassName + "> " + newPkVarNames + " = kuiperToolkitService.collectionDiffent(" + currentManyToManyVarNames + " , " + oldManyToManyVarNames + "," + relationSimpleClassName + "::get" + TStringUtils.letterUppercase(manyToManyPkPropertyName) + ");").append(System.lineSeparator());
                    codeView.append("    if(!" + newPkVarNames + ".isEmpty()) { ").append(System.lineSeparator());
                    codeView.append("      // TODO " + newPkVarNames + "结果是添加的映射关联id，映射表的添加操作需开发人员自行处理").append(System.lineSeparator());
                    codeView.append("    } ").append(System.lineSeparator());
                    codeView.append("    ").append(System.lineSeparator());
                }
            }
        } else {
            // With no repository, the generated updateForm declares the stored object as null and
            // then runs Validate.notNull on it, so the method throws until a data layer is written
            // by hand.
            codeView.append("    // TODO 没有数据层，需要开发人员自行完善").append(System.lineSeparator());
            codeView.append("    " + persistentSimpleClassName + " " + varCurrentObject + " = null;").append(System.lineSeparator());
            codeView.append("    Validate.notNull(" + varCurrentObject + " ,\"未发现指定的原始模型对象信\");").append(System.lineSeparator());
        }

    }

    /**
     * Emits the sync of each OneToMany item list of a parent, given the parent's class and
     * variable. For every relation with a back-reference, it deletes stored items whose keys are
     * missing from the incoming set. It then creates incoming items without a key and updates
     * those with one, all through the item service. The deletions are emitted before the
     * create-or-update loop.
     */
    private void buildItemsUpdateMethod(StringBuffer codeView, List<PersistentRelation> persistentRelations, String persistentClassName,
                                        String varName, PersistentRelationService persistentRelationService,
                                        PersistentPropertyService persistentPropertyService,
                                        Map<String, String> importMapping) {
        PersistentProperty primaryKeyProperty = persistentPropertyService.findPrimaryKey(persistentClassName);
        String primaryKeyName = primaryKeyProperty.getPropertyName();
        List<PersistentRelation> oneToManyRelationProperties = persistentRelations.stream().filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany).collect(Collectors.toList());
        for (int index = 0; oneToManyRelationProperties != null && index < oneToManyRelationProperties.size(); index++) {
            PersistentRelation relationItem = oneToManyRelationProperties.get(index);
            importMapping.put("com.google.common.collect.Sets", "com.google.common.collect.Sets");
            importMapping.put("java.util.Set", "java.util.Set");
            String relationClassName = relationItem.getPropertyClass();
            String relationName = relationItem.getPropertyName();
            String relationSimpleClassName = TStringUtils.getSimpleClassName(relationClassName, true);
            PersistentRelation targetRelationProperty = persistentRelationService.findByTargetPropertyName(persistentClassName, relationName);
            if (targetRelationProperty != null) {
                PersistentProperty relationPk = persistentPropertyService.findPrimaryKey(relationClassName);
                String relationPkName = relationPk.getPropertyName();
                String relationPkClassName = relationPk.getPropertyClass();
                String relationPkSimpleClassName = TStringUtils.getSimpleClassName(relationPkClassName, true);
                importMapping.put(relationClassName, relationClassName);
                importMapping.put("com.torvevio.platform.kuiper.starter.service.KuiperToolkitService", "com.torvevio.platform.kuiper.starter.service.KuiperToolkitService");
                String relationCollVar = TStringUtils.letterLowercase(relationSimpleClassName) + "s";
                String relationCollItemVar = TStringUtils.letterLowercase(relationSimpleClassName) + "Item";
                String relationServiceVar = TStringUtils.letterLowercase(StringUtils.join(new String[]{relationSimpleClassName, "Service"}));
                codeView.append("    // ==========准备处理OneToMany关系的详情" + relationName).append(System.lineSeparator());
                codeView.append("    // 清理出那些需要删除的" + relationName + "信息").append(System.lineSeparator());
                // The incoming set is copied into a new LinkedHashSet, or into an empty one when
                // null. A caller that sends no items therefore ends up deleting every stored item.
                codeView.append("    Set<" + relationSimpleClassName + "> " + relationCollVar + " = null;").append(System.lineSeparator());
                codeView.append("    if(" + varName + ".get" + TStringUtils.letterUppercase(relationName) + "() != null) { ").append(System.lineSeparator());
                codeView.append("      " + relationCollVar + " = Sets.newLinkedHashSet(" + varName + ".get" + TStringUtils.letterUppercase(relationName) + "());").append(System.lineSeparator());
                codeView.append("    } else { ").append(System.lineSeparator());
                codeView.append("      " + relationCollVar + " = Sets.newLinkedHashSet();").append(System.lineSeparator());
                codeView.append("    } ").append(System.lineSeparator());
                String dbRelationCollVar = "db" + TStringUtils.letterUppercase(relationCollVar);
                // Stored items are read through the item service's findDetailsBy on the
                // back-reference with the parent's key, and a null result is replaced by an empty
                // set.
                codeView.append("    Set<" + relationSimpleClassName + "> " + dbRelationCollVar + " = this." + relationServiceVar + ".findDetailsBy" + TStringUtils.letterUppercase(targetRelationProperty.getPropertyName()) + "(" + varName + ".get" + TStringUtils.letterUppercase(primaryKeyName) + "());").append(System.lineSeparator());
                codeView.append("    if(" + dbRelationCollVar + " == null) { ").append(System.lineSeparator());
                codeView.append("      " + dbRelationCollVar + " = Sets.newLinkedHashSet();").append(System.lineSeparator());
                codeView.append("    } ").append(System.lineSeparator());
                codeView.append("    // 求得的差集既是需要删除的数据 ").append(System.lineSeparator());
                String mustDeleteVars = "mustDelete" + TStringUtils.letterUppercase(relationName) + "Pks";
                String mustDeleteVar = "mustDelete" + TStringUtils.letterUppercase(relationName) + "Pk";
                // Following the generated comment, the difference of stored against incoming
                // items, mapped to their keys, is the set to remove; each key is deleted through
                // the item service's deleteBy method.
                codeView.append("    Set<" + relationPkSimpleClassName + "> " + mustDeleteVars + " = kuiperToolkitService.collectionDiffent(" + dbRelationCollVar + ", " + relationCollVar + ", " + relationSimpleClassName + "::get" + TStringUtils.letterUppercase(relationPkName) + ");").append(System.lineSeparator());
                codeView.append("    if(" + mustDeleteVars + " != null && !" + mustDeleteVars + ".isEmpty()) { ").append(System.lineSeparator());
                codeView.append("      for (" + relationPkSimpleClassName + " " + mustDeleteVar + " : " + mustDeleteVars + ") { ").append(System.lineSeparator());
                codeView.append("        this." + relationServiceVar + ".deleteBy" + TStringUtils.letterUppercase(relationPkName) + "(" + mustDeleteVar + ");").append(System.lineSeparator());
                codeView.append("      } ").append(System.lineSeparator());
                codeView.append("    } ").append(System.lineSeparator());
                codeView.append("    // 对传来的记录进行添加或者修改操作 ").append(System.lineSeparator());
                // Each incoming item is linked to the parent. It is then created when its key is
                // empty (blank for a String key, null otherwise) or updated when it has one. For
                // example, items with keys "" and "a1" lead to one create and one update.
                codeView.append("    for (" + relationSimpleClassName + " " + relationCollItemVar + " : " + relationCollVar + ") { ").append(System.lineSeparator());
                codeView.append("      " + relationCollItemVar + ".set" + TStringUtils.letterUppercase(targetRelationProperty.getPropertyName()) + "(" + varName + "); ").append(System.lineSeparator());
                if (StringUtils.equals(relationPkClassName, "java.lang.String")) {
                    codeView.append("      if(StringUtils.isBlank(" + relationCollItemVar + ".get" + TStringUtils.letterUppercase(relationPkName) + "())) {").append(System.lineSeparator());
                } else {
                    codeView.append("      if(" + relationCollItemVar + ".get" + TStringUtils.letterUppercase(relationPkName) + "() == null) {").append(System.lineSeparator());
                }
                codeView.append("        " + relationServiceVar + ".create(" + relationCollItemVar + "); ").append(System.lineSeparator());
                codeView.append("      } else { ").append(System.lineSeparator());
                codeView.append("        " + relationServiceVar + ".update(" + relationCollItemVar + ");").append(System.lineSeparator());
                codeView.append("      }").append(System.lineSeparator());
                codeView.append("    }").append(System.lineSeparator());
                codeView.append("    ").append(System.lineSeparator());
            }
        }

    }

    /**
     * Emits the private updateValidation called at the start of updateForm. It requires a key and
     * checks required properties, then normalizes blank unique nullable values and rejects unique
     * values held by another record. It also checks string lengths, and for a main model it
     * requires its not-null ManyToOne and OneToOne relations.
     */
    private StringBuffer buildUpdateValidation(String rootPackageName, PersistentClass persistentClass,
                                               PersistentPropertyService persistentPropertyService,
                                               Map<String, String> importMapping) {
        String persistentClassName = persistentClass.getClassName();
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String varName = TStringUtils.letterLowercase(persistentSimpleClassName);

        // As in createValidation, main status is the presence of a formInstanceId property and
        // only affects the final relation checks.
        PersistentProperty instanceProperty = persistentPropertyService.findByPropertyName(persistentClassName, "formInstanceId");
        // 判断当前对象是否为主模型
        boolean isMainForm = (instanceProperty != null);

        StringBuffer codeView = new StringBuffer();

        codeView.append("  /**" + System.lineSeparator());
        codeView.append("   * 在更新一个已有的" + persistentSimpleClassName + "模型对象之前，该私有方法检查对象各属性的正确性，其id属性必须有值" + System.lineSeparator());
        codeView.append("   */" + System.lineSeparator());
        codeView.append("  private void updateValidation(" + persistentSimpleClassName + " " + TStringUtils.letterLowercase(persistentSimpleClassName) + ") { " + System.lineSeparator());

        PersistentProperty primaryKeyProperty = persistentPropertyService.findPrimaryKey(persistentClassName);
        Validate.notNull(primaryKeyProperty, "未找到主键信息[%s]，请检查!! , persistentClassName");
        //验证主键字段
        String primaryKeyPropertyClassName = primaryKeyProperty.getPropertyClass();
        String primaryKeyPropertyName = primaryKeyProperty.getPropertyName();
        String methodName = StringUtils.join(new String[]{varName, ".", "get", TStringUtils.letterUppercase(primaryKeyPropertyName), "()"});
        // A String key must be non-blank and any other key type non-null, the reverse of
        // createValidation, which requires the key to be empty.
        if (StringUtils.equals(primaryKeyPropertyClassName, "java.lang.String")) {
            codeView.append("    Validate.isTrue(!StringUtils.isBlank(" + methodName + "), \"修改信息时，当期信息的数据编号（主键）必须有值！\");").append(System.lineSeparator());
        } else {
            codeView.append("    Validate.isTrue(" + methodName + " != null, \"修改信息时，当期信息的数据编号（主键）必须有值！\");").append(System.lineSeparator());
        }
        //验证基本字段
        List<PersistentProperty> notNullPersistentProperies = persistentClass.getProperties()
                .stream()
                .filter(item -> !item.getPrimaryKey() && !item.getNullable())
                .collect(Collectors.toList());
        importMapping.put("org.apache.commons.lang3.Validate", "org.apache.commons.lang3.Validate");
        if (notNullPersistentProperies != null && !notNullPersistentProperies.isEmpty()) {
            codeView.append("    ").append(System.lineSeparator());
            codeView.append("    // 基础信息判断，基本属性，需要满足not null").append(System.lineSeparator());
        }
        // Required non-key properties are checked with notBlank for String and notNull otherwise;
        // the audit properties are skipped.
        for (PersistentProperty persistentPropertyItem : notNullPersistentProperies) {
            String propertyClass = persistentPropertyItem.getPropertyClass();
            String propertyDesc = persistentPropertyItem.getPropertyDesc();
            String propertyName = persistentPropertyItem.getPropertyName();
            if ("createAccount".equals(propertyName) || "modifyAccount".equals(propertyName)
                    || "createTime".equals(propertyName) || "modifyTime".equals(propertyName)) {
                continue;
            }
            String itemMethodName = StringUtils.join(new String[]{varName, ".", "get", TStringUtils.letterUppercase(propertyName), "()"});

            if (StringUtils.equals(propertyClass, "java.lang.String")) {
                codeView.append("    Validate.notBlank(" + itemMethodName + ", \"修改信息时，" + propertyDesc + "不能为空！\");").append(System.lineSeparator());
            } else {
                codeView.append("    Validate.notNull(" + itemMethodName + ", \"修改信息时，" + propertyDesc + "不能为空！\");").append(System.lineSeparator());
            }
        }

        //唯一性判断：unique = true且不是主键的属性
        List<PersistentProperty> uniquePersistentProperies = persistentClass.getProperties().stream().filter(item -> item.getUnique() && !item.getPrimaryKey()).collect(Collectors.toList());
        if (uniquePersistentProperies != null && !uniquePersistentProperies.isEmpty()) {
            codeView.append("    ").append(System.lineSeparator());
            codeView.append("    // 重复性判断，基本属性，需要满足unique = true").append(System.lineSeparator());
        }
        // Unlike creation, this check ignores canInsert and accepts a match that is the object
        // itself. A separate variable, currentFor plus the property name, is declared per
        // property, so several unique properties do not share one variable.
        for (int index = 0; uniquePersistentProperies != null && index < uniquePersistentProperies.size(); index++) {
            PersistentProperty persistentPropertyItem = uniquePersistentProperies.get(index);
            String propertyClass = persistentPropertyItem.getPropertyClass();
            String propertyDesc = persistentPropertyItem.getPropertyDesc();
            String propertyName = persistentPropertyItem.getPropertyName();
            if ("createAccount".equals(propertyName) || "modifyAccount".equals(propertyName)
                    || "createTime".equals(propertyName) || "modifyTime".equals(propertyName)) {
                continue;
            }

            String itemMethodName = StringUtils.join(new String[]{varName, ".", "get", TStringUtils.letterUppercase(propertyName), "()"});
            String queryMethodName = StringUtils.join(new String[]{"this.findBy", TStringUtils.letterUppercase(propertyName), "(", itemMethodName, ")"});
            String itemCurrentVar = StringUtils.join(new String[]{"currentFor", TStringUtils.letterUppercase(propertyName)});

            // A blank value of a nullable unique property is set to null before the lookup,
            // matching the normalization done on creation.
            if (persistentPropertyItem.getNullable()) {
                //如果属性值为空，但它是一个唯一的索引属性，那么就需要对数据做初步的处理
                codeView.append("    // 由于唯一属性“" + propertyName + "”允许为null，所以条件成立时，强制设置为null").append(System.lineSeparator());
                codeView.append("    if(StringUtils.isBlank(" + varName + ".get" + TStringUtils.letterUppercase(propertyName) + "())) { ").append(System.lineSeparator());
                codeView.append("      " + varName + ".set" + TStringUtils.letterUppercase(propertyName) + "(null);").append(System.lineSeparator());
                codeView.append("    }").append(System.lineSeparator());
            }

            // An update passes when no record holds the value or the holder has the same key.
            // Example: updating record a1 to code C1 passes if findByCode returns nothing or
            // record a1, and fails if it returns record b2. String keys are compared with
            // StringUtils.equals and other keys with Objects.equals, whose import is added only in
            // that case.
            codeView.append("    " + persistentSimpleClassName + " " + itemCurrentVar + " = " + queryMethodName + ";").append(System.lineSeparator());
            if (StringUtils.equals(primaryKeyPropertyClassName, "java.lang.String")) {
                codeView.append("    Validate.isTrue(" + itemCurrentVar + " == null || StringUtils.equals(" + itemCurrentVar + ".get" + TStringUtils.letterUppercase(primaryKeyPropertyName) + "() , " + varName + ".get" + TStringUtils.letterUppercase(primaryKeyPropertyName) + "()) , \"" + propertyDesc + "已存在,请检查\"); ").append(System.lineSeparator());
            } else {
                importMapping.put("java.util.Objects", "java.util.Objects");
                codeView.append("    Validate.isTrue(" + itemCurrentVar + " == null || Objects.equals(" + itemCurrentVar + ".get" + TStringUtils.letterUppercase(primaryKeyPropertyName) + "() , " + varName + ".get" + TStringUtils.letterUppercase(primaryKeyPropertyName) + "()) , \"" + propertyDesc + "已存在,请检查\"); ").append(System.lineSeparator());
            }
        }

        //默认修改时的最大长度校验：条件=>字段为String，不是主键，且设定了最大长度
        List<PersistentProperty> stringProperties = persistentClass.getProperties().stream()
                .filter(item -> item.getPrimaryKey() == false
                        && StringUtils.equals("java.lang.String", item.getPropertyClass())
                        && item.getMaxLen() != null)
                .collect(Collectors.toList());
        // Same inclusive length rule as on creation: for maxLen 10, length 10 passes and 11 fails.
        if (stringProperties != null) {
            codeView.append("    // 验证长度，被验证的这些字段符合特征: 字段类型为String，且不为PK，且canupdate = true").append(System.lineSeparator());
            for (PersistentProperty stringProperty : stringProperties) {
                if ("createAccount".equals(stringProperty.getPropertyName())
                        || "modifyAccount".equals(stringProperty.getPropertyName())
                        || "createTime".equals(stringProperty.getPropertyName())
                        || "modifyTime".equals(stringProperty.getPropertyName())) {
                    continue;
                }
                Integer maxLen = stringProperty.getMaxLen();
                String propertyName = stringProperty.getPropertyName();
                String propertyDesc = stringProperty.getPropertyDesc();
                codeView.append("    Validate.isTrue(" + varName + ".get" + TStringUtils.letterUppercase(propertyName) + "() == null || " + varName + ".get" + TStringUtils.letterUppercase(propertyName) + "().length() <= " + maxLen + " , \"" + propertyDesc + ",在进行修改时填入值超过了限定长度(" + maxLen + ")，请检查!\");").append(System.lineSeparator());
            }
        }
        //判断那些不能为null的关联值：ManyToOne或OneToOne，且nullable = false
        List<PersistentRelation> relationsProperies = persistentClass.getRelations()
                .stream()
                .filter(item -> !item.getNullable()
                        && (item.getRelationType() == PersistentRelation.RelationType.ManyToOne
                        || item.getRelationType() == PersistentRelation.RelationType.OneToOne))
                .collect(Collectors.toList());
        if (relationsProperies != null && !relationsProperies.isEmpty()) {
            codeView.append("    ").append(System.lineSeparator());
            codeView.append("    // 关联性判断，关联属性判断，需要满足ManyToOne或者OneToOne，且not null 且是主模型").append(System.lineSeparator());
        }
        // Relation checks are emitted only for a main model, and they require only that the linked
        // object is present, without the key and existence checks that createValidation adds for
        // ManyToOne.
        for (int index = 0; relationsProperies != null && isMainForm && index < relationsProperies.size(); index++) {
            PersistentRelation persistentRelation = relationsProperies.get(index);
            String propertyClass = persistentRelation.getPropertyClass();
            String propertyName = persistentRelation.getPropertyName();
            String propertySimpleClass = TStringUtils.getSimpleClassName(propertyClass, true);
            String propertyDesc = persistentRelation.getPropertyDesc();
            String itemMethodName = StringUtils.join(new String[]{varName, ".", "get", TStringUtils.letterUppercase(propertyName), "()"});
            String itemCurrentVar = StringUtils.join(new String[]{"currentFor", TStringUtils.letterUppercase(propertyName)});
            importMapping.put(propertyClass, propertyClass);
            codeView.append("    " + propertySimpleClass + " " + itemCurrentVar + " = " + itemMethodName + ";").append(System.lineSeparator());
            codeView.append("    Validate.notNull(" + itemCurrentVar + " , \"修改信息时，" + propertyDesc + "必须传入，请检查!!\");").append(System.lineSeparator());
        }
        codeView.append("  } ").append(System.lineSeparator());
        return codeView;
    }

    /**
     * Leaves codeView untouched, so this hook adds no relation query body to the implementation.
     */
    @Override
    protected void buildRelationQueryMethods(StringBuffer codeView, PersistentClass persistentClass, PersistentRelation persistentRelation, PersistentProperty relationPrimaryProperty, PersistentClassService persistentClassService, Map<String, String> importMapping) {
        //服务实现层在这里不生成关联查询方法
    }

    /**
     * Emits a custom query method that returns a List and forwards its parameters to the repository
     * method of the same name.
     */
    @Override
    protected void buildCustomQueryMethods(StringBuffer codeView, PersistentClass persistentClass, PersistentQueryMethod queryMethodItem, PersistentClassService persistentClassService, PersistentPropertyService persistentPropertyService, PersistentRelationService persistentRelationService, Map<String, String> importMapping) {
        String[] params = queryMethodItem.getParams();
        List<String> paramsVars = new LinkedList<>();
        List<String> paramsClasses = new LinkedList<>();
        StringBuffer paramsContexts = new StringBuffer();
        // Each declared parameter is a property path split on dots and resolved by
        // foundRelationParams. That method appends to paramsVars, paramsClasses and paramsContexts
        // in step, so index i refers to the same parameter in each. A path that cannot be resolved
        // adds nothing, so it is absent from both the signature and the repository call.
        for (String param : params) {
            String[] paramItems = StringUtils.split(param, ".");
            foundRelationParams(persistentClass, persistentClass, paramItems, 0, persistentClassService, persistentPropertyService, persistentRelationService, importMapping, paramsVars, paramsClasses, paramsContexts);
        }
        String className = persistentClass.getClassName();
        String methodName = queryMethodItem.getMethodName();
        String simpleClassName = persistentClass.getSimpleClassName();
        importMapping.put("java.util.List", "java.util.List");
        importMapping.put("java.lang.Override", "java.lang.Override");
        importMapping.put(className, className);
        codeView.append("  @Override").append(System.lineSeparator());
        codeView.append("  public List<" + simpleClassName + "> " + methodName + "(" + paramsContexts + ") { ").append(System.lineSeparator());
        // Each parameter gets its own guard in the generated method. A blank String or a null
        // value returns an empty list before the repository is called.
        for (int index = 0; index < paramsVars.size(); index++) {
            String paramsVarItem = paramsVars.get(index);
            String paramsClassItem = paramsClasses.get(index);
            // For parameters name of type String and age of type Integer, the generated method
            // first returns an empty list when name is blank, then when age is null.
            if (StringUtils.equals(paramsClassItem, "java.lang.String")) {
                codeView.append("    if(StringUtils.isBlank(" + paramsVarItem + ")) { ").append(System.lineSeparator());
            } else {
                codeView.append("    if(" + paramsVarItem + " == null) { ").append(System.lineSeparator());
            }
            importMapping.put("com.google.common.collect.Lists", "com.google.common.collect.Lists");
            codeView.append("      return Lists.newArrayList();").append(System.lineSeparator());
            codeView.append("    }").append(System.lineSeparator());
        }

        String repositorySimpleClassName = StringUtils.join(new String[]{simpleClassName, "Repository"});
        String repositoryVar = TStringUtils.letterLowercase(repositorySimpleClassName);
        if (persistentClass.getRepositoryEntity()) {
            // Parameter variables are joined with commas in resolution order, which must match the
            // repository method's parameter order; for name and org.code the call passes
            // name,org_code.
            String methodVars = StringUtils.join(paramsVars, ",");
            codeView.append("    return " + repositoryVar + "." + methodName + "(" + methodVars + ");").append(System.lineSeparator());
        } else {
            // Non-repository models return null from this branch, not an empty list.
            codeView.append("    // TODO 没有数据层，需要开发人员自行完善").append(System.lineSeparator());
            codeView.append("    return null;").append(System.lineSeparator());
        }

        codeView.append("  }").append(System.lineSeparator());
    }

    /**
     * Resolves one dotted parameter path into a typed parameter by walking relations from
     * rootPersistentClass. Every segment but the last must be a relation of the current class,
     * whose target becomes the next class; the last segment must be a plain property of the class
     * reached. On success, the variable name, its type and a "Type name" fragment are appended to
     * the three accumulators. On any lookup failure it logs a warning and returns without
     * appending.
     */
    private void foundRelationParams(PersistentClass rootPersistentClass, PersistentClass currentPersistentClass, String[] paramArrayItems, int itemIndex, PersistentClassService persistentClassService, PersistentPropertyService persistentPropertyService, PersistentRelationService persistentRelationService, Map<String, String> importMapping, List<String> paramsVars, List<String> paramsClasses, StringBuffer paramsContexts) {
        Validate.notNull(rootPersistentClass, "没有找到模型结构描述[rootPrsistentClass]!!");
        Validate.notNull(currentPersistentClass, "没有找到模型结构描述[currentPrsistentClass]!!");
        Validate.isTrue(paramArrayItems != null && paramArrayItems.length > 0, "没有找到模型结构中的指定属性!!");
        // A single segment is looked up on the root class and keeps its own name as the variable,
        // so code stays code.
        if (paramArrayItems.length == 1) {
            String className = rootPersistentClass.getClassName();
            String param = paramArrayItems[0];
            PersistentProperty persistentProperty = persistentPropertyService.findByPropertyName(className, param);
            if (persistentProperty == null) {
                LOGGER.warn("没有发现属性信息，该自定义查询方法的构造终止!!");
                return;
            }
            String propertyClass = persistentProperty.getPropertyClass();
            paramsVars.add(param);
            importMapping.put(propertyClass, propertyClass);
            paramsClasses.add(propertyClass);
            // Fragments after the first are preceded by " , ", giving a signature such as String
            // name , String org_code.
            if (paramsContexts.length() != 0) {
                paramsContexts.append(" , ");
            }
            paramsContexts.append(TStringUtils.getSimpleClassName(propertyClass, true) + " " + param);
        } else if (paramArrayItems.length == itemIndex + 1) {
            // The last segment of a longer path is looked up on the class reached by the walk. The
            // variable joins all segments with underscores, so org.parent.code becomes
            // org_parent_code.
            String className = currentPersistentClass.getClassName();
            String param = paramArrayItems[itemIndex];
            PersistentProperty persistentProperty = persistentPropertyService.findByPropertyName(className, param);
            if (persistentProperty == null) {
                LOGGER.warn("没有发现属性信息，该自定义查询方法的构造终止!!");
                return;
            }
            String propertyClass = persistentProperty.getPropertyClass();
            String params = StringUtils.join(paramArrayItems, "_");
            paramsVars.add(params);
            importMapping.put(propertyClass, propertyClass);
            paramsClasses.add(propertyClass);
            if (paramsContexts.length() != 0) {
                paramsContexts.append(" , ");
            }
            paramsContexts.append(TStringUtils.getSimpleClassName(propertyClass, true) + " " + params);
        } else {
            // A middle segment must be a relation of the current class; its target class is looked
            // up and the walk continues at itemIndex + 1 with the same accumulators.
            String propertyName = paramArrayItems[itemIndex];
            String className = currentPersistentClass.getClassName();
            PersistentRelation persistentRelation = persistentRelationService.findByPropertyName(className, propertyName);
            if (persistentRelation == null) {
                LOGGER.warn("没有发现关联属性信息，该自定义查询方法的构造终止!!");
                return;
            }
            String propertyClass = persistentRelation.getPropertyClass();
            PersistentClass nextPersistentClass = persistentClassService.queryByClassName(propertyClass);
            if (nextPersistentClass == null) {
                LOGGER.warn("没有发现关联属性信息的类型，该自定义查询方法的构造终止!!");
                return;
            }
            foundRelationParams(rootPersistentClass, nextPersistentClass, paramArrayItems, itemIndex + 1, persistentClassService, persistentPropertyService, persistentRelationService, importMapping, paramsVars, paramsClasses, paramsContexts);
        }
    }

    @Override
    protected void buildCustomUpdateMethods(StringBuffer codeView,
                                            PersistentUpdateMethod updateMethodItem,
                                            PersistentClass persistentClass,
                                            Map<String, String> importMapping,
                                            PersistentPropertyService persistentPropertyService,
                                            PersistentRelationService persistentRelationService) {
        super.buildCustomUpdateMethods(codeView, updateMethodItem, persistentClass, importMapping, persistentPropertyService, persistentRelationService);
        // The search targets the last "  public void" in codeView, which is the signature super
        // just emitted when it begins that way; @Transactional is inserted right before it.
        int offset = codeView.lastIndexOf("  public void");
        importMapping.put("javax.transaction.Transactional", "javax.transaction.Transactional");
        codeView.insert(offset, "  @Transactional" + System.lineSeparator());
        int lineSeparatorLen = System.lineSeparator().length();
        // Removes the last character before the trailing line separator, together with the
        // separator, and puts " { " and a new separator in their place. With a one-character
        // separator this removes the last two characters; with a two-character separator, the last
        // three.
        codeView.replace(codeView.length() - 1 - lineSeparatorLen, codeView.length(), " { " + System.lineSeparator());

        String[] queryParams = updateMethodItem.getQueryParams();
        if (queryParams == null || queryParams.length == 0) {
            throw new IllegalArgumentException("在构造自定义更新方法：" + updateMethodItem.getMethodName() + " 时发现其没有设定查询条件，这种自定义方法存在业务风险，请检查!!");
        }
        String[] updateParams = updateMethodItem.getUpdateParams();
        if (updateParams == null || updateParams.length == 0) {
            throw new IllegalArgumentException("在构造自定义更新方法：" + updateMethodItem.getMethodName() + " 时发现其没有设定更新参数，这种自定义方法存在业务风险，请检查!!");
        }
        String persistentClassName = persistentClass.getClassName();
        // Arguments for the repository call list the update parameters first, each prefixed with
        // an underscore, then the query parameters as named. For update parameters status and
        // remark and query parameter id, this builds _status,_remark,id.
        String invokeParams = "";
        codeView.append("    // 更新值的约束，仅对模型中设定为not null able的属性进行约束").append(System.lineSeparator());
        for (String updateParam : updateParams) {
            if (!StringUtils.equals(invokeParams, "")) {
                invokeParams = invokeParams + ",";
            }
            invokeParams = invokeParams + "_" + updateParam;
            // An update parameter is looked up first as a property and then as a relation. Either
            // way, one that is not nullable gets a notNull check on its underscored variable,
            // while nullable ones may be set to null.
            PersistentProperty persistentProperty = persistentPropertyService.findByPropertyName(persistentClassName, updateParam);
            if (persistentProperty != null) {
                String propertyDesc = persistentProperty.getPropertyDesc();
                boolean nullable = persistentProperty.getNullable();
                if (nullable == false) {
                    codeView.append("    Validate.notNull(_" + updateParam + " , \"进行更新时，_" + updateParam + "[" + propertyDesc + "]的新值必须设定!!\");").append(System.lineSeparator());
                }
            } else {
                PersistentRelation relationProperty = persistentRelationService.findByPropertyName(persistentClassName, updateParam);
                String propertyDesc = relationProperty.getPropertyDesc();
                boolean nullable = relationProperty.getNullable();
                if (nullable == false) {
                    codeView.append("    Validate.notNull(_" + updateParam + " , \"进行更新时，_" + updateParam + "[" + propertyDesc + "]的新值必须设定!!\");").append(System.lineSeparator());
                }
            }
        }
        codeView.append("    // 更新条件的约束").append(System.lineSeparator());
        // Every query condition must have a value, notBlank for String types and notNull
        // otherwise, whether it names a property or a relation, so the generated update cannot run
        // with an empty condition.
        for (String queryParam : queryParams) {
            invokeParams = invokeParams + "," + queryParam;
            PersistentProperty persistentProperty = persistentPropertyService.findByPropertyName(persistentClassName, queryParam);
            if (persistentProperty != null) {
                String propertyClassName = persistentProperty.getPropertyClass();
                String propertyDesc = persistentProperty.getPropertyDesc();
                if (StringUtils.equals(propertyClassName, "java.lang.String")) {
                    codeView.append("    Validate.notBlank(" + queryParam + " , \"进行更新时，" + queryParam + "[" + propertyDesc + "]的约束条件必须有值!!\");").append(System.lineSeparator());
                } else {
                    codeView.append("    Validate.notNull(" + queryParam + " , \"进行更新时，" + queryParam + "[" + propertyDesc + "]的约束条件必须有值!!\");").append(System.lineSeparator());
                }
            } else {
                PersistentRelation persistentRelation = persistentRelationService.findByPropertyName(persistentClassName, queryParam);
                String propertyClassName = persistentRelation.getPropertyClass();
                String propertyDesc = persistentRelation.getPropertyDesc();
                if (StringUtils.equals(propertyClassName, "java.lang.String")) {
                    codeView.append("    Validate.notBlank(" + queryParam + " , \"进行更新时，" + queryParam + "[" + propertyDesc + "]的约束条件必须有值!!\");").append(System.lineSeparator());
                } else {
                    codeView.append("    Validate.notNull(" + queryParam + " , \"进行更新时，" + queryParam + "[" + propertyDesc + "]的约束条件必须有值!!\");").append(System.lineSeparator());
                }
            }
        }

        // The repository method is called with the service method's name and the arguments in
        // invokeParams order.
        if (persistentClass.getRepositoryEntity()) {
            String simpleClassName = persistentClass.getSimpleClassName();
            String repositoryVar = TStringUtils.letterLowercase(StringUtils.join(new String[]{simpleClassName, "Repository"}));
            String methodName = updateMethodItem.getMethodName();
            codeView.append("    this." + repositoryVar + "." + methodName + "(" + invokeParams + ");").append(System.lineSeparator());
        } else {
            codeView.append("    // TODO 没有数据层，需要开发人员自行编写持久层保存代码").append(System.lineSeparator());
        }
        codeView.append("  }").append(System.lineSeparator());
    }

    /**
     * Emits findBy<property> for a unique property. A blank String or null argument returns null
     * without querying; otherwise the repository's method of the same name is called. These are
     * the methods createValidation and updateValidation call for their uniqueness checks.
     */
    @Override
    protected void buildUniquenessQueryMethod(StringBuffer codeView, PersistentClass persistentClass,
                                              PersistentProperty persistentProperty, Map<String, String> importMapping) {
        String className = persistentClass.getClassName();
        String propertyName = persistentProperty.getPropertyName();
        String propertyClassName = persistentProperty.getPropertyClass();
        String simpleClassName = TStringUtils.getSimpleClassName(className, true);
        String simplePropertyClassName = TStringUtils.getSimpleClassName(propertyClassName, true);
        // Only dotted type names are imported, so primitive types and names without a package add
        // no import line.
        if (StringUtils.indexOf(propertyClassName, ".") != -1) {
            importMapping.put(propertyClassName, propertyClassName);
        }
        importMapping.put(className, className);
        importMapping.put("java.lang.Override", "java.lang.Override");
        String methodName = "findBy" + TStringUtils.letterUppercase(propertyName);
        codeView.append("  @Override").append(System.lineSeparator());
        codeView.append("  public " + simpleClassName + " " + methodName + "(" + simplePropertyClassName + " " + propertyName + ") { " + System.lineSeparator());
        // The guard returns null for a blank String or a null value, so a blank unique value never
        // reaches the repository.
        if (StringUtils.equals(propertyClassName, "java.lang.String")) {
            importMapping.put("org.apache.commons.lang3.StringUtils", "org.apache.commons.lang3.StringUtils");
            codeView.append("    if(StringUtils.isBlank(" + TStringUtils.letterLowercase(propertyName) + ")) { ").append(System.lineSeparator());
        } else {
            codeView.append("    if(" + TStringUtils.letterLowercase(propertyName) + " == null) { ").append(System.lineSeparator());
        }
        codeView.append("      return null;").append(System.lineSeparator());
        codeView.append("    }").append(System.lineSeparator());
        if (persistentClass.getRepositoryEntity()) {
            String repositoryVar = TStringUtils.letterLowercase(StringUtils.join(new String[]{simpleClassName, "Repository"}));
            codeView.append("    return this." + repositoryVar + "." + methodName + "(" + TStringUtils.letterLowercase(propertyName) + ");").append(System.lineSeparator());
        } else {
            codeView.append("    // TODO 没有数据层，需要开发人员自行完善").append(System.lineSeparator());
            codeView.append("    return null;").append(System.lineSeparator());
        }
        codeView.append("  } ").append(System.lineSeparator());
    }

    /**
     * Chooses between two shapes of findDetailsBy<property>. A main form model gets a method that
     * also loads items and groups through their services; any other model gets a single-result
     * method that delegates to the repository.
     */
    @Override
    protected void buildDetailsQueryMethod(StringBuffer codeView, PersistentClass persistentClass, PersistentProperty persistentProperty,
                                           Map<String, String> importMapping, PersistentClassService persistentClassService,
                                           PersistentPropertyService persistentPropertyService, PersistentRelationService persistentRelationService) {
        String persistentClassName = persistentClass.getClassName();
        if (persistentClassService.isFormInstancePersistent(persistentClassName)) {
            buildMainEntityDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService, persistentRelationService, persistentPropertyService);
        } else {
            buildEntityDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService, false);
        }
    }

    /**
     * Builds findDetailsBy<relation> from a relation by synthesizing a property named like the
     * relation and typed like the target's primary key, so the method takes the target's key as
     * its argument.
     */
    @Override
    protected void buildDetailsQueryMethod(StringBuffer codeView, PersistentClass persistentClass, PersistentRelation persistentRelation, Map<String, String> importMapping, PersistentClassService persistentClassService, PersistentPropertyService persistentPropertyService, PersistentRelationService persistentRelationService) {
        PersistentProperty persistentProperty = new PersistentProperty();
        persistentProperty.setPropertyName(persistentRelation.getPropertyName());
        // findPrimaryKey must find a key on the target class, because its type becomes the
        // parameter type. For a ManyToOne customer whose target is keyed by String, the method
        // takes a String customer and returns a Set.
        PersistentProperty relationProperty = persistentPropertyService.findPrimaryKey(persistentRelation.getPropertyClass());
        persistentProperty.setPropertyClass(relationProperty.getPropertyClass());
        // ManyToOne and ManyToMany relations yield a Set result and an empty HashSet on a blank
        // argument; OneToOne and OneToMany yield a single object and null.
        if (persistentRelation.getRelationType() == PersistentRelation.RelationType.ManyToOne ||
                persistentRelation.getRelationType() == PersistentRelation.RelationType.ManyToMany) {
            buildEntityDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService, true);
        } else {
            buildEntityDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping, persistentClassService, false);
        }
    }

    /**
     * Emits a findDetailsBy method that guards against a blank or null argument, returning an
     * empty HashSet for Set results and null otherwise, then returns the repository method of the
     * same name. Non-repository models return null.
     */
    private void buildEntityDetailsQueryMethod(StringBuffer codeView, PersistentClass persistentClass,
                                               PersistentProperty persistentProperty, Map<String, String> importMapping,
                                               PersistentClassService persistentClassService, boolean isSet) {
        String propertyClass = persistentProperty.getPropertyClass();
        String propertyName = persistentProperty.getPropertyName();
        String simpleClassName = persistentClass.getSimpleClassName();
        String propertyMethodName = "findDetailsBy" + TStringUtils.letterUppercase(propertyName);
        buildDetailsQueryMethodHead(codeView, importMapping, persistentClass, persistentClassService, persistentProperty, propertyName, propertyClass, simpleClassName, isSet);
        if (StringUtils.equals(propertyClass, "java.lang.String")) {
            importMapping.put("org.apache.commons.lang3.StringUtils", "org.apache.commons.lang3.StringUtils");
            codeView.append("    if(StringUtils.isBlank(" + TStringUtils.letterLowercase(propertyName) + ")) { ").append(System.lineSeparator());
        } else {
            codeView.append("    if(" + TStringUtils.letterLowercase(propertyName) + " == null) { ").append(System.lineSeparator());
        }
        if (isSet) {
            importMapping.put("com.google.common.collect.Sets", "com.google.common.collect.Sets");
            codeView.append("      return Sets.newHashSet();").append(System.lineSeparator());
        } else {
            codeView.append("      return null;").append(System.lineSeparator());
        }
        codeView.append("    }").append(System.lineSeparator());
        if (persistentClass.getRepositoryEntity()) {
            String repositoryVar = TStringUtils.letterLowercase(StringUtils.join(new String[]{simpleClassName, "Repository"}));
            codeView.append("    return this." + repositoryVar + "." + propertyMethodName + "(" + TStringUtils.letterLowercase(propertyName) + ");").append(System.lineSeparator());
        } else {
            codeView.append("    // TODO 没有数据层，需要开发人员自行完善").append(System.lineSeparator());
            codeView.append("    return null;").append(System.lineSeparator());
        }
        codeView.append("  }").append(System.lineSeparator());
    }

    /**
     * Emits findDetailsBy<property> for a main form model. The generated method loads the main
     * object through the repository, then fills each OneToMany item set and each OneToOne group,
     * including the group's own items, through the related services using the main object's key.
     * When there are groups, it returns a whitelist copy. Loading happens in separate service
     * calls rather than one joined query, as the emitted block comment states.
     */
    private void buildMainEntityDetailsQueryMethod(StringBuffer codeView, PersistentClass persistentClass,
                                                   PersistentProperty persistentProperty, Map<String, String> importMapping,
                                                   PersistentClassService persistentClassService,
                                                   PersistentRelationService persistentRelationService,
                                                   PersistentPropertyService persistentPropertyService) {
        String persistentClassName = persistentClass.getClassName();
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String propertyClassName = persistentProperty.getPropertyClass();
        String propertySimpleClassName = TStringUtils.getSimpleClassName(propertyClassName, true);
        String propertyName = persistentProperty.getPropertyName();
        buildDetailsQueryMethodHead(codeView, importMapping, persistentClass, persistentClassService, persistentProperty, propertyName, propertyClassName, persistentClassName, false);

        codeView.append("    /* ").append(System.lineSeparator());
        codeView.append("     * 1、首先查询这个主业务模型的基本信息和关联的（ManyToOne）单选信息和（ManyToMany）多选信息 ").append(System.lineSeparator());
        codeView.append("     * 2、然后查询这个主业务模型的明细关联信息（OneToMany关联），如下：").append(System.lineSeparator());
        codeView.append("     *   2.1、每一个明细关联信息都需要按照当前主业务表的id，查询其下的一般信息、单选信息和多选信息").append(System.lineSeparator());
        codeView.append("     *   2.2、查询到的信息将返回给主业务模型的相关字段进行关联").append(System.lineSeparator());
        codeView.append("     * 3、查询这个主业务模型的分组关联信息（OneToOne关联），如下：").append(System.lineSeparator());
        codeView.append("     *   3.1、每一分组信息都要查询分组的一般信息，以及分组的单选和多选关联信息").append(System.lineSeparator());
        codeView.append("     *   3.2、然后查询分组信息下可能的明细信息（实际上就是以上”步骤2“的操作步骤的重用）").append(System.lineSeparator());
        codeView.append("     *   3.3、最后将得到的分组信息，和主业务表的相关字段进行关联").append(System.lineSeparator());
        codeView.append("     * 注意：不能偷懒只写一个HQL，因为关联信息很多，数据表一旦过大，会有10多个左外连接，而且经常出现重复数据").append(System.lineSeparator());
        codeView.append("     * */").append(System.lineSeparator());
        codeView.append("    ").append(System.lineSeparator());
        // current is the fixed name of the loaded main object in the generated method; currentt
        // holds the whitelist copy.
        String mainEntityVarName = "current";
        codeView.append("    // 这是主模型下的明细查询过程").append(System.lineSeparator());
        codeView.append("    // 1、=======").append(System.lineSeparator());
        // A blank or null argument returns null before any lookup.
        if (StringUtils.equals(propertyClassName, "java.lang.String")) {
            codeView.append("    if(StringUtils.isBlank(" + propertyName + ")) { ").append(System.lineSeparator());
        } else {
            codeView.append("    if(" + propertyName + " == null) { ").append(System.lineSeparator());
        }
        codeView.append("      return null; ").append(System.lineSeparator());
        codeView.append("    } ").append(System.lineSeparator());
        String propertyMethodName = "findDetailsBy" + TStringUtils.letterUppercase(propertyName);
        if (persistentClass.getRepositoryEntity()) {
            String repositoryVar = TStringUtils.letterLowercase(StringUtils.join(new String[]{persistentSimpleClassName, "Repository"}));
            codeView.append("    " + persistentSimpleClassName + " " + mainEntityVarName + " = this." + repositoryVar + "." + propertyMethodName + "(" + TStringUtils.letterLowercase(propertyName) + ");").append(System.lineSeparator());
        } else {
            codeView.append("    // TODO 没有数据层，需要开发人员自行完善（请从这里进行修改）").append(System.lineSeparator());
            codeView.append("    " + persistentSimpleClassName + " " + mainEntityVarName + " = new " + persistentSimpleClassName + "();").append(System.lineSeparator());
        }
        codeView.append("    if(" + mainEntityVarName + " == null) {").append(System.lineSeparator());
        codeView.append("      return null;").append(System.lineSeparator());
        codeView.append("    } ").append(System.lineSeparator());

        // With no relations, the method returns the loaded object as is and closes here, so none
        // of the relation code is emitted.
        List<PersistentRelation> relations = persistentClass.getRelations();
        if (relations == null || relations.isEmpty()) {
            /*不需要处理关联了，直接退出*/
            codeView.append("    return " + mainEntityVarName + ";").append(System.lineSeparator());
            codeView.append("  }").append(System.lineSeparator());
            return;
        }
        // The main object's key, read into currentPkValue, is the argument for every item and
        // group lookup below.
        String propertyVarName = "currentPkValue";
        PersistentProperty mainPkProperty = persistentPropertyService.findPrimaryKey(persistentClassName);
        codeView.append("    " + TStringUtils.getSimpleClassName(mainPkProperty.getPropertyClass(), true) + " " + propertyVarName + " = " + mainEntityVarName + ".get" + TStringUtils.letterUppercase(mainPkProperty.getPropertyName()) + "();").append(System.lineSeparator());
        List<PersistentRelation> oneToManyRelations = relations.stream()
                .filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany)
                .collect(Collectors.toList());
        // Section 2 appears only when OneToMany item relations exist; the loaded items are stored
        // on current directly.
        if (oneToManyRelations != null && !oneToManyRelations.isEmpty()) {
            codeView.append("    // 2、======").append(System.lineSeparator());
            buildItemsDetailsQueryMethod(codeView, persistentClassName, mainEntityVarName, propertyVarName, oneToManyRelations, importMapping, persistentRelationService);
        }

        List<PersistentRelation> oneToOneRelations = relations.stream()
                .filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToOne)
                .collect(Collectors.toList());
        // Section 3 is emitted only when the main model has OneToOne groups, and only in that case
        // is the whitelist copy produced.
        if (oneToOneRelations != null && !oneToOneRelations.isEmpty()) {
            codeView.append("    // 3、======").append(System.lineSeparator());
            for (PersistentRelation oneToOneRelation : oneToOneRelations) {
                String oneToOneClassName = oneToOneRelation.getPropertyClass();
                String oneToOnePropertyName = oneToOneRelation.getPropertyName();
                String oneToOneSimpleClassName = TStringUtils.getSimpleClassName(oneToOneClassName, true);
                PersistentProperty oneToOnePkProperty = persistentPropertyService.findPrimaryKey(oneToOneClassName);
                String oneToOnePkPropertyName = oneToOnePkProperty.getPropertyName();
                String oneToOneSimpleServiceClassName = TStringUtils.letterLowercase(StringUtils.join(new String[]{oneToOneSimpleClassName, "Service"}));
                String oneToOneDesc = oneToOnePkProperty.getPropertyDesc();
                String oneToOneVarName = StringUtils.join(new String[]{"oneToOne", TStringUtils.letterUppercase(oneToOnePropertyName), "Group"});
                String oneToOnePkVarName = StringUtils.join(new String[]{oneToOneVarName, "Pk"});
                String oneToOnePkClassName = oneToOnePkProperty.getPropertyClass();
                String oneToOnePkSimpleClassName = TStringUtils.getSimpleClassName(oneToOnePkClassName, true);

                // A group without a back-reference is skipped, so it is never loaded.
                PersistentRelation targetPersistentRelation = persistentRelationService.findByTargetPropertyName(persistentClassName, oneToOnePropertyName);
                if (targetPersistentRelation == null) {
                    continue;
                }
                String targetOneToManyPropertyName = targetPersistentRelation.getPropertyName();
                codeView.append("    // " + oneToOneDesc + " 分组信息查询").append(System.lineSeparator());
                // The group is loaded through its back-reference with the main key and attached
                // only when found. The if block is closed on each of the three paths below: a
                // group with no relations, one with no OneToMany items, or one whose items are
                // loaded with the group's own key.
                codeView.append("    " + oneToOneSimpleClassName + " " + oneToOneVarName + " = this." + oneToOneSimpleServiceClassName + ".findDetailsBy" + TStringUtils.letterUppercase(targetOneToManyPropertyName) + "(" + propertyVarName + ");").append(System.lineSeparator());
                codeView.append("    if(" + oneToOneVarName + " != null) { ").append(System.lineSeparator());
                codeView.append("      " + mainEntityVarName + ".set" + TStringUtils.letterUppercase(oneToOnePropertyName) + "(" + oneToOneVarName + ");").append(System.lineSeparator());

                PersistentClass oneToOnePersistentClass = persistentClassService.queryByClassName(oneToOneClassName);
                List<PersistentRelation> targetRelations = oneToOnePersistentClass.getRelations();
                if (targetRelations == null || targetRelations.isEmpty()) {
                    /*不需要处理关联了，继续循环*/
                    codeView.append("    }").append(System.lineSeparator());
                    continue;
                }
                List<PersistentRelation> oneToOneTargetRelations = targetRelations.stream()
                        .filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany)
                        .collect(Collectors.toList());
                if (oneToOneTargetRelations == null || oneToOneTargetRelations.isEmpty()) {
                    /*不需要处理关联了，继续循环*/
                    codeView.append("    }").append(System.lineSeparator());
                    continue;
                }
                codeView.append("      " + oneToOnePkSimpleClassName + " " + oneToOnePkVarName + " = " + oneToOneVarName + ".get" + TStringUtils.letterUppercase(oneToOnePkPropertyName) + "();").append(System.lineSeparator());
                buildItemsDetailsQueryMethod(codeView, oneToOneClassName, oneToOneVarName, oneToOnePkVarName, oneToOneTargetRelations, importMapping, persistentRelationService);
                codeView.append("    }").append(System.lineSeparator());
            }
            //如果有分组信息，那么进行二次包装后返回
            Set<String> returnPropertiesFilters = buildAllWhiteProperties(persistentClass, persistentClassService);
            // The whitelist of property names from the inherited buildAllWhiteProperties is quoted
            // and comma-joined into a String array literal. For names a and b it becomes "a","b",
            // and an empty set gives an empty array.
            String returnPropertiesFilter = "";
            if (returnPropertiesFilters != null && !returnPropertiesFilters.isEmpty()) {
                String[] returnPropertiesFilterArray = returnPropertiesFilters.toArray(new String[]{});
                returnPropertiesFilter = "\"" + StringUtils.join(returnPropertiesFilterArray, "\",\"") + "\"";
            }
            importMapping.put("java.util.LinkedHashSet", "java.util.LinkedHashSet");
            importMapping.put("java.util.LinkedList", "java.util.LinkedList");
            importMapping.put("com.torvevio.platform.kuiper.starter.service.KuiperToolkitService", "com.torvevio.platform.kuiper.starter.service.KuiperToolkitService");
            // The result of the copy, not the loaded object, is returned. Classes without groups
            // skip this step and return the loaded object directly below.
            codeView.append("    " + persistentSimpleClassName + " currentt = this.kuiperToolkitService.copyObjectByWhiteList(" + mainEntityVarName + ", " + persistentSimpleClassName + ".class, LinkedHashSet.class, LinkedList.class, new String[]{" + returnPropertiesFilter + "});").append(System.lineSeparator());
            codeView.append("    ").append(System.lineSeparator());
            codeView.append("    return currentt;").append(System.lineSeparator());
            codeView.append("  }").append(System.lineSeparator());
            return;
        }
        codeView.append("    return " + mainEntityVarName + ";").append(System.lineSeparator());
        codeView.append("  }").append(System.lineSeparator());
    }

    private void buildDetailsQueryMethodHead(StringBuffer codeView, Map<String, String> importMapping, PersistentClass
            persistentClass, PersistentClassService persistentClassService, PersistentProperty persistentProperty, String
                                                     propertyName, String propertyClassName, String persistentClassName, boolean isSet) {
        String simpleClassName = persistentClass.getSimpleClassName();
        String propertySimpleClassName = TStringUtils.getSimpleClassName(propertyClassName, true);
        String methodName = "findDetailsBy" + TStringUtils.letterUppercase(propertyName);
        if (StringUtils.indexOf(propertyClassName, ".") != -1) {
            importMapping.put(propertyClassName, propertyClassName);
        }
        importMapping.put("java.lang.Override", "java.lang.Override");
        codeView.append("  @Override").append(System.lineSeparator());
        if (isSet) {
            importMapping.put("java.util.Set", "java.util.Set");
            codeView.append("  public Set<" + simpleClassName + "> " + methodName + "(" + propertySimpleClassName + " " + propertyName + ") {" + System.lineSeparator());
        } else {
            codeView.append("  public " + simpleClassName + " " + methodName + "(" + propertySimpleClassName + " " + propertyName + ") {" + System.lineSeparator());
        }
    }

    /**
     * Emits, for each OneToMany relation with a back-reference, a lookup of its items through the
     * item service by the parent's key. A setter then stores them on the parent as a new
     * LinkedHashSet. Relations without a back-reference are left unset.
     */
    private void buildItemsDetailsQueryMethod(StringBuffer codeView, String persistentClassName, String parentEntityVarName, String parentEntityPkVarName,
                                              List<PersistentRelation> oneToManyRelations, Map<String, String> importMapping,
                                              PersistentRelationService persistentRelationService) {
        for (PersistentRelation oneToManyRelation : oneToManyRelations) {
            String oneToManyClassName = oneToManyRelation.getPropertyClass();
            String oneToManyDesc = oneToManyRelation.getPropertyDesc();
            String oneToManySimpleClassName = TStringUtils.getSimpleClassName(oneToManyClassName, true);
            String oneToManySimpleServiceClassName = TStringUtils.letterLowercase(StringUtils.join(new String[]{oneToManySimpleClassName, "Service"}));
            String relationName = oneToManyRelation.getPropertyName();
            //查找被关联的字段
            PersistentRelation targetPersistentRelation = persistentRelationService.findByTargetPropertyName(persistentClassName, relationName);
            if (targetPersistentRelation == null) {
                continue;
            }
            String targetOneToManyPropertyName = targetPersistentRelation.getPropertyName();

            String oneToManyVarName = StringUtils.join(new String[]{"oneToMany", TStringUtils.letterUppercase(relationName), "Details"});
            importMapping.put("com.google.common.collect.Sets", "com.google.common.collect.Sets");
            importMapping.put("java.util.Collection", "java.util.Collection");
            codeView.append("    // " + oneToManyDesc + " 的明细信息查询").append(System.lineSeparator());
            codeView.append("    Collection<" + oneToManySimpleClassName + "> " + oneToManyVarName + " = this." + oneToManySimpleServiceClassName + ".findDetailsBy" + TStringUtils.letterUppercase(targetOneToManyPropertyName) + "(" + parentEntityPkVarName + ");").append(System.lineSeparator());
            codeView.append("    " + parentEntityVarName + ".set" + TStringUtils.letterUppercase(relationName) + "(Sets.newLinkedHashSet(" + oneToManyVarName + "));").append(System.lineSeparator());
        }
        codeView.append("    ").append(System.lineSeparator());
    }

    /**
     * Emits findBy<key>. A blank or null key returns null; otherwise the repository's findById
     * result is unwrapped with orElse(null), so a missing record also gives null. The generated
     * deleteBy relies on this to delete only existing records.
     */
    @Override
    protected void buildPkQueryMethod(StringBuffer codeView, PersistentClass persistentClass, PersistentProperty pkProperty, Map<String, String> importMapping) {
        String persistentSimpleClassName = persistentClass.getSimpleClassName();
        String pkPropertyName = pkProperty.getPropertyName();
        String pkPropertyClassName = pkProperty.getPropertyClass();
        String pkSimplePropertyClassName = TStringUtils.getSimpleClassName(pkPropertyClassName, false);
        String repositoryVar = TStringUtils.letterLowercase(StringUtils.join(new String[]{persistentSimpleClassName, "Repository"}));

        importMapping.put("java.lang.Override", "java.lang.Override");
        importMapping.put("java.util.Optional", "java.util.Optional");
        codeView.append("  @Override").append(System.lineSeparator());
        codeView.append("  public " + persistentSimpleClassName + " findBy" + TStringUtils.letterUppercase(pkPropertyName) + "(" + pkSimplePropertyClassName + " " + pkPropertyName + ") { " + System.lineSeparator());
        if (StringUtils.equals(pkPropertyClassName, "java.lang.String")) {
            importMapping.put("org.apache.commons.lang3.StringUtils", "org.apache.commons.lang3.StringUtils");
            codeView.append("    if(StringUtils.isBlank(" + TStringUtils.letterLowercase(pkPropertyName) + ")) { ").append(System.lineSeparator());
        } else {
            codeView.append("    if(" + TStringUtils.letterLowercase(pkPropertyName) + " == null) { ").append(System.lineSeparator());
        }
        codeView.append("      return null;").append(System.lineSeparator());
        codeView.append("    }").append(System.lineSeparator());
        codeView.append("    ").append(System.lineSeparator());
        codeView.append("    Optional<" + persistentSimpleClassName + "> op = " + repositoryVar + ".findById(" + pkPropertyName + ");").append(System.lineSeparator());
        codeView.append("    return op.orElse(null); ").append(System.lineSeparator());
        codeView.append("  }").append(System.lineSeparator());
    }

    /**
     * Emits a transactional deleteBy<key>. Unlike the finders, a blank or null key throws through
     * Validate instead of returning. A key with no stored record is ignored, because the generated
     * code deletes only what findBy returns.
     */
    @Override
    protected void buildPkDeleteMethod(StringBuffer codeView, PersistentClass persistentClass, PersistentProperty persistentProperty,
                                       Map<String, String> importMapping, PersistentClassService persistentClassService) {
        String propertyName = persistentProperty.getPropertyName();
        String propertyClassName = persistentProperty.getPropertyClass();
        String propertySimpleClassName = TStringUtils.getSimpleClassName(propertyClassName, true);
        if (StringUtils.indexOf(propertyClassName, ".") != -1) {
            importMapping.put(propertyClassName, propertyClassName);
        }
        String simpleClassName = persistentClass.getSimpleClassName();
        String repositoryClassName = StringUtils.join(new String[]{simpleClassName, "Repository"});
        String repositoryVar = TStringUtils.letterLowercase(repositoryClassName);

        importMapping.put("java.lang.Override", "java.lang.Override");
        importMapping.put("org.apache.commons.lang3.Validate", "org.apache.commons.lang3.Validate");
        importMapping.put("javax.transaction.Transactional", "javax.transaction.Transactional");
        codeView.append("  @Override").append(System.lineSeparator());
        codeView.append("  @Transactional").append(System.lineSeparator());
        codeView.append("  public void deleteBy" + TStringUtils.letterUppercase(propertyName) + "(" + propertySimpleClassName + " " + propertyName + ") {" + System.lineSeparator());
        codeView.append("    // 只有存在才进行删除").append(System.lineSeparator());
        if (StringUtils.equals(propertyClassName, "java.lang.String")) {
            codeView.append("    Validate.notBlank(" + propertyName + " , \"进行删除时，必须给定主键信息!!\");").append(System.lineSeparator());
        } else {
            codeView.append("    Validate.notNull(" + propertyName + " , \"进行删除时，必须给定主键信息!!\");").append(System.lineSeparator());
        }
        if (persistentClass.getRepositoryEntity()) {
            codeView.append("    " + simpleClassName + " current = this.findBy" + TStringUtils.letterUppercase(propertyName) + "(" + propertyName + ");").append(System.lineSeparator());
            codeView.append("    if(current != null) { ").append(System.lineSeparator());
            codeView.append("      this." + repositoryVar + ".delete(current);").append(System.lineSeparator());
            codeView.append("    }").append(System.lineSeparator());
            codeView.append("  }").append(System.lineSeparator());
        } else {
            codeView.append("    // TODO 没有数据层，需要开发人员自行完善 ").append(System.lineSeparator());
            codeView.append("  } ").append(System.lineSeparator());
        }
    }
}
