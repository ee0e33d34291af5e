/*
 * Generates the Java source of one Spring REST controller for each model class the context knows,
 * and writes each source into the project's source tree. handle picks and filters the classes and
 * works out the target package and path. buildIControllerFileContext then builds the file: the
 * class header, a logger and an autowired service field, fixed create, update, get and delete
 * endpoints, and finally the endpoints produced by the inherited scanAndBuild helpers. The
 * overridden hooks in this class write single custom update, custom query, uniqueness and detail
 * endpoints into a buffer they are given. One importMapping per class gathers every fully
 * qualified name while the body is built, and the import block is rendered only after that.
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
import java.util.LinkedHashSet;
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
 * Controller层构造执行器
 */
public class ControllerGenerateHandler extends AbstractGenerateHandler {

  /**
   * 日志
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ControllerGenerateHandler.class);

  /**
   * Runs the generation over all model classes. It throws IllegalArgumentException before writing
   * anything if the class service returns null or an empty list. Failures while building or
   * writing a single controller are logged, and the loop goes on with the next class. The result
   * is always null because the return type is Void.
   */
  @Override
  public Void handle(SaturnContext context) {
    PersistentClassService persistentClassService = context.getPersistentClassService();
    List<PersistentClass> persistentClasses = persistentClassService.queryAllClasses();
    // commons-lang3 Validate.isTrue throws IllegalArgumentException with this message. Nothing
    // here catches it, so it leaves handle and stops the whole run.
    Validate.isTrue(persistentClasses != null && persistentClasses.isEmpty() == false,
        "未发现任何模型信息，请检查是否前置运行扫描器");

    // 准备其他的资源集合信息
    PersistentPropertyService persistentPropertyService = context.getPersistentPropertyService();
    PersistentRelationService persistentRelationService = context.getPersistentRelationService();

    // The two flags filter one after the other. With only OnlyBuildEntity set, only repository
    // entities stay. With only OnlyBuildVo set, only non-entities stay. With both set, the second
    // filter drops everything the first kept, so no controller is generated.
    if (context.getOnlyBuildEntity() == true) {
      persistentClasses = persistentClasses.stream().filter(item -> {
        return item.getRepositoryEntity() == true;
      }).collect(Collectors.toList());
    }
    if (context.getOnlyBuildVo() == true) {
      persistentClasses = persistentClasses.stream().filter(item -> {
        return item.getRepositoryEntity() == false;
      }).collect(Collectors.toList());
    }

    String rootPackage = context.getRootPackage();
    String projectAbsolutePath = context.getProjectAbsolutePath();
    // The source root is joined with a literal slash. For example, "/work/app" and "src/main/java"
    // give "/work/app/src/main/java", which buildJavaFile receives as the base directory.
    String projectSrcAbsolutePath =
        StringUtils.join(new String[] {projectAbsolutePath, "/", context.getProjectSrcPath()});
    // Each pass handles one model class on its own. Skipped or failing classes do not affect the
    // others, because each pass builds its own importMapping and buffer.
    for (PersistentClass itemPersistentClass : persistentClasses) {
      String persistentClassName = itemPersistentClass.getClassName();
      String persistentPackageName = TStringUtils.getPreviousPackage(persistentClassName);
      String domain = itemPersistentClass.getDomain();

      // 对于跳过的包路径，继续处理下一个
      if (IGNOREPACKAGES.contains(persistentPackageName)) {
        // A class whose package is listed in the inherited IGNOREPACKAGES set gets no controller.
        continue;
      }
      // A repository entity with a blank repository table name is skipped. Non-entity classes pass
      // this check whatever their table value is.
      if (itemPersistentClass.getRepositoryEntity()
          && StringUtils.isBlank(itemPersistentClass.getRepositoryTable())) {
        continue;
      }
      // A blank domain gives rootPackage + ".controller". Otherwise the domain is added as a
      // subpackage, so "com.acme" with domain "order" gives "com.acme.controller.order".
      // buildIControllerFileContext repeats this rule for the package line, so the two must stay
      // in step or the file lands in a directory that does not match its package declaration.
      String controllerPackage = null;
      if (StringUtils.isBlank(domain)) {
        controllerPackage = StringUtils.join(new String[] {rootPackage, ".controller"});
      } else {
        controllerPackage =
            StringUtils.join(new String[] {rootPackage, ".controller", ".", domain});
      }
      // A new map for each class keeps one controller's imports out of the next one's import
      // block.
      Map<String, String> importMapping = new HashMap<>();
      String simpleClassName = itemPersistentClass.getSimpleClassName();
      String controllerSimpleClass =
          StringUtils.join(new String[] {simpleClassName, "Controller"});
      // Any Exception while building or writing is caught, logged at warn level and printed to
      // standard output. The loop then moves on, so one bad model does not stop the others.
      try {
        StringBuffer repositoryFileContext =
            buildIControllerFileContext(itemPersistentClass, importMapping, rootPackage,
                persistentClassService, persistentPropertyService, persistentRelationService);
        // A null buffer means the builder refused to produce content, and in that case no file is
        // written for this class.
        if (repositoryFileContext != null) {
          buildJavaFile(repositoryFileContext.toString(), projectSrcAbsolutePath, controllerPackage,
              controllerSimpleClass);
        }
      } catch (Exception e) {
        LOGGER.warn(e.getMessage());
        e.printStackTrace(System.out);
      }
    }
    return null;
  }

