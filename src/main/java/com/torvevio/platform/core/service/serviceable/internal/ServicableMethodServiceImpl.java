/*
 * Keeps an in-memory registry of service methods and calls them through reflection. Entries are
 * stored by name in a static map by create, then read back either as paged, filtered JSON
 * summaries or for a call. A call loads the entry's interface class, takes the matching Spring
 * bean and the declared method whose NebulaServiceMethod name equals the service name, builds the
 * arguments, and invokes it. Most exceptions are unwrapped to their RuntimeException cause or
 * wrapped in IllegalArgumentException. The dynamic-code variant also stores a
 * ServicableDataAuthInfo in the current request attributes before the call, and readInvoke and
 * writeInvoke run a call built from a parameter map inside a read-only or a read-write
 * transaction.
 */
package com.torvevio.platform.core.service.serviceable.internal;

import org.springframework.transaction.annotation.Transactional;
import com.torvevio.platform.core.service.serviceable.model.InputParamsModel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.torvevio.platform.core.service.dauth.internal.DataAuthPreAuthDecisionService;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.dauth.ServicableDataAuthInfo;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodProperty;
import com.torvevio.platform.core.service.serviceable.template.ValueMappingTemplate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Service("KuiperServiceMethodServiceImpl")
public class ServicableMethodServiceImpl implements ServicableMethodService {
  /**
   * Static, so every instance of this class shares one registry; keys are service names, and a
   * later create with the same name replaces the earlier entry.
   */
  private static Map<String, ServicableMethodInfo> caches = new ConcurrentHashMap<String, ServicableMethodInfo>();

  /**
   * processServicableInfo 返回结果map中目标方法、目标bean及参数值列表的键
   */
  private static String TARGET_METHOD_KEY = "targetMethod";

  private static String TARGET_BEAN_KEY = "targetBean";

  private static String PROCESS_PARAMS_KEY = "params";
  private static Logger LOGGER = LoggerFactory.getLogger(ServicableMethodService.class);

  /**
   * Supplies the class loader used to resolve an entry's interface name and the bean on which the
   * method is invoked.
   */
  @Autowired private ApplicationContext applicationContext;
  @Autowired private DataAuthService dataAuthService;
  @Autowired private DataAuthPreAuthDecisionService dataAuthPreAuthDecisionService;

  @Override
  public void create(ServicableMethodInfo serviceMethod) {
    // Validate.notNull throws NullPointerException on a null entry, and notBlank rejects a null,
    // empty or whitespace-only name, so an entry stored here always has a usable key.
    Validate.notNull(serviceMethod, "将要缓存的服务源信息，不能为空!!");
    Validate.notBlank(serviceMethod.getName(), "将要缓存的服务源信息，必须有为一个name信息");

    caches.put(serviceMethod.getName(), serviceMethod);
  }

  @Override
  public Page<JSONObject> findByConditions(
      Pageable pageable,
      String name,
      String description,
      String interfaceName,
      String simpleMethodName,
      String returnClassName,
      String usedScope) {
    if (caches == null) {
      return new PageImpl<JSONObject>(Lists.<JSONObject>newArrayList());
    }

    Collection<ServicableMethodInfo> servicableMethodInfos = caches.values();

    // Each filter applies only when its criterion is non-blank, so calling with all criteria blank
    // keeps every registered entry.
    List<ServicableMethodInfo> methods =
        servicableMethodInfos
            .stream()
            .filter(
                item -> {
                  // StringUtils.contains is a case-sensitive substring test that returns false on
                  // a null value, so an entry with a null field fails any non-blank criterion on
                  // that field.
                  if (StringUtils.isNotBlank(name)) {
                    return StringUtils.contains(item.getName(), name);
                  }
                  return true;
                })
            .filter(
                item -> {
                  if (StringUtils.isNotBlank(description)) {
                    return StringUtils.contains(item.getDescription(), description);
                  }
                  return true;
                })
            .filter(
                item -> {
                  if (StringUtils.isNotBlank(interfaceName)) {
                    return StringUtils.contains(item.getInterfaceName(), interfaceName);
                  }
                  return true;
                })
            .filter(
                item -> {
                  if (StringUtils.isNotBlank(simpleMethodName)) {
                    return StringUtils.contains(item.getSimpleMethodName(), simpleMethodName);
                  }
                  return true;
                })
            .filter(
                item -> {
                  if (StringUtils.isNotBlank(returnClassName)) {
                    // Compares against the fully qualified class name, so "String" matches an
                    // entry returning java.lang.String.
                    return StringUtils.contains(item.getReturnClass().getName(), returnClassName);
                  }
                  return true;
                })
            .filter(
                item -> {
                  // Only "write" and "read" (any letter case) narrow the result; the scope is
                  // compared to the enum by identity.
                  if (StringUtils.isBlank(usedScope)) {
                    return true;
                  }
                  if (StringUtils.equalsIgnoreCase(usedScope, "write")) {
                    return item.getUsedScope() == NebulaServiceMethod.ScopeType.WRITE;
                  }
                  if (StringUtils.equalsIgnoreCase(usedScope, "read")) {
                    return item.getUsedScope() == NebulaServiceMethod.ScopeType.READ;
                  }
                  // Any other non-blank scope value, such as "all", filters nothing.
                  return true;
                })
            .collect(Collectors.toList());

    // Counted after filtering and before paging, so the Page reports the total number of matches
    // rather than the size of the current slice.
    long totalCount = methods.size();

    // Sorted by name so pages come in a stable order; with page size 10 and page number 2 the
    // stream skips 20 entries and returns at most the 21st to 30th.
    List<ServicableMethodInfo> resultMethods =
        methods
            .stream()
            .sorted(
                Comparator.comparing(ServicableMethodInfo::getName))
            .skip(pageable.getPageSize() * pageable.getPageNumber())
            .limit(pageable.getPageSize()).collect(Collectors.toList());

    List<JSONObject> results = buildResults(resultMethods);

    return new PageImpl<>(results, pageable, totalCount);
  }

