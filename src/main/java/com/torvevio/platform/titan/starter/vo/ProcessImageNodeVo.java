/*
 * Data object for one node drawn in a process diagram. It joins the node's drawn box, state,
 * assignees, timing, template node and operation records. It has no logic, and every field is a
 * boxed or reference type that stays null until set.
 */
package com.torvevio.platform.titan.starter.vo;

import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;

import java.util.Date;
import java.util.Set;

/**
 * 流程图中节点的定义对象
 */
public class ProcessImageNodeVo {

	/**
	 * X坐标
	 */
	private Double x;

	/**
	 * Y坐标
	 */
	private Double y;

	/**
	 * 宽
	 */
	private Double width;

	/**
	 * 高
	 */
	private Double height;

	/**
	 * 状态：0=未完成或未到达1=已完成
	 */
	private Integer state;

	/**
	 * 审批人（多个以|分隔）
	 */
	private String assignments;

	/**
	 * 审批人名称（多个以|分隔）
	 */
	private String assignmentNames;

	/**
	 * 开始时间
	 */
	private Date startTime;

	/**
	 * 结束时间
	 */
	private Date endTime;

	/**
	 * 模版节点
	 */
	private ProcessTemplateNodeEntity node;

	/**
	 * 节点的操作记录
	 */
	private Set<ProcessInstanceOperateRecordEntity> records;

	public Double getX() {
		return x;
	}

	/**
	 * Coordinates and size are Double objects, so a node without layout can leave them null.
	 */
	public void setX(Double x) {
		this.x = x;
	}

	public Double getY() {
		return y;
	}

	public void setY(Double y) {
		this.y = y;
	}

	public Double getWidth() {
		return width;
	}

	public void setWidth(Double width) {
		this.width = width;
	}

	public Double getHeight() {
		return height;
	}

	public void setHeight(Double height) {
		this.height = height;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getAssignments() {
		return assignments;
	}

	public void setAssignments(String assignments) {
		this.assignments = assignments;
	}

	public String getAssignmentNames() {
		return assignmentNames;
	}

	public void setAssignmentNames(String assignmentNames) {
		this.assignmentNames = assignmentNames;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public ProcessTemplateNodeEntity getNode() {
		return node;
	}

	public void setNode(ProcessTemplateNodeEntity node) {
		this.node = node;
	}

	public Set<ProcessInstanceOperateRecordEntity> getRecords() {
		return records;
	}

	/**
	 * The set is stored as given, so the caller and this object share it.
	 */
	public void setRecords(Set<ProcessInstanceOperateRecordEntity> records) {
		this.records = records;
	}
}