  /**
   * Builds the full text of one controller class. The body is built first in its own buffer,
   * because every builder step may add entries to importMapping. Only after the last step are the
   * sorted imports written between the package line and the body. It returns null only when
   * importMapping is null or empty when checked.
   */
  private StringBuffer buildIControllerFileContext(PersistentClass persistentClass,
      Map<String, String> importMapping, String rootPackage,
      PersistentClassService persistentClassService,
      PersistentPropertyService persistentPropertyService,
      PersistentRelationService persistentRelationService) {
    // importMapping is used as a set of fully qualified names, with key and value always equal.
    // Putting a name a second time leaves one entry, so builders can each register what they use
    // without creating duplicate imports.
    importMapping.put("io.swagger.annotations.ApiOperation",
        "io.swagger.annotations.ApiOperation");
    importMapping.put("org.springframework.web.bind.annotation.PostMapping",
        "org.springframework.web.bind.annotation.PostMapping");
    importMapping.put("org.springframework.web.bind.annotation.GetMapping",
        "org.springframework.web.bind.annotation.GetMapping");
    importMapping.put("org.springframework.web.bind.annotation.DeleteMapping",
        "org.springframework.web.bind.annotation.DeleteMapping");

    importMapping.put("org.springframework.web.bind.annotation.PathVariable",
        "org.springframework.web.bind.annotation.PathVariable");
    importMapping.put("com.torvevio.platform.common.controller.model.ResponseModel",
        "com.torvevio.platform.common.controller.model.ResponseModel");
    importMapping.put("org.springframework.web.bind.annotation.RequestBody",
        "org.springframework.web.bind.annotation.RequestBody");
    importMapping.put("com.torvevio.platform.common.controller.BaseController",
        "com.torvevio.platform.common.controller.BaseController");

    importMapping.put("io.swagger.annotations.ApiParam", "io.swagger.annotations.ApiParam");
    importMapping.put("org.springframework.web.bind.annotation.RequestMapping",
        "org.springframework.web.bind.annotation.RequestMapping");
    importMapping.put("org.springframework.web.bind.annotation.RestController",
        "org.springframework.web.bind.annotation.RestController");
    importMapping.put("org.springframework.web.bind.annotation.RequestMethod",
        "org.springframework.web.bind.annotation.RequestMethod");

    String simpleClassName = persistentClass.getSimpleClassName();
    String className = persistentClass.getClassName();
    StringBuffer javacontexts = new StringBuffer();
    String domain = persistentClass.getDomain();
    // Same package rule as in handle. The result here goes into the package line, while handle's
    // copy picks the output directory.
    String controllerPackage = null;
    if (StringUtils.isBlank(domain)) {
      controllerPackage = StringUtils.join(new String[] {rootPackage, ".controller"});
    } else {
      controllerPackage =
          StringUtils.join(new String[] {rootPackage, ".controller", ".", domain});
    }
    String controllerSimpleClassName =
        StringUtils.join(new String[] {simpleClassName, "Controller"});
    // 寻找主键信息，并追加其类型的import
    PersistentProperty primaryKey = persistentPropertyService.findPrimaryKey(className);

    // 将该model进行追加import
    importMapping.put(className, className);
    // A model with no primary key found still gets a controller; only the key type's import is
    // left out.
    if (primaryKey != null) {
      String primaryKeyClass = primaryKey.getPropertyClass();
      importMapping.put(primaryKeyClass, primaryKeyClass);
    }
    // 拼装基本信息,首先是文件从属的分区
    javacontexts.append("package " + controllerPackage + ";" + System.lineSeparator());
    // Returning null here tells handle to skip writing the file for this class.
    if (importMapping == null || importMapping.isEmpty()) {
      LOGGER.error("错误的import参数信息，请检查!!");
      return null;
    }
    // The body is kept apart from javacontexts because the import block must come before it, yet
    // it can only be rendered once all builders below have added their imports.
    StringBuffer javaBodyContext = new StringBuffer();
    javaBodyContext.append(System.lineSeparator());
    javaBodyContext.append("/**").append(System.lineSeparator());

    javaBodyContext.append(" * ").append(simpleClassName)
        .append("业务模型的MVC Controller层实现，基于HTTP Restful风格")
        .append(System.lineSeparator());
    javaBodyContext.append(" * @author saturn").append(System.lineSeparator());
    javaBodyContext.append(" */").append(System.lineSeparator());
    javaBodyContext.append("@RestController").append(System.lineSeparator());
    // Every endpoint of the class sits under the path "/v1/" followed by the name that
    // TStringUtils.letterLowercase returns for the simple class name.
    javaBodyContext.append(
        "@RequestMapping(\"/v1/" + TStringUtils.letterLowercase(simpleClassName) + "\")")
        .append(System.lineSeparator());
    javaBodyContext.append("public class " + controllerSimpleClassName + " extends BaseController { ")
        .append(System.lineSeparator());

    // The order of the appends is the order of members in the generated class: the fields first,
    // then the four fixed endpoints, then the scanned custom update, custom query, relation query
    // and uniqueness endpoints.
    javaBodyContext.append(
        buildGlobaVariable(rootPackage, persistentClass, persistentClassService, importMapping));

    // 构建创建方法
    javaBodyContext.append(buildCreateMethod(persistentClass, importMapping));

    // 构建更新方法
    javaBodyContext.append(buildUpdateMethod(persistentClass, importMapping));

    // 构建查询方法
    javaBodyContext.append(buildGetMethod(persistentClass, importMapping));

    // 构建删除方法
    javaBodyContext.append(buildDeleteMethod(persistentClass, importMapping));

    // 构建自定义更新方法
    javaBodyContext.append(scanAndBuildCustomUpdateMethods(persistentClass, importMapping,
        persistentPropertyService, persistentRelationService));

    // 构建自定义查询
    javaBodyContext.append(scanAndBuildCustomQueryMethods(persistentClass, persistentClassService,
        persistentPropertyService, persistentRelationService, importMapping));

    // 构建关联查询方法
    javaBodyContext.append(scanAndBuildRelationQueryMethods(persistentClass, importMapping,
        persistentClassService, persistentPropertyService, persistentRelationService));

    // 根据属性的唯一性注解，构建出相关的唯一性查询方法
    javaBodyContext.append(scanAndbuildUniquenessQueryMethod(persistentClass, importMapping,
        persistentClassService, persistentPropertyService, persistentRelationService));

    // Import lines are sorted by StringUtils.compare, which puts nulls first and otherwise uses
    // plain String order. The output therefore does not depend on HashMap iteration order. For
    // example, "io.swagger..." sorts before "org.springframework...".
    List<String> importsList = new LinkedList<>();
    importMapping.keySet().stream()
        .sorted((target, souce) -> StringUtils.compare(target, souce)).forEach(importItem -> {
          importsList.add("import " + importItem + ";");
        });
    String importContext =
        StringUtils.join(importsList.toArray(new String[] {}), System.lineSeparator());
    // The final layout is: the package line, the import lines joined by line separators, one more
    // line separator, and then the body, which itself begins with a blank line.
    javacontexts.append(importContext).append(System.lineSeparator());
    javacontexts.append(javaBodyContext);
    // This closing brace ends the class that the body's "public class ... {" line opened. None of
    // the appended builders close it.
    javacontexts.append("} ").append(System.lineSeparator());

    LOGGER.debug("===================" + controllerSimpleClassName + ":" + javacontexts.toString());
    return javacontexts;
  }

  protected StringBuffer buildGlobaVariable(String rootPackageName, PersistentClass persistentClass,
      PersistentClassService persistentClassService, Map<String, String> importMapping) {
    StringBuffer codeView = new StringBuffer();
    String simpleClassName = persistentClass.getSimpleClassName();
    String domain = persistentClass.getDomain();
    String iServiceClassName = null;
    if (StringUtils.isBlank(domain)) {
      iServiceClassName = StringUtils
          .join(new String[] {rootPackageName, ".service.", simpleClassName, "Service"});
    } else {
      iServiceClassName = StringUtils.join(new String[] {rootPackageName, ".service.", domain, ".",
          simpleClassName, "Service"});
    }
    String iServiceSimpleClassName =
        TStringUtils.getSimpleClassName(iServiceClassName, false);
    String iServiceVar = StringUtils.join(
        new String[] {TStringUtils.letterLowercase(simpleClassName), "Service"});

    String controllerSimpleClassName =
        StringUtils.join(new String[] {simpleClassName, "Controller"});

    // 构造import资源
    importMapping.put(iServiceClassName, iServiceClassName);
    // These imports go with the generated @Autowired field and the Logger and LoggerFactory
    // declaration below.
    importMapping.put("org.springframework.beans.factory.annotation.Autowired",
        "org.springframework.beans.factory.annotation.Autowired");

    importMapping.put("org.slf4j.Logger", "org.slf4j.Logger");
    importMapping.put("org.slf4j.LoggerFactory", "org.slf4j.LoggerFactory");

    // 拼装源代码
    codeView.append("  /**").append(System.lineSeparator());
    codeView.append("   * 日志").append(System.lineSeparator());
    codeView.append("   */").append(System.lineSeparator());
    // Every generated endpoint's catch block calls LOGGER.error, so this field must be emitted
    // before any endpoint that uses it.
    codeView.append("  private static final Logger LOGGER = LoggerFactory.getLogger("
        + controllerSimpleClassName + ".class);").append(System.lineSeparator());
    codeView.append("  ").append(System.lineSeparator());

    // The endpoint builders in this class do not read this field name from here; each derives its
    // own "this.<name>" from the simple class name plus "Service". A change to the naming here has
    // to be mirrored in those builders.
    codeView.append("  @Autowired").append(System.lineSeparator());
    codeView.append("  private ").append(iServiceSimpleClassName)
        .append(" " + iServiceVar + ";").append(System.lineSeparator());
    codeView.append(System.lineSeparator());
    return codeView;
  }

