/*
 * Creates, updates, deletes and reads register records. Create validates the operator and every
 * field, stamps audit data and saves the record. It then has RegisterManager build the live
 * register and initialises its services and URLs. Any runtime failure in those steps tears the
 * register down and rethrows. Update copies only the editable fields. Delete removes the
 * register's services before the register row, then its runtime resources. Both reads attach the
 * creating and modifying users, looked up by account.
 */
package com.torvevio.platform.solar.starter.service.internal;

import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.solar.starter.common.enums.RegisterTypeEnum;
import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.repository.RegisterRepository;
import com.torvevio.platform.solar.starter.service.RegisterService;
import com.torvevio.platform.solar.starter.service.ServiceService;
import com.torvevio.platform.solar.starter.service.ServiceUrlService;
import com.torvevio.platform.solar.starter.service.register.RegisterManager;

import java.security.Principal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 注册中心信息添加实现类
 *
 */
@Service("RegisterServiceImpl")
public class RegisterServiceImpl implements RegisterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterServiceImpl.class);

    @Autowired
    private RegisterRepository registerRepository;
    @Autowired
    private UserService userService;
    @Autowired
    private RegisterManager registerManager;
    @Autowired
    private ServiceService serviceService;
    @Autowired
    private ServiceUrlService serviceUrlService;

    @Override
    @Transactional
    public RegisterEntity create(RegisterEntity registerEntity, Principal principal) {
        // Validation runs before any write. A null principal or unknown account throws
        // NullPointerException; a blank account throws IllegalArgumentException.
        UserVo user = principalValidation(principal);
        createValidation(registerEntity);
        registerEntity.setCreateAccount(user.getAccount());
        registerEntity.setCreateTime(new Date());
        registerEntity.setModifyAccount(user.getAccount());
        registerEntity.setModifyTime(new Date());
        try {
            // Save, build, service init and URL init run in this order on the same instance. A
            // failure at any step lands in the catch below.
            registerRepository.save(registerEntity);
            registerManager.buildRegister(registerEntity);
            serviceService.init(registerEntity);
            serviceUrlService.init(registerEntity);
            return registerEntity;
        }catch(RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            registerManager.destory(registerEntity);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    @Transactional
    public RegisterEntity update(RegisterEntity registerEntity, Principal principal) {
        UserVo user = principalValidation(principal);
        updateValidate(registerEntity);
        RegisterEntity register = registerRepository.findById(registerEntity.getId()).orElse(null);
        // Validate.notNull throws NullPointerException when the ID matches no stored register.
        Validate.notNull(register, "更新的对象不存在", new Object[]{});
        // Only the zipkin URL, name and remark are copied onto the stored entity. Register URL,
        // port, type and credentials keep their created values.
        register.setZipkinUrl(registerEntity.getZipkinUrl());
        register.setName(registerEntity.getName());
        register.setRemark(registerEntity.getRemark());
        register.setModifyTime(new Date());
        register.setModifyAccount(user.getAccount());
        registerRepository.save(register);
        return register;
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        // Throws NullPointerException for a null id and IllegalArgumentException for a blank one.
        // An id that matches nothing is a silent no-op.
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!", new Object[]{});
        Optional<RegisterEntity> op = registerRepository.findById(id);
        op.ifPresent(registerEntity -> {
            // The register's services go first, then the register row itself.
            serviceService.deleteByRegister(id);
            registerRepository.delete(registerEntity);
            // Runtime teardown errors are only logged, so the database deletes still commit.
            try {
                registerManager.destory(registerEntity);
            }catch (RuntimeException e) {
                LOGGER.warn(e.getMessage(), e);
            }
        });
    }

    @Override
    public RegisterEntity findById(String registerId) {
        // Blank IDs return null instead of throwing, unlike deleteById.
        if(StringUtils.isBlank(registerId)) {
            return null;
        }
        RegisterEntity registerEntity = registerRepository.findById(registerId).orElse(null);
        if (registerEntity != null) {
            UserVo createUser = userService.findByAccount(registerEntity.getCreateAccount());
            registerEntity.setCreateUser(createUser);
            UserVo modifyUser = userService.findByAccount(registerEntity.getModifyAccount());
            registerEntity.setModifyUser(modifyUser);
        }
        return registerEntity;
    }

    @Override
    public List<RegisterEntity> findAll() {
        // Oldest first. Each register costs two user lookups, so ten registers mean twenty
        // userService calls.
        Sort sort = Sort.by(Sort.Order.asc("createTime"));
        List<RegisterEntity> registerEntities = registerRepository.findAll(sort);
        if (!CollectionUtils.isEmpty(registerEntities)) {
            registerEntities.forEach(r -> {
                UserVo createUser = userService.findByAccount(r.getCreateAccount());
                r.setCreateUser(createUser);
                UserVo modifyUser = userService.findByAccount(r.getModifyAccount());
                r.setModifyUser(modifyUser);
            });
        }
        return registerEntities;
    }

    /**
     * 验证当前用户，并获取对应用户信息数据
     *
     * @param principal 用户信息实体类
     * @return 用户信息实体类
     */
    private UserVo principalValidation(Principal principal) {
        Validate.notNull(principal, "当前操作者信息必须传入", new Object[]{});
        // The principal's name is used as the user account.
        String userAccount = principal.getName();
        Validate.notBlank(userAccount, "当前操作者用户信息必须传入", new Object[]{});
        UserVo user = this.userService.findByAccount(userAccount);
        Validate.notNull(user, "未发现操作者信息，请检查!!", new Object[]{});
        return user;
    }

    /**
     * 验证创建注册中心信息
     *
     * @param registerEntity 注册中心信息实体类
     */
    private void createValidation(RegisterEntity registerEntity) {
        Validate.notNull(registerEntity, "创建对象不能为空", new Object[]{});
        // The ID must be null or blank. Then it is forced to null, so an input like " " is never
        // stored as a key.
        Validate.isTrue(StringUtils.isBlank(registerEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！", new Object[]{});
        registerEntity.setId(null);
        Validate.notBlank(registerEntity.getRegisterUrl(), "注册中心地址不能为空", new Object[]{});
        Validate.notBlank(registerEntity.getRegisterPort(), "注册中心端口不能为空", new Object[]{});
        Validate.notNull(registerEntity.getRegisterType(), "注册中心类型不能为空", new Object[]{});
        // Only the CONSUL and EUREKA type values pass; any other type is rejected here.
        Validate.isTrue(RegisterTypeEnum.CONSUL.getType().equals(registerEntity.getRegisterType())
                || RegisterTypeEnum.EUREKA.getType().equals(registerEntity.getRegisterType()), "暂不支持该类型注册中心！", new Object[]{});
        Validate.notBlank(registerEntity.getName(), "注册名称不能为空", new Object[]{});
        Validate.notBlank(registerEntity.getZipkinUrl(), "zipkin中心地址不能为空", new Object[]{});
        // A null count is treated as zero. Both name and register URL must be unused across all
        // registers.
        Long countByName = registerRepository.countByName(registerEntity.getName());
        Validate.isTrue(countByName == null || countByName.equals(0L), "注册名称重复:%s", new Object[]{registerEntity.getName()});
        Long countByRegisterUrl = registerRepository.countByRegisterUrl(registerEntity.getRegisterUrl());
        Validate.isTrue(countByRegisterUrl == null || countByRegisterUrl.equals(0L), "注册中心地址重复:%s", new Object[]{registerEntity.getRegisterUrl()});
        // 添加字段到库中，需要对最大长度做校验，防止插入数据失败
        Validate.isTrue(registerEntity.getRegisterUrl().length() <= 255, "注册中心地址长度不能超过255个字符，请检查", new Object[]{});
        Validate.isTrue(registerEntity.getRegisterPort().length() <= 255, "注册中心端口长度不能超过255个字符，请检查", new Object[]{});
        Validate.isTrue(registerEntity.getZipkinUrl().length() <= 255, "链路跟踪地址长度不能超过255个字符，请检查", new Object[]{});
        Validate.isTrue(registerEntity.getName().length() <= 32, "注册中心名称长度不能超过32个字符，请检查", new Object[]{});
        // Remark, username and secret are optional. Null skips their length checks.
        Validate.isTrue(registerEntity.getRemark() == null || registerEntity.getRemark().length() <= 256, "链路跟踪地址长度不能超过256个字符，请检查", new Object[]{});
        Validate.isTrue(registerEntity.getUsername() == null || registerEntity.getUsername().length() <= 64, "用户名长度不能超过64个字符，请检查", new Object[]{});
        Validate.isTrue(registerEntity.getSecret() == null || registerEntity.getSecret().length() <= 255, "验证信息长度不能超过255个字符，请检查", new Object[]{});
    }

    /**
     * 注册中心更新验证
     *
     * @param registerEntity 注册中心信息实体类
     */
    private void updateValidate(RegisterEntity registerEntity) {
        Validate.notNull(registerEntity, "未能获取到提交的注册信息，请检查!!", new Object[]{});
        String registerEntityId = registerEntity.getId();
        Validate.notBlank(registerEntityId, "更新的注册中心id不能为空!", new Object[]{});
        Validate.notBlank(registerEntity.getName(), "注册名称不能为空", new Object[]{});
        Validate.notBlank(registerEntity.getZipkinUrl(), "zipkin中心地址不能为空", new Object[]{});
        // Unlike create, the name count is also given this register's ID. Register URL is not
        // rechecked because update never changes it.
        Long countByName = registerRepository.countByNameWithoutId(registerEntityId, registerEntity.getName());
        Validate.isTrue(countByName == null || countByName.equals(0L), "注册名称重复:%s", new Object[]{registerEntity.getName()});
        Validate.isTrue(registerEntity.getZipkinUrl().length() <= 255, "链路跟踪地址长度不能超过255个字符，请检查", new Object[]{});
        Validate.isTrue(registerEntity.getName().length() <= 32, "注册中心名称长度不能超过32个字符，请检查", new Object[]{});
        // Remark stays optional on update, with the same 256-character cap as on create.
        Validate.isTrue(registerEntity.getRemark() == null || registerEntity.getRemark().length() <= 256, "链路跟踪地址长度不能超过256个字符，请检查", new Object[]{});
    }
}