  private List<JSONObject> buildResults(List<ServicableMethodInfo> servicableMethodInfos) {
    List<JSONObject> results = new ArrayList<JSONObject>();
    servicableMethodInfos.forEach(
        item -> {
          JSONObject jsonitem = findDetailJson(item);
          results.add(jsonitem);
        });
    return results;
  }

  /**
   * Flattens an entry into JSON with class names as strings, so the result holds no Class or
   * Parameter objects.
   */
  private JSONObject findDetailJson(ServicableMethodInfo servicableMethodInfo) {
    JSONObject jsonitem = new JSONObject();
    jsonitem.put("name", servicableMethodInfo.getName());
    jsonitem.put("description", servicableMethodInfo.getDescription());
    jsonitem.put("simpleMethodName", servicableMethodInfo.getSimpleMethodName());
    jsonitem.put("interfaceName", servicableMethodInfo.getInterfaceName());
    jsonitem.put("returnCollection", servicableMethodInfo.isReturnCollection());
    jsonitem.put("returnClass", servicableMethodInfo.getReturnClass().getName());
    jsonitem.put("usedScope", servicableMethodInfo.getUsedScope());

    List<ServicableMethodProperty> servicableMethodProperties =
        servicableMethodInfo.getProperties();
    // A null property list becomes an empty "properties" array, so callers always find the key.
    if (servicableMethodProperties != null) {
      JSONArray itemps = new JSONArray();
      servicableMethodProperties.forEach(
          itemp -> {
            JSONObject itempObject = new JSONObject();
            itempObject.put("propertyIndex", itemp.getPropertyIndex());
            // Reports the parameter's declared type by fully qualified name.
            itempObject.put("parameter", itemp.getParamType().getType().getName());
            itempObject.put("hasParamAnnotation", itemp.isHasParamAnnotation());
            itempObject.put("annonQualifiedName", itemp.getAnnonQualifiedName());
            itemps.add(itempObject);
          });
      jsonitem.put("properties", itemps);
    } else {
      jsonitem.put("properties", new JSONArray());
    }
    return jsonitem;
  }

  @Override
  public ServicableMethodInfo findDetailsByName(String name) {
    return caches.get(name);
  }

  @Override
  public JSONObject findDetailJsonByName(String name) {
    ServicableMethodInfo servicableMethodInfo = this.findDetailsByName(name);
    if (servicableMethodInfo == null) {
      return null;
    } else {
      return this.findDetailJson(servicableMethodInfo);
    }
  }

