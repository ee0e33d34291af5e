/*
 * JPA entity for one row of engine_form_datasource_table, describing a data table by name,
 * description, type (0 non-business, 1 business) and status (0 disabled, 1 enabled), with creation
 * and last-modified times. It links to its DataSourceEntity through a lazily fetched many-to-one
 * join on the data_source column. The class only holds state through plain accessors, with no
 * validation or defaults. Callers must fill tableName, tableType, tStatus, createTime and
 * modifyTime before persisting, because those columns are declared NOT NULL.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 动态模板数据表
 */
@ApiModel("动态模板数据表，该功能点的具体要求请参见线框图中的详细设计说明")
@Entity
@Table(name = "engine_form_datasource_table")
@org.hibernate.annotations.Table(appliesTo = "engine_form_datasource_table", comment = "动态模板数据表")
public class DataSourceTableEntity extends UuidEntity {

	/**
	 * Fixed identifier for Java serialization; changing it makes previously serialized instances
	 * unreadable by this class.
	 */
	private static final long serialVersionUID = 981572749734062061L;
	/**
	 * 数据源信息
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DataSourceEntity.class)
	@JoinColumn(name = "data_source", columnDefinition = "varchar(255) COMMENT '数据源信息'")
	@SaturnColumn(description = "数据源信息")
	private DataSourceEntity dataSource;

	/**
	 * 数据表名称
	 */
	@ApiModelProperty(name = "tableName", value = "数据表名")
	@Column(name = "table_name", nullable = false, columnDefinition = "varchar(255) COMMENT '数据表名'")
	@SaturnColumn(description = "数据表名")
	private String tableName;

	/**
	 * 数据表说明
	 */
	@ApiModelProperty(name = "tableDesc", value = "数据表说明")
	@Column(name = "table_desc", columnDefinition = "varchar(255) COMMENT '数据表说明'")
	@SaturnColumn(description = "数据表说明")
	private String tableDesc;

	/**
	 * 数据表性质
	 */
	@ApiModelProperty(name = "tableType", value = "数据表性质 0:非业务表, 1:业务表")
	@Column(name = "table_type", nullable = false, columnDefinition = "int(11) COMMENT '数据表性质 0:非业务表, 1:业务表'")
	@SaturnColumn(description = "数据表性质")
	private Integer tableType;

	/**
	 * 数据表状态
	 */
	@ApiModelProperty(name = "tStatus", value = "数据表状态 0:禁用, 1:启用")
	@Column(name = "t_status", nullable = false, columnDefinition = "int(11) COMMENT '数据表状态 0:禁用, 1:启用'")
	@SaturnColumn(description = "数据表状态")
	private Integer tStatus;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "数据表的创建时间")
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime COMMENT '数据表的创建时间'")
	@SaturnColumn(description = "数据表的创建时间")
	private Date createTime;

	/**
	 * 最后一次修改时间
	 */
	@ApiModelProperty(name = "modifyTime", value = "数据表的最后修改时间")
	@Column(name = "modify_time", nullable = false, columnDefinition = "datetime COMMENT '数据表的最后修改时间'")
	@SaturnColumn(description = "数据表的最后修改时间")
	private Date modifyTime;

	/**
	 * 获取数据源信息
	 * 
	 * @return the dataSource
	 */
	public DataSourceEntity getDataSource() {
		// The association is fetched lazily, so this may return an uninitialised proxy whose
		// fields only load while a persistence context is still open.
		return dataSource;
	}

	/**
	 * 设置数据源信息
	 * 
	 * @param dataSource
	 *            the dataSource to set
	 */
	public void setDataSource(DataSourceEntity dataSource) {
		// The new reference's id is written to data_source on the next flush; null is accepted,
		// since the join column is not declared non-nullable.
		this.dataSource = dataSource;
	}

	/**
	 * 获取数据表名
	 * 
	 * @return the tableName
	 */
	public String getTableName() {
		// Backed by a NOT NULL column, so a null name fails the insert or update.
		return tableName;
	}

	/**
	 * 设置数据表名
	 * 
	 * @param tableName
	 *            数据表名
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * 获取数据表说明
	 * 
	 * @return the tableDesc
	 */
	public String getTableDesc() {
		return tableDesc;
	}

	/**
	 * 设置数据表说明
	 * 
	 * @param tableDesc
	 *            数据表说明
	 */
	public void setTableDesc(String tableDesc) {
		// Description is the only nullable plain column in this entity besides the data source
		// link.
		this.tableDesc = tableDesc;
	}

	/**
	 * 获取数据表性质
	 * 
	 * @return the tableType
	 */
	public Integer getTableType() {
		// The column comment defines 0 as a non-business table and 1 as a business table; the
		// boxed Integer can be null in memory but not when persisted.
		return tableType;
	}

	/**
	 * 设置数据表性质
	 * 
	 * @param tableType
	 *            the tableType to set
	 */
	public void setTableType(Integer tableType) {
		this.tableType = tableType;
	}

	/**
	 * 获取数据表的创建时间
	 * 
	 * @return the createTime
	 */
	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * 设置数据表的创建时间
	 * 
	 * @param createTime
	 *            the createTime to set
	 */
	public void setCreateTime(Date createTime) {
		// Nothing in this class fills the timestamp; the caller must supply it before the first
		// save.
		this.createTime = createTime;
	}

	/**
	 * 获取数据表的最后修改时间
	 * 
	 * @return the modifyTime
	 */
	public Date getModifyTime() {
		return modifyTime;
	}

	/**
	 * 设置数据表的最后修改时间
	 * 
	 * @param modifyTime
	 *            the modifyTime to set
	 */
	public void setModifyTime(Date modifyTime) {
		// Not refreshed automatically on changes; the caller updates it along with other edits.
		this.modifyTime = modifyTime;
	}

	/**
	 * Accessor for tStatus, the NOT NULL t_status flag whose column comment gives 0 as disabled
	 * and 1 as enabled.
	 */
	public Integer gettStatus() {
		return tStatus;
	}

	public void settStatus(Integer tStatus) {
		this.tStatus = tStatus;
	}

}
