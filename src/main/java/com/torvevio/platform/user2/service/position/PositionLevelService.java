package com.torvevio.platform.user2.service.position;

import com.torvevio.platform.user2.entity.PositionLevelEntity;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
* <p>
* 岗位级别Service
* </p>
*
*/
public interface PositionLevelService {

    /**
     * 创建一个全新的岗位级别
     *
     * @param positionLevel 岗位级别对象
     * @return 返回创建完成后的岗位级别对象
     */
    PositionLevelEntity create(PositionLevelEntity positionLevel);

    /**
     * 更新一个岗位级别
     *
     * @param positionLevel 岗位级别对象
     * @return 返回更新完成后的岗位级别对象
     */
    PositionLevelEntity update(PositionLevelEntity positionLevel);

    /**
     * 停用一些岗位级别
     *
     * @param ids 需要被停用的岗位级别的ID
     */
    void disableByIds(String[] ids);

    /**
     * 启用一些岗位级别
     *
     * @param ids 需要被启用的岗位级别的ID
     */
    void enableByIds(String[] ids);

    /**
     * 根据给定的参数信息进行查询
     *
     * @param conditions 查询条件数据封装对象
     * @param pageable   分页参数
     * @return 返回分页结果
     */
    Page<PositionLevelEntity> findByConditions(Map<String, Object> conditions, Pageable pageable);

    /**
     * 根据唯一标识查询对应的岗位级别
     *
     * @param code 岗位级别的唯一标识
     * @return 对应的岗位级别对象
     */
    PositionLevelEntity findByCode(String code);

    /**
     * 根据ID查询对应的岗位级别
     *
     * @param id 岗位级别的ID
     * @return 返回对应的岗位级别对象
     */
    PositionLevelEntity findById(String id);

    /**
     * 删除一些岗位级别
     *
     * @param ids 需要被删除的岗位级别的ID
     */
    void deleteByIds(String[] ids);

    /**
     * 查询所有的岗位级别并返回
     *
     * @return 返回所有的岗位级别的数据
     */
    List<PositionLevelEntity> findAll();
}
