/*
 * Single POST endpoint that invokes an exposed service method by its name. It validates the
 * request body and loads the method's ServicableMethodInfo by serviceName. It then picks
 * writeInvoke or readInvoke from that info's usedScope and hands over the whole model in a
 * one-entry map. A null result yields a response with no data. Any other result is wrapped with
 * buildHttpResultW, limited to the comma-separated returnPropertiesFilter when one is set.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.InputParamsModel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * kuiper与其它部分系统中心的交互的REST接口服务
 * 
 */
@Api(value = "StaticFormProxyController", tags = { "向外界暴露的服务源接口信息" })
@RestController
@RequestMapping("/v1/kuiper/servicableMethods")
public class StaticFormProxyController extends BaseController {

	@Autowired
	private ServicableMethodService servicableMethodService;

	// Shared empty filter used whenever returnPropertiesFilter is blank, so no new array is
	// allocated per request.
	private static final String[] EMPTY_STRING_ARR = new String[0];

	private static final Logger LOGGER = LoggerFactory.getLogger(StaticFormProxyController.class);

	@ApiOperation(value = "根据所暴露的服务源，用动态代理的方式调用接口，该功能会使用缓存机制", notes = "该方法必须包含serviceName的值。model参数包含4部分：serviceName服务名(必传)，params是k-v结构的，customData也是k-v结构的，formData是表单数据。")
	@ApiImplicitParams({ @ApiImplicitParam(name = "model", value = "封装的传入参数（serviceName必传）", required = true),
			@ApiImplicitParam(name = "opUser", value = "操作者信息(不用传，自动识别)", required = false) })
	@RequestMapping(value = "/servicableMethodInvoke", method = RequestMethod.POST)
	public ResponseModel invoke(@RequestBody InputParamsModel model) {
		try {
			// Validate throws NullPointerException for a null model or name and
			// IllegalArgumentException for a blank name. The catch below receives these, so bad
			// input comes back through buildHttpResultForException.
			Validate.notNull(model, "未接收到任何数据，请检查!!");
			Validate.notBlank(model.getServiceName(), "服务源名称不能为空，请检查!!");
			ServicableMethodInfo entity = servicableMethodService.findDetailsByName(model.getServiceName());
			// Validate puts the service name into %s only when the lookup returned null.
			Validate.notNull(entity, "根据服务名%s，没有查询到服务的相关信息，请检查!!", model.getServiceName());
			Object result = null;
			Map<String, Object> params = new HashMap<String, Object>();
			// The model is stored under the fully qualified class name of InputParamsModel; it is
			// the only entry in the map passed to either invoke method.
			params.put(InputParamsModel.class.getName(), model);
			// String.valueOf turns a null scope into the text null. A missing scope therefore
			// takes the read path, as does any value whose string form is not exactly WRITE.
			if (StringUtils.equals(String.valueOf(entity.getUsedScope()), "WRITE")) {
				result = servicableMethodService.writeInvoke(params);
			} else {
				result = servicableMethodService.readInvoke(params);
			}

			if (result == null) {
				return buildHttpResult();
			}
			//最终的目的是构建返回数据结果，当结果属于Iterable的实现时，需要通过Iterable返回集合，否则返回对象实体数据
			if (Iterable.class.isAssignableFrom(result.getClass())) {
				// The cast gives the argument the static type Iterable, so Java's overload
				// resolution can pick an Iterable-typed buildHttpResultW, whereas the else branch
				// passes the static type Object.
				Iterable<?> iterable = (Iterable<?>) result;
				// The filter is split on commas without trimming: "id,name" gives {id, name},
				// while "id, name" gives "id" and " name" with a leading space.
				return buildHttpResultW(iterable, StringUtils.isBlank(entity.getReturnPropertiesFilter()) ? EMPTY_STRING_ARR : entity.getReturnPropertiesFilter().split(","));
			} else {
				return buildHttpResultW(result, StringUtils.isBlank(entity.getReturnPropertiesFilter()) ? EMPTY_STRING_ARR : entity.getReturnPropertiesFilter().split(","));
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
