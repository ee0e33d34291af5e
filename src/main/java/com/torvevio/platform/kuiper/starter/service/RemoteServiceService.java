package com.torvevio.platform.kuiper.starter.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.core.entity.RemoteServiceEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 服务集成实体服务接口
 *
 */
public interface RemoteServiceService {

    /**
     * 验证服务的正确性
     *
     * @param id            待验证的服务编号
     * @param requestData   业务数据
     */
    public JSON valid(String id, String requestData);

    /**
     * 调用远方静态方法、获取、解析返回结果
     *
     * @param id               静态方法id
     * @param requestData      业务数据
     * @return 处理结果
     */
    public JSON execute(String id, String requestData);

    /**
     * 创建远方主机服务对应实体
     *
     * @param id               远方主机服务对应实体ID
     * @param alias            服务别名
     * @return   远方主机服务对应实体持久化完成后，对应的JPA实体对象
     */
    public RemoteServiceEntity create(String id, String alias);

    /**
     * 编辑远方主机服务对应实体
     *
     * @param id               编辑远方主机服务对应实体ID
     * @param requestData      编辑请求数据
     * @return    返回服务集成实体持久化对象编辑结果
     */
    public RemoteServiceEntity update(String id, String requestData);

    /**
     * 注销远方主机服务对应实体
     *
     * @param id               注销远方主机服务对应实体ID
     * @return   返回远方主机服务对应实体持久化完成后，对应的JPA实体对象。
     */
    public RemoteServiceEntity disable(String id);

    /**
     * 分页条件查询远方主机服务对应实体
     *
     * @param remoteServiceType           服务类型
     * @param addressCode                 服务地址编号
     * @param addressAlias                服务地址别名
     * @param requestMethod               请求方式
     * @param pageable                    分页条件
     * @return                            返回符合条件的远方主机服务对应实体
     */
    public Page<RemoteServiceEntity> queryPage(Integer remoteServiceType,String addressCode,String addressAlias, String requestMethod, Pageable pageable);

    /**
     * 导入excel模板
     *
     * @param id               导入模板excel名称
     * @return                 返回远方主机服务对应实体对象JSON格式
     */
    public JSONArray importTemplate(String id);

    /**
     * 根据ID查询实体返回字符串(远方主机服务对应实体对象JSON格式)
     *
     * @param id               远方主机服务对应实体ID
     * @return                 返回远方主机服务对应实体对象JSON格式
     */
    public JSON getJsonById(String id);

    /**
     * 导入json格式文件
     *
     * @param id               导入模板json名称
     * @return   返回远方主机服务对应实体对象JSON格式
     */
    public JSONArray importJson(String id);

    /**
     * 根据ID查询实体返回字符串(远方主机服务对应实体对象JSON格式)
     *
     * @param code               远方主机服务对应实体ID
     * @return   返回远方主机服务对应实体对象JSON格式
     */
    public String findJsonById(String code);
}