  /**
   * Emits a POST endpoint on the controller's base path. It binds the JSON body to the model type,
   * passes it to the service's create method and wraps the returned object with buildHttpResultW
   * and an empty string array.
   */
  protected StringBuffer buildCreateMethod(PersistentClass persistentClass,
      Map<String, String> importMapping) {
    StringBuffer codeView = new StringBuffer();
    String persistentClassName = persistentClass.getClassName();

    String simpleClassName = persistentClass.getSimpleClassName();
    String persistentVar = TStringUtils.letterLowercase(simpleClassName);
    String iServiceSimpleClassName = StringUtils.join(new String[] {simpleClassName, "Service"});
    String iServiceSimpleVar = TStringUtils.letterLowercase(iServiceSimpleClassName);

    importMapping.put(persistentClassName, persistentClassName);

    // The description is pasted into the Javadoc, the @ApiOperation value and the @ApiParam value.
    // Because it sits inside generated string literals, it must not contain a double quote or a
    // backslash.
    String desc = "相关的创建过程，http接口。请注意该创建过程除了可以创建" + persistentVar
        + "中的基本信息以外，还可以对" + persistentVar
        + "中属于OneToMany关联的明细信息一同进行创建注意：基于（" + simpleClassName + "）模型的创建操作传入的" + persistentVar
        + "JSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）";

    codeView.append("  /**").append(System.lineSeparator());
    codeView.append("   * ").append(desc).append(System.lineSeparator());
    codeView.append("   * */").append(System.lineSeparator());
    codeView.append("  @ApiOperation(value = \"" + desc + "\")").append(System.lineSeparator());
    codeView.append("  @PostMapping(value=\"\")").append(System.lineSeparator());
    // The parameter is named after the model's variable name and typed by the model's simple class
    // name. The full class name was registered just above so that the simple name resolves.
    codeView.append("  public ResponseModel create(@RequestBody @ApiParam(name=\"" + persistentVar
        + "\" , value=\"" + desc + "\") " + simpleClassName + " " + persistentVar + ") {")
        .append(System.lineSeparator());
    codeView.append("    try {").append(System.lineSeparator());
    codeView.append("      " + simpleClassName + " current = this." + iServiceSimpleVar + ".create("
        + persistentVar + ");").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultW(current, new String[]{});")
        .append(System.lineSeparator());
    // Only RuntimeException is caught in the generated method. It is logged and turned into a
    // response by buildHttpResultForException, while checked exceptions would have to be declared
    // by the service.
    codeView.append("    } catch(RuntimeException e) {").append(System.lineSeparator());
    codeView.append("      LOGGER.error(e.getMessage() , e);").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultForException(e);")
        .append(System.lineSeparator());
    codeView.append("    }").append(System.lineSeparator());
    codeView.append("  }").append(System.lineSeparator());
    codeView.append(System.lineSeparator());
    return codeView;
  }

  /**
   * Emits a PATCH endpoint on the base path that mirrors create but calls the service's update
   * method. The imports repeated here add nothing when the class builder already registered them,
   * but they keep this method usable on its own.
   */
  protected StringBuffer buildUpdateMethod(PersistentClass persistentClass,
      Map<String, String> importMapping) {
    StringBuffer codeView = new StringBuffer();
    String persistentClassName = persistentClass.getClassName();

    String simpleClassName = persistentClass.getSimpleClassName();
    String persistentVar = TStringUtils.letterLowercase(simpleClassName);
    String iServiceSimpleClassName = StringUtils.join(new String[] {simpleClassName, "Service"});
    String iServiceSimpleVar = TStringUtils.letterLowercase(iServiceSimpleClassName);

    importMapping.put("org.springframework.web.bind.annotation.RequestMapping",
        "org.springframework.web.bind.annotation.RequestMapping");
    importMapping.put("io.swagger.annotations.ApiOperation",
        "io.swagger.annotations.ApiOperation");
    importMapping.put("org.springframework.web.bind.annotation.RequestBody",
        "org.springframework.web.bind.annotation.RequestBody");
    importMapping.put("org.springframework.web.bind.annotation.PatchMapping",
        "org.springframework.web.bind.annotation.PatchMapping");
    importMapping.put(persistentClassName, persistentClassName);

    String desc = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层"
        + "被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然"
        + "也会传入，但需要开发人员自行在Service层完善其更新过程注意：基于模型（" + simpleClassName + "）的修改操作传入的"
        + persistentVar + "JSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）";

    codeView.append("  /**").append(System.lineSeparator());
    codeView.append("   * ").append(desc).append(System.lineSeparator());
    codeView.append("   * */").append(System.lineSeparator());
    codeView.append("  @ApiOperation(value = \"" + desc + "\")").append(System.lineSeparator());
    // PATCH on an empty value shares the base path with the POST create, and Spring tells the two
    // apart by the HTTP method.
    codeView.append("  @PatchMapping(value=\"\")").append(System.lineSeparator());
    codeView.append("  public ResponseModel update(@RequestBody @ApiParam(name=\"" + persistentVar
        + "\" , value=\"" + desc + "\") " + simpleClassName + " " + persistentVar + ") {")
        .append(System.lineSeparator());
    codeView.append("    try {").append(System.lineSeparator());
    codeView.append("      " + simpleClassName + " current = this." + iServiceSimpleVar + ".update("
        + persistentVar + ");").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultW(current, new String[]{});")
        .append(System.lineSeparator());
    codeView.append("    } catch(RuntimeException e) {").append(System.lineSeparator());
    codeView.append("      LOGGER.error(e.getMessage() , e);").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultForException(e);")
        .append(System.lineSeparator());
    codeView.append("    }").append(System.lineSeparator());
    codeView.append("  }").append(System.lineSeparator());
    codeView.append(System.lineSeparator());
    return codeView;
  }

  /**
   * Emits GET /{id}. The path variable is always declared as String, whatever the model's primary
   * key type is, and it is passed straight to the service's findById.
   */
  protected StringBuffer buildGetMethod(PersistentClass persistentClass,
      Map<String, String> importMapping) {
    StringBuffer codeView = new StringBuffer();
    String persistentClassName = persistentClass.getClassName();

    String simpleClassName = persistentClass.getSimpleClassName();
    String iServiceSimpleClassName = StringUtils.join(new String[] {simpleClassName, "Service"});
    String iServiceSimpleVar = TStringUtils.letterLowercase(iServiceSimpleClassName);

    importMapping.put(persistentClassName, persistentClassName);

    String desc = "相关的查询过程，http接口。通过主键进行数据的查询";

    codeView.append("  /**").append(System.lineSeparator());
    codeView.append("   * ").append(desc).append(System.lineSeparator());
    codeView.append("   * */").append(System.lineSeparator());
    codeView.append("  @ApiOperation(value = \"" + desc + "\")").append(System.lineSeparator());
    // The "id" in the path template must match the name in @PathVariable("id") on the next
    // generated line, or Spring cannot bind it.
    codeView.append("  @GetMapping(value=\"/{id}\")").append(System.lineSeparator());
    codeView.append(
        "  public ResponseModel findById(@PathVariable(\"id\") @ApiParam(name=\"id\" , value=\"主键\")String id){ ")
        .append(System.lineSeparator());
    codeView.append("    try {").append(System.lineSeparator());
    codeView.append("      " + simpleClassName + " current = this." + iServiceSimpleVar + ".findById(id);")
        .append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultW(current, new String[]{});")
        .append(System.lineSeparator());
    codeView.append("    } catch(RuntimeException e) {").append(System.lineSeparator());
    codeView.append("      LOGGER.error(e.getMessage() , e);").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultForException(e);")
        .append(System.lineSeparator());
    codeView.append("    }").append(System.lineSeparator());
    codeView.append("  }").append(System.lineSeparator());
    codeView.append(System.lineSeparator());
    return codeView;
  }

