/*
 * Captures the stored state of a form instance as JSON around a non-read service call and puts it
 * into the context's chain parameters. It calls a bean method named by the method entity's record
 * query, passing the instance id from the submitted form data. It then keeps only the fields
 * whitelisted by the instance's template. Failures are logged and rethrown as a
 * ServicableException that carries only the message.
 */
package com.torvevio.platform.formengine.starter.service.proxy.filter.handler;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.InstanceEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.starter.annotations.KuiperServiceMethod;
import com.torvevio.platform.formengine.starter.service.InstanceService;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.proxy.ServicableHandler;
import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;
import com.torvevio.platform.formengine.starter.service.proxy.exception.ServicableException;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;
import com.torvevio.platform.formengine.starter.service.proxy.model.JDKServiableMethodModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: FormDetailsRecordHandle.java
 * </p>
 * <p>
 * Description: 记录表单实例在业务方法执行前后的详情数据
 * </p>
 *
 */
public class FormDetailsRecordHandle implements ServicableHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(FormDetailsRecordHandle.class);
	/**
	 * Chain-parameter keys for the snapshot: a handler with sort index 0 writes the before key,
	 * and any other index writes the after key.
	 */
	private static final String BEFORE_DETAILS = "_beforeDetails";
	private static final String AFTER_DETAILS = "_afterDetails";
	private int index = 0;
	private KuiperToolkitService kuiperToolkitService;
	private InstanceService instanceService;
    private TemplateService templateService;

	/**
	 * Leaves index at 0, so a handler built this way stores its snapshot as the before details.
	 */
	public FormDetailsRecordHandle(InstanceService instanceService, TemplateService templateService,
		KuiperToolkitService kuiperToolkitService) {
	    this.templateService = templateService;
		this.instanceService = instanceService;
		this.kuiperToolkitService = kuiperToolkitService;
	}

	/**
	 * construct
	 *
	 * @param index
	 *            执行位置
	 */
	public FormDetailsRecordHandle(int index, InstanceService instanceService, TemplateService templateService,
		KuiperToolkitService kuiperToolkitService) {
		this.index = index;
		this.templateService = templateService;
		this.instanceService = instanceService;
		this.kuiperToolkitService = kuiperToolkitService;
	}

	@Override
	public int getSortIndex() {
		return index;
	}

	@Override
	public void doHandler(ServicableContext context) throws ServicableException {
		// Does nothing once an earlier step has flagged the context as failed.
		if (context.isException()) {
			return;
		}
		ServicableMethodEntity methodInfo = (ServicableMethodEntity) context.getChainParams()
			.get(ServicableMethodEntity.class.getName());
		// Methods whose used scope is READ are skipped, so only other scopes get a snapshot.
		if (StringUtils.equals(methodInfo.getUsedScope(), KuiperServiceMethod.ScopeType.READ.name())) {
			return;
		}

		try {
			InputParamsModel model = context.getInputParams();
			JSONObject modelJson = model.getFormData();
			Validate.notNull(modelJson, "未获取到提交的表单数据信息，请检查!!");
			String instanceId = modelJson.getString("formInstanceId");
			Validate.notBlank(instanceId, "未获取到表单的实例ID，请检查!!");

			String recordQuery = methodInfo.getRecordQuery();
			// The text after the record query's last dot is the method name; for example,
			// "x.y.findDetail" makes the handler call findDetail on the bean.
			String methodName = StringUtils.substringAfterLast(recordQuery, ".");

			Map<String, Object> analysisResult = context.getChainParams();
			JDKServiableMethodModel jdkServiableMethodModel = (JDKServiableMethodModel) analysisResult
				.get(JDKServiableMethodModel.class.getName());
			Object obj = jdkServiableMethodModel.getIocBean();

			// Only a public method with exactly one String parameter is found, declared on or
			// inherited by the bean's runtime class; otherwise NoSuchMethodException ends in the
			// catch below.
			Method method = obj.getClass().getMethod(methodName, new Class[] { String.class });
			Object result = null;

			result = method.invoke(obj, instanceId);
			// 外部回调返回的数据
			JSONObject resultJson = new JSONObject();
			// A null lookup result is accepted only when the method name contains ".create", and
			// the snapshot then stays an empty JSON object.
			Validate.isTrue(result != null || (result == null && StringUtils.contains(methodInfo.getName(), ".create")),
				"更新保存时，根据实例%s未能获取到任何信息，请检查!!", instanceId);
			if (result != null) {
			    //查询该表单实例保存时的json表单模板
			    InstanceEntity instanceEntity = instanceService.findDetailsById(instanceId);
			    TemplateEntity template = instanceEntity.getTemplate();
                String templateId = template.getId();
			    template = templateService.findDetailsById(templateId);
				Set<String> whiteList = kuiperToolkitService.buildAllWhiteList(template);
				LOGGER.info("白名单过滤清单：" + whiteList);

				// Copies the result keeping only whitelisted properties, with LinkedHashSet and
				// ArrayList passed as the collection types, then round-trips it through a JSON
				// string to get a JSONObject.
				Object transData = kuiperToolkitService.copyObjectByWhiteList(result, result.getClass(),
					LinkedHashSet.class, ArrayList.class, whiteList.toArray(new String[whiteList.size()]));
				resultJson = JSONObject.parseObject(JSONObject.toJSONString(transData));
			}
			if (getSortIndex() == 0) {
				LOGGER.info("前置数据：" + resultJson);
				context.getChainParams().put(BEFORE_DETAILS, resultJson);
			} else {
				LOGGER.info("后置数据：" + resultJson);
				context.getChainParams().put(AFTER_DETAILS, resultJson);
			}

			return;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// For a failure thrown inside the invoked method, the wrapped target exception's
			// message is used instead of the reflection wrapper's.
			if (e instanceof InvocationTargetException) {
				InvocationTargetException invocation = (InvocationTargetException) e;
				Throwable throwableException = invocation.getTargetException();
				throw new ServicableException(context, throwableException.getMessage());
			} else {
				throw new ServicableException(context, e.getMessage());
			}
		}

	}

}
