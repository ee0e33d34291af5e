/*
 * Spring configuration that EnableTitanService imports to bring up the workflow module. Its class
 * annotations turn on Boot auto-configuration, Swagger documentation, JPA repositories and entity
 * scanning, register a handful of script and request-handling classes, and scan the module's
 * packages. Its bean methods then supply an id generator and an async executor for the process
 * engine, the toolkit service, and nineteen process services that serve as defaults an application
 * can replace. The methods share no state; each returns a new object whose lifecycle the container
 * then owns.
 */
package com.torvevio.platform.titan.starter.configuration;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.controller.ScriptController;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.internal.ScriptServiceImpl;
import com.torvevio.platform.core.service.invoke.handle.request.PrincipalHandle;
import com.torvevio.platform.core.service.invoke.handle.request.TransactionalHandle;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessCarbonCopyService;
import com.torvevio.platform.titan.starter.service.ProcessCheckRecordItemService;
import com.torvevio.platform.titan.starter.service.ProcessCheckRecordService;
import com.torvevio.platform.titan.starter.service.ProcessGroupService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceAttachmentService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceMsgService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceOperateRecordService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceService;
import com.torvevio.platform.titan.starter.service.ProcessListenerService;
import com.torvevio.platform.titan.starter.service.ProcessTaskService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateListenerService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeMultiService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodePermissionService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeService;
import com.torvevio.platform.titan.starter.service.ProcessTemplatePermissionService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateService;
import com.torvevio.platform.titan.starter.service.ProcessVariableService;
import com.torvevio.platform.titan.starter.service.TitanToolkitService;
import com.torvevio.platform.titan.starter.service.internal.ProcessAssignmentServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessCarbonCopyServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessCheckRecordItemServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessCheckRecordServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessGroupServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessInstanceAttachmentServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessInstanceMsgServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessInstanceOperateRecordServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessInstanceServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessListenerServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessTaskServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessTemplateListenerServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessTemplateNodeAssignmentServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessTemplateNodeMultiServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessTemplateNodePermissionServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessTemplateNodeServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessTemplatePermissionServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessTemplateServiceImpl;
import com.torvevio.platform.titan.starter.service.internal.ProcessVariableServiceImpl;
import com.github.xiaoymin.swaggerbootstrapui.annotations.EnableSwaggerBootstrapUI;

import org.flowable.common.engine.impl.cfg.IdGenerator;
import org.flowable.common.engine.impl.persistence.StrongUuidGenerator;
import org.flowable.spring.boot.process.Process;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableAutoConfiguration
@EnableSwagger2
@EnableSwaggerBootstrapUI
@EnableJpaRepositories(basePackages = { "com.torvevio.platform.titan.starter.repository" })
@EntityScan(basePackageClasses = { ScriptEntity.class }, basePackages = {
		"com.torvevio.platform.titan.starter.entity" })
// Flowable's ProcessEngineAutoConfiguration and FlowableJpaAutoConfiguration come in through
// @EnableAutoConfiguration: imported here directly, their nested app-engine configuration is
// introspected before its class condition is checked and the start fails without the app engine.
@Import({ ScriptServiceImpl.class, ScriptController.class, PrincipalHandle.class, TransactionalHandle.class, PlatformContext.class })
@ComponentScan(basePackages = { "com.torvevio.platform.titan", "com.torvevio.platform.core.service.script",
		"com.torvevio.platform.core.service.image", "com.torvevio.platform.common" })
public class TitanServiceConfig {

	// StrongUuidGenerator builds each id as a UUID string in memory, so producing an id needs no
	// database access and ids made on separate nodes do not collide. It is the only IdGenerator
	// bean declared here.
	@Bean
	public IdGenerator idGeneratorBean() {
		return new StrongUuidGenerator();
	}
	
	// The executor of the engine's async jobs. Flowable takes the @Process executor, else Boot's
	// applicationTaskExecutor, which the program does not have because other parts define executors.
	@Bean
	@Process
	public ThreadPoolTaskExecutor titanProcessTaskExecutor() {
		// No pool sizes are set, so ThreadPoolTaskExecutor's defaults apply: one core thread and
		// an effectively unbounded queue. The pool therefore never grows, and async jobs run one
		// after another; set corePoolSize to run them in parallel. As a bean, it is initialized
		// and shut down by the container.
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// Threads get names such as titan-process-1, which marks engine job threads in logs and
		// thread dumps.
		executor.setThreadNamePrefix("titan-process-");
		return executor;
	}