  /**
   * Emits DELETE /{id} with a String id. After the service's deleteById call it returns
   * buildHttpResult() with no payload, unlike create, update and get, which return the object.
   */
  protected StringBuffer buildDeleteMethod(PersistentClass persistentClass,
      Map<String, String> importMapping) {
    StringBuffer codeView = new StringBuffer();
    String persistentClassName = persistentClass.getClassName();

    String simpleClassName = persistentClass.getSimpleClassName();
    String iServiceSimpleClassName = StringUtils.join(new String[] {simpleClassName, "Service"});
    String iServiceSimpleVar = TStringUtils.letterLowercase(iServiceSimpleClassName);

    importMapping.put(persistentClassName, persistentClassName);

    String desc = "相关的查询过程，http接口。通过主键进行数据的查询";

    codeView.append("  /**").append(System.lineSeparator());
    codeView.append("   * ").append(desc).append(System.lineSeparator());
    codeView.append("   * */").append(System.lineSeparator());
    codeView.append("  @ApiOperation(value = \"" + desc + "\")").append(System.lineSeparator());
    codeView.append("  @DeleteMapping(value=\"/{id}\")").append(System.lineSeparator());
    codeView.append(
        "  public ResponseModel deleteById(@PathVariable(\"id\") @ApiParam(name=\"id\" , value=\"主键\")String id){ ")
        .append(System.lineSeparator());
    codeView.append("    try {").append(System.lineSeparator());
    codeView.append("      this." + iServiceSimpleVar + ".deleteById(id);")
        .append(System.lineSeparator());
    codeView.append("      return this.buildHttpResult();").append(System.lineSeparator());
    codeView.append("    } catch(RuntimeException e) {").append(System.lineSeparator());
    codeView.append("      LOGGER.error(e.getMessage() , e);").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultForException(e);")
        .append(System.lineSeparator());
    codeView.append("    }").append(System.lineSeparator());
    codeView.append("  }").append(System.lineSeparator());
    codeView.append(System.lineSeparator());
    return codeView;
  }

  /**
   * Writes one custom PATCH endpoint for a declared update method into codeView. Its parameters
   * come from buildCustomUpdateMethodParams. The generated body forwards them to the service
   * method with the same name and returns an empty success result, so no updated object is sent
   * back.
   */
  @Override
  protected void buildCustomUpdateMethods(StringBuffer codeView,
      PersistentUpdateMethod updateMethodItem, PersistentClass persistentClass,
      Map<String, String> importMapping, PersistentPropertyService persistentPropertyService,
      PersistentRelationService persistentRelationService) {
    String persistentClassName = persistentClass.getClassName();
    String simpleClassName = persistentClass.getSimpleClassName();
    String iServiceSimpleClassName = StringUtils.join(new String[] {simpleClassName, "Service"});
    String iServiceSimpleVar = TStringUtils.letterLowercase(iServiceSimpleClassName);

    importMapping.put(persistentClassName, persistentClassName);
    importMapping.put("org.springframework.web.bind.annotation.RequestMapping",
        "org.springframework.web.bind.annotation.RequestMapping");
    importMapping.put("io.swagger.annotations.ApiOperation",
        "io.swagger.annotations.ApiOperation");
    importMapping.put("org.springframework.web.bind.annotation.RequestParam",
        "org.springframework.web.bind.annotation.RequestParam");

    // descParamContexts collects the Javadoc @param lines. paramContexts is the argument list
    // passed to the service call, and paramVarContexts is the annotated parameter declarations of
    // the endpoint.
    StringBuffer descParamContexts = new StringBuffer();// 文档描述符内容
    StringBuffer paramContexts = new StringBuffer();// 参数名列表内容
    StringBuffer paramVarContexts = new StringBuffer();// 参数名、参数类型列表内容

    buildCustomUpdateMethodParams(descParamContexts, paramContexts, paramVarContexts,
        persistentClassName, updateMethodItem, importMapping, persistentPropertyService,
        persistentRelationService);
    // The parameter builder clears paramVarContexts whenever it gives up. An empty declaration
    // list together with a non-zero total parameter count therefore means it aborted, and no
    // endpoint is written. A method with zero update and zero query parameters passes this check
    // and gets an endpoint with an empty parameter list.
    if (paramVarContexts.length() == 0 && updateMethodItem.getUpdateParams().length
        + updateMethodItem.getQueryParams().length != 0) {
      return;
    }

    // The fixed suffix is appended to whatever description the method has. It ends up in both the
    // Javadoc and the @ApiOperation value, so it shares the no-quotes rule.
    String methodDesc = StringUtils.join(new String[] {updateMethodItem.getDescription(),
        "<br>请注意，自定义方法没有返回信息。"});
    String methodName = updateMethodItem.getMethodName();
    codeView.append("  /**").append(System.lineSeparator());
    codeView.append("   * ").append(methodDesc).append(System.lineSeparator());
    codeView.append(descParamContexts);
    codeView.append("   */").append(System.lineSeparator());
    codeView.append("  @ApiOperation(value = \"" + methodDesc + "\")").append(System.lineSeparator());
    // The endpoint path is "/" plus the method name under the controller's base path. Two custom
    // methods with the same name would therefore map to the same URL.
    codeView.append("  @RequestMapping(value=\"/" + methodName + "\" , method={RequestMethod.PATCH})")
        .append(System.lineSeparator());
    codeView.append("  public ResponseModel " + methodName + "(" + paramVarContexts + ") { ")
        .append(System.lineSeparator());
    codeView.append("    try { ").append(System.lineSeparator());
    // paramContexts holds the argument names in declaration order, so the service method must take
    // its parameters in that order: the update values first, then the query values.
    codeView.append(
        "      this." + iServiceSimpleVar + "." + methodName + "(" + paramContexts + ");")
        .append(System.lineSeparator());
    codeView.append("      return this.buildHttpResult();").append(System.lineSeparator());
    codeView.append("    } catch(RuntimeException e) {").append(System.lineSeparator());
    codeView.append("      LOGGER.error(e.getMessage() , e);").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultForException(e);")
        .append(System.lineSeparator());
    codeView.append("    }").append(System.lineSeparator());
    codeView.append("  } ").append(System.lineSeparator());
  }

