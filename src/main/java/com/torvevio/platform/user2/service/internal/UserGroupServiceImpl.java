/*
 * Registers the Spring service bean for UserGroupService. Every method that returns a value
 * returns null, and the void bind methods return without acting, so no repository or other service
 * is touched.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.user2.entity.UserGroupEntity;
import com.torvevio.platform.user2.service.userGroup.UserGroupService;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class UserGroupServiceImpl implements UserGroupService {
    @Override
    public UserGroupEntity create(UserGroupEntity userGroup) {
        return null;
    }

    @Override
    public UserGroupEntity update(UserGroupEntity userGroup) {
        return null;
    }

    @Override
    public UserGroupEntity updateStatus(String groupId) {
        return null;
    }

    @Override
    public void bindUser(String groupId, String[] userIds) {

    }

    @Override
    public void reBindUser(String groupId, String[] userIds) {

    }

    @Override
    public void unBindUser(String groupId, String[] userIds) {

    }

    /**
     * Returns null for any code, so callers get null rather than a group.
     */
    @Override
    public UserGroupEntity findByCode(String groupCode) {
        return null;
    }

    /**
     * The collection-returning methods return null, not an empty collection, and callers must
     * check for it before iterating.
     */
    @Override
    public Set<UserGroupEntity> findByUserId(String userId) {
        return null;
    }

    @Override
    public UserGroupEntity findDetailsById(String id) {
        return null;
    }

    @Override
    public Set<UserGroupEntity> findByIds(List<String> ids) {
        return null;
    }

    @Override
    public UserGroupEntity findByGroupName(String groupName) {
        return null;
    }

    @Override
    public List<UserGroupEntity> findByGroupCodes(List<String> groupCodes) {
        return null;
    }

    /**
     * Returns null rather than an empty Page, whatever filters or paging are passed.
     */
    @Override
    public Page<UserGroupEntity> findByCondition(String groupName, String groupCode, Integer status, Pageable pageable) {
        return null;
    }

    @Override
    public List<UserGroupEntity> findAll() {
        return null;
    }
}