  /**
   * <ul>
   *   服务源执行步骤：
   *   <li>从spring ioc容器中找出服务源所在的类、并取出服务源所需的方法对象
   *   <li>调用服务源
   * </ul>
   *
   * @param serviceName 服务源
   * @param invokeParams 调用参数
   * @return 执行结果
   */
  @Override
  public Object invoke(String serviceName, InvokeParams invokeParams) throws InvokeProxyException {
    // Argument building and method lookup happen in processServicableInfo, so a missing entry,
    // class or method fails before anything is invoked.
    Map<String, Object> processResultMap = processServicableInfo(serviceName, invokeParams);
    Method targetMethod = (Method) processResultMap.get(TARGET_METHOD_KEY);
    Object targetBean = processResultMap.get(TARGET_BEAN_KEY);
    List<Object> parameterValues = (List<Object>) processResultMap.get(PROCESS_PARAMS_KEY);

    return this.execute(targetMethod, targetBean, parameterValues);
  }

  /**
   * Returns a map holding the target method, the bean and the ordered argument list under the
   * three key constants; both template-based invoke methods read it back by those keys.
   */
  private Map<String, Object> processServicableInfo(String serviceName, InvokeParams invokeParams) {
    Validate.notBlank(serviceName, "进行服务源调用时，服务源唯一标识名称必须传入!!");
    InvokeParams currentInvokeParams = invokeParams;
    // A null argument is replaced by empty invoke params, so the value templates never receive
    // null.
    if (currentInvokeParams == null) {
      currentInvokeParams = new InvokeParams();
    }
    ServicableMethodInfo servicableMethodInfo = this.findDetailsByName(serviceName);
    Validate.notNull(servicableMethodInfo, "没发现指定的服务源信息，请检查!!");
    String methodParentClassName = servicableMethodInfo.getInterfaceName();
    Class<?> methodParentClass = null;
    try {
      // Resolves the interface name through the context's class loader; a ClassNotFoundException
      // becomes an IllegalArgumentException with the same message.
      methodParentClass =
          applicationContext.getClassLoader().loadClass(methodParentClassName);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    // Looked up by type, so Spring throws if no bean or more than one bean of this type exists.
    Object targetBean = applicationContext.getBean(methodParentClass);
    // Method lookup uses the loaded interface class, not the bean's runtime class.
    Method targetMethod = findTargetMethod(methodParentClass, serviceName);
    List<Object> parameterValues = new ArrayList<>();

    Map<String, Object> result = Maps.newHashMap();

    List<ServicableMethodProperty> servicableMethodProperties =
        servicableMethodInfo.getProperties();
    // 直接取目标方法声明所在的class
    Class<?> targetClass = targetMethod.getDeclaringClass();
    // One argument per property, added in list order, so the property list must follow the
    // method's parameter order for the reflective call; a null list yields no arguments.
    for (int index = 0;
        servicableMethodProperties != null && index < servicableMethodProperties.size();
        index++) {
      ServicableMethodProperty property = servicableMethodProperties.get(index);
      String qualifiedName = property.getAnnonQualifiedName();

      ValueMappingTemplate valueMappingTemplate = property.getValueMappingTemplate();
      Parameter parameter = property.getParamType();
      // Each property's template produces its own value from the declaring class, method,
      // parameter, index, qualified annotation name and invoke params.
      Object mappingValue =
          valueMappingTemplate.mapping(
              targetClass, targetMethod, parameter, index, qualifiedName, currentInvokeParams);
      parameterValues.add(mappingValue);
    }

    // Stored under the same keys that invoke reads back, so these constants tie the two methods
    // together.
    result.put(TARGET_METHOD_KEY, targetMethod);
    result.put(TARGET_BEAN_KEY, targetBean);
    result.put(PROCESS_PARAMS_KEY, parameterValues);

    return result;
  }

  /**
   * Shared by both template-based invoke methods; the reflective call returns the method's own
   * result, or null for a void method.
   */
  private Object execute(Method targetMethod, Object targetBean, List<Object> parameterValues) {
    Object result = null;
    try {
      result = targetMethod.invoke(targetBean, parameterValues.toArray(new Object[0]));
    } catch (RuntimeException e) {
      throw e;
    } catch (InvocationTargetException e) {
      Throwable throwable = e.getTargetException();
      if (throwable != null && throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new IllegalArgumentException(e);
    } catch (Throwable e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(e);
    }
    return result;
  }
  /**
   * <ul>
   *   服务源执行步骤：
   *   <li>从spring ioc容器中找出服务源所在的类、并取出服务源所需的方法对象
   *   <li>处理数据权限信息
   *   <li>调用服务源
   * </ul>
   * @param serviceName 服务源
   * @param dynamicCode 动态码
   * @param invokeParams 调用参数
   * @return 执行结果
   */
  @Override
  public Object invoke(String serviceName, String dynamicCode,InvokeParams invokeParams) throws InvokeProxyException {
    // Arguments are built first, so a missing entry or method fails before any data-auth lookup.
    Map<String, Object> processResultMap = processServicableInfo(serviceName, invokeParams);
    Method targetMethod = (Method) processResultMap.get(TARGET_METHOD_KEY);
    Object targetBean = processResultMap.get(TARGET_BEAN_KEY);
    List<Object> parameterValues = (List<Object>) processResultMap.get(PROCESS_PARAMS_KEY);

    // The data-auth info is stored in the request attributes after the arguments are built and
    // before the target runs, so code invoked in the call can read it; a null argument gets fresh
    // empty params here as well.
    processServicableDataAuth(serviceName, invokeParams == null ? new InvokeParams() : invokeParams);

    return this.execute(targetMethod, targetBean, parameterValues);
  }

  /**
   * Returns the first method that carries NebulaServiceMethod with a name equal to the service
   * name.
   */
  private Method findTargetMethod(
      Class<?> methodParentClass, String serviceName) {
    // getDeclaredMethods covers only methods declared on this class itself, so an annotated method
    // inherited from a superinterface is not found here.
    Method[] targetMethods = methodParentClass.getDeclaredMethods();
    Validate.notNull(targetMethods, "未在spring ioc proxy找到指定service method name的服务源!!");
    Method targetMethod = null;
    for (Method methodItem : targetMethods) {
      NebulaServiceMethod anno =
          methodItem.getAnnotation(NebulaServiceMethod.class);
      if (anno != null && StringUtils.equals(anno.name(), serviceName)) {
        targetMethod = methodItem;
        break;
      }
    }
    // When no annotated method matches, Validate.notNull throws NullPointerException with this
    // message.
    Validate.notNull(targetMethod, "未在spring ioc proxy找到指定service method name的服务源!!");
    return targetMethod;
  }

  /**
   * 实际上就是简单模式化的：
   *
   * <p>obj = Class.getMethod(methodName, paramClass).invoke(classObj[Class.newInstance()], paramObj)
   * 的调用。
   *
   * @param serviceName 源的名称
   * @param values 参数值序列，如果没有参数，请传递null
   * @return 执行结果，
   */
  @Override
  public Object invoke(String serviceName, Object[] values) {
    // Unlike the template-based calls, the values are passed straight to the method in the given
    // order, so their count and types must match its parameters.
    Validate.notBlank(serviceName, "进行服务源调用时，服务源唯一标识名称必须传入!!");

    ServicableMethodInfo servicableMethodInfo = this.findDetailsByName(serviceName);
    Validate.notNull(servicableMethodInfo, "没发现指定的服务源信息，请检查!!");

    Object[] currentValues = values;
    // A null array becomes an empty one, which suits a method without parameters.
    if(currentValues == null){
            currentValues = new Object[0]; }

    String methodParentClassName = servicableMethodInfo.getInterfaceName();

    Class<?> methodParentClass = null;
    try {
      methodParentClass =
              applicationContext.getClassLoader().loadClass(methodParentClassName);
      } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e.getMessage());
    }

    Object targetBean = applicationContext.getBean(methodParentClass);

    Method targetMethod = findTargetMethod(methodParentClass, serviceName);

    Object result = null;
    try {
    // Exceptions are handled as in execute: runtime causes are rethrown, other failures are
    // wrapped in IllegalArgumentException.
    result = targetMethod.invoke(targetBean, currentValues);
    } catch (RuntimeException e) {
    throw e;
    } catch (InvocationTargetException e) {
    Throwable throwable = e.getTargetException();
     if (throwable != null && throwable instanceof RuntimeException) {
    throw (RuntimeException) throwable;
     }
    throw new IllegalArgumentException(e);
    } catch (Throwable e) {
     LOGGER.error(e.getMessage(), e);
     throw new IllegalArgumentException(e);
    }
    return result;
  }

