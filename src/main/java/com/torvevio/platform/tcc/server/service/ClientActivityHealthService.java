package com.torvevio.platform.tcc.server.service;

import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;

import java.util.Set;

/**
 * 客户端健康状态记录接口
 */
public interface ClientActivityHealthService {
    
    /**
     * 更新指定客户端的租约信息
     * 
     * @param serviceGroup
     *            服务分组
     * @param ip
     *            客户端ip
     * @param port
     *            客户端端口
     * @param data
     *            专属数据
     */
    void update(String serviceGroup, String ip, Integer port, Object data);

    /**
     * 获取指定ip和端口的客户端专属数据
     * 
     * @param ip
     *            客户端ip
     * @param port
     *            客户端端口
     * @return 专属数据
     */
    Object getDate(String ip, Integer port);

    /**
     * 根据指定的ip与端口，返回当前的健康信息
     * 
     * @param ip
     *            主机ip地址
     * @param port
     *            端口号
     * @return 客户端租约信息
     */
    ClientActivityHealth findByIpAndPort(String ip, Integer port);

    /**
     * 根据指定的服务组名称，从所有的客户端信息中分拣出指定同组服务内的所有内容
     * 
     * @param serviceGroup
     *            服务组名称
     * @return 所有的客户端列表
     */
    Set<ClientActivityHealth> findByServerGroup(String serviceGroup);

    /**
     * 查找所有客户端租约信息
     * 
     * @return 以set形式返回所有的客户端租约详细信息
     */
    Set<ClientActivityHealth> findAllClients();
}
