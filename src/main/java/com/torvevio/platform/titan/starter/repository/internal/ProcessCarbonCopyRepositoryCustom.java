package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.titan.starter.entity.ProcessCarbonCopyEntity;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 抄送记录Repository接口拓展类
 *
 */
@Repository("ProcessCarbonCopyRepositoryCustom")
public interface ProcessCarbonCopyRepositoryCustom {
    /**
     * 根据条件查询符合条件的抄送记录列表
     *
     * @param pageable
     *            分页对象
     * @param carbonCopy
     *            条件对象
     * @param user
     *            当前登陆的用户
     * @param appName
     *
     * @return 符合条件的抄送记录列表
     */
    public Page<ProcessCarbonCopyEntity> findMyByConditions(Pageable pageable, ProcessCarbonCopyEntity carbonCopy, UserVo user, String appName);
}
