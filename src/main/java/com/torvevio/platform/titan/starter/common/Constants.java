/*
 * Holds constants for the titan module: a whitelist of property paths for process template output,
 * and a lookup from a button code to its TaskOperateBtn constant.
 */
package com.torvevio.platform.titan.starter.common;

import com.torvevio.platform.titan.starter.common.enums.TaskOperateBtn;

/**
 * titan模块的常量
 *
 */
public final class Constants {

	/**
	 * 流程模版输出时的关联属性白名单
	 */
	public static final String[] PROCESS_TEMPLATE_PROPERTIES_W = new String[] { "processGroup", "permissions",
			"processTemplateNodes", "processTemplateNodes.assignment", "processTemplateNodes.assignment.variables",
			"processTemplateNodes.assignment.processListener", "processTemplateNodes.assignment.script",
			"processTemplateNodes.processTemplateNodeMulti", "processTemplateNodes.processTemplateNodeMulti.assignments",
			"processTemplateNodes.processTemplateNodePermission", "processTemplateListeners",
			"processTemplateListeners.processListener", "processTemplateListeners.script",
			"processTemplateListeners.variables", "variables", "createUser", "modifyUser" };

	/**
	 * The private constructor keeps this holder of static members from being instantiated.
	 */
	private Constants() {
	}

	/**
	 * 按按钮编码获取操作按钮，未知编码返回null
	 *
	 * @param btn 按钮编码，如BTN_001
	 * @return 操作按钮
	 */
	public static TaskOperateBtn getOperateBtn(String btn) {
		// This is a linear scan over every constant in declaration order, so if two constants
		// share a code, the first one wins.
		for (TaskOperateBtn operateBtn : TaskOperateBtn.values()) {
			if (operateBtn.getBtn().equals(btn)) {
				return operateBtn;
			}
		}
		// If no constant's code equals btn, the method returns null, so callers must check for
		// null before use.
		return null;
	}
}
