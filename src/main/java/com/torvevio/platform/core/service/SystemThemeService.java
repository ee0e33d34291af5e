package com.torvevio.platform.core.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.entity.SystemThemeEntity;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;

import java.security.Principal;

import org.springframework.web.multipart.MultipartFile;

/**
 *
 * 系统主题
 */

public interface SystemThemeService {
    /**
     * 上传logo
     *
     * @param logo logo
     * @param userData 当前用户信息
     * @return 图片路径：设置、用户信息显示
     */
    public OrdinaryFileVo uploadLogo(MultipartFile logo, Principal userData);

    /**
     * 保存对象
     *
     * @param systemThemeData  JSON数据
     * @param user 当前用户信息
     * @return SystemTheme
     */
    public SystemThemeEntity save(JSONObject systemThemeData, Principal user);

    /**
     * 使用外观编码查询整张
     * @return 整张表信息
     */
    public JSONObject findTheme();

    /**
     * 导出
     *
     */
    public byte[] export();

    /**
     * 导入
     * @param userData 当前用户信息
     * @param multipartFile 文件实体
     */
    public SystemThemeEntity importTheme(Principal userData, MultipartFile multipartFile);
}