  /**
   * Fills the three buffers from the update and query parameter names of one update method. Each
   * name is looked up first as a plain property and then as a relation. Any failed rule logs a
   * warning, empties paramVarContexts and returns, which tells the caller to drop the method. The
   * other two buffers keep whatever was added before the abort, but the caller does not use them
   * then.
   */
  private void buildCustomUpdateMethodParams(StringBuffer descParamContexts,
      StringBuffer paramContexts, StringBuffer paramVarContexts, String persistentClassName,
      PersistentUpdateMethod updateMethodItem, Map<String, String> importMapping,
      PersistentPropertyService persistentPropertyService,
      PersistentRelationService persistentRelationService) {
    String[] queryParams = updateMethodItem.getQueryParams();
    String[] updateParams = updateMethodItem.getUpdateParams();
    // Update parameters are handled first. The rules are: a property must be updatable; a relation
    // must exist, be updatable, not be ManyToMany or ManyToOne, and point to a class with a
    // primary key.
    for (int index = 0; index < updateParams.length; index++) {
      String updateParam = updateParams[index];
      PersistentProperty persistentProperty = persistentPropertyService
          .findByPropertyName(persistentClassName, updateParam);
      if (persistentProperty != null) {
        // A plain property marked as not updatable stops the whole method, not just this
        // parameter, so no endpoint is written that only partly works.
        if (persistentProperty.getCanUpdate() == false) {
          LOGGER.warn("关联属性[{}]不允许进行更新操作，忽略该自定义更新操作的创建过程!!", updateParam);
          paramVarContexts.setLength(0);
          return;
        }
        // The separator is written before every entry but the first. For example, update
        // parameters a and b give " _a, _b" in the argument list.
        if (index != 0) {
          paramContexts.append(",");
          paramVarContexts.append(",");
        }
        String propertyClass = persistentProperty.getPropertyClass();
        String propertyDesc = persistentProperty.getPropertyDesc();
        descParamContexts.append("   * @param _" + updateParam + " 需更新的字段:" + propertyDesc
            + System.lineSeparator());
        // Only type names that contain a dot are imported. A type such as int, which has no dot,
        // is used as written.
        if (StringUtils.indexOf(propertyClass, ".") != -1) {
          importMapping.put(propertyClass, propertyClass);
        }
        paramContexts.append(" _" + updateParam);
        // Each update value is bound from the request parameter with the plain name and declared
        // as a Java variable with a leading underscore. For example, "status" becomes
        // @RequestParam("status") ... _status, which keeps it apart from a query parameter of the
        // same name.
        paramVarContexts.append("@RequestParam(\"" + updateParam
            + "\") @ApiParam(\" 需更新的字段:" + propertyDesc + "\") "
            + TStringUtils.getSimpleClassName(propertyClass, true) + " _" + updateParam);
      } else {
        // A name that is not a plain property must be a relation of the same class. If neither
        // lookup finds it, the method is dropped.
        PersistentRelation persistentRelation = persistentRelationService
            .findByPropertyName(persistentClassName, updateParam);
        if (persistentRelation == null) {
          LOGGER.warn("未找到属性[{}]，忽略该自定义更新操作的创建过程!!", updateParam);
          paramVarContexts.setLength(0);
          return;
        }
        if (persistentRelation.getCanUpdate() == false) {
          LOGGER.warn("关联属性[{}]不允许进行更新操作，忽略该自定义更新操作的创建过程!!", updateParam);
          paramVarContexts.setLength(0);
          return;
        }
        RelationType relationType = persistentRelation.getRelationType();
        // Only relation types other than ManyToMany and ManyToOne may be update parameters. Those
        // two types drop the method.
        if (relationType == RelationType.ManyToMany
            || relationType == RelationType.ManyToOne) {
          LOGGER.warn("属性[{}]关联方式存在异常，请检查，忽略该自定义更新操作的创建过程!!", updateParam);
          paramVarContexts.setLength(0);
          return;
        }
        String propertyDesc = persistentRelation.getPropertyDesc();
        String propertyClass = persistentRelation.getPropertyClass();
        // 关联类必须设定了主键信息
        PersistentProperty relationPrimaryKey = persistentPropertyService
            .findPrimaryKey(propertyClass);
        // The related class must have a primary key, or the method is dropped. In this update
        // branch the key is only checked, and the parameter is typed by the relation's own class.
        if (relationPrimaryKey == null) {
          LOGGER.warn("关联属性[{}]没有设定主键信息，请检查，忽略该自定义更新操作的创建过程!!", updateParam);
          paramVarContexts.setLength(0);
          return;
        }
        if (index != 0) {
          paramContexts.append(",");
          paramVarContexts.append(",");
        }
        descParamContexts
            .append("   * @param _" + updateParam + "  需更新的字段:" + propertyDesc + System.lineSeparator());
        if (StringUtils.indexOf(propertyClass, ".") != -1) {
          importMapping.put(propertyClass, propertyClass);
        }
        paramContexts.append(" _" + updateParam);
        paramVarContexts.append("@RequestParam(\"" + updateParam
            + "\") @ApiParam(\" 需更新的字段:" + propertyDesc + "\") "
            + TStringUtils.getSimpleClassName(propertyClass, true) + " _" + updateParam);
      }
    }

    // Query parameters come after all update parameters. They follow the same lookup order but
    // have no updatability check, and their relations use the primary key type of the related
    // class.
    for (int index = 0; index < queryParams.length; index++) {
      String queryParamItem = queryParams[index];
      PersistentProperty persistentProperty = persistentPropertyService
          .findByPropertyName(persistentClassName, queryParamItem);
      if (persistentProperty != null) {
        // The comma is written before each query parameter declaration. For example, update
        // "status" and query "code" give the declarations "..._status,@RequestParam("q_code")...
        // code" and the service arguments " _status,code".
        paramVarContexts.append(",");
        String propertyDesc = persistentProperty.getPropertyDesc();
        String propertyClass = persistentProperty.getPropertyClass();
        descParamContexts.append("   * @param " + queryParamItem + " 更新依据："
            + propertyDesc + System.lineSeparator());
        if (StringUtils.indexOf(propertyClass, ".") != -1) {
          importMapping.put(propertyClass, propertyClass);
        }
        paramContexts.append("," + queryParamItem);
        // A query value is bound from the request parameter "q_" plus its name and declared
        // without a prefix. This keeps "status" as an update value and "q_status" as a condition
        // as separate HTTP parameters.
        paramVarContexts.append("@RequestParam(\"q_" + queryParamItem
            + "\") @ApiParam(\"更新依据：" + propertyDesc + "\") "
            + TStringUtils.getSimpleClassName(propertyClass, true) + " " + queryParamItem);
      } else {
        // A query name that is neither property nor relation drops the method, just as in the
        // update loop.
        PersistentRelation persistentRelation = persistentRelationService
            .findByPropertyName(persistentClassName, queryParamItem);
        if (persistentRelation == null) {
          LOGGER.warn("未找到属性[{}]，忽略该自定义更新操作的创建过程!!", queryParamItem);
          paramVarContexts.setLength(0);
          return;
        }
        RelationType relationType = persistentRelation.getRelationType();
        if (relationType == RelationType.ManyToMany
            || relationType == RelationType.ManyToOne) {
          LOGGER.warn("属性[{}]关联方式存在异常，请检查，忽略该自定义更新操作的创建过程!!", queryParamItem);
          paramVarContexts.setLength(0);
          return;
        }
        String propertyDesc = persistentRelation.getPropertyDesc();
        String propertyClass = persistentRelation.getPropertyClass();
        // 寻找关联类的主键，以关联类主键的类型作为更新依据的参数类型
        PersistentProperty relationPrimaryKey = persistentPropertyService
            .findPrimaryKey(propertyClass);
        if (relationPrimaryKey == null) {
          LOGGER.warn("关联属性[{}]没有设定主键信息，请检查，忽略该自定义更新操作的创建过程!!", queryParamItem);
          paramVarContexts.setLength(0);
          return;
        }
        paramVarContexts.append(",");
        // For a relation condition, the parameter's type is switched to the type of the related
        // class's primary key. The caller then passes the related key, not a whole object.
        propertyClass = relationPrimaryKey.getPropertyClass();
        descParamContexts.append("   * @param " + queryParamItem + " 更新依据："
            + propertyDesc + System.lineSeparator());
        paramContexts.append("," + queryParamItem);
        paramVarContexts.append("@RequestParam(\"q_" + queryParamItem
            + "\") @ApiParam(\"更新依据：" + propertyDesc + "\") "
            + TStringUtils.getSimpleClassName(propertyClass, true) + " " + queryParamItem + " ");
      }
    }
  }

