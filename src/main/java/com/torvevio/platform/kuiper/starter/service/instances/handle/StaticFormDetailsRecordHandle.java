/*
 * Snapshots the business data of a static form instance into the invocation context, before or
 * after a service call depending on the setbefore flag. doHandle looks up the called service's
 * method information and skips READ-scope services. invoke then takes the record query declared on
 * that method's NebulaServiceMethod annotation through findRecordQuery and calls it reflectively
 * on the service's Spring bean with the formInstanceId. It filters the result through the
 * template's white list and stores it as JSON under _beforeDetails or _afterDetails.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.InputParamsModel;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.service.InstanceService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

/**
 * 记录静态表单实例在处理前或处理后的详细数据
 */
public class StaticFormDetailsRecordHandle implements InvokeRequestHandle, InvokeResponseHandle {
	private static final Logger LOGGER = LoggerFactory.getLogger(StaticFormDetailsRecordHandle.class);
	private static final String BEFORE_DETAILS = "_beforeDetails";
	private static final String AFTER_DETAILS = "_afterDetails";
	@Autowired
	@Qualifier("KuiperToolkitService")
	private KuiperToolkitService kuiperToolkitService;
	@Autowired
	private InstanceService instanceService;
	@Autowired
	private TemplateService templateService;
	@Autowired
	private ServicableMethodService servicableMethodService;
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * true stores the snapshot under BEFORE_DETAILS, false (the default) under AFTER_DETAILS.
	 */
	private boolean isbefore = false;

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		// An exceptional context returns at once without calling the chain, so no snapshot is
		// written.
		if (context.isException()) {
			return;
		}
		// The input model is stored in the context under its class name, and its service name
		// selects the method information.
		InputParamsModel inputParams = (InputParamsModel) context.getChainParam(InputParamsModel.class.getName());
		String serviceName = inputParams.getServiceName();
		ServicableMethodInfo methodInfo = this.servicableMethodService.findDetailsByName(serviceName);

		Validate.notNull(methodInfo, "未找到指定的方法信息，请检查!!");
		// Services with READ scope take no snapshot and continue the chain directly.
		if (StringUtils.equals(String.valueOf(methodInfo.getUsedScope()), NebulaServiceMethod.ScopeType.READ.name())) {
			chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
			return;
		}

		try {
			invoke(context, methodInfo);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}

	private void invoke(InvokeProxyContext context, ServicableMethodInfo methodInfo)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		//所有的并未注解在表单模板的数据字段将直接剔除掉，不在同一时间读取或者设定
		InputParamsModel model = (InputParamsModel) context.getChainParam(InputParamsModel.class.getName());
		JSONObject modelJson = model.getFormData();
		Validate.notNull(modelJson, "未获取到提交的表单数据信息，请检查!!");

		// The instance id comes from the submitted form data and is the single argument passed to
		// the query method.
		String instanceId = modelJson.getString("formInstanceId");
		Validate.notBlank(instanceId, "未获取到表单的实例ID，请检查!!");

		// Only the text after the last dot of the record query names the method; for example
		// "orderQuery.findByFormInstanceId" gives findByFormInstanceId, and a value without a dot
		// gives an empty string.
		String recordQuery = this.findRecordQuery(context, methodInfo);
		String methodName = StringUtils.substringAfterLast(recordQuery, ".");

		//反射接口，直接动态调用静态表单中设定的查询方法
		String interfaceName = methodInfo.getInterfaceName();
		Class<?> iocBeanClass;
		try {
			iocBeanClass = context.getClassLoader().loadClass(interfaceName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// The bean is fetched by the interface type, so the Spring context must hold exactly one
		// bean of that type or getBean throws.
		Object iocBean = applicationContext.getBean(iocBeanClass);
		Validate.notNull(iocBean, "未在spring ioc容器中发现指定的bean定义!!");
		// The query method must be public and take exactly one String parameter, the form instance
		// id.
		Method method = iocBeanClass.getMethod(methodName, String.class);
		
		//反射调用表单中指定的接口服务，获取相应的数据信息，如果不存在业务数据，整个静态表单的数据内容将为空
		Object result = method.invoke(iocBean, instanceId);
		JSONObject resultJson = new JSONObject();
		// A null result is accepted only when the service method name contains .create, which
		// leaves the snapshot as an empty JSON object. For example, order.create with no stored
		// data passes, while order.update with no stored data fails and names the instance id.
		Validate.isTrue(result != null || StringUtils.contains(methodInfo.getName(), ".create"), "更新保存时，根据实例%s未能获取到任何信息，请检查!!", instanceId);

		if (result != null) {
			InstanceEntity instanceEntity = this.instanceService.findDetailsById(instanceId);
			TemplateEntity template = instanceEntity.getTemplate();
			String templateId = template.getId();
			// The template is loaded again through findDetailsById by its id, and the white list
			// is built from that copy.
			template = this.templateService.findDetailsById(templateId);
			Set<String> whiteList = this.kuiperToolkitService.buildAllWhiteList(template);

			LOGGER.debug("白名单过滤清单：{}", whiteList);
			// copyObjectByWhiteList receives the white-listed names plus LinkedHashSet and
			// ArrayList as collection types. The copy is then serialized to a JSON string and
			// parsed back so that the snapshot is a JSONObject.
			Object transData = kuiperToolkitService.copyObjectByWhiteList(result, result.getClass(),
					LinkedHashSet.class, ArrayList.class, whiteList.toArray(new String[whiteList.size()]));
			//将处理过的数据加入到json中
			resultJson = JSON.parseObject(JSON.toJSONString(transData));
		}
		
		// 判断是否是前置的全局记录，如果是前置的记录，则规则上需要进行单独的记录
		if (isbefore) {
			LOGGER.debug("前置数据：{}", resultJson);
			context.setChainParam(BEFORE_DETAILS, resultJson);
		} else {
			LOGGER.debug("后置数据：{}", resultJson);
			context.setChainParam(AFTER_DETAILS, resultJson);
		}
	}

	@Override
	public boolean handleException(InvokeProxyContext context) {
		// Returns false for every context.
		return false;
	}

	/**
	 * @param isbefore
	 *            the isbefore to set
	 */
	public void setbefore(boolean isbefore) {
		this.isbefore = isbefore;
	}

	/**
	 * The record query is declared on the service method's @NebulaServiceMethod annotation; the
	 * method is looked up by its simple name on the class the method information names.
	 */
	private String findRecordQuery(InvokeProxyContext context, ServicableMethodInfo methodInfo) {
		try {
			Class<?> serviceClass = context.getClassLoader().loadClass(methodInfo.getInterfaceName());
			for (Method method : serviceClass.getMethods()) {
				NebulaServiceMethod annotation = method.getAnnotation(NebulaServiceMethod.class);
				// A method matches only if it carries the annotation and its name equals the
				// simple method name. With overloads, the first match in getMethods order wins,
				// and that order is unspecified.
				if (annotation != null && StringUtils.equals(method.getName(), methodInfo.getSimpleMethodName())) {
					return annotation.recordQuery();
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// Returns null when no public annotated method has the simple method name.
		return null;
	}
}