  /**
   * Builds a ServicableDataAuthInfo from the "competenceId" and "dataAuthCode" invoke params and
   * the caller's admin role, then stores it under "servicableDataAuth" in the current request
   * attributes.
   */
  private void processServicableDataAuth(String servicableName, InvokeParams invokeParams){
    // Both params are read as their toString form, so any non-null value type is accepted.
    String competenceIdParam = invokeParams.getInvokeParam("competenceId")!=null?invokeParams.getInvokeParam("competenceId").toString():null;
    String dataAuthCodeParam = invokeParams.getInvokeParam("dataAuthCode")!=null?invokeParams.getInvokeParam("dataAuthCode").toString():null;
    // The admin check is made before the branching because every branch passes its result on.
    boolean hasAdmin = dataAuthPreAuthDecisionService.hasAdminRole();
    // A blank service name, or neither code given, stores info with no data-auth entity and no
    // competence id, carrying only the admin flag.
    if((StringUtils.isBlank(servicableName)) ||(StringUtils.isBlank(dataAuthCodeParam) && StringUtils.isBlank(competenceIdParam))) {
      ServicableDataAuthInfo servicableDataAuthInfo = ServicableDataAuthInfo.newInstance(null, hasAdmin, null);
      // currentRequestAttributes throws IllegalStateException when no request is bound to the
      // thread, so this method needs a web request context.
      RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
      attributes.setAttribute(
              "servicableDataAuth", Objects.requireNonNull(servicableDataAuthInfo), Integer.MAX_VALUE);
      RequestContextHolder.setRequestAttributes(attributes);
      return;
    }
    ServicableDataAuthInfo servicableDataAuthInfo;
    // A data-auth code takes priority over a competence id when both are given.
    if(StringUtils.isNotBlank(dataAuthCodeParam)){
        // Admins get the entity looked up by code alone, without a pre-rule.
        if(hasAdmin){
            DataAuthEntity dataAuth = dataAuthService.findDetailsByCode(dataAuthCodeParam);
            servicableDataAuthInfo = ServicableDataAuthInfo.newInstance(dataAuth, true, null);
        } else {
            // For non-admins a pre-rule is decided from the code; with no pre-rule the info
            // carries no entity, and otherwise the entity is looked up by service name, auth code
            // and the pre-rule's code.
            DataAuthPreRuleEntity preRule = dataAuthPreAuthDecisionService.decision(dataAuthCodeParam);
            if(preRule == null){
                servicableDataAuthInfo = ServicableDataAuthInfo.newInstance(null, false, null);
            } else {
                DataAuthEntity dataAuth =dataAuthService.findDetailsByServicableNameAndAuthCodeAndPreRule(servicableName,dataAuthCodeParam,preRule.getCode());
                servicableDataAuthInfo = ServicableDataAuthInfo.newInstance(dataAuth, false, null);
            }
        }
    } else {
        // Only a competence id was given, so it is stored with the admin flag and no entity.
        servicableDataAuthInfo = ServicableDataAuthInfo.newInstance(null, hasAdmin, competenceIdParam);
    }
    RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
    attributes.setAttribute(
            "servicableDataAuth", Objects.requireNonNull(servicableDataAuthInfo), Integer.MAX_VALUE);
    RequestContextHolder.setRequestAttributes(attributes);
  }

