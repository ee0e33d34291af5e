/*
 * Stores the Groovy dynamic script source of a rule node in engine_rule_source_script. It holds no
 * script text of its own, only a reference to a ScriptEntity.
 */
package com.torvevio.platform.mars.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "engine_rule_source_script")
@ApiModel(value = "RuleNodeParamsEntity", description = "规则定义节点的处理源——groovy动态脚本信息")
@org.hibernate.annotations.Table(appliesTo="engine_rule_source_script", comment = "规则定义节点的处理源——groovy动态脚本信息")
public class RuleSourceScriptEntity extends UuidEntity {

	private static final long serialVersionUID = -1478018741105342470L;
	
	/**
	 * Many-to-one, so several sources may point at the same script row. Lazy fetch defers loading
	 * until first access within a session. The non-null script_id means a source cannot be saved
	 * without a script.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "script_id", nullable = false, columnDefinition = "varchar(255) COMMENT '标准的后端脚本信息'")
	@SaturnColumn(description = "标准的后端脚本信息")
	private ScriptEntity script;

	public ScriptEntity getScript() {
		return script;
	}

	public void setScript(ScriptEntity script) {
		this.script = script;
	}

}
