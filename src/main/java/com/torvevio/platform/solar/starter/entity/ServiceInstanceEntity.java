/*
 * Maps one instance of a service to a row of engine_solar_service_instance. The row records the
 * instance's host and port, its health-check counters and a state value, with Swagger metadata for
 * the API docs. Each row points to its ServiceEntity through the service_id foreign key. That
 * field is the owning side of ServiceEntity.instances, so an instance is linked to its service by
 * setting service here. The class holds data only: its getters and setters store and return
 * references with no checks.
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

@Entity
@Table(name = "engine_solar_service_instance")
@ApiModel(value = "ServiceInstanceEntity", description = "服务实例")
@org.hibernate.annotations.Table(appliesTo = "engine_solar_service_instance", comment = "服务实例")
public class ServiceInstanceEntity extends UuidEntity {

    /**
     * Kept fixed for serialization compatibility; changing it makes earlier serialized forms
     * unreadable.
     */
    private static final long serialVersionUID = -4646688156106781138L;

    /**
     * Owning side of the link: service_id stores the parent ServiceEntity's primary key, not its
     * serviceId string. It is NOT NULL, so service must be set before saving. LAZY fetch loads the
     * parent only on first access inside an open persistence context.
     */
    @ApiModelProperty(name = "service", value = "服务", required = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id", nullable = false, columnDefinition = "varchar(255) COMMENT '服务ID'")
    @SaturnColumn(description = "服务")
    private ServiceEntity service;

    /**
     * Required, and capped at 64 characters by the columnDefinition, which is what generated DDL
     * uses; keep the length attribute in step with it.
     */
    @ApiModelProperty(name = "instanceId", value = "服务实例ID", required = true)
    @Column(name = "instance_id", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '服务实例ID'")
    @SaturnColumn(description = "服务实例ID")
    private String instanceId;

    @ApiModelProperty(name = "instanceName", value = "服务实例名称", required = true)
    @Column(name = "instance_name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '服务实例名称'")
    @SaturnColumn(description = "服务实例名称")
    private String instanceName;

    /**
     * The stored address text is limited to 64 characters, and port is kept in a separate NOT NULL
     * integer column.
     */
    @ApiModelProperty(name = "host", value = "服务实例地址", required = true)
    @Column(name = "host", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '服务实例地址'")
    @SaturnColumn(description = "服务实例地址")
    private String host;

    @ApiModelProperty(name = "port", value = "服务实例端口", required = true)
    @Column(name = "port", nullable = false, columnDefinition = "int(11) COMMENT '服务实例端口'")
    @SaturnColumn(description = "服务实例端口")
    private Integer port;

    /**
     * The default 0 on these three counter columns applies only to inserts that leave them out.
     * Since the columns are NOT NULL, a null field is still refused, so assign each count before
     * saving.
     */
    @ApiModelProperty(name = "checksPassing", value = "检测通过数量", required = true)
    @Column(name = "checks_passing", nullable = false, columnDefinition = "int(11) default 0 COMMENT '检测通过数量'")
    @SaturnColumn(description = "检测通过数量")
    private Integer checksPassing;

    @ApiModelProperty(name = "checksCritical", value = "检测失败数量", required = true)
    @Column(name = "checks_critical", nullable = false, columnDefinition = "int(11) default 0 COMMENT '检测失败数量'")
    @SaturnColumn(description = "检测失败数量")
    private Integer checksCritical;

    @ApiModelProperty(name = "checksWarning", value = "检测警告数量", required = true)
    @Column(name = "checks_warning", nullable = false, columnDefinition = "int(11) default 0 COMMENT '检测警告数量'")
    @SaturnColumn(description = "检测警告数量")
    private Integer checksWarning;

    /**
     * NOT NULL with no column default, so it must be set on every new instance. Unlike
     * ServiceEntity.state, its annotation gives no value scheme.
     */
    @ApiModelProperty(name = "state", value = "服务实例状态", required = true)
    @Column(name = "state", nullable = false, columnDefinition = "int(11) COMMENT '服务实例状态'")
    @SaturnColumn(description = "服务实例状态")
    private Integer state;

    public ServiceEntity getService() {
        return service;
    }

    public void setService(ServiceEntity service) {
        this.service = service;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getChecksPassing() {
        return checksPassing;
    }

    public void setChecksPassing(Integer checksPassing) {
        this.checksPassing = checksPassing;
    }

    public Integer getChecksCritical() {
        return checksCritical;
    }

    public void setChecksCritical(Integer checksCritical) {
        this.checksCritical = checksCritical;
    }

    public Integer getChecksWarning() {
        return checksWarning;
    }

    public void setChecksWarning(Integer checksWarning) {
        this.checksWarning = checksWarning;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
