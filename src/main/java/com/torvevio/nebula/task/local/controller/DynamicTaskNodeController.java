/*
 * Serves GET /v1/task/dynamicTasksNodes/findByCurrentTenantCode, which asks DynamicTaskNodeService
 * for the current tenant's task nodes and its master node. Both are returned in one JSON object
 * under the keys "nodes" and "master".
 */
package com.torvevio.nebula.task.local.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.nebula.task.local.service.DynamicTaskNodeService;
import com.torvevio.nebula.task.local.service.scheduler.DynamicNode;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v1/task/dynamicTasksNodes")
public class DynamicTaskNodeController extends BaseController {

    @Autowired
    private DynamicTaskNodeService dynamicTaskNodeService;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskNodeController.class);

    @ApiOperation(value = "查询在当前应用程序下，为当前租户服务的动态任务节点情况，包括主节点信息")
    @RequestMapping(value = "/findByCurrentTenantCode", method = RequestMethod.GET)
    public ResponseModel findByCurrentTenantCode() {
        try {
            JSONObject result = new JSONObject();
            // The node list and the master come from two separate service calls made one after the
            // other.
            List<DynamicNode> dynamicNodes = dynamicTaskNodeService.findNodesByCurrentTenantCode();
            DynamicNode masterNode = dynamicTaskNodeService.findMasterByCurrentTenantCode();
            result.put("nodes", dynamicNodes);
            result.put("master", masterNode);
            return buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
