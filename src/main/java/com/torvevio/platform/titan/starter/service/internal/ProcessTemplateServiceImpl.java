/*
 * Manages workflow process templates: creating drafts, editing them, adding new versions,
 * deploying them to the Flowable engine, deleting drafts and reading them back. Each template row
 * has its BPMN XML stored as a file in the Venus file store, plus child data saved through
 * separate services: permissions, nodes, listeners and variables. Templates sharing a processKey
 * form a version chain. The lastVersion flag and the lastDeployedVersion flag are moved between
 * rows by upgradeVersion, deploy and deleteById. The create, update and deploy paths each run a
 * validation method, and every validation ends with validateProcessXml.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.titan.starter.common.Constants;
import com.torvevio.platform.titan.starter.common.enums.MultiType;
import com.torvevio.platform.titan.starter.common.enums.ProcessFormType;
import com.torvevio.platform.titan.starter.common.enums.ProcessListenerExecuteMode;
import com.torvevio.platform.titan.starter.common.enums.ProcessTemplateNodeAssignmentType;
import com.torvevio.platform.titan.starter.common.enums.ProcessTemplateState;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessGroupEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateListenerEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeMultiEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplatePermissionEntity;
import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;
import com.torvevio.platform.titan.starter.repository.ProcessTemplateRepository;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessCheckRecordService;
import com.torvevio.platform.titan.starter.service.ProcessGroupService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateListenerService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeService;
import com.torvevio.platform.titan.starter.service.ProcessTemplatePermissionService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateService;
import com.torvevio.platform.titan.starter.service.ProcessVariableService;
import com.torvevio.platform.titan.starter.service.TitanToolkitService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.io.InputStreamProvider;
import org.flowable.common.engine.impl.util.io.BytesStreamSource;
import org.flowable.common.engine.impl.util.io.StringStreamSource;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.ProcessDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 流程模版服务实现
 * </p>
 */
