package com.torvevio.platform.core.service.serviceable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.serviceable.dauth.ServicableDataAuthInfo;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;

import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Contract for per-service data permissions. Settings are stored and paged by service name and
 * auth code. Preset values are then resolved from a ServicableDataAuthInfo: horizontal analysis
 * maps each HorizontalAuth to a value, and vertical analysis yields a set of strings.
 */
public interface ServicableDataAuthService {
    /**
     * 功能描述：保存服务方法权限信息
     * 
     * @param servicableMethodInfo
     *            权限信息对象
     */
    public void create(ServicableMethodInfo servicableMethodInfo);

    /**
     * 功能描述：查询服务方法权限信息
     * 
     * @param pageable
     * @param servicableName
     *            服务名称
     * @param authCode
     *            权限编码
     * @return Page<JSONObject>
     */
    public Page<JSONObject> findByConditions(Pageable pageable, String servicableName, String authCode);

    /**
     * 功能描述：提取服务方法权限配置结构对象
     * 
     * @return ServicableDataAuthInfo
     */
    public ServicableDataAuthInfo fetchServicableDataAuthInfo();

    /**
     * 功能描述：根据方法名和code查询字段
     * 
     * @param servicableName
     * @param authCode
     * @return JSONArray
     */
    public JSONArray findFieldsByServicableNameAndAuthCode(String servicableName, String authCode);

    /**
     * 功能描述：分析横向预置值
     * 
     * @param dataAuthInfo
     * @return Map
     */
    public Map<ServicableDataAuthInfo.HorizontalAuth, Object> analysisPrefabricateHorizontal(ServicableDataAuthInfo dataAuthInfo);

    /**
     * 功能描述：分析纵向预置字段值
     * 
     * @param dataAuthInfo
     * @return Set
     */
    public Set<String> analysisPrefabricateVertical(ServicableDataAuthInfo dataAuthInfo);

}
