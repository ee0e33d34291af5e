/*
 * Maps one row of engine_solar_service_relation, linking a parent and a child ServiceEntity under
 * a register. The register, parent and child links are lazy many-to-one joins with not-null
 * foreign keys, and the two counts are not-null columns with no default, so all five fields must
 * be set before the entity is saved. ServiceEntity maps nothing back to these rows, so a service
 * loaded on its own does not carry its relations.
 */
package com.torvevio.platform.solar.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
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
 * A directed dependency from a parent service to a child service. It records how often the
 * dependency was called and how often those calls failed.
 */
@Entity
@Table(name = "engine_solar_service_relation")
@ApiModel(value = "ServiceRelationEntity", description = "服务依赖关系")
@org.hibernate.annotations.Table(appliesTo = "engine_solar_service_relation", comment = "服务依赖关系")
public class ServiceRelationEntity extends UuidEntity {

    private static final long serialVersionUID = 1093924151160346151L;

    /**
     * Lazy like parent and child, so reading its fields outside an open session can fail; a null
     * register is rejected by register_id on insert.
     */
    @ApiModelProperty(name = "register", value = "注册中心", required = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "register_id", nullable = false, columnDefinition = "varchar(255) COMMENT '注册中心ID'")
    @SaturnColumn(description = "注册中心")
    private RegisterEntity register;

    /**
     * parent and child both refer to ServiceEntity. No unique constraint on the pair is declared
     * here.
     */
    @ApiModelProperty(name = "parent", value = "服务父级", required = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id", nullable = false, columnDefinition = "varchar(255) COMMENT '服务父级ID'")
    @SaturnColumn(description = "服务父级")
    private ServiceEntity parent;

    /**
     * With no referenced column given, child_id, like parent_id, holds the ServiceEntity primary
     * key, not its 64-character serviceId.
     */
    @ApiModelProperty(name = "child", value = "服务子级", required = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "child_id", nullable = false, columnDefinition = "varchar(255) COMMENT '服务子级ID'")
    @SaturnColumn(description = "服务子级")
    private ServiceEntity child;

    /**
     * Unlike the counts on ServiceInstanceEntity, this column has no database default, so a new
     * relation needs an explicit value such as 0 or the insert fails.
     */
    @ApiModelProperty(name = "callCount", value = "调用次数", required = true)
    @Column(name = "call_count", nullable = false, columnDefinition = "int(11) COMMENT '调用次数'")
    @SaturnColumn(description = "调用次数")
    private Integer callCount;

    /**
     * Not checked against callCount here.
     */
    @ApiModelProperty(name = "errorCount", value = "调用失败次数", required = true)
    @Column(name = "error_count", nullable = false, columnDefinition = "int(11) COMMENT '调用失败次数'")
    @SaturnColumn(description = "调用次数")
    private Integer errorCount;

    public RegisterEntity getRegister() {
        return register;
    }

    public void setRegister(RegisterEntity register) {
        this.register = register;
    }

    public ServiceEntity getParent() {
        return parent;
    }

    /**
     * Setting parent or child changes only this row; ServiceEntity.children is transient, and
     * nothing in this entity updates it.
     */
    public void setParent(ServiceEntity parent) {
        this.parent = parent;
    }

    public ServiceEntity getChild() {
        return child;
    }

    public void setChild(ServiceEntity child) {
        this.child = child;
    }

    public Integer getCallCount() {
        return callCount;
    }

    public void setCallCount(Integer callCount) {
        this.callCount = callCount;
    }

    public Integer getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(Integer errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public String toString() {
        // Prints parent and child through ServiceEntity.toString, which walks their lazy
        // associations, so this needs an open session.
        return "ServiceRelationEntity{" +
                "register=" + register +
                ", parent=" + parent +
                ", child=" + child +
                ", callCount=" + callCount +
                ", errorCount=" + errorCount +
                '}';
    }
}
