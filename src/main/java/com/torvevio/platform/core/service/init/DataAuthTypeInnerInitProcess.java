/*
 * Rebuilds the built-in data-auth types at startup. doProcess requests a rebuild when no inner
 * types are stored or when their count differs from the number of AuthTypeEnum constants. init
 * then works in one transaction: it deletes all inner types and makes sure a custom type with code
 * "1000" exists. It then saves five inner types named user, role, position, user group and
 * organization. The process reports sort Integer.MAX_VALUE and stopOnException true.
 */
package com.torvevio.platform.core.service.init;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.core.common.enums.AuthTypeEnum;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthTypeRepository;
import com.torvevio.platform.core.service.dauth.DataAuthTypeEntityService;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 初始化内部权限类型服务类
 */
@Component
public class DataAuthTypeInnerInitProcess implements InitProcessService {

    @Autowired
    private DataAuthTypeEntityService dataAuthTypeEntityService;
    @Autowired
    private DataAuthTypeRepository dataAuthTypeRepository;
    @Autowired
    private PlatformContext platformContext;

    @Override
    public int sort() {
        // The largest int, so no other process can report a higher sort value.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean doProcess() {
        List<DataAuthTypeEntity> innerDataAuthTypes = dataAuthTypeEntityService.findAllInnerAuthType();
        // An empty list gives true, and so does, for example, three stored inner types when the
        // enum has a different count; only an exact count match skips init.
        return CollectionUtils.isEmpty(innerDataAuthTypes) || innerDataAuthTypes.size() != AuthTypeEnum.values().length;
    }

    @Override
    public boolean stopOnException() {
        return true;
    }

    @Override
    @Transactional
    public void init() {
        // Existing inner rows are removed first, so the five below are inserted fresh rather than
        // added next to old copies.
        dataAuthTypeRepository.deleteAllInnerAuthType();
        String account = "admin";
        // One timestamp is shared by all five inner types.
        Date now = new Date();
        // In each inner type, the code, innerValue and sortIndex carry the same number from 1 to
        // 5, with expand 0 and status 1.
        DataAuthTypeEntity authTypeEntity1 = new DataAuthTypeEntity();
        authTypeEntity1.setTstatus(1);
        authTypeEntity1.setSortIndex(1);
        authTypeEntity1.setInnerValue(1);
        authTypeEntity1.setCode("1");
        authTypeEntity1.setExpand(0);
        authTypeEntity1.setName("用户");
        authTypeEntity1.setModifyTime(now);
        authTypeEntity1.setCreateTime(now);
        authTypeEntity1.setCreateAccount(account);
        authTypeEntity1.setModifyAccount(account);
        DataAuthTypeEntity authTypeEntity2 = new DataAuthTypeEntity();
        authTypeEntity2.setTstatus(1);
        authTypeEntity2.setSortIndex(2);
        authTypeEntity2.setInnerValue(2);
        authTypeEntity2.setCode("2");
        authTypeEntity2.setExpand(0);
        authTypeEntity2.setName("角色");
        authTypeEntity2.setModifyTime(now);
        authTypeEntity2.setCreateTime(now);
        authTypeEntity2.setCreateAccount(account);
        authTypeEntity2.setModifyAccount(account);
        DataAuthTypeEntity authTypeEntity3 = new DataAuthTypeEntity();
        authTypeEntity3.setTstatus(1);
        authTypeEntity3.setSortIndex(3);
        authTypeEntity3.setInnerValue(3);
        authTypeEntity3.setCode("3");
        authTypeEntity3.setExpand(0);
        authTypeEntity3.setName("职位");
        authTypeEntity3.setModifyTime(now);
        authTypeEntity3.setCreateTime(now);
        authTypeEntity3.setCreateAccount(account);
        authTypeEntity3.setModifyAccount(account);
        DataAuthTypeEntity authTypeEntity4 = new DataAuthTypeEntity();
        authTypeEntity4.setTstatus(1);
        authTypeEntity4.setSortIndex(4);
        authTypeEntity4.setInnerValue(4);
        authTypeEntity4.setCode("4");
        authTypeEntity4.setExpand(0);
        authTypeEntity4.setName("用户组");
        authTypeEntity4.setModifyTime(now);
        authTypeEntity4.setCreateTime(now);
        authTypeEntity4.setCreateAccount(account);
        authTypeEntity4.setModifyAccount(account);
        DataAuthTypeEntity authTypeEntity5 = new DataAuthTypeEntity();
        authTypeEntity5.setTstatus(1);
        authTypeEntity5.setSortIndex(5);
        authTypeEntity5.setInnerValue(5);
        authTypeEntity5.setCode("5");
        authTypeEntity5.setExpand(0);
        authTypeEntity5.setName("组织机构");
        authTypeEntity5.setModifyTime(now);
        authTypeEntity5.setCreateTime(now);
        authTypeEntity5.setCreateAccount(account);
        authTypeEntity5.setModifyAccount(account);

        // The custom type is created only when code "1000" is missing, so an existing one keeps
        // its stored fields; it has expand 1 and expandValue 1000, and shares sortIndex 5 with the
        // fifth inner type.
        DataAuthTypeEntity dataAuthTypeEntity = dataAuthTypeRepository.findByCode("1000");
        if(dataAuthTypeEntity == null) {
            dataAuthTypeEntity = new DataAuthTypeEntity();
            dataAuthTypeEntity.setProjectName(platformContext.getAppName());
            dataAuthTypeEntity.setModifyAccount("admin");
            dataAuthTypeEntity.setCreateAccount("admin");
            dataAuthTypeEntity.setCode("1000");
            dataAuthTypeEntity.setExpand(1);
            dataAuthTypeEntity.setName("自定义");
            dataAuthTypeEntity.setSortIndex(5);
            dataAuthTypeEntity.setTstatus(1);
            dataAuthTypeEntity.setExpandValue(1000);
            dataAuthTypeEntity.setCreateTime(new Date());
            dataAuthTypeEntity.setModifyTime(new Date());
            // saveAndFlush writes the custom type right away, before the batch save below.
            dataAuthTypeRepository.saveAndFlush(dataAuthTypeEntity);
        }
        // The five inner types are written in one saveAll call; the HashSet gives them no fixed
        // save order.
        Set<DataAuthTypeEntity> authTypes = Sets.newHashSet();
        authTypes.add(authTypeEntity1);
        authTypes.add(authTypeEntity2);
        authTypes.add(authTypeEntity3);
        authTypes.add(authTypeEntity4);
        authTypes.add(authTypeEntity5);
        dataAuthTypeRepository.saveAll(authTypes);
    }

}