  /**
   * Emits nothing, so relation query endpoints are never written into the controller, whatever
   * relations the model has.
   */
  @Override
  protected void buildRelationQueryMethods(StringBuffer codeView,
      PersistentClass persistentClass, PersistentRelation persistentRelation,
      PersistentProperty relationPrimaryProperty, PersistentClassService persistentClassService,
      Map<String, String> importMapping) {
    return;
  }

  /**
   * Writes one custom GET endpoint for a declared query method. Each dotted parameter is resolved
   * by foundRelationParams into a request parameter and an argument. The service result is
   * returned as a List of the model, and filterParamsVars is passed to buildHttpResultW.
   */
  @Override
  protected void buildCustomQueryMethods(StringBuffer codeView, PersistentClass persistentClass,
      PersistentQueryMethod queryMethodItem, PersistentClassService persistentClassService,
      PersistentPropertyService persistentPropertyService,
      PersistentRelationService persistentRelationService, Map<String, String> importMapping) {
    String persistentClassName = persistentClass.getClassName();
    String simpleClassName = persistentClass.getSimpleClassName();
    String iServiceSimpleClassName = StringUtils.join(new String[] {simpleClassName, "Service"});
    String iServiceSimpleVar = TStringUtils.letterLowercase(iServiceSimpleClassName);

    importMapping.put(persistentClassName, persistentClassName);
    importMapping.put("org.springframework.web.bind.annotation.RequestParam",
        "org.springframework.web.bind.annotation.RequestParam");
    importMapping.put("org.springframework.web.bind.annotation.RequestMapping",
        "org.springframework.web.bind.annotation.RequestMapping");
    importMapping.put("io.swagger.annotations.ApiOperation",
        "io.swagger.annotations.ApiOperation");
    importMapping.put("java.util.List", "java.util.List");

    String methodDesc = queryMethodItem.getDescription();
    String methodName = queryMethodItem.getMethodName();
    String[] params = queryMethodItem.getParams();

    // 过滤器参数变量
    Set<String> filterParamsVars = new LinkedHashSet<>();
    // 方法体参数声明语句
    StringBuffer paramsContexts = new StringBuffer();
    // 方法体参数次序信息
    StringBuffer propertyVarNames = new StringBuffer();

    // 默认过滤器变量信息
    List<PersistentRelation> persistentRelations = persistentClass.getRelations();
    // The filter set starts with the property names of the class's direct relations. LinkedHashSet
    // keeps insertion order for the emitted array and drops duplicate names.
    List<String> filterParamsList = persistentRelations.stream().map(PersistentRelation::getPropertyName)
        .collect(Collectors.toList());
    filterParamsVars.addAll(filterParamsList);
    // StringUtils.split drops empty tokens, so "a..b" gives ["a","b"], and a null param gives
    // null, which foundRelationParams ignores. A failed lookup inside skips only that parameter,
    // and the endpoint is still written without it.
    for (String param : params) {
      String[] paramItems = StringUtils.split(param, ".");
      foundRelationParams(persistentClass, persistentClass, paramItems, 0, persistentClassService,
          persistentPropertyService, persistentRelationService, importMapping, paramsContexts,
          propertyVarNames, filterParamsVars);
    }
    importMapping.put("java.util.List", "java.util.List");
    importMapping.put(persistentClassName, persistentClassName);
    codeView.append("  /**").append(System.lineSeparator());
    codeView.append("   * ").append(methodDesc).append(System.lineSeparator());
    codeView.append("   */").append(System.lineSeparator());
    codeView.append("  @ApiOperation(value = \"" + methodDesc + "\")").append(System.lineSeparator());
    codeView.append("  @RequestMapping(value=\"/" + methodName + "\" , method={RequestMethod.GET})")
        .append(System.lineSeparator());
    codeView.append(
        "  public ResponseModel " + methodName + "(" + paramsContexts + ") { ")
        .append(System.lineSeparator());
    codeView.append("    try {").append(System.lineSeparator());
    codeView.append("      List<" + simpleClassName + "> result = this." + iServiceSimpleVar + "."
        + methodName + "(" + propertyVarNames + "); ").append(System.lineSeparator());
    // The names are joined into a quoted list. The opening quote is added here and the closing
    // quote in the append below. For example, {"customer","items"} gives new
    // String[]{"customer","items"}. An empty set gives one empty string in the array.
    String filterParamsVarsContexts =
        "\"" + StringUtils.join(filterParamsVars.toArray(new String[] {}), "\",\"");
    codeView
        .append("      return this.buildHttpResultW(result, new String[]{" + filterParamsVarsContexts
            + "\"}); ")
        .append(System.lineSeparator());
    codeView.append("    } catch(RuntimeException e) {").append(System.lineSeparator());
    codeView.append("      LOGGER.error(e.getMessage() , e);").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultForException(e);")
        .append(System.lineSeparator());
    codeView.append("    } ").append(System.lineSeparator());
    codeView.append("  } ").append(System.lineSeparator());
  }

