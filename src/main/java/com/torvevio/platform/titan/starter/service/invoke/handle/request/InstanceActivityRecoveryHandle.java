/*
 * Recovers the activity record of one node of a process instance so that node can be worked on
 * again, as a step in an invoke request chain. doHandle reads the input model from the chain
 * context and maps the operation button to a node id. It loads the process instance and builds a
 * task code from the instance id and node id. With that code and the instance's form instance id
 * it looks up the activity record and passes its id to the log service's recovery. Any failed
 * check throws before the recovery call.
 */
package com.torvevio.platform.titan.starter.service.invoke.handle.request;

import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityLogService;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;
import com.torvevio.platform.titan.starter.common.Constants;
import com.torvevio.platform.titan.starter.common.enums.TaskOperateBtn;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.service.ProcessInstanceService;
import com.torvevio.platform.titan.starter.service.invoke.model.ProcessInputParamsModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程实例操作记录恢复称可进行态
 *
 */
@Component("InstanceActivityRecoveryHandle")
public class InstanceActivityRecoveryHandle implements InvokeRequestHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceActivityRecoveryHandle.class);

    @Autowired
    private ProcessInstanceService processInstanceService;
    @Autowired
    private InstanceActivityService instanceActivityService;
    @Autowired
    private InstanceActivityLogService instanceActivityLogService;

    @Override
    public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
        // An earlier step must have stored the model in the chain params under the model class's
        // full name; a value of another type under that key fails the cast.
        ProcessInputParamsModel model = (ProcessInputParamsModel) context.getChainParam(ProcessInputParamsModel.class.getName());
        Validate.notNull(model, "错误的入参模型对象，请检查!!");
        Validate.notBlank(model.getProcessInstanceId(), "流程实例ID不能为空");
        // An unknown button code is rejected by the null check that follows.
        TaskOperateBtn btn = Constants.getOperateBtn(model.getBtn());
        Validate.notNull(btn, "不支持的操作：%s", model.getBtn());
        String activityId;
        // BTN_002 uses the fixed start node, BTN_003 the model's target node and BTN_004 the
        // model's activity id; any other known button is logged and rejected.
        switch (btn) {
            case BTN_002:
                activityId = "DEFAULT_START";
                break;
            case BTN_003:
                activityId = model.getTargetActivitiId();
                break;
            case BTN_004:
                activityId = model.getActivityId();
                break;
            default:
                LOGGER.error("不支持的操作：{}", btn.getBtn());
                throw new UnsupportedOperationException(String.format("不支持的操作：%s", btn.getBtn()));
        }
        // For BTN_003 and BTN_004 the id comes from the request and may be missing, so it is
        // checked here.
        Validate.notBlank(activityId, "任务活动ID不能为空");
        ProcessInstanceEntity processInstance = processInstanceService
                .findByProcessInstanceId(model.getProcessInstanceId());
        Validate.notNull(processInstance, "未找到流程实例对象");
        // StringUtils.join with no separator concatenates, so instance P1 with DEFAULT_START gives
        // P1DEFAULT_START.
        String taskCode=StringUtils.join(new String[] {processInstance.getProcessInstanceId(),activityId});
        // 通过流程实例id和流程节点id生成taskCode，再根据表单实例id和taskCode查找
        InstanceActivityEntity instanceActivity = this.instanceActivityService.findByInstanceIdAndTaskCode(processInstance.getFormInstanceId(),taskCode);
        Validate.notNull(instanceActivity, "未找到对应的表单实例活动对象");
        // Recovery is keyed by the activity record's id, not by the task code.
        this.instanceActivityLogService.recoveryByInstanceActivityId(instanceActivity.getId());
    }
}
