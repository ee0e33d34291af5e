/*
 * Exposes process-instance operations over HTTP under v1/titan/instances: starting an instance in
 * one of three ways, a paged condition search, detail and diagram lookups, reading and writing
 * process variables, and lookups by form number. Each endpoint hands its request parameters, and
 * where needed the caller's Principal, to ProcessInstanceService, then wraps the result with the
 * buildHttpResult helpers inherited from BaseController. Every endpoint logs any RuntimeException
 * and turns it into an error response through buildHttpResultForException. Checked exceptions are
 * not caught here. The controller keeps no request state of its own; only the injected service is
 * shared across calls.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.service.ProcessInstanceService;
import com.torvevio.platform.titan.starter.vo.ProcessImageVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "流程实例功能业务模型的MVC Controller层实现")
@RestController
@RequestMapping("v1/titan/instances")
public class ProcessInstanceController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessInstanceController.class);

    /**
     * The single service collaborator; every endpoint delegates to it and adds no business logic
     * of its own.
     */
    @Autowired
    private ProcessInstanceService processInstanceService;

    /**
     * Starts an instance from a template ID. The JSON request body becomes the initial process
     * variables and is passed to the service as a map.
     */
    @PostMapping("startProcess")
    @ApiOperation(value = "根据模版ID开启流程")
    public ResponseModel startProcess(
            @RequestParam(name = "processTemplateId") @ApiParam(value = "模版ID", required = true) String processTemplateId,
            @RequestBody Map<String, Object> variables) {
        try {
            // The caller's identity is read before the service call so the service can record who
            // started the instance.
            Principal principal = this.getPrincipal();
            ProcessInstanceEntity processInstance = this.processInstanceService.startProcess(processTemplateId, variables, principal);
            // The extra names are related properties of the returned entity: the template, the
            // current nodes and the latest node, matching the other two start endpoints.
            return buildHttpResultW(processInstance, "processTemplate", "currentNodes", "latestNode");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Starts an instance by process key rather than template ID, tied to a form number. formTitle
     * may be omitted and then reaches the service as null.
     */
    @PostMapping("startProcessByProcessKey")
    @ApiOperation(value = "以流程key开起流程")
    public ResponseModel startProcess(
            @RequestParam(name = "processKey") @ApiParam(value = "模版Key", required = true) String processKey,
            @RequestParam(name = "formNo") @ApiParam(value = "表单编号", required = true) String formNo,
            @RequestParam(name = "formTitle", required = false) @ApiParam(value = "表单名称") String formTitle,
            @RequestBody Map<String, Object> variables) {
        try {
            Principal principal = this.getPrincipal();
            // The trailing false is a fixed argument passed unchanged to the service; this
            // endpoint never lets the caller set it.
            ProcessInstanceEntity processInstance = this.processInstanceService.startProcess(processKey, formNo, formTitle, variables, principal, false);
            return buildHttpResultW(processInstance,  "processTemplate", "currentNodes", "latestNode");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Starts an instance against an existing form instance. visibility falls back to "create" when
     * absent, so the parameter is effectively optional even though the API doc marks it required.
     */
    @PostMapping("startProcessByFromInstance")
    @ApiOperation(value = "以已有表单实例开起流程")
    public ResponseModel startProcess(
            @RequestParam(name = "processKey") @ApiParam(value = "模版Key", required = true) String processKey,
            @RequestParam(name = "formInstanceId") @ApiParam(value = "表单实例ID", required = true) String formInstanceId,
            @RequestParam(name = "formNo") @ApiParam(value = "表单编号", required = true) String formNo,
            @RequestParam(name = "formTitle", required = false) @ApiParam(value = "表单名称") String formTitle,
            @RequestParam(name = "visibility", defaultValue = "create") @ApiParam(value = "可见性，默认传create", required = true) String visibility,
            @RequestBody Map<String, Object> variables) {
        try {
            Principal principal = this.getPrincipal();
            // Same service call shape as the key-based start, with formInstanceId and visibility
            // inserted before the variables, and the same fixed false at the end.
            ProcessInstanceEntity processInstance = this.processInstanceService.startProcess(
                    processKey, formInstanceId, formNo, formTitle, visibility, variables, principal, false);
            return buildHttpResultW(processInstance,  "processTemplate", "currentNodes", "latestNode");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Paged search. Page numbers start at 0 and the page size defaults to 50. The isApplicant
     * default "0" converts to Boolean false, and "1" converts to true.
     */
    @GetMapping("findByConditions")
    @ApiOperation(value = "条件分页查询流程实例", notes = "如果是查我发起的流程，isApplicant参数传1 \n" +
            "页数参数为page，第一页从0开始，分页大小参数为size（size默认为50）")
    public ResponseModel findByConditions(
            @PageableDefault(50) Pageable pageable,
            @RequestParam(name = "isApplicant", required = false, defaultValue = "0") @ApiParam("是否是发起人") Boolean isApplicant,
            @RequestParam(name = "processKey", required = false) @ApiParam("模版key") String processKey,
            @RequestParam(name = "processName", required = false) @ApiParam("模版名称") String processName,
            @RequestParam(name = "formNo", required = false) @ApiParam("表单编号") String formNo,
            @RequestParam(name = "state", required = false) @ApiParam("流程状态") Integer state,
            @RequestParam(name = "applyDate", required = false) @ApiParam(value = "申请日期,格式为:yyyy-MM-dd")
                @DateTimeFormat(pattern = "yyyy-MM-dd") Date applyDate) {
        try {
            Principal principal = this.getPrincipal();
            // Builds a probe entity from the optional filters; any parameter left out stays null
            // on the probe. For example, ?processKey=leave&state=2 yields a template with
            // processKey "leave" and a null processName, and an instance with processState 2 and a
            // null formNo and latestSubmitTime.
            ProcessInstanceEntity processInstance = new ProcessInstanceEntity();
            ProcessTemplateEntity processTemplate = new ProcessTemplateEntity();
            processTemplate.setProcessKey(processKey);
            processTemplate.setProcessName(processName);
            processInstance.setProcessTemplate(processTemplate);
            processInstance.setFormNo(formNo);
            processInstance.setProcessState(state);
            // The applyDate filter, parsed as yyyy-MM-dd, is carried on the latestSubmitTime field
            // rather than on a separate apply-date field.
            processInstance.setLatestSubmitTime(applyDate);
            // Only the service interprets the probe, the principal and isApplicant together, so
            // the filtering and the restriction to the caller's own instances happen there.
            Page<ProcessInstanceEntity> page = this.processInstanceService.findByConditions(
                    pageable, processInstance, principal, isApplicant);
            // The list view names more related properties than the start endpoints: applicant,
            // latest and current assignments, and nodes.
            return buildHttpResultW(page,  "processTemplate", "applicantUser", "latestAssignment",
                    "currentAssignments", "latestNode", "currentNodes");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Detail lookup needs no principal. It names the widest set of related properties, including
     * nested paths such as records.operator and attachments.ordinaryFile, so the response covers
     * the history records, attachments and the template's onSubmitScript.
     */
    @GetMapping("findDetailsByProcessInstanceId")
    @ApiOperation(value = "根据流程实例ID查询详情")
    public ResponseModel findDetailsByProcessInstanceId(
            @RequestParam(name = "processInstanceId") @ApiParam(value = "流程实例ID", required = true) String processInstanceId) {
        try {
            ProcessInstanceEntity processInstance = this.processInstanceService.findDetailsByProcessInstanceId(processInstanceId);
            return buildHttpResultW(processInstance,  "records", "currentNodes", "latestNode",
                    "currentAssignments", "latestAssignment", "applicantUser", "processTemplate",
                    "records.operator", "records.processTemplateNode", "attachments",
                    "attachments.ordinaryFile", "processTemplate.onSubmitScript");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Returns a ProcessImageVo rather than an entity. The nested names reach through imageNodes
     * into records, operators, assignments and node settings, so the diagram data is built from
     * those related properties.
     */
    @GetMapping("findImageInfoByProcessInstanceId")
    @ApiOperation(value = "根据流程实例ID查询流程图片信息")
    public ResponseModel findImageInfoByProcessInstanceId(
            @RequestParam(name = "processInstanceId") @ApiParam(value = "流程实例ID", required = true) String processInstanceId) {
        try {
            ProcessImageVo processImage = this.processInstanceService.findImageInfoByProcessInstanceId(processInstanceId);
            return buildHttpResultW(processImage, "imageNodes", "imageNodes.records",
                    "imageNodes.records.operator", "imageNodes.node", "imageNodes.assignments",
                    "imageNodes.assignmentNames", "imageNodes.node.processTemplateNodeMulti",
                    "imageNodes.node.processTemplateNodePermission");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }

    }

    /**
     * PATCH writes variables from the request body to the given instance.
     */
    @PatchMapping("setProcessVariables")
    @ApiOperation(value = "设置流程变量")
    public ResponseModel setProcessVariables(
            @RequestParam(name = "processInstanceId") @ApiParam(value = "流程实例ID", required = true) String processInstanceId ,
            @RequestBody Map<String, Object> variables) {
        try  {
            // The parameter is overwritten with the service's return value, so the response shows
            // the map the service returns rather than the raw request body.
            variables = this.processInstanceService.setProcessVariables(processInstanceId, variables);
            // Uses buildHttpResult, not the W variant, because a plain map has no related
            // properties to name.
            return buildHttpResult(variables);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Reads the instance's variables as a map, the same form that setProcessVariables accepts and
     * returns.
     */
    @GetMapping("findVariablesByProcessInstanceId")
    @ApiOperation(value = "查询流程变量")
    public ResponseModel findVariablesByProcessInstanceId(
            @RequestParam(name = "processInstanceId") @ApiParam(value = "流程实例ID", required = true) String processInstanceId) {
        try {
            Map<String, Object> variables = this.processInstanceService.findVariablesByProcessInstanceId(processInstanceId);
            return buildHttpResult(variables);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Returns a Set because one form number can be linked to several process instances. No related
     * property names are passed.
     */
    @GetMapping("findByFormNo")
    @ApiOperation(value = "根据表单编号查询流程实例")
    public ResponseModel findByFormNo(
            @RequestParam @ApiParam(value = "表单编号", required = true)  String formNo) {
        try {
            Set<ProcessInstanceEntity> instances = this.processInstanceService.findByFormNo(formNo);
            return buildHttpResultW(instances);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Narrows the form-number lookup by process key to a single entity. The service decides what
     * is returned when nothing matches.
     */
    @GetMapping("findByProcessKeyAndFormNo")
    @ApiOperation(value = "根据流程key和表单编号查询流程实例")
    public ResponseModel findByProcessKeyAndFormNo(
            @RequestParam @ApiParam(value = "流程key", required = true) String processKey,
            @RequestParam @ApiParam(value = "表单编号", required = true) String formNo) {
        try {
            ProcessInstanceEntity instance = this.processInstanceService.findByProcessKeyAndFormNo(processKey, formNo);
            return buildHttpResultW(instance);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

}
