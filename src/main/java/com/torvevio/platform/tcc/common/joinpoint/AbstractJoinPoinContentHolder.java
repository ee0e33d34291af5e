/*
 * Routes incoming network requests and responses to annotated handler methods found by reflection.
 * init scans the classes a subclass supplies and indexes methods marked RequestMethod or
 * ResponseMethod by their uriPath into two static maps shared by every instance. It also starts
 * response and notify consumers on executors the subclass provides. Each resolve call validates
 * the message, finds the handler by the URI path and parses the query string. It then picks a
 * value mapping template for each method parameter to build the argument list, and hands a task
 * holding target, arguments and join point to the task executor. A resolve before init finds no
 * handler and fails validation.
 */
package com.torvevio.platform.tcc.common.joinpoint;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.NetworkRequest;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.dto.ResponseCode;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerParameter;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.annotation.RequestMethod;
import com.torvevio.platform.tcc.common.joinpoint.annotation.ResponseMethod;
import com.torvevio.platform.tcc.common.joinpoint.notify.NotifyMappingConsumer;
import com.torvevio.platform.tcc.common.joinpoint.template.ValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperType;
import com.google.common.collect.Lists;

import io.netty.channel.Channel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tcc 的抽象实现中关于联机交易数据的处理<br/>
 */
