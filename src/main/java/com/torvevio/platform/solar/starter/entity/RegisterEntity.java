/*
 * Maps one registry record to the engine_solar_register table. It holds the connection addresses
 * and ports, a numeric registry type, optional credentials, a display name and a zipkin address.
 * It also holds audit timestamps and accounts, plus the lazily loaded set of services that point
 * back to it. The two UserVo fields are transient, so only the account strings are stored and the
 * user objects must be filled by whoever builds a response. Getters and setters pass values
 * straight through with no checks, leaving formats such as the comma-separated address and port
 * lists to callers.
 */
package com.torvevio.platform.solar.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * <p>
 * 注册中心
 * </p>
 */
@Entity
@Table(name = "engine_solar_register")
@ApiModel(value = "RegisterEntity", description = "注册中心")
@org.hibernate.annotations.Table(appliesTo = "engine_solar_register", comment = "注册中心")
public class RegisterEntity extends UuidEntity {

	/**
	 * A fixed serial version keeps serialized instances readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = -3069113228437990583L;
	/**
	 * 注册中心地址
	 */
	@ApiModelProperty(name = "registerUrl", value = "注册中心地址,多个地址用因为逗号（,）分割", required = true)
	@Column(name = "register_url", nullable = false, columnDefinition = "varchar(255) COMMENT '注册中心地址,多个地址用因为逗号（,）分割'", unique = true)
	@SaturnColumn(description = "注册中心地址,多个地址用因为逗号（,）分割")
	private String registerUrl;

	/**
	 * 注册中心端口
	 */
	@ApiModelProperty(name = "registerPort", value = "注册中心端口，多个端口用英文逗号（,）分割，且数量与注册中心地址数量相同", required = true)
	@Column(name = "register_port", nullable = false, columnDefinition = "varchar(255) COMMENT '注册中心端口，多个端口用英文逗号（,）分割，且数量与注册中心地址数量相同'")
	@SaturnColumn(description = "注册中心端口，多个端口用英文逗号（,）分割，且数量与注册中心地址数量相同")
	private String registerPort;

	/**
	 * 注册中心类型
	 */
	@ApiModelProperty(name = "registerType", value = "注册中心类型, 1=consule,2=Eureka,3=zookeeper", required = true)
	@Column(name = "register_type", nullable = false, length = 64, columnDefinition = "varchar(11) COMMENT '注册中心类型, 1=consule,2=Eureka,3=zookeeper'")
	@SaturnColumn(description = "注册中心类型, 1=consule,2=Eureka,3=zookeeper")
	private Integer registerType;

	/**
	 * 用户名
	 */
	@ApiModelProperty(name = "username", value = "用户名")
	@Column(name = "username", length = 64, columnDefinition = "varchar(64) COMMENT '用户名'")
	@SaturnColumn(description = "用户名")
	private String username;

	/**
	 * 验证信息
	 */
	@ApiModelProperty(name = "secret", value = "验证信息")
	@Column(name = "secret", columnDefinition = "varchar(255) COMMENT '验证信息'")
	@SaturnColumn(description = "验证信息")
	private String secret;

	/**
	 * 名称
	 */
	@ApiModelProperty(name = "name", value = "注册中心名称", required = true)
	@Column(name = "name", nullable = false, length = 32, columnDefinition = "varchar(32) COMMENT '注册中心名称'")
	@SaturnColumn(description = "注册中心名称")
	private String name;

	/**
	 * zipkin地址
	 */
	@ApiModelProperty(name = "zipkinUrl", value = "zipkin中心地址", required = true)
	@Column(name = "zipkin_url", nullable = false, columnDefinition = "varchar(255) COMMENT 'zipkin中心地址'")
	@SaturnColumn(description = "zipkin中心地址")
	private String zipkinUrl;

	/**
	 * 备注
	 */
	@ApiModelProperty(name = "remark", value = "备注")
	@Column(name = "remark", length = 256, columnDefinition = "varchar(256) COMMENT '备注'")
	@SaturnColumn(description = "备注")
	private String remark;