  /**
   * Walks one dotted query parameter through the relation graph, one segment per call, with
   * itemIndex pointing at the current segment. A single segment is a plain property of the root
   * class. Every earlier segment must be a relation of currentPersistentClass and moves the walk to
   * the related class. The last segment must be a property of the class reached. Example:
   * "customer.address.city" follows relation customer, then relation address, then reads property
   * city. It declares a Java parameter named "customer_address_city" bound to request parameter
   * "city". A failed lookup logs a warning and returns without adding the parameter.
   */
  private void foundRelationParams(PersistentClass rootPersistentClass,
      PersistentClass currentPersistentClass, String[] paramArrayItems, int itemIndex,
      PersistentClassService persistentClassService,
      PersistentPropertyService persistentPropertyService,
      PersistentRelationService persistentRelationService, Map<String, String> importMapping,
      StringBuffer paramsContexts, StringBuffer propertyVarNames, Set<String> filterParamsVars) {
    // commons-lang3 Validate.notNull throws NullPointerException with this message, which stops
    // the whole builder.
    Validate.notNull(rootPersistentClass, "没有找到模型结构描述[rootPrsistentClass]!!");
    Validate.notNull(currentPersistentClass, "没有找到模型结构描述[currentPrsistentClass]!!");
    // The filter set arrives seeded with the root class's direct relation names. A class without
    // relations passes an empty set.
    Validate.isTrue(filterParamsVars != null,
        "没有找到模型结构中的指定属性!!");
    // A null segment array comes from splitting a null parameter, and it adds nothing.
    if (paramArrayItems == null) {
      return;
    }
    // A one-segment parameter is always looked up on the root class, and the filter set is left as
    // it is.
    if (paramArrayItems.length == 1) {
      String className = rootPersistentClass.getClassName();
      String param = paramArrayItems[0];
      PersistentProperty persistentProperty = persistentPropertyService
          .findByPropertyName(className, param);
      if (persistentProperty == null) {
        LOGGER.warn("没有发现属性信息，该自定义查询方法的构造终止!!");
        return;
      }
      String desc = persistentProperty.getPropertyDesc();
      String propertyClass = persistentProperty.getPropertyClass();
      // A separator is written only once something is already there. For example, "name" then
      // "code" give "... name , ... code" and the argument list "name , code".
      if (paramsContexts.length() != 0) {
        paramsContexts.append(" , ");
        propertyVarNames.append(" , ");
      }
      if (StringUtils.indexOf(propertyClass, ".") != -1) {
        importMapping.put(propertyClass, propertyClass);
      }
      propertyVarNames.append(param);
      importMapping.put("org.springframework.web.bind.annotation.RequestParam",
          "org.springframework.web.bind.annotation.RequestParam");
      paramsContexts.append("@RequestParam(\"" + param + "\") @ApiParam(\"" + desc + "\") "
          + TStringUtils.getSimpleClassName(propertyClass, true) + " " + param);
    } else if (paramArrayItems.length == itemIndex + 1) {
      List<PersistentRelation> persistentRelations = currentPersistentClass.getRelations();
      String className = currentPersistentClass.getClassName();
      String param = paramArrayItems[itemIndex];
      PersistentProperty persistentProperty = persistentPropertyService
          .findByPropertyName(className, param);
      if (persistentProperty == null) {
        LOGGER.warn("没有发现属性信息，该自定义查询方法的构造终止!!");
        return;
      }
      String propertyClass = persistentProperty.getPropertyClass();
      String desc = persistentProperty.getPropertyDesc();
      String params = StringUtils.join(paramArrayItems, "_");
      String parentParams = StringUtils.join(paramArrayItems, ".", 0, itemIndex);
      String currentParam = paramArrayItems[itemIndex - 1];
      // 继续追加过滤信息
      List<String> filterParamsList = persistentRelations.stream()
          .filter(item -> StringUtils.equalsIgnoreCase(item.getPropertyName(), currentParam) == false)
          .map(item -> parentParams + "." + item.getPropertyName()).collect(Collectors.toList());
      // The relations of the class that was reached are added under the parent path, except the
      // one named like currentParam. For example, an Address class with relations "owner" and
      // "address" adds "customer.address.owner".
      filterParamsVars.addAll(filterParamsList);
      // Each proper prefix of the path is then removed. For "customer.address.city" that is
      // "customer" at index 1 and "customer.address" at index 2, so the relations walked through
      // are no longer in the filter list.
      for (int index = 1; index <= paramArrayItems.length - 1; index++) {
        String currentParentParams = StringUtils.join(paramArrayItems, ".", 0, index);
        filterParamsVars.remove(currentParentParams);
      }
      if (paramsContexts.length() != 0) {
        paramsContexts.append(" , ");
        propertyVarNames.append(" , ");
      }
      if (StringUtils.indexOf(propertyClass, ".") != -1) {
        importMapping.put(propertyClass, propertyClass);
      }
      propertyVarNames.append(params);
      paramsContexts.append("@RequestParam(\"" + param + "\") @ApiParam(\"" + desc + "\")"
          + TStringUtils.getSimpleClassName(propertyClass, true) + " " + params);
    } else {
      // An intermediate segment must be a relation of the current class and also resolve to a
      // known class. It adds no parameter itself; it moves the walk one segment deeper.
      String propertyName = paramArrayItems[itemIndex];
      String className = currentPersistentClass.getClassName();
      PersistentRelation persistentRelation = persistentRelationService
          .findByPropertyName(className, propertyName);
      if (persistentRelation == null) {
        LOGGER.warn("没有发现关联属性信息，该自定义查询方法的构造终止!!");
        return;
      }
      String propertyClass = persistentRelation.getPropertyClass();
      PersistentClass nextPersistentClass = persistentClassService
          .queryByClassName(propertyClass);
      if (nextPersistentClass == null) {
        LOGGER.warn("没有发现关联属性信息的类型，该自定义查询方法的构造终止!!");
        return;
      }
      // The recursion depth equals the number of segments minus one, so for "a.b.c" this runs
      // twice before the last-segment branch.
      foundRelationParams(rootPersistentClass, nextPersistentClass, paramArrayItems, itemIndex + 1,
          persistentClassService, persistentPropertyService, persistentRelationService,
          importMapping, paramsContexts, propertyVarNames, filterParamsVars);
    }
  }

  /**
   * Writes a GET endpoint "/findBy..." for a property with a uniqueness rule. It takes the
   * property value as a request parameter of the same name and returns the single matching object
   * from the service method with the same name. The property's type is imported even when its name
   * has no dot.
   */
  @Override
  protected void buildUniquenessQueryMethod(StringBuffer codeView, PersistentClass persistentClass,
      PersistentProperty persistentProperty, Map<String, String> importMapping) {
    String simpleClassName = persistentClass.getSimpleClassName();
    String propertyName = persistentProperty.getPropertyName();
    String propertyDesc = persistentProperty.getPropertyDesc();
    String propertyClassName = persistentProperty.getPropertyClass();
    String propertySimpleClassName = TStringUtils.getSimpleClassName(propertyClassName, false);

    importMapping.put(propertyClassName, propertyClassName);
    importMapping.put("org.springframework.web.bind.annotation.RequestParam",
        "org.springframework.web.bind.annotation.RequestParam");
    importMapping.put("org.springframework.web.bind.annotation.RequestMapping",
        "org.springframework.web.bind.annotation.RequestMapping");
    importMapping.put("io.swagger.annotations.ApiOperation",
        "io.swagger.annotations.ApiOperation");

    // The service must have a method with exactly this name and one parameter of the property's
    // type, because the generated body calls it directly.
    String methodName = "findBy" + TStringUtils.letterUppercase(propertyName);

    String desc = "按照" + simpleClassName + "实体中的（" + propertyName + "）" + propertyDesc
        + "进行查询";
    codeView.append("  /**" + System.lineSeparator());
    codeView.append("   * " + desc + System.lineSeparator());
    codeView.append("   * @param " + propertyName + " " + propertyDesc + System.lineSeparator());
    codeView.append("   */" + System.lineSeparator());
    codeView.append("  @ApiOperation(value = \"" + desc + "\")" + System.lineSeparator());
    codeView
        .append("  @RequestMapping(value=\"/" + methodName + "\" , method={RequestMethod.GET})"
            + System.lineSeparator());
    codeView.append("  public ResponseModel " + methodName + "(@RequestParam(\"" + propertyName
        + "\") @ApiParam(\"" + propertyDesc + "\") " + propertySimpleClassName + " "
        + propertyName + ") {" + System.lineSeparator());

    String iServiceSimpleClassName = StringUtils.join(new String[] {simpleClassName, "Service"});

    String iServiceSimpleVar = TStringUtils.letterLowercase(iServiceSimpleClassName);
    codeView.append("    try { ").append(System.lineSeparator());
    codeView
        .append("      " + simpleClassName + " result = this." + iServiceSimpleVar + "."
            + methodName + "(" + propertyName + "); ")
        .append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultW(result, new String[]{}); ")
        .append(System.lineSeparator());
    codeView.append("    } catch(RuntimeException e) {").append(System.lineSeparator());
    codeView.append("      LOGGER.error(e.getMessage() , e);").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultForException(e);")
        .append(System.lineSeparator());
    codeView.append("    } ").append(System.lineSeparator());
    codeView.append("  }  ").append(System.lineSeparator());
  }

