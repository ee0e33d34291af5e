/*
 * Maps a named group in engine_process_group that orders and collects process templates. Group
 * names are unique across the whole table, not per project, because the unique flag sits on the
 * name column alone. The template set is the inverse side of a relation owned by the processGroup
 * field of ProcessTemplateEntity, so membership is changed from the template side.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * 类功能描述:流程模版的定义的编辑器草稿和流程的基础配置
 */
@Entity
@ApiModel(value = "ProcessGroupEntity", description = "流程模版的定义的编辑器草稿和流程的基础配置")
@Table(name = "engine_process_group")
@org.hibernate.annotations.Table(appliesTo = "engine_process_group", comment = "流程模版的定义的编辑器草稿和流程的基础配置")
public class ProcessGroupEntity extends UuidEntity {

    private static final long serialVersionUID = -711888311054731433L;

    /**
     * 分组名称
     */
    @ApiModelProperty(value = "分组名称")
    @SaturnColumn(description = "分组名称")
    @Column(name = "name", unique = true, columnDefinition = "varchar(255) COMMENT '分组名称'")
    private String name;

    /**
     * 排序，数字越小越靠前
     */
    @ApiModelProperty(value = "排序，数字越小越靠前")
    @SaturnColumn(description = "排序，数字越小越靠前")
    @Column(name = "sort", nullable = false, columnDefinition = "int(11) default 0 COMMENT '排序，数字越小越靠前'")
    private Integer sort;

    /**
     * 创建时间
     */
    @ApiModelProperty(value = "创建时间")
    @SaturnColumn(description = "创建时间")
    @Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
    private Date createTime;

    /**
     * 流程模版
     */
    @ApiModelProperty(value = "流程模版")
    @SaturnColumn(description = "流程模版")
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "processGroup")
    private Set<ProcessTemplateEntity> processTemplates;
    
    @ApiModelProperty("项目名")
	@SaturnColumn(description = "项目名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' COMMENT '项目名'")
	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Smaller values sort first. The column's default of 0 applies only to rows inserted without
     * this column, so a new object still returns null here until set.
     */
    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * The set is loaded lazily, so reading it after the persistence session has closed can throw
     * in Hibernate. Because of mappedBy, adding or removing templates in this set alone changes no
     * rows; set processGroup on each template instead.
     */
    public Set<ProcessTemplateEntity> getProcessTemplates() {
        return processTemplates;
    }

    public void setProcessTemplates(Set<ProcessTemplateEntity> processTemplates) {
        this.processTemplates = processTemplates;
    }
}