public class ProcessTemplateServiceImpl implements ProcessTemplateService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTemplateServiceImpl.class);

	/**
	 * Extension added to the random UUID that create uses as the stored XML file name, for example
	 * "<uuid>.xml".
	 */
	protected static final String XML_FILE_SUFFIX = "xml";

	/**
	 * Supplies the application name that is written into projectName on new templates and on every
	 * query filter, so templates are scoped to the running application.
	 */
	@Autowired
	protected PlatformContext platformContext;

	@Autowired
	protected ProcessTemplateRepository processTemplateRepository;

	@Autowired
	protected UserService userService;

	/**
	 * Flowable repository. deploy uses it to register the XML and look up the resulting process
	 * definition; getEndActivityId and findFlowElement use it to read deployed models.
	 */
	@Autowired
	protected RepositoryService repositoryService;

	/**
	 * File store that holds each template's XML under filePath/fileName. create writes the file,
	 * update overwrites it, loadDetails and the find methods read it, and deleteById removes it.
	 */
	@Autowired
	protected VenusFileService venusFileService;

	@Autowired
	protected TitanToolkitService titanToolkitService;

	@Autowired
	protected ProcessGroupService processGroupService;

	@Autowired
	protected ProcessVariableService processVariableService;

	@Autowired
	protected ProcessAssignmentService processAssignmentService;

	@Autowired
	protected ProcessCheckRecordService processCheckRecordService;

	@Autowired
	protected ProcessTemplateNodeService processTemplateNodeService;

	@Autowired
	protected ProcessTemplateListenerService processTemplateListenerService;

	@Autowired
	protected ProcessTemplatePermissionService processTemplatePermissionService;

	@Override
	public Page<ProcessTemplateEntity> findByConditions(Pageable pageable,
			ProcessTemplateEntity processTemplate){
		// A null filter becomes an empty entity. The project name is always overwritten with the
		// app name, so a caller cannot list templates of another application.
		processTemplate = ObjectUtils.defaultIfNull(processTemplate, new ProcessTemplateEntity());
		processTemplate.setProjectName(this.platformContext.getAppName());
		return this.processTemplateRepository.findByConditions(pageable, processTemplate);
	}

	/**
	 * Checks run by create. Callers must set cversion first, because getCversion() is unboxed for
	 * the > 0 comparison.
	 */
	protected void createValidation(ProcessTemplateEntity processTemplate) {
		Validate.notNull(processTemplate, "保存对象不存在");
		Validate.isTrue(processTemplate.getId() == null, "创建数据不能有ID");
		Validate.notBlank(processTemplate.getProcessKey(), "流程Key不能为空");
		Validate.isTrue(processTemplate.getCversion() > 0, "流程版本号不能小于1");
		// Key uniqueness is only enforced for version 1, because versions 2 and up made by
		// upgradeVersion share the key with earlier rows. For example, creating key "leave" as
		// version 1 fails if any "leave" row exists, while version 3 passes this check.
		if (processTemplate.getCversion().equals(1)) {
			Long count = processTemplateRepository.countByProcessKey(processTemplate.getProcessKey());
			Validate.isTrue(count == null || count == 0, "流程Key已存在，请更换");
		}
		Validate.notBlank(processTemplate.getProcessName(), "流程名称不能为空");
		Validate.notBlank(processTemplate.getProcessXml(), "流程文件不能为空");
		Validate.notNull(processTemplate.getFormType(), "表单类型不能为空");
		// Form-type-specific fields: a template form needs a template id and a create type, and a
		// URL form needs a URL. Other form types need neither.
		if (ProcessFormType.FORM_TEMPLATE.getType().equals(processTemplate.getFormType())) {
			Validate.notBlank(processTemplate.getFormTemplateId(), "表单模版Id不能为空");
			Validate.notNull(processTemplate.getFormCreateType(), "表单模版实例创建类型不能为空");
		} else if (ProcessFormType.FORM_URL.getType().equals(processTemplate.getFormType())) {
			Validate.notBlank(processTemplate.getFormUrl(), "表单地址不能为空");
		}
		// The group is optional, but if it is given it must carry an id that resolves to an
		// existing group.
		ProcessGroupEntity processGroup = processTemplate.getProcessGroup();
		if(processGroup != null) {
			Validate.notBlank(processGroup.getId(), "当流程信息包含分组对象时，分组ID不能为空");
			ProcessGroupEntity dbGroup = this.processGroupService.findById(processGroup.getId());
			Validate.notNull(dbGroup, "未找到流程模版关联的分组对象");
		}

		// false here, so a draft whose XML has no user task yet still passes.
		validateProcessXml(processTemplate, false);
	}

	/**
	 * Parses the XML and checks it against the template. create and update call it with isDeploy
	 * false, and deployValidation calls it with true. A RuntimeException from the parser is logged
	 * and rethrown as IllegalArgumentException with a user-facing message.
	 */
	protected void validateProcessXml(ProcessTemplateEntity processTemplateEntity, boolean isDeploy) {
		InputStreamProvider inputStreamProvider = new StringStreamSource(processTemplateEntity.getProcessXml(), StandardCharsets.UTF_8.name());
		BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();
		BpmnModel bpmnModel;
		try{
			// Both boolean options of the converter are turned on and UTF-8 is used, matching the
			// encoding used when the XML is stored.
			bpmnModel = bpmnXMLConverter.convertToBpmnModel(inputStreamProvider, true, true, StandardCharsets.UTF_8.name());
		}catch(RuntimeException e){
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("解析流程文件错误，请检查流程文件", e);
		}

		// The BPMN process id must equal processKey, because deploy names the deployment after the
		// key and getEndActivityId looks the process up by it.
		Process process = bpmnModel.getProcessById(processTemplateEntity.getProcessKey());

		Validate.notNull(process, "流程key与流程文件ID不一致，请检查");

		Collection<FlowElement> flowElements = process.getFlowElements();
		// User tasks are kept in the order getFlowElements returns them, and the first one is
		// treated as the start node below.
		List<FlowElement> userTasks = flowElements.stream().filter(f -> f instanceof UserTask).collect(Collectors.toList());

		// 非发布校验且流程中没有用户任务时，不校验发起节点
		if (isDeploy == false && CollectionUtils.isEmpty(userTasks) == true) {
			return;
		}
		// Reached on every deploy, and on save only when there are user tasks, so deployment
		// requires at least one user task.
		Validate.notEmpty(userTasks, "流程必须有一个节点");
		// The first user task must have the id DEFAULT_START and the assignee expression
		// ${applicantUser}, both compared exactly, so the applicant becomes the assignee of the
		// start node.
		UserTask userTask = (UserTask) userTasks.get(0);
		Validate.isTrue(userTask.getId().equals("DEFAULT_START"), "发起节点的ID必须为：%s", "DEFAULT_START");
		Validate.isTrue("${applicantUser}".equals(userTask.getAssignee()), "发起节点的审批值必须为：%s", "${applicantUser}");
	}

	@Override
	@Transactional
	public ProcessTemplateEntity create(
			ProcessTemplateEntity processTemplateEntity, Principal principal, int cvertion) {
		// The version is set before validation because createValidation reads it. A new template
		// arrives here with the version supplied by the caller, and upgradeVersion passes the last
		// version plus 1.
		processTemplateEntity.setCversion(cvertion);

		// The creator comes from the security context, not from the principal parameter, which
		// this method never reads.
		UserVo creator = SecurityUtils.getCurrentUser();

		createValidation(processTemplateEntity);

		Date nowDate = new Date();
		processTemplateEntity.setProjectName(this.platformContext.getAppName());
		processTemplateEntity.setCreateUser(creator);
		processTemplateEntity.setCreateAccount(creator.getAccount());
		// New rows start as a draft that is the last version and is not deployed. deploy later
		// switches the state and the deployed flag.
		processTemplateEntity.setProcessState(ProcessTemplateState.DRAFT.getState());
		processTemplateEntity.setProjectName(this.platformContext.getAppName());
		processTemplateEntity.setCreateTime(nowDate);
		processTemplateEntity.setModifyUser(creator);
		processTemplateEntity.setModifyAccount(creator.getAccount());
		processTemplateEntity.setModifyTime(nowDate);
		processTemplateEntity.setLastVersion(true);
		processTemplateEntity.setLastDeployedVersion(false);
		// Storage path: a folder named by date plus a one-digit bucket. nextInt(100) gives 0..99
		// and % 10 reduces that to 0..9, so a file saved today lands in something like
		// "/process/xml/<yyyyMMdd>/7/<uuid>.xml".
		String folderName = (new SimpleDateFormat("yyyyMMdd")).format(nowDate);
		String renameImage = UUID.randomUUID().toString();
		String fileRename = renameImage + "." + XML_FILE_SUFFIX;
		String relativePath = StringUtils.join("/process/xml/", folderName, "/", (new Random()).nextInt(100) % 10);
		byte[] processContent = processTemplateEntity.getProcessXml().getBytes(StandardCharsets.UTF_8);
		/* 完成文件保存动作 */

		// xml文件使用filename名称存储
		venusFileService.saveFile(relativePath, fileRename, fileRename, processContent);
		// The path and name are recorded so that update, loadDetails, findProcessXmlById,
		// findBpmnById and deleteById can find the same file later.
		processTemplateEntity.setFilePath(relativePath);
		processTemplateEntity.setFileName(fileRename);

		// The template is saved before its children so that its id exists for the child services
		// and the variable save.
		this.processTemplateRepository.save(processTemplateEntity);
		// Each child collection is optional here and is skipped when null, unlike update, which
		// always calls the child services.
		if (processTemplateEntity.getPermissions() != null) {
			this.processTemplatePermissionService.create(processTemplateEntity, processTemplateEntity.getPermissions());
		}
		if (processTemplateEntity.getProcessTemplateNodes() != null) {
			this.processTemplateNodeService.create(processTemplateEntity, processTemplateEntity.getProcessTemplateNodes());
		}
		if (processTemplateEntity.getProcessTemplateListeners() != null) {
			this.processTemplateListenerService.create(processTemplateEntity, processTemplateEntity.getProcessTemplateListeners());
		}

		// 保存流程调用单据业务参数
		Set<ProcessVariableEntity> variables = this.processVariableService.save(processTemplateEntity.getId(), processTemplateEntity.getVariables());
		// The variable set is replaced by the one the variable service returns after saving.
		processTemplateEntity.setVariables(variables);

		// Returns a copy limited to the property whitelist in
		// Constants.PROCESS_TEMPLATE_PROPERTIES_W, with sets built as LinkedHashSet and lists as
		// ArrayList. update, findDetailsById and upgradeVersion return the same kind of copy.
		return this.titanToolkitService.copyObjectByWhiteList(processTemplateEntity, ProcessTemplateEntity.class, LinkedHashSet.class, ArrayList.class, Constants.PROCESS_TEMPLATE_PROPERTIES_W);
	}

	/**
	 * Same checks as createValidation, except there is no id check and no cversion > 0 check. The
	 * key uniqueness check excludes the row's own id, so a version 1 draft can be saved again
	 * under its own key.
	 */
	protected void updateValidation(ProcessTemplateEntity processTemplate) {
		Validate.notNull(processTemplate, "保存对象不存在");
		Validate.notBlank(processTemplate.getProcessKey(), "流程Key不能为空");
		if (processTemplate.getCversion().equals(1)) {
			Long count = this.processTemplateRepository.countByProcessKeyExcludeId(processTemplate.getProcessKey(), processTemplate.getId());
			Validate.isTrue(count == null || count == 0, "流程Key重复，请更换");
		}
		Validate.notBlank(processTemplate.getProcessName(), "流程名称不能为空");
		Validate.notBlank(processTemplate.getProcessXml(), "流程文件不能为空");
		Validate.notNull(processTemplate.getFormType(), "表单类型不能为空");
		if (ProcessFormType.FORM_TEMPLATE.getType().equals(processTemplate.getFormType())) {
			Validate.notBlank(processTemplate.getFormTemplateId(), "表单模版Id不能为空");
			Validate.notNull(processTemplate.getFormCreateType(), "表单模版实例创建类型不能为空");
		} else if (ProcessFormType.FORM_URL.getType().equals(processTemplate.getFormType())) {
			Validate.notBlank(processTemplate.getFormUrl(), "表单地址不能为空");
		}
		ProcessGroupEntity processGroup = processTemplate.getProcessGroup();
		if(processGroup != null) {
			Validate.notBlank(processGroup.getId(), "当流程信息包含分组对象时，分组ID不能为空");
			ProcessGroupEntity dbGroup = this.processGroupService.findById(processGroup.getId());
			Validate.notNull(dbGroup, "未找到流程模版关联的分组对象");
		}
		validateProcessXml(processTemplate, false);
	}

	@Override
	@Transactional
	public ProcessTemplateEntity update(
			ProcessTemplateEntity processTemplateEntity, Principal principal) {
		// The id is required. The stored row is loaded with its details and must exist and be a
		// draft; a published template changes only through upgradeVersion.
		Validate.isTrue(StringUtils.isNotBlank(processTemplateEntity.getId()), "更新数据必须要有ID");
		UserVo user = SecurityUtils.getCurrentUser();
		ProcessTemplateEntity updateTemplate = this.processTemplateRepository.findDetailsById(processTemplateEntity.getId());
		Validate.notNull(updateTemplate, "更新对象不存在");
		Validate.isTrue(updateTemplate.getProcessState().equals(ProcessTemplateState.DRAFT.getState()), "已发布的流程模版不能进行编辑");
		// The stored version is copied onto the incoming entity, so the version 1 uniqueness check
		// in updateValidation uses the real version rather than whatever the client sent.
		processTemplateEntity.setCversion(updateTemplate.getCversion());
		updateValidation(processTemplateEntity);
		// The deployed row is looked up by the stored key and compared with the incoming key. So
		// once any version of a key is deployed, the key is fixed, while a never-deployed version
		// 1 draft can still be renamed if the new key is unused.
		ProcessTemplateEntity lastDeployedVersion = this.processTemplateRepository.findLastDeployVersionByProcessKey(updateTemplate.getProcessKey());
		if (lastDeployedVersion != null) {
			Validate.isTrue(lastDeployedVersion.getProcessKey().equals(processTemplateEntity.getProcessKey()), "流程key必须与已发布的模版一致");
		}
		// Only these fields are copied onto the stored row. State, version, flags, file location,
		// project name and creator keep their stored values.
		updateTemplate.setModifyTime(new Date());
		updateTemplate.setModifyUser(user);
		updateTemplate.setModifyAccount(user.getAccount());
		updateTemplate.setFormName(processTemplateEntity.getFormName());
		updateTemplate.setFormVersion(processTemplateEntity.getFormVersion());
		updateTemplate.setProcessName(processTemplateEntity.getProcessName());
		updateTemplate.setProcessKey(processTemplateEntity.getProcessKey());
		updateTemplate.setFormUrl(processTemplateEntity.getFormUrl());
		updateTemplate.setFormCallBackUrl(processTemplateEntity.getFormCallBackUrl());
		updateTemplate.setFormTemplateId(processTemplateEntity.getFormTemplateId());
		updateTemplate.setFormType(processTemplateEntity.getFormType());
		updateTemplate.setProcessDoc(processTemplateEntity.getProcessDoc());
		updateTemplate.setProcessXml(processTemplateEntity.getProcessXml());
		updateTemplate.setOnSubmitScript(processTemplateEntity.getOnSubmitScript());
		updateTemplate.setFormCreateType(processTemplateEntity.getFormCreateType());
		byte[] processContent = processTemplateEntity.getProcessXml().getBytes(StandardCharsets.UTF_8);
		// The file is overwritten at the path and name chosen by create, so the file's location
		// stays the same across edits.
		String fileName = updateTemplate.getFileName();
		// 可直接进行文件覆盖
		this.venusFileService.saveFile(updateTemplate.getFilePath(), fileName, fileName, processContent);

		this.processTemplateRepository.save(updateTemplate);
		// The child services receive the incoming entity, which carries the same id, along with
		// its collections, including null ones.
		this.processTemplatePermissionService.update(processTemplateEntity, processTemplateEntity.getPermissions());
		this.processTemplateNodeService.update(processTemplateEntity, processTemplateEntity.getProcessTemplateNodes());
		this.processTemplateListenerService.update(processTemplateEntity, processTemplateEntity.getProcessTemplateListeners());

		// 保存流程调用单据业务参数
		Set<ProcessVariableEntity> variables = this.processVariableService.save(updateTemplate.getId(), processTemplateEntity.getVariables());
		updateTemplate.setVariables(variables);

		return this.titanToolkitService.copyObjectByWhiteList(updateTemplate, ProcessTemplateEntity.class, LinkedHashSet.class, ArrayList.class, Constants.PROCESS_TEMPLATE_PROPERTIES_W);
	}

	@Override
	@Transactional
	public void updateGroupByProcessKey(String processKey, String groupId){
		// Moves every version that shares the key to the group in a single repository update. At
		// least one row with the key must exist, and the group must exist.
		Validate.notBlank(processKey, "模版编码不能空");
		Validate.notBlank(groupId, "分组ID不能为空");
		long count = this.processTemplateRepository.countByProcessKey(processKey);
		Validate.isTrue(count != 0, "更新模版不存在");
		ProcessGroupEntity group = this.processGroupService.findById(groupId);
		Validate.notNull(group, "分组对象不存在");

		this.processTemplateRepository.updateGroupByProcessKey(processKey, groupId);
	}

	@Override
	public ProcessTemplateEntity findDetailsById(String id) {
		// A blank id or a missing row gives null rather than an exception.
		if(StringUtils.isBlank(id)){
			return null;
		}
		ProcessTemplateEntity processTemplate = this.processTemplateRepository.findDetailsById(id);
		if(processTemplate == null){
			return null;
		}
		loadDetails(processTemplate);
		// The caller gets the whitelisted copy, not the loaded entity itself.
		return this.titanToolkitService.copyObjectByWhiteList(processTemplate, ProcessTemplateEntity.class, LinkedHashSet.class, ArrayList.class, Constants.PROCESS_TEMPLATE_PROPERTIES_W);
	}

	/**
	 * Fills the passed entity in place and returns it: nodes, permissions, listeners and variables
	 * by template id, and creator and modifier resolved by account. The XML is then replaced by
	 * the stored file content when the read returns bytes; a null or empty read keeps whatever
	 * processXml the entity already had.
	 */
	protected ProcessTemplateEntity loadDetails(ProcessTemplateEntity processTemplate){
		Set<ProcessTemplateNodeEntity> nodes = this.processTemplateNodeService.findDetailsByProcessTemplateId(processTemplate.getId());
		Set<ProcessTemplatePermissionEntity> permissions = this.processTemplatePermissionService.findByProcessTemplateId(processTemplate.getId());
		Set<ProcessTemplateListenerEntity> listeners = this.processTemplateListenerService.findDetailsByProcessTemplateId(processTemplate.getId());
		Set<ProcessVariableEntity> variables = this.processVariableService.findBySourceId(processTemplate.getId());

		UserVo creator = this.userService.findByAccount(processTemplate.getCreateAccount());
		UserVo modifyUser = this.userService.findByAccount(processTemplate.getModifyAccount());
		processTemplate.setCreateUser(creator);
		processTemplate.setModifyUser(modifyUser);
		processTemplate.setProcessTemplateNodes(nodes);
		processTemplate.setPermissions(permissions);
		processTemplate.setProcessTemplateListeners(listeners);
		processTemplate.setVariables(variables);

		// 重新设置文件内容
		String fileName = processTemplate.getFileName();
		byte[] bytes = venusFileService.readFileContent(processTemplate.getFilePath(), fileName);
		if(bytes != null && bytes.length > 0){
			try{
				processTemplate.setProcessXml(new String(bytes, StandardCharsets.UTF_8));
			}catch(Exception e){
				LOGGER.warn(e.getMessage(), e);
			}
		}

		return processTemplate;
	}

	@Override
	public ProcessTemplateEntity findDetailsByProcessInstanceId(String processInstanceId) {
		if(StringUtils.isBlank(processInstanceId)){
			return null;
		}
		ProcessTemplateEntity processTemplate = this.processTemplateRepository.findDetailsByProcessInstanceId(processInstanceId);
		if(processTemplate == null){
			return null;
		}
		// Returns the loaded entity itself, not a whitelisted copy as findDetailsById does.
		return loadDetails(processTemplate);
	}

	@Override
	@Transactional
	public ProcessTemplateEntity upgradeVersion(ProcessTemplateEntity processTemplate, Principal principal) {
		// Starts the next version of a key from the submitted template. The current last version
		// must be published; a last version that is still a draft is meant to be edited instead.
		Validate.notBlank(processTemplate.getProcessKey(), "流程key不能为空");

		UserVo user = SecurityUtils.getCurrentUser();
		ProcessTemplateEntity lastVersion = this.processTemplateRepository.findLastVersionByProcessKey(processTemplate.getProcessKey());
		Validate.notNull(lastVersion, "无可用于升级的流程模版");
		Validate.isTrue(lastVersion.getProcessState().equals(ProcessTemplateState.PUBLISHED.getState()),
                "当前流程模版存在草稿模版，请在草稿模版上进行编辑");

		// For example, if version 3 is the published last version, the new row becomes version 4.
		// The old row loses its lastVersion flag before create gives that flag to the new row.
		final int newVersion = lastVersion.getCversion() + 1;
		// 取消最后版本号备注
		lastVersion.setModifyUser(user);
		lastVersion.setModifyAccount(user.getAccount());
		lastVersion.setModifyTime(new Date());
		lastVersion.setLastVersion(false);
		this.processTemplateRepository.save(lastVersion);

		// 升级版本时，清除ID，使新增
		processTemplate.setProcessDefinitionId(null);
		processTemplate.setDeployTime(null);
		processTemplate.setId(null);
		processTemplate.getPermissions().forEach(permission ->{
			permission.setId(null);
		});
		if(!CollectionUtils.isEmpty(processTemplate.getProcessTemplateListeners())){
			processTemplate.getProcessTemplateListeners().forEach(listener -> {
				listener.setId(null);
				if(listener.getVariables() != null){
					listener.getVariables().forEach(v -> v.setId(null));
				}
			});
		}
		if(!CollectionUtils.isEmpty(processTemplate.getProcessTemplateNodes())){
			processTemplate.getProcessTemplateNodes().forEach(node -> {
				node.setId(null);
				if(node.getAssignment() != null){
					node.getAssignment().setId(null);

					if(node.getAssignment().getVariables() != null){
						node.getAssignment().getVariables().forEach(v -> v.setId(null));
					}
				}
				if(node.getProcessTemplateNodeMulti() != null){
					node.getProcessTemplateNodeMulti().setId(null);
					if(!CollectionUtils.isEmpty(node.getProcessTemplateNodeMulti().getAssignments())){
						for(ProcessAssignmentEntity assignment : node.getProcessTemplateNodeMulti().getAssignments()){
							assignment.setId(null);
						}
					}
				}
			});
		}
		// create sets the version, draft state and flags, and stores a new XML file under a new
		// UUID name. The key uniqueness check is skipped because the version is above 1.
		ProcessTemplateEntity dbTemplate = this.create(processTemplate, principal, newVersion);
		return this.titanToolkitService.copyObjectByWhiteList(dbTemplate, ProcessTemplateEntity.class,LinkedHashSet.class, ArrayList.class, Constants.PROCESS_TEMPLATE_PROPERTIES_W);
	}

	@Override
	public List<ProcessTemplateEntity> findByProcessKey(String processKey) {
		if(StringUtils.isBlank(processKey)){
			return Collections.emptyList();
		}
		// Sorted by cversion descending, so the newest version comes first.
		Sort sort = Sort.by(Sort.Direction.DESC, "cversion");
		return this.processTemplateRepository.findByProcessKey(processKey, sort);
	}

	@Override
	@Transactional
	public void deploy(String id, Principal principal) {
		// Publishes a draft: validate it, clear the previous deployed flag for the key, deploy the
		// XML to Flowable, then record the definition id and the published state.
		Validate.notBlank(id, "ID不能为空");
		UserVo user = SecurityUtils.getCurrentUser();
		// findDetailsById is used so that the nodes, permissions, listeners and file-stored XML
		// are loaded for deployValidation and for the deployment itself.
		ProcessTemplateEntity processTemplate = this.findDetailsById(id);
		deployValidation(processTemplate);

		// The previously deployed version of this key loses its last-deployed flag, so only the
		// newly deployed row carries it afterwards. lastVersion flags are left untouched.
		ProcessTemplateEntity lastDeployedVersion = this.processTemplateRepository.findLastDeployVersionByProcessKey(processTemplate.getProcessKey());
		if (lastDeployedVersion != null) {
			// 取消最后版本号备注
			lastDeployedVersion.setModifyTime(new Date());
			lastDeployedVersion.setModifyUser(user);
			lastDeployedVersion.setModifyAccount(user.getAccount());
			lastDeployedVersion.setLastDeployedVersion(false);
			this.processTemplateRepository.save(lastDeployedVersion);
		}

		// 完成部署，更新数据库
		String deployName = processTemplate.getProcessKey() + ".bpmn";
		// The resource is named "<processKey>.bpmn"; the .bpmn suffix lets the engine parse it as
		// a process definition. The deployment name and key are both the process key.
		Deployment deployment = repositoryService.createDeployment().addString(deployName, processTemplate.getProcessXml()).name(processTemplate.getProcessKey()).key(processTemplate.getProcessKey()).deploy();
		// Reads the single definition produced by this deployment. Its id is stored so that
		// getEndActivityId can later load the deployed model.
		ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).latestVersion().singleResult();
		processTemplate.setLastDeployedVersion(true);
		processTemplate.setModifyTime(new Date());
		processTemplate.setModifyUser(user);
		processTemplate.setModifyAccount(user.getAccount());
		processTemplate.setDeployTime(new Date());
		processTemplate.setProcessDefinitionId(processDefinition.getId());
		// Published state blocks later update, deleteById and a second deploy of this row.
		processTemplate.setProcessState(ProcessTemplateState.PUBLISHED.getState());
		this.processTemplateRepository.save(processTemplate);
	}

	@Override
	@Transactional
	public void deleteById(String id, Principal principal) {
		Validate.notBlank(id, "ID不能为空");
		UserVo user = SecurityUtils.getCurrentUser();
		Optional<ProcessTemplateEntity> op = this.processTemplateRepository.findById(id);
		// An unknown id returns quietly. Only drafts can be deleted, and that check comes after
		// the lookup.
		ProcessTemplateEntity processTemplate = op.orElse(null);
		if(processTemplate == null){
			return;
		}
		// 判断模版是否已发布，如果已发布不允许删除

		Validate.isTrue(processTemplate.getProcessState().equals(ProcessTemplateState.DRAFT.getState()), "流程已发布，不能删除");

		// Gives lastVersion back to the last deployed row, undoing what upgradeVersion cleared.
		// For example, with version 1 published and version 2 as the draft, deleting version 2
		// makes version 1 the last version again. When no version is deployed, nothing is
		// restored.
		ProcessTemplateEntity lastDeployedVersion = this.processTemplateRepository.findLastDeployVersionByProcessKey(processTemplate.getProcessKey());
		if (lastDeployedVersion != null) {
			lastDeployedVersion.setLastVersion(true);
			lastDeployedVersion.setModifyUser(user);
			lastDeployedVersion.setModifyAccount(user.getAccount());
			lastDeployedVersion.setModifyTime(new Date());
			this.processTemplateRepository.save(lastDeployedVersion);
		}

		// 删除草稿时，如果草稿有流转记录，则清除流转记录
		this.processCheckRecordService.deleteByTemplateId(id);

		this.processTemplateRepository.delete(processTemplate);

		String fileName = processTemplate.getFileName();
		// The file is removed after the row is deleted, using the stored path and name.
		this.venusFileService.deleteFile(processTemplate.getFilePath(), fileName, fileName);
	}

	@Override
	public ProcessTemplateEntity findById(String id) {
		// No blank check here; a null or blank id goes straight to the repository.
		Optional<ProcessTemplateEntity> op = this.processTemplateRepository.findById(id);
		return op.orElse(null);
	}

	@Override
	public Page<ProcessTemplateEntity> findStartableByConditions(
			Pageable pageable,
			ProcessTemplateEntity processTemplate, Principal principal) {
		// A null principal gives null, not an empty page. Otherwise the filter is scoped to the
		// project and sent to the repository together with the current user's full details, loaded
		// by id.
		if(principal == null){
			return null;
		}
		UserVo user = SecurityUtils.getCurrentUser();
		UserVo userVo = userService.findDetailsById(user.getId());
		processTemplate = ObjectUtils.defaultIfNull(processTemplate, new ProcessTemplateEntity());
		processTemplate.setProjectName(this.platformContext.getAppName());
		return this.processTemplateRepository.findStartableByConditions(pageable, processTemplate, userVo);
	}

	@Override
	public String getEndActivityId(ProcessTemplateEntity processTemplate) {
		Validate.notNull(processTemplate, "流程模版不能为空");
		// Reads the deployed model through processDefinitionId, so this works only for deployed
		// templates. It returns the first EndEvent in element order and throws if there is none.
		BpmnModel bpmnModel = repositoryService.getBpmnModel(processTemplate.getProcessDefinitionId());
		Process process = bpmnModel.getProcessById(processTemplate.getProcessKey());
		Collection<FlowElement> flowElements = process.getFlowElements();
		for(FlowElement flowElement : flowElements){
			if(flowElement instanceof EndEvent){
				return flowElement.getId();
			}
		}
		throw new IllegalArgumentException("未找到流程结束节点");
	}

	@Override
	public List<String> getStartEventAndOutLine(Process process) {
		// The result holds at most two ids: the first start event, then the first sequence flow
		// whose source is that event, for example ["start", "flow1"]. It is empty when the process
		// has no start event.
		List<String> activities = new ArrayList<>();
		Collection<FlowElement> flowElements = process.getFlowElements();

		String startEventId = null;
		for(FlowElement flowElement : flowElements){
			if(flowElement instanceof StartEvent){
				startEventId = flowElement.getId();
				activities.add(startEventId);
				break;
			}
		}
		if(startEventId != null){
			for(FlowElement flowElement : flowElements){
				if(flowElement instanceof SequenceFlow){
					SequenceFlow sequenceFlow = (SequenceFlow)flowElement;
					if(sequenceFlow.getSourceFlowElement().getId().
							equals(startEventId)){
						activities.add(sequenceFlow.getId());
						break;
					}
				}
			}
		}

		return activities;
	}

	@Override
	public FlowElement findFlowElement(String processDefinitionId, String taskDefinitionKey) {
		BpmnModel bpmnModel = this.repositoryService.getBpmnModel(processDefinitionId);
		Validate.notNull(bpmnModel, "未找到流程定义[%s]", processDefinitionId);

		// Only the first process of the deployed model is searched. A missing model raises an
		// error that names the definition id.
		Process process = bpmnModel.getProcesses().get(0);
		return process.getFlowElement(taskDefinitionKey);
	}

	@Override
	public String findProcessXmlById(String id) {
		// A blank id gives null, a missing template throws, and an empty or unreadable file gives
		// null. Otherwise the bytes are decoded as UTF-8.
		if(StringUtils.isBlank(id)){
			return null;
		}
		Optional<ProcessTemplateEntity> op = this.processTemplateRepository.findById(id);
		ProcessTemplateEntity template = op.orElse(null);
		Validate.notNull(template, "未找到流程模版对象");

		byte[] bytes = this.venusFileService.readFileContent(template.getFilePath(), template.getFileName());
		if(bytes == null || bytes.length == 0) {
			return null;
		}

		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public BpmnModel findBpmnById(String id) {
		Optional<ProcessTemplateEntity> op = this.processTemplateRepository.findById(id);
		ProcessTemplateEntity template = op.orElse(null);
		Validate.notNull(template, "未找到流程模版对象");

		byte[] bytes = this.venusFileService.readFileContent(template.getFilePath(), template.getFileName());
		// Unlike findProcessXmlById there is no blank-id check. A missing template throws, while
		// an empty file or a parse failure gives null, and the parse failure is logged as a
		// warning.
		if(ArrayUtils.isEmpty(bytes)) {
			return null;
		}


		InputStreamProvider inputStreamProvider = new BytesStreamSource(bytes);
		BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();
		try {
			return bpmnXMLConverter.convertToBpmnModel(
					inputStreamProvider, true, true, StandardCharsets.UTF_8.name());
		}catch(Exception e) {
			LOGGER.warn(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void loadUser(ProcessTemplateEntity template, Map<String, UserVo> cache) {
		if(template == null) {
			return;
		}
		// The cache is keyed by account. A null map is replaced by a local one that is discarded
		// afterwards. Only users that are found are cached, so an unknown account is queried every
		// time. When the creator and modifier share an account, the second lookup hits the cache.
		cache = ObjectUtils.defaultIfNull(cache, new HashMap<>());

		String createAccount = template.getCreateAccount();
		String modifyAccount = template.getModifyAccount();

		UserVo creator = cache.get(createAccount);
		if(creator == null) {
			creator = this.userService.findByAccount(template.getCreateAccount());
			if(creator != null) {
				cache.put(createAccount, creator);
			}
		}
		UserVo modifyUser = cache.get(modifyAccount);
		if(modifyUser == null) {
			modifyUser = this.userService.findByAccount(template.getModifyAccount());
			if(modifyUser != null) {
				cache.put(modifyAccount, modifyUser);
			}
		}
		template.setCreateUser(creator);
		template.setModifyUser(modifyUser);
	}

	@Override
	public ProcessTemplateEntity findLatestDeployByProcessKey(String processKey) {
		// A blank key is rejected. Returns the row the repository treats as the last deployed one
		// for the key, which may be null.
		Validate.notBlank(processKey, "流程key不能为空");
		return this.processTemplateRepository.findLastDeployVersionByProcessKey(processKey);
	}

	/**
	 * Final check on the fully loaded template before deploy: draft state, basic fields, nodes,
	 * permissions and listeners, then the XML with isDeploy true. Unlike createValidation, a
	 * template form does not require formCreateType here.
	 */
	protected void deployValidation(ProcessTemplateEntity processTemplate) {
		Validate.notNull(processTemplate, "流程模版不存在");
		Validate.isTrue(processTemplate.getProcessState().equals(ProcessTemplateState.DRAFT.getState()), "流程模版已发布，不能重复发布");
		Validate.notBlank(processTemplate.getProcessKey(), "流程Key不能为空");
		Validate.notBlank(processTemplate.getProcessName(), "流程名称不能为空");
		Validate.notBlank(processTemplate.getProcessXml(), "流程文件不能为空");
		Validate.notNull(processTemplate.getFormType(), "表单类型不能为空");
		if (ProcessFormType.FORM_TEMPLATE.getType().equals(processTemplate.getFormType())) {
			Validate.notBlank(processTemplate.getFormTemplateId(), "表单模版Id不能为空");
		} else if (ProcessFormType.FORM_URL.getType().equals(processTemplate.getFormType())) {
			Validate.notBlank(processTemplate.getFormUrl(), "表单地址不能为空");
		}
		// 校验节点是否存在
		Set<ProcessTemplateNodeEntity> nodes = processTemplate.getProcessTemplateNodes();
		// Node ids must be unique within the template. nodeIds collects the ids seen so far.
		Validate.isTrue(CollectionUtils.isEmpty(nodes) == false, "流程必须包含一个节点");
		Set<String> nodeIds = new HashSet<>();
		for (ProcessTemplateNodeEntity node : nodes) {
			Validate.notBlank(node.getProcessNodeId(), "节点ID不能为空");
			Validate.notBlank(node.getProcessNodeName(), "节点名称不能为空");
			if (ProcessFormType.FORM_TEMPLATE.getType().equals(processTemplate.getFormType())) {
				Validate.notBlank(node.getFormVisibilityName(), "流程节点必须选择表单可见性");
			}

			Validate.isTrue(nodeIds.contains(node.getProcessNodeId()) == false, "节点ID不能重复");
			nodeIds.add(node.getProcessNodeId());
			ProcessTemplateNodeMultiEntity nodeMulti = node.getProcessTemplateNodeMulti();
			// For any multi type other than NONE_MULTI, the preset flag and the completion
			// condition are required. When the preset flag is true, at least one assignment is
			// needed, and each one is checked by processAssignmentService.valid.
			if(nodeMulti != null) {
				Validate.notNull(nodeMulti.getMiType(), "会签类型不能为空");
				if(nodeMulti.getMiType().equals(MultiType.NONE_MULTI.getType()) == false) {
					Validate.notNull(nodeMulti.getPresetMiAssignments(), "是否预置会签人员配置不能为空");
					Validate.notNull(nodeMulti.getCompletionCondition(), "会签通过条件不能为空");
					if(Boolean.TRUE.equals(nodeMulti.getPresetMiAssignments())) {
						Validate.notEmpty(nodeMulti.getAssignments(), "未配置会签人员");
						for(ProcessAssignmentEntity assignment: nodeMulti.getAssignments()) {
							this.processAssignmentService.valid(assignment.getAssignment());
						}
					}
				}
			}

			// True when the node has no multi config, when its type is NONE_MULTI, or when another
			// type has no assignments. In those cases the node must carry its own assignment. For
			// example, a type other than NONE_MULTI with two preset assignments gives false, so no
			// node assignment is required.
			boolean isMultiAssignment = ((nodeMulti == null) ||
					(nodeMulti.getMiType().equals(MultiType.NONE_MULTI.getType())) ||
					(nodeMulti.getMiType().equals(MultiType.NONE_MULTI.getType()) == false &&
							CollectionUtils.isEmpty(nodeMulti.getAssignments())));
			if(isMultiAssignment) {
				ProcessTemplateNodeAssignmentEntity assignment = node.getAssignment();
				Validate.notNull(assignment, "流程节点必须配置审批人");
				Validate.notNull(assignment.getType(), "审批人类型不能为空");
				// USERNAME, EXPRESSION, POSITION and ROLE need variables. LISTENER needs a
				// listener, and also a script when the listener's execute mode is SCRIPT. Other
				// types are not checked further.
				if (assignment.getType().equals(ProcessTemplateNodeAssignmentType.USERNAME.getType()) ||
						assignment.getType().equals(ProcessTemplateNodeAssignmentType.EXPRESSION.getType()) ||
						assignment.getType().equals(ProcessTemplateNodeAssignmentType.POSITION.getType()) ||
						assignment.getType().equals(ProcessTemplateNodeAssignmentType.ROLE.getType())) {
					Validate.notNull(assignment.getVariables(), "流程节点[%s]未配置审批变量", node.getProcessNodeId());
				} else if (assignment.getType().equals(ProcessTemplateNodeAssignmentType.LISTENER.getType())) {
					Validate.notNull(assignment.getProcessListener(), "流程节点[%s]未配置审批人监听器", node.getProcessNodeId());
					if (assignment.getProcessListener().getExecuteMode().equals(ProcessListenerExecuteMode.SCRIPT.getMode())) {
						Validate.notNull(assignment.getScript(), "流程节点[%s]未配置审批人监听器脚本", node.getProcessNodeId());
					}
				}
			}
		}
		// 校验权限
		Validate.notNull(processTemplate.getPermissions(), "流程模版未配置权限信息");
		// The permission set must be non-null. Any permission whose type is above 0 needs a value;
		// types 0 or below need none.
		Set<ProcessTemplatePermissionEntity> permissions = processTemplate.getPermissions();
		for (ProcessTemplatePermissionEntity permission : permissions) {
			if (permission.getType() > 0) {
				Validate.notBlank(permission.getPermissionValue(), "流程模版未配置权限值");
			}
		}

		// 校验监听器
		if (CollectionUtils.isEmpty(processTemplate.getProcessTemplateListeners()) == false) {
			for (ProcessTemplateListenerEntity listener : processTemplate.getProcessTemplateListeners()) {
				Validate.notBlank(listener.getTargetId(), "监听器配置流程元素ID不能为空");
				Validate.notNull(listener.getProcessListener(), "监听器配置监听器不能为空");
				if (listener.getProcessListener().getExecuteMode().equals(ProcessListenerExecuteMode.SCRIPT.getMode())) {
					Validate.notNull(listener.getScript(), "脚本监听器未配置脚本信息");
				}
			}
		}
		// Called with true, so a process with no user task is rejected at deploy even though it
		// can be saved as a draft.
		validateProcessXml(processTemplate, true);
	}
}
