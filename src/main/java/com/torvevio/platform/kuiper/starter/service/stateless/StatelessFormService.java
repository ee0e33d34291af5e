package com.torvevio.platform.kuiper.starter.service.stateless;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;

/**
 * @Description 无状态表单对外提供接口
 */
public interface StatelessFormService {

	/**
	 * 表单保存业务
	 * @param code
	 * @param cversion
	 * @param invokeParams
	 * @return Object
	 */
	Object create(String code, String cversion, InvokeParams invokeParams);
	
	/**
	 * 表单更新业务
	 * @param code
	 * @param cversion
	 * @param invokeParams
	 * @return Object
	 */
	Object update(String code, String cversion, InvokeParams invokeParams);
	/**
	 * 表单查询业务
	 * @param code
	 * @param cversion
	 * @param invokeParams
	 * @return
	 */
	Object findDetailsById(String code, String cversion, InvokeParams invokeParams);
	
	/**
	 * 根据模板业务和操作类型获取模板改类型下的服务信息
	 * @param code
	 * @param type
	 * @return ServicableMethodInfo
	 */
	ServicableMethodInfo getServicableMethodInfo(String code, String type);
	
	/**
	 * 使用服务信息进行业务具体操作
	 * @param servicableMethodInfo
	 * @param invokeParams 业务数据
	 * @return
	 */
	Object invoke(ServicableMethodInfo servicableMethodInfo, InvokeParams invokeParams);
}
