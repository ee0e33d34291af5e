/*
 * Maps each row of the engine_process_listener table to a JPA entity for one reusable listener
 * definition: a name, an integer type code, listener class and event strings, an integer execution
 * mode, an integer enable state, two millisecond-precision timestamps and a project name. The
 * class holds no logic, so every code value, timestamp and project name must be filled in by
 * callers before the row is written. ProcessTemplateListenerEntity points to a row here through
 * its many-to-one processListener join, so one listener definition can be attached to many
 * template listener rows.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 类功能描述:流程监听器
 */
@Entity
@ApiModel(value = "ProcessListenerEntity", description = "流程监听器")
@Table(name = "engine_process_listener")
@org.hibernate.annotations.Table(appliesTo = "engine_process_listener", comment = "流程监听器")
public class ProcessListenerEntity extends UuidEntity {

	/**
	 * Fixed stream identifier used by Java serialization; changing it makes instances serialized
	 * under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -8826713050294817152L;

	/**
	 * 监听器名称
	 */
	@ApiModelProperty(name = "name", value = "监听器名称")
	@SaturnColumn(description = "监听器名称")
	@Column(name = "name", nullable = false, columnDefinition = "varchar(255) COMMENT '监听器名称'")
	private String name;

	/**
	 * 监听器类型:1=执行监听器2=任务监听器3=审批人监听器
	 */
	@ApiModelProperty(name = "type", value = "监听器类型:1=执行监听器2=任务监听器3=审批人监听器")
	@SaturnColumn(description = "监听器类型:1=执行监听器2=任务监听器3=审批人监听器")
	@Column(name = "type", nullable = false, columnDefinition = "int(11) COMMENT '监听器类型:1=执行监听器2=任务监听器3=审批人监听器'")
	private Integer type;

	/**
	 * 监听器类
	 */
	@ApiModelProperty(name = "listenerClass", value = "监听器类")
	@SaturnColumn(description = "监听器类")
	@Column(name = "listener_class", nullable = false, columnDefinition = "varchar(255) COMMENT '监听器类'")
	private String listenerClass;

	/**
	 * 监听事件
	 */
	@ApiModelProperty(name = "listenerEvent", value = "监听事件")
	@SaturnColumn(description = "监听事件")
	@Column(name = "listener_event", nullable = false, columnDefinition = "varchar(255) COMMENT '监听事件'")
	private String listenerEvent;

	/**
	 * 执行方式:0=原生执行1=脚本执行
	 */
	@ApiModelProperty(name = "executeMode", value = "执行方式:0=原生执行1=脚本执行")
	@SaturnColumn(description = "执行方式:0=原生执行1=脚本执行")
	@Column(name = "execute_mode", nullable = false, columnDefinition = "int(11) COMMENT '执行方式:0=原生执行1=脚本执行'")
	private Integer executeMode;

	/**
	 * 状态:0=禁用1=启用
	 */
	@ApiModelProperty(name = "state", value = "状态:0=禁用1=启用")
	@SaturnColumn(description = "状态:0=禁用1=启用")
	@Column(name = "state", nullable = false, columnDefinition = "int(11) COMMENT '状态:0=禁用1=启用'")
	private Integer state;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间")
	@SaturnColumn(description = "创建时间")
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
	private Date createTime;

	/**
	 * 最后修改时间
	 */
	@ApiModelProperty(name = "modifyTime", value = "最后修改时间")
	@SaturnColumn(description = "最后修改时间")
	@Column(name = "modify_time", nullable = false, columnDefinition = "datetime(3) COMMENT '最后修改时间'")
	private Date modifyTime;

	/**
	 * 项目名
	 */
	@ApiModelProperty(name = "projectName", value = "项目名")
	@SaturnColumn(description = "项目名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' COMMENT '项目名'")
	private String projectName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getType() {
		return type;
	}

	/**
	 * Stores the code as given, with no check against the listed values, so an unlisted number
	 * such as 4 is kept as is; a null is mapped to a column declared non-nullable.
	 */
	public void setType(Integer type) {
		this.type = type;
	}

	public String getListenerClass() {
		return listenerClass;
	}

	public void setListenerClass(String listenerClass) {
		this.listenerClass = listenerClass;
	}

	public String getListenerEvent() {
		return listenerEvent;
	}

	/**
	 * The event is a free-form string, and nothing in this class ties it to the type code, so
	 * matching the two is up to the caller.
	 */
	public void setListenerEvent(String listenerEvent) {
		this.listenerEvent = listenerEvent;
	}

	public Integer getExecuteMode() {
		return executeMode;
	}

	public void setExecuteMode(Integer executeMode) {
		this.executeMode = executeMode;
	}

	public Integer getState() {
		return state;
	}

	/**
	 * Changing the state only rewrites this column; the ProcessTemplateListenerEntity rows that
	 * point to this listener are not touched by this setter.
	 */
	public void setState(Integer state) {
		this.state = state;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Keeps the caller's Date instance itself, so mutating that object later also changes this
	 * entity's value; nothing here sets the time automatically.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The column default '' applies only to inserts that leave the column out; a null assigned
	 * here still conflicts with the non-null column declaration.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