  /**
   * Runs the call in a read-only transaction.
   */
  @Override
  @Transactional(readOnly = true)
  public Object readInvoke(Map<String, Object> params) throws InvokeProxyException {
    return this.invokeByInputParams(params);
  }

  /**
   * Runs the call in a read-write transaction.
   */
  @Override
  @Transactional
  public Object writeInvoke(Map<String, Object> params) throws InvokeProxyException {
    return this.invokeByInputParams(params);
  }

  /**
   * The model's params become the invoke params, its form data the JSON data; the whole params
   * map is kept in the invoke params too.
   */
  private Object invokeByInputParams(Map<String, Object> params) throws InvokeProxyException {
    // The params map must hold an InputParamsModel keyed by that class's fully qualified name, and
    // the model must name the service.
    Validate.notNull(params, "调用参数不能为空!!");
    InputParamsModel model = (InputParamsModel) params.get(InputParamsModel.class.getName());
    Validate.notNull(model, "未发现服务源调用的参数模型，请检查!!");
    Validate.notBlank(model.getServiceName(), "服务源名称不能为空，请检查!!");
    InvokeParams invokeParams = new InvokeParams();
    // The whole map is added first and the model's own params afterwards.
    invokeParams.putInvokeParams(params);
    if (model.getParams() != null) {
      invokeParams.putInvokeParams(model.getParams());
    }
    if (model.getFormData() != null) {
      invokeParams.setJsonData(model.getFormData());
    }
    // Goes through the template-based invoke without a dynamic code, so no data-auth info is
    // stored for these calls.
    return this.invoke(model.getServiceName(), invokeParams);
  }
}
