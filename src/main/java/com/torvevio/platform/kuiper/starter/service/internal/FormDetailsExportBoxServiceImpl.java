/*
 * Manages export records for the signed-in user within the current application. export loads a
 * processing bean by class name, hands the work to the export task service and stores the record.
 * findById, deleteById, cancel and download each load a record by id and require the current
 * account to equal its executor before acting. queryPage and deleteAll pass the account and the
 * PlatformContext app name to the repository, and findProcessClassNames lists the class names that
 * export's type check accepts.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.kuiper.entity.FormDetailsExportBoxEntity;
import com.torvevio.platform.kuiper.starter.repository.FormDetailsExportBoxRepository;
import com.torvevio.platform.kuiper.starter.service.FormDetailsExportBoxService;
import com.torvevio.platform.kuiper.starter.service.FormDetailsExportBoxTaskService;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsExportBoxProcess;
import com.torvevio.platform.kuiper.starter.vo.FormDetailsExportBoxVo;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.security.Principal;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service("FormDetailsExportBoxServiceImpl")
public class FormDetailsExportBoxServiceImpl implements FormDetailsExportBoxService {

	private static final Logger LOGGER = LoggerFactory.getLogger(FormDetailsExportBoxServiceImpl.class);

	@Autowired
	private FormDetailsExportBoxRepository formDetailsExportBoxRepository;
	@Autowired
	private VenusFileService venusFileService;
	@Autowired
	private UserService userService;
	@Autowired
	private FormDetailsExportBoxTaskService formDetailsExportBoxTaskService;
	/**
	 * Supplies the app name that export and failedExport stamp on records and that queryPage and
	 * deleteAll pass to the repository.
	 */
	@Autowired
	private PlatformContext platformContext;

	/**
	 * Order matters here. The user is checked, the entity is built, the processor is resolved, and
	 * the work goes to the task service. The record is saved as running only after the task service
	 * accepts the work. A TaskRejectedException goes through failedExport and surfaces as
	 * IllegalArgumentException.
	 */
	@Override
	public FormDetailsExportBoxEntity export(FormDetailsExportBoxVo formDetailsExportBoxVo,
			Map<String, Object> params) {
		// 获取当前登陆用户信息
		Principal principal = SecurityUtils.getPrincipal();
		// Validate.notNull throws NullPointerException, so a call without a principal fails before
		// any record is built.
		Validate.notNull(principal, "当前操作者信息必须传入", new Object[0]);
		String account = principal.getName();
		UserVo currentUser = this.userService.findByAccount(account);
		// The account must map to a known user, though only the account string is used after this
		// check.
		Validate.notNull(currentUser, "错误的操作者信息，请检查!!", new Object[0]);

		// 构造exports对象
		FormDetailsExportBoxEntity entity = new FormDetailsExportBoxEntity();
		entity.setProcessClassName(formDetailsExportBoxVo.getProcessClassName());
		entity.setExportField(formDetailsExportBoxVo.getExportField());
		entity.setExportParam(formDetailsExportBoxVo.getExportParam());
		entity.setTemplateName(formDetailsExportBoxVo.getTemplateName());
		entity.setTemplateVersion(formDetailsExportBoxVo.getTemplateVersion());
		entity.setTemplateCode(formDetailsExportBoxVo.getTemplateCode());
		entity.setListTemplateName(formDetailsExportBoxVo.getListTemplateName());
		entity.setListTemplateVersion(formDetailsExportBoxVo.getListTemplateVersion());
		entity.setListTemplateCode(formDetailsExportBoxVo.getListTemplateCode());
		entity.setDataViewCode(formDetailsExportBoxVo.getDataViewCode());
		entity.setProjectName(platformContext.getAppName());

		Validate.notBlank(formDetailsExportBoxVo.getProcessClassName(), "指定的process Class name必须传入，请检查!!",
				new Object[0]);
		Class<?> processClass = null;
		// The class is loaded through the application context's class loader, and a missing class
		// is rethrown as IllegalArgumentException naming it.
		try {
			processClass = ApplicationContextUtils.getApplicationContext().getClassLoader()
					.loadClass(formDetailsExportBoxVo.getProcessClassName());
		} catch (ClassNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(String.format("在当前进程的spring ioc容器中，未发现指定的process Class[%s]，请检查!!",
					formDetailsExportBoxVo.getProcessClassName()));
		}
		// Checking the type before getBean makes a loadable class that does not implement
		// FormDetailsExportBoxProcess fail with IllegalArgumentException. A class that implements
		// it but has no bean makes getBean throw Spring's NoSuchBeanDefinitionException.
		Validate.isTrue(FormDetailsExportBoxProcess.class.isAssignableFrom(processClass),
				"当前给定的processClassName并没有正确实现FormDetailsImportBoxProcess接口，请检查!!", new Object[0]);
		FormDetailsExportBoxProcess<?> process = (FormDetailsExportBoxProcess<?>) ApplicationContextUtils
				.getApplicationContext().getBean(processClass);
		
		Validate.notNull(params, "传递参数对象为空，请检查！", new Object[0]);
		// These keys are written into the caller's map, replacing any request parameters with the
		// same names. The task then receives the map with the current HttpServletRequest in it.
		params.put("account", account);
		params.put("request", this.getRequest());
		try {
			formDetailsExportBoxTaskService.exportProcess(entity, process, account, params);
		} catch (TaskRejectedException e) {
			LOGGER.warn(e.getMessage(), e);
			// Saving first gives the record the id that failedExport's notBlank check needs.
			// failedExport then stores it with result 0 and the delete flag set.
			entity = formDetailsExportBoxRepository.saveAndFlush(entity);
			failedExport(entity);
			throw new IllegalArgumentException("超出导出任务并发执行数");
		}
		// failedExport and cancel write 0 to this same field, so a record started with 2 reads 0
		// after a cancel.
		entity.setExecuteStartTime(new Date());
		entity.setExecuteResult(2);
		entity.setExecutor(account);
		entity.setDelete(false);
		entity.setProjectName(platformContext.getAppName());
		entity = formDetailsExportBoxRepository.saveAndFlush(entity);
		return entity;
	}

	/**
	 * Marks a rejected export with result 0 and sets its delete flag; the entity must already be
	 * saved, since a blank id fails the first check.
	 */
	@Transactional(rollbackOn = Exception.class)
	FormDetailsExportBoxEntity failedExport(FormDetailsExportBoxEntity entity) {
		Validate.notBlank(entity.getId(), "导出记录不能为空！", new Object[0]);
		entity.setExecuteResult(0);
		entity.setDelete(true);
		entity.setProjectName(platformContext.getAppName());
		entity = formDetailsExportBoxRepository.saveAndFlush(entity);
		return entity;
	}

	@Override
	public FormDetailsExportBoxEntity findById(String id) {
		Optional<FormDetailsExportBoxEntity> op = formDetailsExportBoxRepository.findById(id);
		FormDetailsExportBoxEntity current = op.orElse(null);
		Validate.notNull(current, "导出记录不存在", new Object[0]);
		// The current account is compared with the stored executor, so a record with a different
		// or null executor is refused with IllegalArgumentException.
		Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()), "无该数据操作权限！", new Object[0]);
		return current;
	}

	@Override
	public Page<FormDetailsExportBoxEntity> queryPage(Pageable pageable) {
		// Passes false for the delete flag, the same flag that deleteById and failedExport set to
		// true, together with the current account and the app name.
		return formDetailsExportBoxRepository.queryPageByDelete(false, SecurityUtils.getUserAccount(),
				this.platformContext.getAppName(), pageable);
	}

	@Override
	public void deleteById(String id) {
		Validate.notBlank(id, "删除信息主键为空！", new Object[0]);
		Optional<FormDetailsExportBoxEntity> op = formDetailsExportBoxRepository.findById(id);
		FormDetailsExportBoxEntity current = op.orElse(null);
		Validate.notNull(current, "删除的记录不存在", new Object[0]);
		Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()), "无该数据操作权限！", new Object[0]);
		// A soft delete: the row stays and only its delete flag changes.
		current.setDelete(true);
		formDetailsExportBoxRepository.saveAndFlush(current);
	}

	@Override
	@Transactional(rollbackOn = Exception.class)
	public void deleteAll() {
		// The repository call receives the app name and the current account; whether rows are
		// removed or only flagged is up to that repository method.
		formDetailsExportBoxRepository.deleteAll(platformContext.getAppName(), SecurityUtils.getUserAccount());
	}

	@Override
	public void cancel(String id) {
		Validate.notBlank(id, "导出记录主键为空！", new Object[0]);
		Optional<FormDetailsExportBoxEntity> op = formDetailsExportBoxRepository.findById(id);
		FormDetailsExportBoxEntity current = op.orElse(null);
		Validate.notNull(current, "导出记录不存在", new Object[0]);
		Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()), "无该数据操作权限！", new Object[0]);
		// Only the stored result code changes to 0; the task service is not called here.
		current.setExecuteResult(0);
		formDetailsExportBoxRepository.saveAndFlush(current);
	}

	@Override
	public byte[] download(String id) {
		Validate.notBlank(id, "导出记录主键为空！", new Object[0]);
		Optional<FormDetailsExportBoxEntity> op = formDetailsExportBoxRepository.findById(id);
		FormDetailsExportBoxEntity current = op.orElse(null);
		Validate.notNull(current, "导出记录不存在", new Object[0]);
		Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()), "无该数据操作权限！", new Object[0]);

		// The file is located by the relative path and file name stored on the record.
		return venusFileService.readFileContent(current.getRelativeLocal(), current.getFileName());
	}

	@Override
	public Set<String> findProcessClassNames() {
		// getBeansOfType returns every bean of the interface type; collecting into a set drops
		// repeats when two beans share a class.
		Map<String, FormDetailsExportBoxProcess> map = ApplicationContextUtils.getApplicationContext()
				.getBeansOfType(FormDetailsExportBoxProcess.class);
		return map.values().stream().map((FormDetailsExportBoxProcess process) -> {
			// A proxied bean reports a generated proxy class name, so the target class is named
			// instead to match the bean's own class.
			if (AopUtils.isCglibProxy(process) || AopUtils.isAopProxy(process)) {
				return AopUtils.getTargetClass(process).getName();
			}
			return process.getClass().getName();
		}).collect(Collectors.toSet());
	}

	private HttpServletRequest getRequest() {
		HttpServletRequest request = null;
		ServletRequestAttributes servletRequestAttributes = null;
		// RequestContextHolder is bound to the current thread, so export must run on a
		// request-handling thread. Elsewhere request stays null and Validate.notNull throws
		// NullPointerException.
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		if (requestAttributes != null) {
			servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
			request = servletRequestAttributes.getRequest();
		}
		Validate.notNull(request, "无法获取当前request", new Object[0]);
		return request;
	}
}
