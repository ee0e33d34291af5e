/*
 * JPA entity, in the engine_form_service_method_property table, that describes one parameter of a
 * form-engine service method. Each row points to its owning ServicableMethodEntity and records the
 * parameter's position, a numeric kind code, and optional class names and a qualifier. Together,
 * the rows that share one service method describe that method's parameter list. The class only
 * holds data, through plain accessors.
 */
package com.torvevio.platform.formengine.entity;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 柯伊伯表单引擎服务方法详细属性描述
 */
@ApiModel(value = "ServicableMethodPropertyEntity", description = "柯伊伯表单引擎服务方法详细属性描述")
@Entity
@Table(name = "engine_form_service_method_property")
@org.hibernate.annotations.Table(
	appliesTo = "engine_form_service_method_property", 
	comment = "柯伊伯表单引擎服务方法详细属性描述"
)
public class ServicableMethodPropertyEntity extends UuidEntity {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize into this
	 * class.
	 */
	private static final long serialVersionUID = 7795122000695826215L;

	/**
	 * Owning side of the many-to-one link, stored as service_method_id, which cannot be null.
	 * Because fetching is lazy, the getter may return a Hibernate proxy, and reading its fields
	 * after the session has closed can throw LazyInitializationException.
	 */
	@ApiModelProperty(name = "serviceMethod", value = "当前服务属性对应的表单引擎服务信息")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "service_method_id", nullable = false, columnDefinition = "varchar(255) COMMENT '当前服务属性对应的表单引擎服务信息'")
	@SaturnColumn(description = "表单引擎服务信息")
	private ServicableMethodEntity serviceMethod;

	/**
	 * Zero-based position in the method signature. Gaps between indexes are allowed, so sort by
	 * this value rather than treating it as a dense list position.
	 */
	@ApiModelProperty(name = "propertyIndex", value = "参数的索引号，0表示第一个位置的参数。注意index的顺序不一定连续，这是因为有一些参数不一定在调用时传入")
	@Column(name = "property_index", nullable = false, columnDefinition = "int(11) COMMENT '参数的索引号，0表示第一个位置的参数。注意index的顺序不一定连续，这是因为有一些参数不一定在调用时传入'")
	@SaturnColumn(description = "参数的索引号")
	private Integer propertyIndex;

	/**
	 * Kind code 1 to 5, as listed in the column description: basic type, Principal, Pageable, form
	 * data, Map. Required in the database.
	 */
	@ApiModelProperty(name = "paramType", value = "参数类型：1、基础类型 -- 规定的类型2、Principal允许多个，但Principal只能是操作者信息3、分页Pageable对象，只允许一个4、formData形式表单的数据5、Map类型")
	@Column(name = "param_type", nullable = false, columnDefinition = "int(11) COMMENT '参数类型：1、基础类型 -- 规定的类型2、Principal允许多个，但Principal只能是操作者信息3、分页Pageable对象，只允许一个4、formData形式表单的数据5、Map类型'")
	@SaturnColumn(description = "参数类型标识")
	private Integer paramType;

	/**
	 * Filled only when the parameter is bound as a business model object; it then holds that
	 * type's fully qualified class name.
	 */
	@ApiModelProperty(name = "modelType", value = "如果当前参数是“以Model Object类型对象的方式”，则该属性说明业务类型的完整类名")
	@Column(name = "model_type", nullable = true, columnDefinition = "varchar(255) COMMENT '如果当前参数是“以Object类型对象的方式”，则该属性说明业务类型的完整类名'")
	@SaturnColumn(description = "业务类型的完整类名")
	private String modelType;

	/**
	 * Needed when several parameters share the same basic type, so that values are matched by this
	 * name rather than by type alone.
	 */
	@ApiModelProperty(name = "annonQualifiedName", value = "如果当前参数类型与其他参数类型相同，且是规定的基础类型时，需要指定当前参数的限定名。实际传参时，按指定的限定名传参")
	@Column(name = "annon_qualified_name", nullable = true, columnDefinition = "varchar(255) COMMENT '如果当前参数类型与其他参数类型相同，且是规定的基础类型时，需要指定当前参数的限定名。实际传参时，按指定的限定名传参'")
	@SaturnColumn(description = "参数的限定名")
	private String annonQualifiedName;

	/**
	 * Fully qualified class name, for example java.lang.Integer.
	 */
	@ApiModelProperty(name = "paramClass", value = "参数的类型值（注：java.lang.Integer   java.lang.Double）")
	@Column(name = "param_class", nullable = true, columnDefinition = "varchar(255) COMMENT '参数的类型值（如：java.lang.Integer   java.lang.Double）'")
	@SaturnColumn(description = "参数的类类型值")
	private String paramClass;

	public String getParamClass() {
		return paramClass;
	}

	public void setParamClass(String paramClass) {
		this.paramClass = paramClass;
	}

	public String getAnnonQualifiedName() {
		return annonQualifiedName;
	}

	public void setAnnonQualifiedName(String annonQualifiedName) {
		this.annonQualifiedName = annonQualifiedName;
	}

	public ServicableMethodEntity getServiceMethod() {
		return serviceMethod;
	}

	/**
	 * Because this side owns the join column, this setter decides which method the row is saved
	 * under.
	 */
	public void setServiceMethod(ServicableMethodEntity serviceMethod) {
		this.serviceMethod = serviceMethod;
	}

	public Integer getPropertyIndex() {
		return propertyIndex;
	}

	/**
	 * Null is accepted here, but the column is declared not null, so the flush would fail.
	 */
	public void setPropertyIndex(Integer propertyIndex) {
		this.propertyIndex = propertyIndex;
	}

	public Integer getParamType() {
		return paramType;
	}

	public void setParamType(Integer paramType) {
		this.paramType = paramType;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}
}