  /**
   * A plain property always produces a detail endpoint that returns a single object.
   */
  @Override
  protected void buildDetailsQueryMethod(StringBuffer codeView, PersistentClass persistentClass,
      PersistentProperty persistentProperty, Map<String, String> importMapping,
      PersistentClassService persistentClassService,
      PersistentPropertyService persistentPropertyService,
      PersistentRelationService persistentRelationService) {
    buildDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping,
        persistentClassService, false);
  }

  /**
   * Turns a relation into a temporary PersistentProperty that carries the relation's name, a
   * description with a prefix added, and the type of the related class's primary key. That
   * property then goes to the shared detail writer. The lookup depends on the related class having
   * a primary key, because its class name is read without a null check.
   */
  @Override
  protected void buildDetailsQueryMethod(StringBuffer codeView, PersistentClass persistentClass,
      PersistentRelation persistentRelation, Map<String, String> importMapping,
      PersistentClassService persistentClassService,
      PersistentPropertyService persistentPropertyService,
      PersistentRelationService persistentRelationService) {
    PersistentProperty persistentProperty = new PersistentProperty();
    persistentProperty.setPropertyName(persistentRelation.getPropertyName());
    persistentProperty.setPropertyDesc("关联的 " + persistentRelation.getPropertyDesc());
    PersistentProperty relationProperty = persistentPropertyService
        .findPrimaryKey(persistentRelation.getPropertyClass());
    persistentProperty.setPropertyClass(relationProperty.getPropertyClass());
    // ManyToOne and ManyToMany relations produce a Set result; any other relation type produces a
    // single object.
    if (persistentRelation.getRelationType() == RelationType.ManyToOne
        || persistentRelation.getRelationType() == RelationType.ManyToMany) {
      // ManyToOne、ManyToMany关联时，返回结果为集合
      buildDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping,
          persistentClassService, true);
    } else {
      buildDetailsQueryMethod(codeView, persistentClass, persistentProperty, importMapping,
          persistentClassService, false);
    }
  }

  /**
   * Writes one GET "/findDetailsBy..." endpoint. It takes one request parameter and calls the
   * service method with the same name. The result is returned with a filter list of property names
   * built from the model class, and isSet chooses between a Set result and a single one.
   */
  private void buildDetailsQueryMethod(StringBuffer codeView, PersistentClass persistentClass,
      PersistentProperty persistentProperty, Map<String, String> importMapping,
      PersistentClassService persistentClassService, boolean isSet) {
    String simpleClassName = persistentClass.getSimpleClassName();
    String propertyName = persistentProperty.getPropertyName();
    String propertyDesc = persistentProperty.getPropertyDesc();
    String propertyClassName = persistentProperty.getPropertyClass();
    String propertySimpleClassName = TStringUtils.getSimpleClassName(propertyClassName, true);

    importMapping.put(propertyClassName, propertyClassName);
    importMapping.put("org.springframework.web.bind.annotation.RequestParam",
        "org.springframework.web.bind.annotation.RequestParam");
    importMapping.put("org.springframework.web.bind.annotation.RequestMapping",
        "org.springframework.web.bind.annotation.RequestMapping");
    importMapping.put("io.swagger.annotations.ApiOperation",
        "io.swagger.annotations.ApiOperation");

    String methodName = "findDetailsBy" + TStringUtils.letterUppercase(propertyName);

    String desc = "按照" + simpleClassName + "实体中的（" + propertyName + "）" + propertyDesc
        + "进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。";
    codeView.append("  /**" + System.lineSeparator());
    codeView.append("   * " + desc + System.lineSeparator());
    codeView.append("   * @param " + propertyName + " " + propertyDesc + System.lineSeparator());
    codeView.append("   */" + System.lineSeparator());
    codeView.append("  @ApiOperation(value = \"" + desc + "\")" + System.lineSeparator());
    codeView
        .append("  @RequestMapping(value=\"/" + methodName + "\" , method={RequestMethod.GET})"
            + System.lineSeparator());
    codeView.append("  public ResponseModel " + methodName + "(@RequestParam(\"" + propertyName
        + "\") @ApiParam(\"" + propertyDesc + "\") " + propertySimpleClassName + " "
        + propertyName + ") {" + System.lineSeparator());

    String iServiceSimpleClassName = StringUtils.join(new String[] {simpleClassName, "Service"});

    String iServiceSimpleVar = TStringUtils.letterLowercase(iServiceSimpleClassName);
    codeView.append("    try { ").append(System.lineSeparator());
    // Only the Set case adds a java.util.Set import, so the single-object case leaves the import
    // block unchanged.
    if (isSet == true) {
      importMapping.put("java.util.Set", "java.util.Set");
      codeView.append("      Set<" + simpleClassName + "> result = this." + iServiceSimpleVar + "."
          + methodName + "(" + propertyName + "); ").append(System.lineSeparator());
    } else {
      codeView.append("      " + simpleClassName + " result = this." + iServiceSimpleVar + "."
          + methodName + "(" + propertyName + "); ").append(System.lineSeparator());
    }

    String relationFieldNameValues = "";
    Set<String> relationFieldNameValueSet = null;
    // Form-instance classes use buildAllWhiteProperties; all other classes use
    // buildWhiteProperties. Either may give null or an empty set.
    if (persistentClassService.isFormInstancePersistent(persistentClass.getClassName())) {
      relationFieldNameValueSet = buildAllWhiteProperties(persistentClass, persistentClassService);
    } else {
      relationFieldNameValueSet = buildWhiteProperties(persistentClass, persistentClassService);
    }
    // Non-empty names are quoted and joined, so {"items","owner"} gives "items","owner". A null or
    // empty set leaves the string empty, and the generated array is new String[]{}.
    if (relationFieldNameValueSet != null && relationFieldNameValueSet.isEmpty() == false) {
      String[] returnPropertiesFilterArray =
          relationFieldNameValueSet.toArray(new String[] {});
      relationFieldNameValues =
          "\"" + StringUtils.join(returnPropertiesFilterArray, "\",\"") + "\"";
    }
    codeView.append("      return this.buildHttpResultW(result, new String[]{" + relationFieldNameValues
        + "}); ").append(System.lineSeparator());
    codeView.append("    } catch(RuntimeException e) {").append(System.lineSeparator());
    codeView.append("      LOGGER.error(e.getMessage() , e);").append(System.lineSeparator());
    codeView.append("      return this.buildHttpResultForException(e);")
        .append(System.lineSeparator());
    codeView.append("    } ").append(System.lineSeparator());
    codeView.append("  }  ").append(System.lineSeparator());
  }

  /**
   * Emits nothing, so the controller gets no endpoint from this hook; the fixed GET /{id} from
   * buildGetMethod is the only primary-key lookup.
   */
  @Override
  protected void buildPkQueryMethod(StringBuffer codeView, PersistentClass persistentClass,
      PersistentProperty pkProperty, Map<String, String> importMapping) {
    return;
  }

  /**
   * Emits nothing, so the controller's only delete endpoint is the fixed DELETE /{id} from
   * buildDeleteMethod.
   */
  @Override
  protected void buildPkDeleteMethod(StringBuffer codeView, PersistentClass persistentClass,
      PersistentProperty persistentProperty, Map<String, String> importMapping,
      PersistentClassService persistentClassService) {
    return;
  }


}
