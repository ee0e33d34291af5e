/*
 * REST endpoints under v1/titan/instance/attachments that attach a set of attachment records to a
 * process instance and delete one of them by its record ID, delegating to
 * ProcessInstanceAttachmentService. Failures of any kind are logged and returned as an exception
 * response rather than thrown.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceAttachmentEntity;
import com.torvevio.platform.titan.starter.service.ProcessInstanceAttachmentService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程实例附件功能业务模型的MVC Controller层实现
 */
@Api(tags = "流程实例附件功能业务模型的MVC Controller层实现")
@RestController
@RequestMapping("v1/titan/instance/attachments")
public class ProcessInstanceAttachmentController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessInstanceAttachmentController.class);

	@Autowired
	private ProcessInstanceAttachmentService processInstanceAttachmentService;

	/**
	 * 保存附件信息
	 *
	 * @param processInstanceId 流程实例ID
	 * @param attachments       附件集合
	 * @return 执行结果
	 */
	@PostMapping("")
	@ApiOperation(value = "保存附件信息")
	public ResponseModel create(@RequestParam(name = "processInstanceId")
									@ApiParam(value = "流程实例ID", required = true) String processInstanceId,
								@RequestBody Set<ProcessInstanceAttachmentEntity> attachments) {
		try {
			// The current principal from the base controller is passed to the service together
			// with the instance ID and the attachment set.
			Principal principal = this.getPrincipal();
			// Jackson deserializes the JSON array into a Set, so elements equal under the entity's
			// equals and hashCode collapse into one before the service sees them.
			Set<ProcessInstanceAttachmentEntity> attachmentEntities = this.processInstanceAttachmentService
					.create(processInstanceId, attachments, principal);
			// The service's returned set, not the request set, is serialized, with ordinaryFile
			// named for buildHttpResultW.
			return super.buildHttpResultW(attachmentEntities, new String[]{"ordinaryFile"});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 根据ID删除附件信息
	 *
	 * @param id 主键ID
	 * @return 删除结果
	 */
	@DeleteMapping("deleteById")
	@ApiOperation(value = "根据ID删除附件信息", notes = "这里的ID不是源文件的ID，是流程实例附件信息的ID")
	public ResponseModel deleteById(
			@RequestParam(name = "id") @ApiParam(value = "主键ID", required = true) String id) {
		try {
			// On success only a bare result is built, so the client gets no data about the deleted
			// record.
			this.processInstanceAttachmentService.deleteById(id);
			return super.buildHttpResult();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
}
