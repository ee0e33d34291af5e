/*
 * Sends a request and holds the calling thread until the server's reply comes back, and resolves
 * method names given as text to reflective methods. parking builds a ParkingTarget for the request
 * id, passes it and the ParkingReady callback to NetworkContent.parking, and then reads the reply
 * stored in the target. The reply side calls unpark with the reply's request id to release that
 * thread. Both sides treat any code other than E0 as failure. validateMethod turns a
 * "class#name(types)" string into the one declared method whose parameter type names match
 * exactly.
 */
package com.torvevio.platform.tcc.client.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.client.network.NetworkContent;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.dto.ResponseCode;
import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 依赖netty所停靠服务业务抽象逻辑，提供停靠、停靠恢复以及相关的方法校验工作
 *
 */
public abstract class AbstractParkableService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractParkableService.class);

	/**
	 * 收到服务端的回执后，释放对应请求编号上停靠的线程
	 *
	 * @param response
	 */
	protected void unpark(NetworkResponse response) {
		// A null reply fails here with the Validate message and releases nothing.
		Validate.notNull(response, "错误的响应信息，请检查!!");
		String requestId = response.getRequestId();
		// A rejected reply still releases the waiting thread when it has a request id, so that
		// thread is not left parked, and the caller that delivered the reply then gets the
		// exception as well.
		if (response.getResponseCode() != ResponseCode.E0) {
			//这里进行停靠的释放，并不代表请求没有发送成功，而仅仅说明请求在服务端被拒绝执行
			if(!StringUtils.isBlank(requestId)) {
				NetworkContent.unpark(requestId, response);
			}
			throw new IllegalArgumentException(response.getErrorMsg());
		}
		//请求在服务端执行成功，释放停靠
		NetworkContent.unpark(requestId, response);
	}

	/**
	 * 针对当前Notify对象，进行请求的网络传输，然后同步阻塞线程，直至收到服务端的数据后，在object中获取停靠之后的返回数据值
	 *
	 * @param notify
	 * @param parkingReady
	 * @return
	 */
	protected NetworkResponse parking(Notify notify, NetworkContent.ParkingReady parkingReady) {
		//从内建notify对象中，得到请求编号
		String requestId = notify.getRequestId();
		//根据现有notify对象，创建相应的停靠实体对象
		NetworkContent.ParkingTarget parkingTarget = new NetworkContent.ParkingTarget(notify);
		//进行停靠,然后由parkingTarget对象接收后续的变化和状态信息
		NetworkContent.parking(requestId, parkingTarget, parkingReady);
		// Null means the target was released or returned without a reply being recorded, which is
		// treated as a failure.
		NetworkResponse response = parkingTarget.getResponse();
		if (response == null) {
			LOGGER.warn("//===== notify parking reqeust no response!!");
			throw new IllegalArgumentException("notify parking reqeust no response!!");
		}
		//进入后，说明已经返回
		ResponseCode code = response.getResponseCode();
		// The waiting side checks the code again, so a rejection reaches the original caller as an
		// IllegalArgumentException carrying the server's error text.
		if (code != ResponseCode.E0) {
			String errorMsg = response.getErrorMsg();
			throw new IllegalArgumentException(errorMsg);
		}
		//没有任何error相关信息，说明直接返回成功即可
		return response;
	}

	/**
	 * 针对创建指定类型的请求
	 *
	 * @param notify
	 * @param parkingReady
	 * @return
	 */
	protected <T> T parking(Notify notify, Class<T> dataClazz, NetworkContent.ParkingReady parkingReady) {
		NetworkResponse response = parking(notify, parkingReady);
		// The cast assumes the reply data is a fastjson JSONObject; any other type fails with
		// ClassCastException.
		JSONObject resultObject = (JSONObject) response.getResponseData();
		// Null or empty data gives null rather than an object, so callers must handle null.
		// findByUuid passes this through to mean "no such record".
		if (resultObject == null || resultObject.isEmpty()) {
			return null;
		}
		T result = null;
		try {
			result = JSON.toJavaObject(resultObject, dataClazz);
		} catch (RuntimeException e) {
			//转换失败，说明返回的resultObject对象或者相关存储的tcc内容存在问题
			LOGGER.error(e.getMessage(), e);
			// The exception is logged here and rethrown unchanged, so the caller still sees the
			// conversion failure.
			throw e;
		}
		return result;
	}

	/**
	 * 通过方法字符串，来限定校验的方法信息，进行确认
	 *
	 * @param method
	 * @param currentClassLoader
	 * @return
	 */
	protected Method validateMethod(String method, ClassLoader currentClassLoader) {
		// Expected form "pkg.Foo#bar(java.lang.String,int)", which splits at the '#' into the
		// class name and "bar(java.lang.String,int)".
		String[] methodValues = method.split("#");
		Validate.notNull(methodValues, "错误的method完整名称（类和方法名需要使用“#”进行分割），请检查!!");
		// Exactly one '#' is allowed. Text without one, or with two, splits into a different
		// number of parts and is rejected here.
		Validate.isTrue(methodValues.length == 2, "错误的method完整名称，请检查!!");
		String classFullName = methodValues[0];
		String methodFullName = methodValues[1];
		// For "bar(java.lang.String,int)" this gives the name "bar" and the parameters
		// "java.lang.String,int". For "run()" the parameter text is empty.
		String methodName = StringUtils.substringBefore(methodFullName, "(");
		String methodParams = StringUtils.substringBetween(methodFullName, "(", ")");
		Class<?> existClass = null;
		try {
			// Any ClassNotFoundException from the given loader is logged and rethrown as an
			// IllegalArgumentException.
			existClass = currentClassLoader.loadClass(classFullName);
		} catch (ClassNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage());
		}
		// getDeclaredMethods covers only methods declared on this class, private ones included. A
		// method that is only inherited is not found, and the check below then fails.
		Method[] declaredMethods = existClass.getDeclaredMethods();
		List<Method> possibleMethods = new ArrayList<>();
		// Every overload with the matching name is kept; parameter types decide between them
		// afterwards.
		for (Method itemMethod : declaredMethods) {
			String itemMethodName = itemMethod.getName();
			if (StringUtils.equals(methodName, itemMethodName)) {
				possibleMethods.add(itemMethod);
			}
		}
		Validate.isTrue(!possibleMethods.isEmpty(), "在指定的类中，没有发现名为%s的方法，请检查!!", methodName);
		Method parametersMatchingMethod = validateMethodParameters(possibleMethods, methodParams);
		// Null comes back when no overload's joined parameter types equal the text exactly, for
		// example when spaces follow the commas.
		Validate.notNull(parametersMatchingMethod, "未发现带有指定参数的method信息，请检查!!");
		return parametersMatchingMethod;
	}

	/**
	 * 校验发现的可能的方法，与指定参数的方法信息，是否匹配
	 *
	 * @param possibleMethods
	 * @param methodParams
	 * @return
	 */
	private Method validateMethodParameters(List<Method> possibleMethods, String methodParams) {
		// Each candidate's parameters are joined as Class.getTypeName() values (the aspect's form,
		// e.g. "java.lang.String[]") with commas and no spaces. A no-arg method yields "", which
		// matches "run()". A name without parentheses gives null params and never matches. Null is
		// returned when nothing matches.
		for (Method itemMethod : possibleMethods) {
			Parameter[] parameters = itemMethod.getParameters();
			String parameterContent = "";
			for (int index = 0; parameters != null && index < parameters.length; index++) {
				Parameter parameter = parameters[index];
				String typeName = parameter.getType().getTypeName();
				if (index == 0) {
					parameterContent = typeName;
				} else {
					// For (String, int) the text grows from "java.lang.String" to
					// "java.lang.String,int".
					parameterContent = StringUtils.join(new String[] { parameterContent, ",", typeName });
				}
			}
			// The first candidate whose text matches is returned. getDeclaredMethods gives no
			// fixed order.
			if (StringUtils.equals(parameterContent, methodParams)) {
				return itemMethod;
			}
		}
		return null;
	}
}
