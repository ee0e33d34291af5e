package com.torvevio.platform.core.service.serviceable;

import java.util.Map;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 服务发布时操作接口
 */
public interface ServicableMethodService {

    /**
     * 根据构建好的服务发布对象，保存指定的基于服务的资源源
     * 
     * @param servicableMethodInfo
     *            源对象
     */
    public void create(ServicableMethodInfo servicableMethodInfo);

    /**
     * 根据应用的名字模糊匹配，分页查询资源方法相关的JSON对象
     * 
     * @param pageable
     *            分页对象
     * @param name
     *            资源名称
     * @param code
     *            资源唯一CODE
     * @param group
     *            资源所属分组
     * @param type
     *            资源类型
     * @param status
     *            资源状态
     * @param remark
     *            资源备注
     * @return JSONObject 资源方法相关分页后的JSON对象
     */
    public Page<JSONObject> findByConditions(Pageable pageable, String name, String code, String group, String type,
                                             String status, String remark);

    /**
     * 根据资源名称，和输入参数发起对这个方法的调用
     * 
     * @param name
     *            服务名
     * @param invokeParams
     *            输入参数
     * @return Object 输出参数
     * @throws InvokeProxyException
     *             调用异常
     */
    public Object invoke(String name, InvokeParams invokeParams) throws InvokeProxyException;

    /**
     * 根据资源名称，和输入参数发起对这个方法的调用
     * 
     * @param name
     *            服务名
     * @param methodName
     *            方法名
     * @param invokeParams
     *            输入参数
     * @return Object 输出参数
     * @throws InvokeProxyException
     *             调用异常
     */
    public Object invoke(String name, String methodName, InvokeParams invokeParams) throws InvokeProxyException;

    /**
     * 根据资源名称，和输入参数，调用这个方法
     * 
     * @param name
     *            资源名
     * @param args
     *            输入参数
     * @return Object 调用结果
     */
    public Object invoke(String name, Object[] args);

    /**
     * 根据服务发布的全局唯一服务名，获取服务发布明细对象
     * 
     * @param name
     *            全局唯一服务名
     * @return ServicableMethodInfo 服务发布明细对象
     */
    public ServicableMethodInfo findDetailsByName(String name);

    /**
     * 根据服务发布的全局唯一服务名，获取服务发布明细的JSON对象
     * 
     * @param name
     *            全局唯一服务名
     * @return JSONObject 服务发布明细的JSON对象
     */
    public JSONObject findDetailJsonByName(String name);

    /**
     * 以只读方式调用服务源：params中以InputParamsModel的类名保存前端传入的参数模型，
     * 其中serviceName为服务源名称，params为调用参数，formData为表单数据
     *
     * @param params 调用参数
     * @return Object 调用结果
     * @throws InvokeProxyException 调用异常
     */
    public Object readInvoke(Map<String, Object> params) throws InvokeProxyException;

    /**
     * 在一个事务中调用服务源，参数同readInvoke
     *
     * @param params 调用参数
     * @return Object 调用结果
     * @throws InvokeProxyException 调用异常
     */
    public Object writeInvoke(Map<String, Object> params) throws InvokeProxyException;
}