	/**
	 * 服务
	 */
	@ApiModelProperty(name = "services", value = "服务")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "register")
	@SaturnColumn(description = "服务")
	private Set<ServiceEntity> services;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间", required = true)
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime COMMENT '创建时间'")
	@SaturnColumn(description = "创建时间")
	private Date createTime;

	/**
	 * 修改时间
	 */
	@ApiModelProperty(name = "modifyTime", value = "最后更新时间", required = true)
	@Column(name = "modify_time", columnDefinition = "datetime COMMENT '最后更新时间'")
	@SaturnColumn(description = "最后更新时间")
	private Date modifyTime;

	/**
	 * 创建账户
	 */
	@ApiModelProperty(name = "createAccount", value = "创建用户账户", required = true)
	@Column(name = "create_account", columnDefinition = "varchar(255) COMMENT '创建账户'")
	@SaturnColumn(description = "创建用户账户")
	private String createAccount;

	/**
	 * 创建人
	 */
	@Transient
	@ApiModelProperty(name = "createUser", value = "创建用户信息", required = true)
	@SaturnColumn(description = "创建人")
	private UserVo createUser;

	/**
	 * 修改账户
	 */
	@ApiModelProperty(name = "modifyAccount", value = "修改用户账户", required = true)
	@Column(name = "modify_account", columnDefinition = "varchar(255) COMMENT '修改人账户'")
	@SaturnColumn(description = "修改用户账户")
	private String modifyAccount;

	/**
	 * 修改人
	 */
	@Transient
	@ApiModelProperty(name = "modifyUser", value = "修改用户信息", required = true)
	@SaturnColumn(description = "修改人")
	private UserVo modifyUser;

	/**
	 * JPA needs this no-argument constructor to create instances from rows. It only runs the
	 * UuidEntity constructor, so each field declared here starts null.
	 */
	public RegisterEntity() {
		super();
	}

	/**
	 * Returns the raw stored text; two addresses come back as one string such as "a,b", and
	 * splitting on commas is left to the caller.
	 */
	public String getRegisterUrl() {
		return registerUrl;
	}

	public void setRegisterUrl(String registerUrl) {
		this.registerUrl = registerUrl;
	}

	public String getRegisterPort() {
		return registerPort;
	}

	/**
	 * Stored as given. The rule that the port list has as many entries as the address list is not
	 * checked here; for example, "8500,8501" pairs with two addresses.
	 */
	public void setRegisterPort(String registerPort) {
		this.registerPort = registerPort;
	}

	public Integer getRegisterType() {
		return registerType;
	}

	/**
	 * Expects one of the numeric codes listed in the column description (1, 2 or 3); any other
	 * number is stored as is. The column is declared NOT NULL.
	 */
	public void setRegisterType(Integer registerType) {
		this.registerType = registerType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getName() {
		return name;
	}

	/**
	 * The column is declared as at most 32 characters and NOT NULL. Any length or null check
	 * happens in the database when the row is written, not in this setter.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getZipkinUrl() {
		return zipkinUrl;
	}

	/**
	 * zipkin_url is also declared NOT NULL, so it must be set before the entity is saved.
	 */
	public void setZipkinUrl(String zipkinUrl) {
		this.zipkinUrl = zipkinUrl;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * This is a lazy collection. Reading it after the persistence session has closed can fail with
	 * Hibernate's lazy-initialization error, and it is null on a new instance.
	 */
	public Set<ServiceEntity> getServices() {
		return services;
	}

	/**
	 * ServiceEntity.register owns this relation through mappedBy. Replacing this set does not
	 * change which services belong to the registry in the database; each service's register must
	 * be updated instead.
	 */
	public void setServices(Set<ServiceEntity> services) {
		this.services = services;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * create_time is NOT NULL and this class fills in no default, so the caller must set it before
	 * the first save.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	/**
	 * modify_time may be null, which is the normal state for a registry that has never been
	 * edited.
	 */
	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	/**
	 * Only this account string is persisted for the creator; createUser is its transient,
	 * display-only counterpart.
	 */
	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	public UserVo getCreateUser() {
		return createUser;
	}

	/**
	 * This field is transient. A value set here is not written on save and is null again when the
	 * entity is reloaded.
	 */
	public void setCreateUser(UserVo createUser) {
		this.createUser = createUser;
	}

	public String getModifyAccount() {
		return modifyAccount;
	}

	/**
	 * Only this account string is persisted for the last editor; modifyUser is filled separately
	 * for display.
	 */
	public void setModifyAccount(String modifyAccount) {
		this.modifyAccount = modifyAccount;
	}

	public UserVo getModifyUser() {
		return modifyUser;
	}

	/**
	 * This field is transient like createUser, so it is never stored and must be set again after
	 * each load if it is needed.
	 */
	public void setModifyUser(UserVo modifyUser) {
		this.modifyUser = modifyUser;
	}
}