	@Bean("TitanToolkitService")
	public TitanToolkitService getTitanToolkitService() {
		// Registered without a condition, so an application that declares its own
		// TitanToolkitService ends up with two such beans. Injection by type alone then fails as
		// ambiguous, unless one bean is marked primary or is selected by name.
		return new TitanToolkitService();
	}
	/* 以下service仅在容器中不存在同类型Bean时才注册 */

	@Bean("ProcessTaskService")
	@ConditionalOnMissingBean
	public ProcessTaskService getProcessTaskService() {
		// @ConditionalOnMissingBean with no attributes checks the method's return type. This
		// default is therefore skipped when the context already holds any ProcessTaskService, for
		// example an application's own implementation.
		return new ProcessTaskServiceImpl();
	}
	
	@ConditionalOnMissingBean
	@Bean("ProcessAssignmentService")
	public ProcessAssignmentService getProcessAssignmentService() {
		// The explicit name makes the bean id ProcessAssignmentService, the interface's simple
		// name, rather than the method-derived getProcessAssignmentService. Every service in this
		// class follows the same pattern, so @Qualifier or @Resource lookups use those names.
		return new ProcessAssignmentServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessCarbonCopyService")
	public ProcessCarbonCopyService getProcessCarbonCopyService() {
		return new ProcessCarbonCopyServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessCheckRecordItemService")
	public ProcessCheckRecordItemService getProcessCheckRecordItemService() {
		return new ProcessCheckRecordItemServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessCheckRecordService")
	public ProcessCheckRecordService getProcessCheckRecordService() {
		return new ProcessCheckRecordServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessGroupService")
	public ProcessGroupService getProcessGroupService() {
		// The missing-bean check sees only bean definitions registered before this configuration
		// is processed, so a replacement service must come from configuration that is handled
		// earlier.
		return new ProcessGroupServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessInstanceAttachmentService")
	public ProcessInstanceAttachmentService getProcessInstanceAttachmentService() {
		return new ProcessInstanceAttachmentServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessInstanceMsgService")
	public ProcessInstanceMsgService getProcessInstanceMsgService() {
		return new ProcessInstanceMsgServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessInstanceOperateRecordService")
	public ProcessInstanceOperateRecordService getProcessInstanceOperateRecordService() {
		return new ProcessInstanceOperateRecordServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessInstanceService")
	public ProcessInstanceService getProcessInstanceService() {
		// Although it is created with new, the returned object is a full container bean and still
		// receives its annotated injections and post-processing after this method returns.
		return new ProcessInstanceServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessListenerService")
	public ProcessListenerService getProcessListenerService() {
		return new ProcessListenerServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessTemplateListenerService")
	public ProcessTemplateListenerService getProcessTemplateListenerService() {
		return new ProcessTemplateListenerServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessTemplateNodeAssignmentService")
	public ProcessTemplateNodeAssignmentService getProcessTemplateNodeAssignmentService() {
		return new ProcessTemplateNodeAssignmentServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessTemplateNodeMultiService")
	public ProcessTemplateNodeMultiService getProcessTemplateNodeMultiService() {
		return new ProcessTemplateNodeMultiServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessTemplateNodePermissionService")
	public ProcessTemplateNodePermissionService getProcessTemplateNodePermissionService() {
		return new ProcessTemplateNodePermissionServiceImpl();
	}
	
	@ConditionalOnMissingBean
	@Bean("ProcessTemplateNodeService")
	public ProcessTemplateNodeService getProcessTemplateNodeService() {
		return new ProcessTemplateNodeServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessTemplatePermissionService")
	public ProcessTemplatePermissionService getProcessTemplatePermissionService() {
		return new ProcessTemplatePermissionServiceImpl();
	}

	@ConditionalOnMissingBean
	@Bean("ProcessTemplateService")
	public ProcessTemplateService getProcessTemplateService() {
		return new ProcessTemplateServiceImpl();
	}
	
	@ConditionalOnMissingBean
	@Bean("ProcessVariableService")
	public ProcessVariableService getProcessVariableService() {
		// Each condition looks at its own type only. Replacing ProcessVariableService suppresses
		// no other default, so overriding several services means declaring a bean for each.
		return new ProcessVariableServiceImpl();
	}
}
