/*
 * At startup, as an InitProcessService, this registers every @NebulaServiceMethod method it finds
 * in the Spring context. It reads all singleton beans, maps Spring proxies back to their real
 * classes and collects the annotated methods those classes declare. For each method it checks the
 * name, description and uniqueness, validates the request and response handler settings, and picks
 * a ValueMappingTemplate per parameter. It also records the return type, then passes the built
 * ServicableMethodInfo to ServicableMethodService. Methods that also carry @ServicableDataAuth and
 * are not WRITE scope are given to ServicableDataAuthService as well.
 */
package com.torvevio.platform.core.service.serviceable.init;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServicableDataAuth;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeProxyBuilder;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.core.service.serviceable.ServicableDataAuthService;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodProperty;
import com.torvevio.platform.core.service.serviceable.template.ValueMappingTemplate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.SpringProxy;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 服务方法缓存操作
 * 扫描所有带有 @NebulaServiceMethod 的方法
 * </p>
 */

@Component("ServicableMethodInitProcess2")
public class ServicableMethodInitProcess implements InitProcessService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServicableMethodInitProcess.class);
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private ServicableMethodService servicableMethodService;
    @Autowired
    private ServicableDataAuthService servicableDataAuthService;
    @Autowired
    private BeanFactory beanFactory;
    @Autowired
    private PlatformContext platformContext;
    /**
     * Spring injects every ValueMappingTemplate bean. The order of this list decides which
     * template a parameter gets, because the first match wins.
     */
    @Autowired
    private List<ValueMappingTemplate> valueMappingTemplates;

    /**
     * @see InitProcessService doProcess
     */
    @Override
    public boolean doProcess() {
        return true;
    }

    /**
     * @see InitProcessService sort
     */
    @Override
    public int sort() {
        return 5;
    }

    /**
     * @see InitProcessService stopOnException
     */
    @Override
    public boolean stopOnException() {
        return true;
    }

    /**
     * @see InitProcessService init
     */
    @Override
    public void init() {
        // Only the two checked reflection exceptions are logged and rethrown as
        // IllegalArgumentException. Validation failures from the scan are already unchecked and
        // pass through unchanged.
        try {
            this.initServicableMethod();
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * 扫描该项目内用@NebulaServiceMethod注解的服务方法值
     *
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     */
    private void initServicableMethod() throws NoSuchMethodException, ClassNotFoundException {
        LOGGER.info("service method scan started .......");
        String[] beanDefinitionNames = applicationContext.getBeanDefinitionNames();
        // With no bean definitions the method returns early, so the completion message is not
        // logged.
        if(beanDefinitionNames == null || beanDefinitionNames.length == 0) {
        	return;
        }
        // 1000 is only the starting capacity; the list grows as needed.
        Collection<Object> mappingAnnotations = new ArrayList<>(1000);
        // Calling getBean on every definition name forces creation of lazy beans here. Prototype
        // beans are skipped: some take constructor arguments that only their callers supply.
        for (String beanDefinitionName : beanDefinitionNames) {
            if (!applicationContext.isSingleton(beanDefinitionName)) continue;
            Object currentBean = applicationContext.getBean(beanDefinitionName);
            mappingAnnotations.add(currentBean);
        }
        ArrayList<Method> serviceMethods = new ArrayList<>();
        for (Object mappingAnnotationItem : mappingAnnotations) {
            // A proxy is resolved to the class it wraps; a null result means the class could not
            // be found and the bean is skipped.
            Class<?> targetClass = recursionFindInterface(mappingAnnotationItem.getClass());
            if (targetClass == null) continue;
            // getDeclaredMethods sees only methods declared on that exact class, not inherited
            // ones. If two singleton beans resolve to the same class, its methods are collected
            // twice and the duplicate-name check below rejects the second copy.
            Arrays.stream(targetClass.getDeclaredMethods())
                    .filter(item -> item.getAnnotation(NebulaServiceMethod.class) != null)
                    .forEach(item -> serviceMethods.add(item));
        }
        // Holds every method accepted so far; the uniqueness check below searches it, so it must
        // be updated before the next iteration.
        List<ServicableMethodInfo> exsitServiceMethodReops = new ArrayList<ServicableMethodInfo>();
        int count = 0;
        for (Method currentMethod : serviceMethods) {
            NebulaServiceMethod serviceMethodAnno = currentMethod.getAnnotation(
                    NebulaServiceMethod.class
            );

            String returnPropertiesFilter;

            String serviceMethodAnnoName = serviceMethodAnno.name();
            // A blank name or description only logs a warning and skips the method; it is neither
            // registered nor counted.
            if (StringUtils.isBlank(serviceMethodAnnoName)) {
                LOGGER.warn("指定的ServicableMethodProperty[{}]没有设定name，请检查!!", serviceMethodAnnoName);
                continue;
            }

            String serviceMethodAnnoDesc = serviceMethodAnno.desc();
            if (StringUtils.isBlank(serviceMethodAnnoDesc)) {
                LOGGER.warn("指定的ServicableMethodProperty[{}]没有设定desc，请检查!!", serviceMethodAnnoName);
                continue;
            }

            returnPropertiesFilter = serviceMethodAnno.returnPropertiesFilter();
            String returnPropertiesFilterB = serviceMethodAnno.returnPropertiesFilterB();
            String methodSimpleName = currentMethod.getName();
            String className = currentMethod.getDeclaringClass().getName();
            // A repeated name fails the whole scan with IllegalArgumentException. Methods
            // registered earlier in the loop have already been passed to create by then.
            Validate.isTrue(
                    !exsitServiceMethodReops.stream().map(ServicableMethodInfo::getName).filter(item -> StringUtils.equals(item, serviceMethodAnnoName)).findAny().isPresent(),
                    "在进行服务源定义分析时，发现有重复的NebulaServiceMethod.name[" + serviceMethodAnnoName + "]，请检查!!"
            );

            ServicableMethodInfo serviceMethodReop = new ServicableMethodInfo();
            serviceMethodReop.setUsedScope(serviceMethodAnno.scope());
            serviceMethodReop.setDescription(serviceMethodAnnoDesc);
            serviceMethodReop.setInterfaceName(className);
            serviceMethodReop.setProjectName(this.platformContext.getAppName());
            serviceMethodReop.setSimpleMethodName(methodSimpleName);
            serviceMethodReop.setName(serviceMethodAnnoName);
            // Handler validation runs before anything is stored, so a bad handler configuration
            // throws before this method reaches create.
            this.checkInvokeHandle(serviceMethodAnno, currentMethod, serviceMethodReop);

            serviceMethodReop.setReturnPropertiesFilter(returnPropertiesFilter);
            serviceMethodReop.setReturnPropertiesFilterB(returnPropertiesFilterB);
            this.analysisMethodParameters(serviceMethodReop, currentMethod);
            this.analysisMethodReturnParameter(serviceMethodReop, currentMethod);
            exsitServiceMethodReops.add(serviceMethodReop);
            this.servicableMethodService.create(serviceMethodReop);

            Annotation serviceableDataAuthAnno = currentMethod.getAnnotation(ServicableDataAuth.class);
            // Data-auth registration needs both the @ServicableDataAuth annotation and a scope
            // other than WRITE. It runs after the method itself has been created.
            if (serviceableDataAuthAnno != null && serviceMethodAnno.scope() != NebulaServiceMethod.ScopeType.WRITE) {
                this.servicableDataAuthService.create(serviceMethodReop);
            }
            LOGGER.info(String.format("servicable named [%s] cached .......", serviceMethodReop.getName()));
            count++;
        }
        LOGGER.info(String.format("service method scan completed , [%d] servicable be found .......", count));
    }

    /**
     * 设定该方法的请求及返回拦截器
     *
     * @param serviceMethodAnno
     * @param ctMethod
     * @param serviceMethodReop
     */
    private void checkInvokeHandle(NebulaServiceMethod serviceMethodAnno, Method ctMethod, ServicableMethodInfo serviceMethodReop) {
        String methodSimpleName = ctMethod.getName();
        String className = ctMethod.getDeclaringClass().getName();
        // The joined name, such as com.x.Foo.bar, appears only in error messages.
        String methodName = StringUtils.join(new String[]{className, ".", methodSimpleName});

        String requestHandleGroup = serviceMethodAnno.requestHandleGroup();
        Class<?>[] requestHandleTypes = serviceMethodAnno.requestHandleTypes();
        // Setting both a group and real types for the same side is rejected.
        if (!StringUtils.isBlank(requestHandleGroup) && (requestHandleTypes.length > 1 || requestHandleTypes[0] != Void.class)) {
            throw new IllegalArgumentException(String.format("RequestHandleGroup和RequestHandleTypes不能同时设定[%s]", methodName));
        }
        if (requestHandleTypes.length > 1 || requestHandleTypes[0] != Void.class) {
            for (Class<?> requestHandleType : requestHandleTypes) {
                Validate.isTrue(
                        InvokeRequestHandle.class.isAssignableFrom(requestHandleType),
                        "类型[%s]并没有实现InvokeRequestHandle接口，不能配置到NebulaServiceMethod注解的requestHandleTypes属性[methodname=%s]，请检查",
                        requestHandleType.getTypeName(),
                        methodName);
            }
            serviceMethodReop.setRequestHandleTypes(requestHandleTypes);
        }
        if (!StringUtils.isBlank(requestHandleGroup)) {
            Object targetBean = null;
            try {
                // The bean is looked up now only to fail early when it is missing or of the wrong
                // type; just the name is stored.
                targetBean = this.beanFactory.getBean(requestHandleGroup);
            } catch (NoSuchBeanDefinitionException e) {
                throw new IllegalArgumentException(String.format("未发现指定name的spring bean[%s]，请检查!!", requestHandleGroup));
            }
            Validate.isTrue(
                    targetBean instanceof InvokeProxyBuilder,
                    "bean name[%s]并不是一个InvokeProxyBuilder对象，不能配置到NebulaServiceMethod注解的requestHandleGroup属性[methodname=%s]，请检查",
                    requestHandleGroup,
                    methodName);
            serviceMethodReop.setRequestHandleGroup(requestHandleGroup);
        }

        // The response side repeats the request-side rules.
        String responseHandleGroup = serviceMethodAnno.responseHandleGroup();
        Class<?>[] responseHandleTypes = serviceMethodAnno.responseHandleTypes();
        if (!StringUtils.isBlank(responseHandleGroup) && (responseHandleTypes.length > 1 || responseHandleTypes[0] != Void.class)) {
            throw new IllegalArgumentException(String.format("ResponseHandleGroup和ResponseHandleTypes不能同时设定[%s]", methodName));
        }
        if (responseHandleTypes.length > 1 || responseHandleTypes[0] != Void.class) {
            for (Class<?> responseHandleType : responseHandleTypes) {
                Validate.isTrue(
                        InvokeResponseHandle.class.isAssignableFrom(responseHandleType),
                        "类型[%s]并没有实现InvokeResponseHandle接口，不能配置到NebulaServiceMethod注解的responseHandleTypes属性[methodname=%s]，请检查",
                        responseHandleType.getTypeName(),
                        methodName);
            }
            serviceMethodReop.setResponseHandleTypes(responseHandleTypes);
        }
        if (!StringUtils.isBlank(responseHandleGroup)) {
            Object targetBean = null;
            try {
                targetBean = this.beanFactory.getBean(responseHandleGroup);
            } catch (NoSuchBeanDefinitionException e) {
                throw new IllegalArgumentException(String.format("未发现指定name的spring bean[%s]，请检查!!", responseHandleGroup));
            }
            Validate.isTrue(
                    targetBean instanceof InvokeProxyBuilder,
                    "bean name[%s]并不是一个InvokeProxyBuilder对象，不能配置到NebulaServiceMethod注解的responseHandleGroup属性[methodname=%s]，请检查",
                    responseHandleGroup,
                    methodName);
            serviceMethodReop.setResponseHandleGroup(responseHandleGroup);
        }
    }

    /**
     * 分析方法参数信息属性集合
     *
     * @param serviceMethodReop
     * @param ctMethod
     * @throws ClassNotFoundException
     */
    private void analysisMethodParameters(ServicableMethodInfo serviceMethodReop, Method ctMethod) throws ClassNotFoundException {
        String methodName = ctMethod.getName();
        Class<?> targetType = ctMethod.getDeclaringClass();
        Parameter[] parameters = ctMethod.getParameters();
        if (parameters == null || parameters.length == 0) {
            serviceMethodReop.setProperties(null);
            return;
        }
        List<ServicableMethodProperty> servicableMethodProperties = new ArrayList<ServicableMethodProperty>(16);
        for (int index = 0; index < parameters.length; index++) {
            ServicableMethodProperty servicableMethodProperty = new ServicableMethodProperty();
            Parameter parameterItem = parameters[index];
            for (ValueMappingTemplate valueMappingTemplateItem : this.valueMappingTemplates) {
                boolean match = valueMappingTemplateItem.match(targetType, ctMethod, parameterItem, index);
                if (match) {
                    servicableMethodProperty.setValueMappingTemplate(valueMappingTemplateItem);
                    break;
                }
            }
            Validate.notNull(
                    servicableMethodProperty.getValueMappingTemplate(),
                    "在方法[%s]中，类型[%s]没有发现符合值映射所需的处理器，该类型目前服务源不支持，请检查!!",
                    methodName,
                    parameterItem.getName());

            servicableMethodProperty.setParamType(parameterItem);
            servicableMethodProperty.setPropertyIndex(index);
            // The @ServiceMethodParam name is stored when the annotation is present; otherwise the
            // name is an empty string and the flag is false.
            ServiceMethodParam serviceMethodParam = parameterItem.getAnnotation(ServiceMethodParam.class);
            if (serviceMethodParam != null) {
                servicableMethodProperty.setAnnonQualifiedName(serviceMethodParam.name());
                servicableMethodProperty.setHasParamAnnotation(true);
            } else {
                servicableMethodProperty.setAnnonQualifiedName("");
                servicableMethodProperty.setHasParamAnnotation(false);
            }

            servicableMethodProperties.add(servicableMethodProperty);
        }

        serviceMethodReop.setProperties(servicableMethodProperties);
    }

    /**
     * Non-proxy classes are returned unchanged. For a SpringProxy class, the real name is the
     * generated name cut at the first "$$", or at the first "$" if there is none, and is loaded
     * with Class.forName. For example, com.x.Foo$$Proxy$$1 gives com.x.Foo. A JDK proxy name such
     * as com.sun.proxy.$Proxy12 cuts to com.sun.proxy., which fails to load, so the method returns
     * null. A name with no "$" also returns null.
     */
    private Class<?> recursionFindInterface(Class<?> targetClass) {
        if (SpringProxy.class.isAssignableFrom(targetClass)) {
            String cglibClassName = targetClass.getName();
            String realClassName = null;
            if (cglibClassName.indexOf("$$") != -1) {
                realClassName = cglibClassName.split("\\$\\$")[0];
            } else if (cglibClassName.indexOf("$") != -1) {
                realClassName = cglibClassName.split("\\$")[0];
            } else {
                return null;
            }

            Class<?> realClass = null;
            try {
                realClass = Class.forName(realClassName);
            } catch (ClassNotFoundException e) {
                LOGGER.debug(e.getMessage());
            }
            return realClass;
        }
        return targetClass;
    }

    /**
     * 解析方法返回值
     *
     * @param serviceMethodReop
     * @param ctMethod
     * @throws NoSuchMethodException
     */
    private void analysisMethodReturnParameter(ServicableMethodInfo serviceMethodReop, Method ctMethod) throws NoSuchMethodException {
        boolean isCollectionInterface = false;
        Class<?> returnClass = ctMethod.getReturnType();
        Class<?> collectionClass = Collection.class;
        Class<?> iterableClass = Iterable.class;
        if (returnClass == null || returnClass == Void.class || returnClass == void.class) {
            returnClass = Void.class;
        }
        isCollectionInterface = collectionClass.isAssignableFrom(returnClass) || iterableClass.isAssignableFrom(returnClass);
        if (isCollectionInterface) {
            Class<?> genericClazz = null;
            Type genericType = ctMethod.getGenericReturnType();
            if (genericType instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) genericType;
                // Only the first type argument is used, and it is cast straight to Class.
                genericClazz = (Class<?>) pt.getActualTypeArguments()[0];
            }
            serviceMethodReop.setReturnCollection(true);
            serviceMethodReop.setReturnClass(genericClazz);
        } else {
            if (returnClass == Void.class) {
                serviceMethodReop.setReturnCollection(false);
                serviceMethodReop.setReturnClass(Void.class);
            } else {
                serviceMethodReop.setReturnCollection(false);
                serviceMethodReop.setReturnClass(returnClass);
            }
        }
    }
}