public abstract class AbstractJoinPoinContentHolder {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractJoinPoinContentHolder.class);

	/**
	 * 方法扫描注册初始化标识
	 */
	private static boolean inited = false;

	/**
	 * 存储为request方向的joinpoint扫描结果
	 */
	private static Map<String, JoinPointer> joinPointerRequestMapper = new HashMap<>();
	/**
	 * 存储为response方向的joinpoint扫描结果
	 */
	private static Map<String, JoinPointer> joinPointerResponseMapper = new HashMap<>();

	/**
	 * 扫描对应{@link RequestMethod}和{@link ResponseMethod}标注的方法<br/>
	 * 并将其中的相关信息解析后，存储在相关个{@link Map}对象当中<br/>
	 */
	public final void init() {
		// scanClasses runs outside the lock, and a null or empty result returns before inited is
		// set, so init can be called again later.
		Class<?>[] targetClasses = scanClasses();
		if (targetClasses == null || targetClasses.length == 0) {
			return;
		}
		// The lock is on the class because the flag and both maps are static: instances of
		// different subclasses share one registry, and only the first init passes the check below.
		synchronized (AbstractJoinPoinContentHolder.class) {
			// A second call throws IllegalArgumentException from Validate.isTrue instead of
			// rescanning.
			Validate.isTrue(!inited, "joinpoint-method不能被重复初始化，请检查处理过程!!");
			try {
				// Request methods are registered before response methods. A duplicate uriPath
				// within one direction aborts init, but the same path may appear once in each map.
				initProcess(targetClasses, RequestMethod.class, joinPointerRequestMapper);
				if (!joinPointerRequestMapper.isEmpty()) {
					LOGGER.info("......joinpoint request method扫描完成，扫描到" + joinPointerRequestMapper.size() + "个joinpoint request method方法");
				} else {
					LOGGER.warn("......joinpoint扫描完成，但是未发现任何joinpoint request method方法配置，请检查配置项！！");
				}
				initProcess(targetClasses, ResponseMethod.class, joinPointerResponseMapper);
				if (!joinPointerResponseMapper.isEmpty()) {
					LOGGER.info("......joinpoint response method扫描完成，扫描到" + joinPointerResponseMapper.size() + "个joinpoint response method方法");
				} else {
					LOGGER.warn("......joinpoint扫描完成，但是未发现任何joinpoint response method方法配置，请检查配置项！！");
				}

				// 初始化
				initResponseConsumerExecutor();
				// A null notify executor means no notify consumers are started at all;
				// initNotifyMappingExecutor fetches the executor again itself.
				if (getNotifyMappingExecutor() != null) {
					initNotifyMappingExecutor();
				}
			} finally {
				// The flag is set even when scanning or consumer startup threw, so a failed init
				// cannot be retried and the maps may stay partly filled.
				inited = true;
			}
		}
	}

	/**
	 * 方法的初始化部分
	 * 
	 * @param targetClasses
	 *            目标类数组
	 * @param methodAnnotationClass
	 *            目标注解
	 * @param joinPointerMapper
	 *            joinPointer Map
	 */
	private void initProcess(Class<?>[] targetClasses, Class<? extends Annotation> methodAnnotationClass,
			Map<String, JoinPointer> joinPointerMapper) {
		for (Class<?> targetClass : targetClasses) {
			// getDeclaredMethods returns only the class's own methods, private ones included, so a
			// handler declared in a superclass is found only if that superclass is itself in
			// targetClasses.
			Method[] declaredMethods = targetClass.getDeclaredMethods();
			for (int index = 0; declaredMethods != null && index < declaredMethods.length; index++) {
				Method declaredMethod = declaredMethods[index];
				if (declaredMethod.isAnnotationPresent(methodAnnotationClass)) {
					initProcessForeach(targetClass, declaredMethod, methodAnnotationClass, joinPointerMapper);
				}
			}
		}
	}

	/**
	 * 方法初始化的遍历方法
	 * 
	 * @param targetClass
	 *            目标类对象
	 * @param declaredMethod
	 *            当前扫描到的需要初始化的方法
	 * @param methodAnnotationClass
	 *            目标注解类（针对request方向和response方向采用不同的注解方式）
	 * @param joinPointerMapper
	 *            joinPointer Map
	 */
	private void initProcessForeach(Class<?> targetClass, Method declaredMethod,
			Class<? extends Annotation> methodAnnotationClass, Map<String, JoinPointer> joinPointerMapper) {
		JoinPointer joinPointer = new JoinPointer();
		joinPointer.setJoinPointClass(targetClass);
		joinPointer.setJoinPointMethod(declaredMethod);

		String uriPath = null;
		Annotation methodAnnotation = declaredMethod.getAnnotation(methodAnnotationClass);
		// Any annotation class other than RequestMethod is cast to ResponseMethod, so only these
		// two annotation types can be passed in.
		if (methodAnnotationClass == RequestMethod.class) {
			uriPath = ((RequestMethod) methodAnnotation).uriPath();
		} else {
			uriPath = ((ResponseMethod) methodAnnotation).uriPath();
		}
		Validate.notBlank(uriPath, "初始化joinpoint-method时发现参数设定问题(uriPath未设定)：%s-%s", targetClass.getName(), declaredMethod.getName());
		try {
			// The URI is built only to check syntax: "/order/create" passes, while "/a b" fails on
			// the space and becomes an IllegalArgumentException.
			new URI(uriPath);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(String.format("初始化joinpoint-method时发现参数设定问题(uriPath设定错误)：%s-%s", targetClass.getName(), declaredMethod.getName()));
		}

		// The key is the raw uriPath string, but resolve looks up by uri.getPath(), so only a key
		// equal to a request's path part, with no scheme or query, can ever be reached.
		Validate.isTrue(joinPointerMapper.get(uriPath) == null, "初始化joinpoint-method时发现参数设定问题(uriPath设定重复错误)：%s-%s", targetClass.getName(),
				declaredMethod.getName());
		joinPointer.setUriPath(uriPath);

		joinPointerMapper.put(uriPath, joinPointer);
	}

	/**
	 * 响应消费者初始化
	 */
	private void initResponseConsumerExecutor() {
		ExecutorService responseConsumerExecutor = getResponseConsumerExecutor();
		Validate.notNull(responseConsumerExecutor, "请正确实现getResponseConsumerExecutor方法，不能返回null!!");
		// Five separate JoinPointerResponseConsumer instances are submitted to the same executor;
		// a null executor fails init first.
		for (int index = 0; index < 5; index++) {
			JoinPointerResponseConsumer consumer = new JoinPointerResponseConsumer();
			responseConsumerExecutor.execute(consumer);
		}
	}

	/**
	 * 映射消费者初始化
	 */
	private void initNotifyMappingExecutor() {
		ExecutorService notifyMappingExecutor = getNotifyMappingExecutor();
		Validate.notNull(notifyMappingExecutor, "请正确实现getNotifyMappingExecutor方法，不能返回null!!");
		NotifyMappingConsumer currentConsumer = null;
		for (int index = 0; index < 5; index++) {
			NotifyMappingConsumer consumer = newNotifyMappingConsumer();
			// Only the previous consumer is compared, so this catches a hook that always returns
			// one shared object but not a repeat separated by a different one.
			Validate.isTrue(currentConsumer == null || currentConsumer != consumer, "请正确实现newNotifyMappingConsumer方法，该方法每次返回的notify通知信息消费者对象都应该是不同的对象!!");
			currentConsumer = consumer;
			notifyMappingExecutor.execute(consumer);
		}
	}

	/**
	 * 对于网络{@link Channel}中传入的请求的处理方式
	 * 
	 * @param networkRequest
	 *            网络请求对象
	 * @param clientChannel
	 *            客户端使用的通道
	 */
	public void resolve(NetworkRequest networkRequest, Channel clientChannel) {
		// In the request direction, every failure before submission becomes an E500
		// JoinPointerResponse queued on ResponseConsumerQueue, and the method returns normally;
		// only an exception thrown by execute at the end reaches the caller.
		URI uri = null;
		try {
			uri = checkRequest(networkRequest, clientChannel);
		} catch (RuntimeException e) {
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}

		Object data = networkRequest.getData();
		JSONObject jsonData = null;
		if (data != null) {
			// The cast cannot fail because checkRequest already required the data to be a
			// JSONObject.
			jsonData = (JSONObject) data;
		}

		String path = uri.getPath();
		String query = uri.getRawQuery();
		// joinPointer is not null here because checkRequest looked up the same path and threw
		// otherwise.
		JoinPointer joinPointer = joinPointerRequestMapper.get(path);
		Class<?> currentJoinPointClass = joinPointer.getJoinPointClass();
		Method currentMethod = joinPointer.getJoinPointMethod();
		Parameter[] parameters = currentMethod.getParameters();

		// The empty default map makes every later lookup return null when the query is blank.
		Map<String, List<String>> requestParamMapping = new HashMap<>();
		try {
			if (!StringUtils.isBlank(query)) {
				requestParamMapping = analysisQuery(query);
			}
		} catch (RuntimeException e) {
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}

		List<MethodParamInfo> methodParamInfos = null;
		try {
			if (parameters != null && parameters.length > 0) {
				List<ValueMappingTemplate> mappingTemplates = getRegisteredMappingTemplates();
				methodParamInfos = analysisJoinPoint(currentJoinPointClass, currentMethod, parameters, mappingTemplates);
			}
		} catch (RuntimeException e) {
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}

		List<Object> parameterValues = Lists.newArrayList();
		try {
			// methodParamInfos stays null for a method without parameters, which yields an empty
			// argument list.
			for (int index = 0; methodParamInfos != null && index < methodParamInfos.size(); index++) {
				MethodParamInfo methodParamInfo = methodParamInfos.get(index);
				ValueMappingTemplate mappingTemplate = methodParamInfo.getMappingTemplate();
				Validate.notNull(mappingTemplate, "错误的值映射模板（null）, 请检查!!");
				String parameterName = methodParamInfo.getParameterName();
				List<String> requestQuery = null;
				if (!StringUtils.isBlank(parameterName)) {
					requestQuery = requestParamMapping.get(parameterName);
				}
				// A fresh mapper per parameter exposes the client channel and the original request
				// to the template.
				UpperDataMaper upperDataMaper = new UpperDataMaper();
				upperDataMaper.addMapper(UpperType.CHANNEL, clientChannel);
				upperDataMaper.addMapper(UpperType.REQUEST, networkRequest);
				// requestQuery holds every value collected for the parameter's name, e.g.
				// "?ids=1&ids=2" with name "ids" gives ["1","2"]; it is null when the parameter
				// has no name or the name is absent.
				Object result = mappingTemplate.mapping(currentJoinPointClass, currentMethod, parameters[index], index, parameterName, requestQuery, jsonData, upperDataMaper);
				// index always equals the current list size, so this appends and keeps the
				// arguments in declaration order.
				parameterValues.add(index, result);
			}
		} catch (RuntimeException e) {
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}

		ExecutorService requestTaskExecutor = null;
		JoinPointerRequestTask task = null;
		try {
			Object target = getTarget(joinPointer);
			Validate.notNull(target, "未找到连接点调用目标，请检查!!");
			task = newRequestTask();
			Validate.notNull(task, "请正确实现newRequestTask方法，该方法返回的任务对象不能为null");
			Object existTarget = task.getTarget();
			// A task whose target is already set is rejected as not being a fresh instance from
			// newRequestTask.
			Validate.isTrue(existTarget == null, "经验证，JoinPointerRequestTask不是一个全新的实例，请正确实现newRequestTask方法");

			task.setNetworkChannel(clientChannel);
			task.setNetworkRequest(networkRequest);
			task.setParameterValues(parameterValues);
			task.setTarget(target);
			task.setJoinPointer(joinPointer);

			requestTaskExecutor = getJoinPointerTaskExecutor();
			Validate.notNull(requestTaskExecutor, "请正确实现getJoinPointerTaskExecutor方法");
		} catch (RuntimeException e) {
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}

		// execute sits outside the try, so a rejection by the executor propagates to the caller
		// instead of producing an E500 response.
		requestTaskExecutor.execute(task);
	}

	/**
	 * 进行网络请求对象的验证检查
	 * 
	 * @param networkRequest
	 *            网络请求对象
	 * @param clientChannel
	 *            客户端使用的通道
	 * @return 解析出的请求uri
	 */
	private URI checkRequest(NetworkRequest networkRequest, Channel clientChannel) {
		// The checks run in this order, and the first failing check's message becomes the E500
		// response built in resolve.
		Validate.notNull(networkRequest, "网络请求信息必须传入，请检查!!");
		Validate.notNull(clientChannel, "网络通道信息必须传入，请检查!!");
		Object data = networkRequest.getData();
		String requestId = networkRequest.getRequestId();
		String requestUri = networkRequest.getRequestUri();
		if (data != null) {
			Validate.isTrue(data instanceof JSONObject, "请求数据项只能是json结构的表达方式");
		}
		Validate.notBlank(requestId, "请求信息的id必须传入，请检查!!");
		Validate.notBlank(requestUri, "调用时uri信息必须传入");

		URI uri = null;
		try {
			uri = new URI(requestUri);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("uri解析错误，请检查!!");
		}
		String path = uri.getPath();
		JoinPointer joinPointer = joinPointerRequestMapper.get(path);
		Validate.notNull(joinPointer, "给定的uri未找到指定的连接点设定%s[%s]，请检查!!", uri, path);
		Method currentMethod = joinPointer.getJoinPointMethod();
		Parameter[] parameters = currentMethod.getParameters();
		if (parameters != null && parameters.length > 0) {
			// At most one parameter may carry neither JoinPointerParameter nor
			// JoinPointerUpperData; a method with two such parameters is rejected.
			long noAnnotationCount = Arrays.stream(parameters).filter(parameter -> parameter.getAnnotation(JoinPointerParameter.class) == null && parameter.getAnnotation(JoinPointerUpperData.class) == null)
					.count();
			Validate.isTrue(noAnnotationCount <= 1, String.format("在进行参数解析时，发现至少两个即没有标注JoinPointerParameter注解的也没有标注JoinPointerUpperData注解的入参%s[%s]，请检查!!", uri, path));
			// 接下来检查，所有的入参是否有多维数组
			long multidimensionalCount = Arrays.stream(parameters).filter(parameter -> parameter.getType().getName().indexOf("[[") != -1).count();
			Validate.isTrue(multidimensionalCount == 0, "在进行参数解析时，发现方法参数%s是多维数组，目前连接点方法不支持%s[%s]",
					Arrays.stream(parameters).filter(parameter -> parameter.getType().getName().indexOf("[[") != -1).map(Parameter::getName).findFirst().orElse(""), uri, path);
		}
		return uri;
	}

	/**
	 * 对于网络中传入的响应的处理方式
	 * 
	 * @param networkResponse
	 *            网络响应对象
	 */
	public void resolve(NetworkResponse networkResponse) {
		// Unlike the request direction, failures here are logged and rethrown to the caller rather
		// than answered on a channel.
		URI uri = null;
		try {
			uri = checkResponse(networkResponse);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
		// A null uri means the response carries no responseUri; it has been validated, but no
		// handler is invoked.
		if (uri == null) {
			return;
		}

		Object data = networkResponse.getResponseData();
		JSONObject jsonData = null;
		if (data != null) {
			jsonData = (JSONObject) data;
		}

		String path = uri.getPath();
		String query = uri.getRawQuery();
		// joinPointer is not null because checkResponse resolved the same path or threw.
		JoinPointer joinPointer = joinPointerResponseMapper.get(path);
		Class<?> currentJoinPointClass = joinPointer.getJoinPointClass();
		Method currentMethod = joinPointer.getJoinPointMethod();
		Parameter[] parameters = currentMethod.getParameters();

		Map<String, List<String>> responseParamMapping = new HashMap<>();
		try {
			if (!StringUtils.isBlank(query)) {
				responseParamMapping = analysisQuery(query);
			}
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}

		List<MethodParamInfo> methodParamInfos = null;
		try {
			if (parameters != null && parameters.length > 0) {
				List<ValueMappingTemplate> mappingTemplates = getRegisteredMappingTemplates();
				methodParamInfos = analysisJoinPoint(currentJoinPointClass, currentMethod, parameters, mappingTemplates);
			}
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}

		// resolveValueHandle logs and rethrows any mapping failure, matching the other steps of
		// this direction.
		List<Object> parameterValues = resolveValueHandle(methodParamInfos, responseParamMapping, networkResponse, currentJoinPointClass, currentMethod, parameters, jsonData);

		ExecutorService joinPointerTaskExecutor = null;
		JoinPointerResponseTask task = null;
		try {
			Object target = getTarget(joinPointer);
			Validate.notNull(target, "未找到连接点调用目标，请检查!!");

			task = newResponseTask();
			Validate.notNull(task, "请正确实现newRequestTask方法，该方法返回的任务对象不能为null");
			Object existTarget = task.getTarget();
			Validate.isTrue(existTarget == null, "经验证，JoinPointerRequestTask不是一个全新的实例，请正确实现newRequestTask方法");

			// No channel is set on the response task; a channel reaches the method only through
			// the mapper, and only when the response is a JoinPointerResponse.
			task.setNetworkResponse(networkResponse);
			task.setParameterValues(parameterValues);
			task.setTarget(target);
			task.setJoinPointer(joinPointer);

			joinPointerTaskExecutor = getJoinPointerTaskExecutor();
			Validate.notNull(joinPointerTaskExecutor, "请正确实现getJoinPointerTaskExecutor方法");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}

		joinPointerTaskExecutor.execute(task);
	}

	/**
	 * 解析出对应参数
	 * 
	 * @param methodParamInfos
	 *            参数信息
	 * @param responseParamMapping
	 *            mapping信息
	 * @param networkResponse
	 *            NetworkResponse
	 * @param currentJoinPointClass
	 *            JoinPointClass
	 * @param currentMethod
	 *            当前调用方法
	 * @param parameters
	 *            当前参数信息
	 * @param jsonData
	 *            当前json数据
	 * @return 返回参数信息
	 */
	private List<Object> resolveValueHandle(List<MethodParamInfo> methodParamInfos, Map<String, List<String>> responseParamMapping, NetworkResponse networkResponse, Class<?> currentJoinPointClass,
			Method currentMethod, Parameter[] parameters, JSONObject jsonData) {
		List<Object> parameterValues = Lists.newArrayList();
		try {
			for (int index = 0; methodParamInfos != null && index < methodParamInfos.size(); index++) {
				MethodParamInfo methodParamInfo = methodParamInfos.get(index);
				ValueMappingTemplate mappingTemplate = methodParamInfo.getMappingTemplate();
				Validate.notNull(mappingTemplate, "错误的值映射模板（null）, 请检查!!");
				String parameterName = methodParamInfo.getParameterName();
				List<String> responseQuery = null;
				if (!StringUtils.isBlank(parameterName)) {
					responseQuery = responseParamMapping.get(parameterName);
				}
				UpperDataMaper upperDataMaper = new UpperDataMaper();
				// A plain NetworkResponse gives a mapper without a CHANNEL entry, so templates see
				// only the RESPONSE entry.
				if (networkResponse instanceof JoinPointerResponse) {
					upperDataMaper.addMapper(UpperType.CHANNEL, ((JoinPointerResponse) networkResponse).getNetworkChannel());
				}
				upperDataMaper.addMapper(UpperType.RESPONSE, networkResponse);
				Object result = mappingTemplate.mapping(currentJoinPointClass, currentMethod, parameters[index], index, parameterName, responseQuery, jsonData, upperDataMaper);
				parameterValues.add(index, result);
			}
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
		return parameterValues;
	}

	/**
	 * 进行网络响应对象的验证检查
	 * 
	 * @param networkResponse
	 *            网络响应对象
	 * @return 解析出的响应uri，未设定响应uri时返回null
	 */
	private URI checkResponse(NetworkResponse networkResponse) {
		Validate.notNull(networkResponse, "网络响应信息必须传入，请检查!!");
		Object data = networkResponse.getResponseData();
		String requestId = networkResponse.getRequestId();
		String responseId = networkResponse.getResponseId();
		ResponseCode responseCode = networkResponse.getResponseCode();
		String responseUri = networkResponse.getResponseUri();
		if (data != null) {
			Validate.isTrue(data instanceof JSONObject, "响应数据项只能是json结构的表达方式");
		}
		// The ids and the code are required even for responses without a URI, so a blank-URI
		// response missing its requestId still throws.
		Validate.notBlank(requestId, "响应中的请求信息的id必须传入，请检查!!");
		Validate.notBlank(responseId, "响应中的响应 id必须传入，请检查!!");
		Validate.notNull(responseCode, "响应信息编号必须传入，请检查!!");
		URI uri = null;
		if (StringUtils.isNotBlank(responseUri)) {
			try {
				uri = new URI(responseUri);
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException("uri解析错误，请检查!!");
			}
			String path = uri.getPath();
			JoinPointer joinPointer = joinPointerResponseMapper.get(path);
			Validate.notNull(joinPointer, "给定的uri未找到指定的连接点设定%s[%s]，请检查!!", uri, path);
			Method currentMethod = joinPointer.getJoinPointMethod();
			Parameter[] parameters = currentMethod.getParameters();
			if (parameters != null && parameters.length > 0) {
				long noAnnotationCount = Arrays.stream(parameters).filter(parameter -> parameter.getAnnotation(JoinPointerParameter.class) == null && parameter.getAnnotation(JoinPointerUpperData.class) == null)
						.count();
				Validate.isTrue(noAnnotationCount <= 1, String.format("在进行参数解析时，发现至少两个即没有标注JoinPointerParameter注解的也没有标注JoinPointerUpperData注解的入参%s[%s]，请检查!!", uri, path));
				// 接下来检查，所有的入参是否有多维数组
				long multidimensionalCount = Arrays.stream(parameters).filter(parameter -> parameter.getType().getName().indexOf("[[") != -1).count();
				Validate.isTrue(multidimensionalCount == 0, "在进行参数解析时，发现方法参数%s是多维数组，目前连接点方法不支持%s[%s]",
						Arrays.stream(parameters).filter(parameter -> parameter.getType().getName().indexOf("[[") != -1).map(Parameter::getName).findFirst().orElse(""), uri, path);
			}
		} else {
			// null tells resolve to stop without looking up a handler.
			return null;
		}
		return uri;
	}

	/**
	 * 分析联机交易的连接点方法
	 * 
	 * @param currentJoinPointClass
	 *            当前连接点类
	 * @param currentMethod
	 *            当前连接点方法对象
	 * @param parameters
	 *            当前连接点方法的参数数组
	 * @param mappingTemplates
	 *            当前注册的参数映射模板对象
	 * @return 返回针对当前连接点方法的参数分析结果
	 */
	private List<MethodParamInfo> analysisJoinPoint(Class<?> currentJoinPointClass, Method currentMethod, Parameter[] parameters, List<ValueMappingTemplate> mappingTemplates) {
		List<MethodParamInfo> methodParamInfos = new ArrayList<>(16);
		for (int index = 0; parameters != null && index < parameters.length; index++) {
			Parameter parameter = parameters[index];
			Class<?> parameterType = parameter.getType();
			String parameterTypeName = parameterType.getName();
			MethodParamInfo methodParamInfo = new MethodParamInfo();

			ValueMappingTemplate currentMappingTemplate = null;
			// Templates are tried in list order and the first match wins. A null or empty list
			// fails at the check below for any method that has parameters.
			if (mappingTemplates != null && !mappingTemplates.isEmpty()) {
				for (ValueMappingTemplate valueMappingTemplate : mappingTemplates) {
					if (valueMappingTemplate.match(currentJoinPointClass, currentMethod, parameter, index)) {
						currentMappingTemplate = valueMappingTemplate;
						break;
					}
				}
			}
			Validate.notNull(currentMappingTemplate, "在解析连接点方法时，发现不支持的参数类型%s，请检查!!", parameterTypeName);

			// 尝试获得param
			JoinPointerParameter joinPointerParameter = parameter.getAnnotation(JoinPointerParameter.class);
			// A parameter without JoinPointerParameter keeps a null name and later receives no
			// query values.
			if (joinPointerParameter != null) {
				String parameterName = joinPointerParameter.name();
				methodParamInfo.setParameterName(parameterName);
			}
			methodParamInfo.setMappingTemplate(currentMappingTemplate);
			methodParamInfos.add(methodParamInfo);
		}
		return methodParamInfos;
	}

	/**
	 * 对于传入参数query字符串的处理
	 * 
	 * @param query
	 *            query字符串
	 * @return 返回处理结果
	 */
	private Map<String, List<String>> analysisQuery(String query) {
		// Example: "a=1&a=2&b" gives {a=[1, 2], b=[""]}; keys keep first-appearance order and
		// repeated keys collect all values. The raw query is split first and each value is then
		// URL-decoded once, so encoded '&' or '=' inside a value survive.
		String[] params = query.split("&");
		Map<String, List<String>> paramMapping = new LinkedHashMap<>();
		for (int index = 0; params != null && index < params.length; index++) {
			String param = params[index];
			// split drops trailing empty strings: "a=" gives ["a"], so the value is "". "a=1=2"
			// gives three parts and is rejected. "=1" gives ["","1"] and fails the blank-name
			// check, as does the empty segment from "a&&b". The key itself is never URL-decoded.
			String[] keyAndValue = param.split("=");
			Validate.notNull(keyAndValue, "分析query时，发现错误的参数传递形式%s");
			Validate.isTrue(keyAndValue.length <= 2, "分析query时，发现错误的参数传递形式%s", query);
			String name = keyAndValue[0];
			// URLDecoder turns '+' into a space and throws IllegalArgumentException on a bad
			// escape such as "%zz", which the callers turn into an E500 response or rethrow.
			String value = keyAndValue.length == 1 ? "" : URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8);
			Validate.notBlank(name, "分析query时，发现错误的参数传递形式(没有key值)%s", query);
			List<String> values = paramMapping.get(name);
			if (values == null) {
				values = new ArrayList<>(16);
				paramMapping.put(name, values);
			}
			values.add(value);
		}
		return paramMapping;
	}

	/**
	 * Supplies the classes to scan for handler methods; returning null or an empty array makes
	 * init return without registering anything.
	 */
	protected abstract Class<?>[] scanClasses();

	/**
	 * Called on every resolve to obtain the object the handler method is invoked on; returning
	 * null fails that call.
	 */
	protected abstract Object getTarget(JoinPointer joinPointer);

	/**
	 * Called on every resolve of a method with parameters; list order decides which matching
	 * template is used.
	 */
	protected abstract List<ValueMappingTemplate> getRegisteredMappingTemplates();

	/**
	 * Shared by both directions; each resolve that gets this far submits exactly one task to it.
	 */
	protected abstract ExecutorService getJoinPointerTaskExecutor();

	/**
	 * Must not be null; it receives five response consumers during init.
	 */
	protected abstract ExecutorService getResponseConsumerExecutor();

	/**
	 * Returning null skips starting notify consumers; a non-null executor receives five of them.
	 */
	protected abstract ExecutorService getNotifyMappingExecutor();

	/**
	 * Must return a new task whose target is still null on every call, or resolve reports an
	 * error.
	 */
	protected abstract JoinPointerRequestTask newRequestTask();

	/**
	 * Same freshness rule as newRequestTask, checked in the response direction.
	 */
	protected abstract JoinPointerResponseTask newResponseTask();

	/**
	 * Called five times during init; consecutive calls must return different objects.
	 */
	protected abstract NotifyMappingConsumer newNotifyMappingConsumer();

	/**
	 * 方法参数信息
	 */
	private static class MethodParamInfo {
		/**
		 * Query parameter name from JoinPointerParameter; null when the parameter lacks that
		 * annotation.
		 */
		private String parameterName;
		/**
		 * Template chosen by analysisJoinPoint for the parameter at the same index.
		 */
		private ValueMappingTemplate mappingTemplate;

		public String getParameterName() {
			return parameterName;
		}

		public void setParameterName(String parameterName) {
			this.parameterName = parameterName;
		}

		public ValueMappingTemplate getMappingTemplate() {
			return mappingTemplate;
		}

		public void setMappingTemplate(ValueMappingTemplate mappingTemplate) {
			this.mappingTemplate = mappingTemplate;
		}
	}
}
