/*
 * Wires the user v1 local services into a Spring context. It points JPA entity and repository
 * scanning at the v1 packages, component-scans the local service and web starter packages, and
 * registers seven service beans under fixed V1 names. Each bean method builds its implementation
 * with a plain constructor call and returns it as its interface type, and that interface type is
 * what the missing-bean condition checks. The class itself keeps no state.
 */
package com.torvevio.platform.user.service.local.configuration;

import com.torvevio.platform.user.common.service.CustomerService;
import com.torvevio.platform.user.common.service.UserExtentFieldService;
import com.torvevio.platform.user.common.service.UserMappingService;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.service.userGroup.UserGroupService;
import com.torvevio.platform.user.service.local.service.internal.CustomerServiceImpl;
import com.torvevio.platform.user.service.local.service.internal.OrganizationServiceImpl;
import com.torvevio.platform.user.service.local.service.internal.PositionServiceImpl;
import com.torvevio.platform.user.service.local.service.internal.UserExtentFieldServiceImpl;
import com.torvevio.platform.user.service.local.service.internal.UserGroupServiceImpl;
import com.torvevio.platform.user.service.local.service.internal.UserMappingServiceImpl;
import com.torvevio.platform.user.service.local.service.internal.UserServiceImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * 人员与组织（user v1）本地服务的配置，由 {@link com.torvevio.platform.user.service.local.annotations.EnableUserLocalService} 引入。
 * 扫描本地服务与 web 控制器（user.web）；自定义数据层片段的实现类以 V1Impl 结尾（bean 名不与 user2 的 *Impl 重名）；扫描到的 bean 以全类名命名，以免与 user2 中同名的控制器、服务重名。
 * 没有 stereotype 注解的服务实现在此声明（仅在缺少同类型 Bean 时生效）。
 */
@Configuration
@EntityScan(basePackages = {"com.torvevio.platform.user.service.local.entity"})
@EnableJpaRepositories(basePackages = {"com.torvevio.platform.user.service.local.repository"},
    repositoryImplementationPostfix = "V1Impl")
@ComponentScan(basePackages = {"com.torvevio.platform.user.service.local", "com.torvevio.platform.user.web.starter"},
    nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class)
public class UserLocalServiceAutoConfiguration {

  // ConditionalOnMissingBean with no attributes matches on the method's return type. This default
  // is therefore skipped whenever any UserService bean is already registered, whatever its name. A
  // replacement must be registered before this class is processed for the skip to happen.
  @Bean(name = "UserV1Service")
  @ConditionalOnMissingBean
  public UserService getUserService() {
    // Built with new, so any injection the implementation needs comes from the container's
    // processing of the returned object, not from this method, which passes nothing in.
    return new UserServiceImpl();
  }

  @Bean(name = "OrganizationV1Service")
  @ConditionalOnMissingBean
  public OrganizationService getOrganizationService() {
    return new OrganizationServiceImpl();
  }

  @Bean(name = "PositionV1Service")
  @ConditionalOnMissingBean
  public PositionService getPositionService() {
    return new PositionServiceImpl();
  }

  @Bean(name = "UserGroupV1Service")
  @ConditionalOnMissingBean
  public UserGroupService getUserGroupService() {
    return new UserGroupServiceImpl();
  }

  @Bean(name = "UserMappingV1Service")
  @ConditionalOnMissingBean
  public UserMappingService getUserMappingService() {
    return new UserMappingServiceImpl();
  }

  @Bean(name = "UserExtentFieldV1Service")
  @ConditionalOnMissingBean
  public UserExtentFieldService getUserExtentFieldService() {
    return new UserExtentFieldServiceImpl();
  }

  @Bean(name = "CustomerV1Service")
  @ConditionalOnMissingBean
  public CustomerService getCustomerService() {
    // Follows the same rule as the other six factories. Other beans that inject by name must use
    // the explicit name CustomerV1Service.
    return new CustomerServiceImpl();
  }
}
