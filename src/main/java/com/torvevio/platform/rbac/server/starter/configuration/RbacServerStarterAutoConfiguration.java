/*
 * Registers default RBAC service implementations and points Spring at the entity, repository and
 * component packages the starter uses. Entity and JPA repository scanning are limited to the
 * starter's own entity and repository packages, and custom repository fragments are found by the
 * V1Impl suffix rather than the default Impl. Components under rbac.server are named by their
 * fully qualified class names, while the common package is scanned with default naming. Each @Bean
 * method returns a new implementation under a fixed simple name, but only when no bean of that
 * service type already exists, so an application can replace any one service by declaring its own
 * bean.
 */
package com.torvevio.platform.rbac.server.starter.configuration;

import com.torvevio.platform.rbac.server.service.ButtonService;
import com.torvevio.platform.rbac.server.service.RbacSettingService;
import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.service.RoleOrgMappingService;
import com.torvevio.platform.rbac.server.service.RolePositionMappingService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.RoleUserGroupMappingService;
import com.torvevio.platform.rbac.server.service.RoleUserMappingService;
import com.torvevio.platform.rbac.server.starter.service.internal.ButtonServiceImpl;
import com.torvevio.platform.rbac.server.starter.service.internal.CompetenceServiceImpl;
import com.torvevio.platform.rbac.server.starter.service.internal.RbacSettingServiceImpl;
import com.torvevio.platform.rbac.server.starter.service.internal.RoleOrgMappingServiceImpl;
import com.torvevio.platform.rbac.server.starter.service.internal.RolePositionMappingServiceImpl;
import com.torvevio.platform.rbac.server.starter.service.internal.RoleServiceImpl;
import com.torvevio.platform.rbac.server.starter.service.internal.RoleUserGroupMappingServiceImpl;
import com.torvevio.platform.rbac.server.starter.service.internal.RoleUserMappingServiceImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * RBAC Server Starter 的配置文件,
 * 配置 Service 层的默认实现类（仅在缺少同类型 Bean 时生效）。
 * 只扫描 rbac.server（接口侧组件与本 starter），不含 rbac 的 security、CAS、Okta 等登录方案（它们另有启动类）；
 * rbac.server 中扫描到的 bean 以全类名命名、自定义数据层片段的实现类以 V1Impl 结尾，以免与 rbac2 重名。
 */
@Configuration
@EntityScan(basePackages = {
		"com.torvevio.platform.rbac.server.starter.entity"
})
@EnableJpaRepositories(basePackages = {
		"com.torvevio.platform.rbac.server.starter.repository"
}, repositoryImplementationPostfix = "V1Impl")
@ComponentScan(basePackages = {"com.torvevio.platform.rbac.server"},
		nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class)
@ComponentScan(basePackages = {"com.torvevio.platform.common"})
public class RbacServerStarterAutoConfiguration {

	// @ConditionalOnMissingBean without attributes matches on the method's return type, so any
	// existing CompetenceService bean, whatever its name, suppresses this default. The explicit
	// name CompetenceService is short and cannot clash with the fully qualified names given to
	// scanned components.
	@Bean(name = "CompetenceService")
	@ConditionalOnMissingBean
	public CompetenceService getCompetenceService(){
		return new CompetenceServiceImpl();
	}

	// Every default here is built with new and no arguments, so any injection an implementation
	// needs must come from Spring processing the returned object, not from this method.
	@Bean(name = "RoleService")
	@ConditionalOnMissingBean
	public RoleService getRoleService() {
		return new RoleServiceImpl();
	}

	@Bean(name = "ButtonService")
	@ConditionalOnMissingBean
	public ButtonService getButtonService() {
		return new ButtonServiceImpl();
	}

	@Bean(name = "RoleOrgMappingService")
	@ConditionalOnMissingBean
	public RoleOrgMappingService getRoleOrgMappingService() {
		return new RoleOrgMappingServiceImpl();
	}

	@Bean(name = "RolePositionMappingService")
	@ConditionalOnMissingBean
	public RolePositionMappingService getRolePositionMappingService() {
		return new RolePositionMappingServiceImpl();
	}

	@Bean(name = "RoleUserGroupMappingService")
	@ConditionalOnMissingBean
	public RoleUserGroupMappingService getRoleUserGroupMappingService() {
		return new RoleUserGroupMappingServiceImpl();
	}

	@Bean(name = "RoleUserMappingService")
	@ConditionalOnMissingBean
	public RoleUserMappingService getRoleUserMappingService() {
		return new RoleUserMappingServiceImpl();
	}

	@Bean(name = "RbacSettingService")
	@ConditionalOnMissingBean
	public RbacSettingService getRbacSettingService() {
		return new RbacSettingServiceImpl();
	}
}
