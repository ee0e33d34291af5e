/*
 * Builds the reflective call arguments for a dynamically invoked service method from one request's
 * input model, as one filter in a sorted request chain. doFilter takes the method entity from the
 * chain params and merges the form instance id, params and custom data into one lookup map. It
 * then walks the method's properties in index order and fills matching argument and argument-class
 * arrays according to each property's type code. The result goes into a JDKServiableMethodModel in
 * the chain params, along with the Spring bean for the entity's interface. Lookups remove keys as
 * they are used, so property order decides which values later properties see.
 */
package com.torvevio.platform.formengine.starter.service.proxy.filter.request;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodPropertyEntity;
import com.torvevio.platform.formengine.starter.common.constant.ParamClassTypeConst;
import com.torvevio.platform.formengine.starter.common.utils.ParamsAnalysisUtil;
import com.torvevio.platform.formengine.starter.service.proxy.ServicableRequestFilter;
import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;
import com.torvevio.platform.formengine.starter.service.proxy.exception.ServicableException;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;
import com.torvevio.platform.formengine.starter.service.proxy.model.JDKServiableMethodModel;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParamsModel;

import java.lang.reflect.Array;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;

public class SpringMVCParamsRequestFilter implements ServicableRequestFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpringMVCParamsRequestFilter.class);
    /**
     * The Spring context is used only to look up the target bean by its interface class once the
     * arguments are built.
     */
    private ApplicationContext applicationContext;

    /**
     * Passed as the argument for every property of type 2, without conversion.
     */
    private Principal opUser;
    /**
     * The per-request input: service name, form instance id, params, custom data, filter params
     * and form JSON all come from here.
     */
    private InputParamsModel model;

    public SpringMVCParamsRequestFilter(ApplicationContext applicationContext, Principal opUser, InputParamsModel model) {
        super();
        this.applicationContext = applicationContext;
        this.opUser = opUser;
        this.model = model;
    }

    /**
     * Gives this filter position 1 in the chain's ordering.
     */
    @Override
    public int getSortIndex() {
        return 1;
    }

    @Override
    public ChainLogic doFilter(ServicableContext scontext) throws ServicableException {
        try {
            // The input model is attached to the context before anything can fail, so later
            // filters and error handling see it even when argument building stops early.
            scontext.setInputParams(model);
            Map<String, Object> chainParams = scontext.getChainParams();
            JDKServiableMethodModel jdkServiableMethodModel = new JDKServiableMethodModel();
            // Expects an earlier step to have stored the entity under ServicableMethodEntity's
            // class name; if it is absent, entity is null, getProperties throws, and the catch
            // below rethrows it as IllegalArgumentException.
            jdkServiableMethodModel.setEntity((ServicableMethodEntity) chainParams.get(ServicableMethodEntity.class.getName()));
            ServicableMethodEntity entity = jdkServiableMethodModel.getEntity();
            // The model is registered before it is filled, so the same instance that other filters
            // read receives the arguments set below.
            scontext.getChainParams().put(JDKServiableMethodModel.class.getName(), jdkServiableMethodModel);
            // A method without properties gets null args and classes, and the chain returns BREAK
            // instead of CONTINUE.
            if (entity.getProperties() == null || entity.getProperties().size() == 0) {
                jdkServiableMethodModel.setArgs(null);
                jdkServiableMethodModel.setServiceName(model.getServiceName());
                jdkServiableMethodModel.setClzs(null);
                jdkServiableMethodModel.setIocBeanClass(scontext.getClassLoader().loadClass(entity.getInterfaceName()));
                jdkServiableMethodModel.setIocBean(applicationContext.getBean(jdkServiableMethodModel.getIocBeanClass()));
                return ChainLogic.BREAK;
            }

            Map<String, Object> assembleMap = new HashMap<>();
            // Ordering by propertyIndex makes args line up with parameter positions; two
            // properties with the same index compare equal, so the TreeSet keeps only the first
            // one added.
            Set<ServicableMethodPropertyEntity> properties = new TreeSet<>((e1, e2) -> e1.getPropertyIndex().intValue() - e2.getPropertyIndex().intValue());
            properties.addAll(entity.getProperties());
            Object[] args = new Object[properties.size()];
            Class<?>[] argsClass = new Class<?>[properties.size()];
            LOGGER.debug("****" + model.getServiceName() + "服务动态调用****开始准备处理参数*****需要处理的参数个数：" + (properties == null || properties.size() == 0 ? 0 : properties.size()));
            // Merge order sets precedence: params overwrite formInstanceId, and custom data
            // overwrites both when keys collide.
            if (StringUtils.isNotBlank(model.getFormInstanceId())) {
                assembleMap.put("formInstanceId", model.getFormInstanceId());
            }
            if (model.getParams() != null && !model.getParams().isEmpty()) {
                assembleMap.putAll(model.getParams());
            }
            if (model.getCustomData() != null && !model.getCustomData().isEmpty()) {
                assembleMap.putAll(model.getCustomData());
            }
            KuiperInvokeParams kuiperInvokeParams = new KuiperInvokeParams();
            // The KuiperInvokeParams bundle is built only if some property has type 5, and it is
            // built before the loop below. It therefore holds every merged entry, including page
            // and size, which case 3 later removes from the map.
            boolean existMap = properties.stream().anyMatch(e -> e.getParamType() == 5);
            if (existMap) {
                if (model.isFilterParamsExist()) {
                    List<KuiperInvokeParamsModel> filterParams = model.getFilterParams();
                    for (KuiperInvokeParamsModel k : filterParams) {
                        // Filter params are added with the flag true and merged map entries with
                        // false; each map entry becomes a model whose compareValue is the raw
                        // value.
                        kuiperInvokeParams.add(k.getParamName(), k, true);
                    }
                }
                for (Map.Entry<String, Object> entry : assembleMap.entrySet()) {
                    KuiperInvokeParamsModel m = new KuiperInvokeParamsModel();
                    m.setParamName(entry.getKey());
                    m.setCompareValue(entry.getValue());
                    kuiperInvokeParams.add(entry.getKey(), m, false);
                }
            }
            for (ServicableMethodPropertyEntity pro : properties) {
                LOGGER.debug("****开始处理参数*****参数类型：" + pro.getParamType() + " 参数索引：" + pro.getPropertyIndex() + "  参数限定名：" + (StringUtils.isBlank(pro.getAnnonQualifiedName()) ? "无" : pro.getAnnonQualifiedName()));
                switch (pro.getParamType()) {
                    case 1: {
                        // fetchObject may remove the key from assembleMap, so a later property
                        // with the same qualified name gets null.
                        Object data = fetchObject(pro, assembleMap, properties);
                        if (data == null) {
                            args[pro.getPropertyIndex()] = null;
                        } else {
                            LOGGER.debug("<<<传入的参数被封装后的类型为>>>：" + data.getClass().getName());
                            // 参数类型(java.lang.String,java.lang.Integer等等)
                            String jdkClassName = pro.getParamClass();
                            // Declared class names found in BASE_CLASS_MAP resolve through it; all
                            // other names go through Class.forName, which throws for unknown names
                            // and is caught by the outer handler.
                            Class<?> jdkClass = (ParamClassTypeConst.BASE_CLASS_MAP.containsKey(jdkClassName) ? ParamClassTypeConst.BASE_CLASS_MAP.get(jdkClassName) : Class.forName(jdkClassName));
                            String frontClassName = data.getClass().getName();
                            Class<?> frontClass = Class.forName(frontClassName);
                            // 如果实际传入的参数是jdkClass的同类或者子类对象
                            if (jdkClass.isAssignableFrom(frontClass)) {
                                args[pro.getPropertyIndex()] = data;
                            } else if (!jdkClassName.contains(".") && jdkClassName.startsWith("[")) {
                                // 基本类型的数组
                                int n = 0;
                                int index = 0;
                                index = jdkClassName.indexOf("[");
                                // 这里是看 [ 符号的个数，如果是1，那么就是一维数组，否则按二维数组处理
                                while (index != -1) {
                                    n++;
                                    index = jdkClassName.indexOf("[", index + 1);
                                }
                                if (n == 1) {
                                    try {
                                        // The utility returns the args array and the result is
                                        // reassigned, so the converted value lands at this
                                        // property's index.
                                        args = ParamsAnalysisUtil.unwapperArray(data, args, pro.getPropertyIndex(), jdkClassName);
                                    } catch (Exception e) {
                                        throw new IllegalArgumentException("基本类型数组转换异常，请检查!!");
                                    }
                                } else {
                                    try {
                                        args = ParamsAnalysisUtil.unwapperArray2(data, args, pro.getPropertyIndex(), jdkClassName);
                                    } catch (Exception e) {
                                        throw new IllegalArgumentException("二维基本类型数组转换异常，请检查!!");
                                    }
                                }
                            } else if (jdkClassName.startsWith("[")) {
                                // 非基本类型数组，或者二维数组
                                List<?> source = null;
                                Object oneDimensioArr, twoDimensioArr = null, oneDimensio;
                                boolean flag = false;
                                try {
                                    // Request JSON arrays are expected to arrive as ArrayList; any
                                    // other type fails the cast here.
                                    source = (ArrayList<?>) data;
                                } catch (Exception e) {
                                    throw new IllegalArgumentException("传入的数组数据类型转换异常，请检查!!");
                                }

                                // Only the first non-null element decides the shape: if it is an
                                // ArrayList the data is treated as two-dimensional. An empty or
                                // all-null list counts as one-dimensional.
                                for (int x = 0; x < source.size(); x++) {
                                    if (source.get(x) != null) {
                                        flag = source.get(x).getClass().getName().equals(ArrayList.class.getName());
                                        break;
                                    }
                                }
                                if (!flag) {
                                    // 一维非基本数组 如 String[]
                                    oneDimensioArr = Array.newInstance(Class.forName(jdkClassName.replaceAll("\\[L", "").replaceAll(";", "")), source.size());
                                    for (int index = 0; index < source.size(); index++) {
                                        if (source.get(index) != null) {
                                            Array.set(oneDimensioArr, index, source.get(index));
                                        } else {
                                            continue;
                                        }
                                    }
                                    args[pro.getPropertyIndex()] = oneDimensioArr;
                                } else {
                                    // 二维的非基本数组
                                    String temp3 = "", temp4 = "";
                                    // For "[[Ljava.lang.String;", temp3 is "[Ljava.lang.String;",
                                    // the row type of the outer array, and temp4 is
                                    // java.lang.String, the element type of each row.
                                    temp3 = jdkClassName.replaceFirst("\\[", "");
                                    temp4 = jdkClassName.replaceAll("\\[\\[L", "").replace(";", "");
                                    twoDimensioArr = Array.newInstance(Class.forName(temp3), source.size());
                                    for (int index = 0; index < source.size(); index++) {
                                        if (source.get(index) != null) {
                                            // Each non-null row is cast to ArrayList, so a row
                                            // that is not a list throws ClassCastException and
                                            // ends in the outer catch.
                                            oneDimensio = Array.newInstance(Class.forName(temp4), ((ArrayList<?>) source.get(index)).size());
                                            ArrayList<?> temp = (ArrayList<?>) source.get(index);
                                            if (temp.size() == 0) {
                                                // An empty source row becomes a zero-length row
                                                // rather than null.
                                                Array.set(twoDimensioArr, index, Array.newInstance(Class.forName(temp4), 0));
                                            } else {
                                                Array.set(twoDimensioArr, index, oneDimensio);
                                                for (int x = 0; x < temp.size(); x++) {
                                                    if (temp.get(x) != null) {
                                                        Array.set(oneDimensio, x, temp.get(x));
                                                        // The row is stored before copying, and null
                                                        // elements within a row stay null while copying
                                                        // continues.
                                                        Array.set(twoDimensioArr, index, oneDimensio);
                                                    } else {
                                                        continue;
                                                    }
                                                }
                                            }
                                        } else {
                                            // A null row stays null, and copying continues with
                                            // the later rows.
                                            continue;
                                        }
                                    }
                                    args[pro.getPropertyIndex()] = twoDimensioArr;
                                }
                            } else {
                                // java基本类型及其包装类型(int,Long等)
                                try {
                                    args = ParamsAnalysisUtil.unwapper(data, args, pro.getPropertyIndex(), jdkClassName);
                                } catch (Exception e) {
                                    throw new IllegalArgumentException("java基本类型数据转换异常，请检查!!");
                                }
                            }
                        }
                        // The argument class is set from the declared class even when the data was
                        // null, so overload resolution still has a type for this slot.
                        if (ParamClassTypeConst.BASE_CLASS_MAP.containsKey(pro.getParamClass())) {
                            argsClass[pro.getPropertyIndex()] = ParamClassTypeConst.BASE_CLASS_MAP.get(pro.getParamClass());
                        } else {
                            argsClass[pro.getPropertyIndex()] = Class.forName(pro.getParamClass());
                        }
                    }
                    break;
                    case 2: {
                        // The principal from the constructor is used as is; the declared class
                        // name must be loadable by Class.forName.
                        args[pro.getPropertyIndex()] = opUser;
                        argsClass[pro.getPropertyIndex()] = Class.forName(pro.getParamClass());
                    }
                    break;
                    case 3: {
                        // Defaults are page 0 and size 50; for example {"page":"2"} gives
                        // PageRequest(2, 50). Present keys are removed, so later type-1 properties
                        // cannot pick them up, and a non-numeric value throws
                        // NumberFormatException.
                        int page = assembleMap.get("page") == null ? 0 : Integer.valueOf(assembleMap.remove("page").toString());
                        int size = assembleMap.get("size") == null ? 50 : Integer.valueOf(assembleMap.remove("size").toString());
                        Object pageData = new PageRequest(page, size);
                        args[pro.getPropertyIndex()] = pageData;
                        argsClass[pro.getPropertyIndex()] = Class.forName(pro.getParamClass());
                    }
                    break;
                    case 4: {
                        JSONObject form = model.getFormData();
                        if (form != null) {
                            String modelType = pro.getModelType();
                            try {
                                // The model class is loaded through the context's class loader,
                                // unlike type 1, which uses Class.forName.
                                Class<?> clz = scontext.getClassLoader().loadClass(modelType);
                                LOGGER.debug("<<<转换后的form参数>>>：" + form);
                                args[pro.getPropertyIndex()] = JSONObject.toJavaObject(form, clz);
                            } catch (Exception e2) {
                                throw new IllegalArgumentException("json数据类型转换异常，请检查传入的json数据类型!!" + e2.getMessage());
                            }
                        } else {
                            args[pro.getPropertyIndex()] = null;
                        }
                        // The model class is loaded again here, outside the try, so the argument
                        // class is set even when form data is null.
                        argsClass[pro.getPropertyIndex()] = scontext.getClassLoader().loadClass(pro.getModelType());
                    }
                    break;
                    case 5: {
                        // Every type-5 property gets the same KuiperInvokeParams instance.
                        args[pro.getPropertyIndex()] = kuiperInvokeParams;
                        argsClass[pro.getPropertyIndex()] = KuiperInvokeParams.class;
                    }
                    break;
                    // Unknown type codes leave both the argument and its class null at that index.
                    default:
                        break;
                }
            }

            LOGGER.debug("*******************参数处理结束**********************");
            jdkServiableMethodModel.setArgs(args);
            jdkServiableMethodModel.setServiceName(model.getServiceName());
            jdkServiableMethodModel.setClzs(argsClass);
            jdkServiableMethodModel.setEntity(entity);
            // The target bean is found by the interface type, so the context must hold exactly one
            // bean assignable to it for getBean to succeed.
            jdkServiableMethodModel.setIocBeanClass(scontext.getClassLoader().loadClass(entity.getInterfaceName()));
            jdkServiableMethodModel.setIocBean(applicationContext.getBean(jdkServiableMethodModel.getIocBeanClass()));
            return ServicableRequestFilter.ChainLogic.CONTINUE;
        } catch (Exception ex) {
            // Every failure, including the IllegalArgumentExceptions thrown above, is logged by
            // message only and wrapped in a new IllegalArgumentException that keeps the message
            // and cause.
            LOGGER.error(ex.getMessage());
            StackTraceElement[] stackTraceElemets = ex.getStackTrace();
            // When there are more than 50 frames, only the first 20 are kept, which are the
            // innermost frames. For example, 80 frames keeps frames 0..19.
            if (stackTraceElemets.length > 50) {
                ex.setStackTrace(Arrays.copyOfRange(stackTraceElemets, 0, 20));
            }
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }

    }

    /**
     * Resolves the value for a type-1 property from the merged map by its qualified name, removing
     * the value once taken.
     */
    private Object fetchObject(ServicableMethodPropertyEntity pro, Map<String, Object> source, Set<ServicableMethodPropertyEntity> properties) {
        // The name "ignoreValidate" yields Boolean.FALSE instead of a map lookup.
        if (StringUtils.equals("ignoreValidate", pro.getAnnonQualifiedName())) {
            return false;
        }
        
        if (StringUtils.isNotBlank(pro.getAnnonQualifiedName())) {
            // Shortcut for a method with a single type-1 property and exactly one merged value:
            // that value is returned whatever its key. For example, {"name":"a"} with qualified
            // name "id" returns "a", and the map entry is not removed.
            if (properties.size() == 1 && pro.getParamType() == 1 && source.values().size() == 1) {
                return source.values().iterator().next();
            }
            return source.remove(pro.getAnnonQualifiedName());
        }
        // Properties without a qualified name always get null.
        return null;
    }

    /**
     * These accessors expose the constructor arguments unchanged; the filter never reassigns them.
     */
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public Principal getOpUser() {
        return opUser;
    }

    public InputParamsModel getModel() {
        return model;
    }

}
