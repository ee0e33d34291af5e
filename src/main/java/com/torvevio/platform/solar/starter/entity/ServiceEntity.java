/*
 * Maps a service known to a register to a JPA row in engine_solar_service and also to an
 * Elasticsearch document in the solar_service index, with Swagger metadata for the API docs. Each
 * row belongs to one RegisterEntity through register_id and is referenced by ServiceInstanceEntity
 * and ServiceUrlEntity rows, whose own service fields drive the two inverse collections here.
 * Besides health-check counts and a URL count, it carries a children set that is never stored and
 * is filled only in memory through setChildren or addChild.
 */
package com.torvevio.platform.solar.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.springframework.data.elasticsearch.annotations.Document;

@Entity
@Document(indexName = "solar_service")
@Table(name = "engine_solar_service")
@ApiModel(value = "ServiceEntity", description = "注册中心服务")
@org.hibernate.annotations.Table(appliesTo = "engine_solar_service", comment = "注册中心服务")
public class ServiceEntity extends UuidEntity {

    /**
     * Kept fixed so serialized forms stay readable across builds of the class; change it only when
     * that compatibility is meant to break.
     */
    private static final long serialVersionUID = -464178960737017184L;

    /**
     * Owning side of the register link: with no referencedColumnName, register_id holds the
     * register's primary key, and LAZY fetch loads the register only on first access, which needs
     * an open persistence context.
     */
    @ApiModelProperty(name = "register", value = "注册中心", required = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "register_id", nullable = false, columnDefinition = "varchar(255) COMMENT '注册中心ID'")
    @SaturnColumn(description = "注册中心")
    private RegisterEntity register;

    /**
     * At most 64 characters, from the columnDefinition that generated DDL uses. This string is not
     * the primary key, and the service_id join column in engine_solar_service_instance refers to
     * the primary key, not to this field.
     */
    @ApiModelProperty(name = "serviceId", value = "服务ID", required = true)
    @Column(name = "service_id", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '服务ID'")
    @SaturnColumn(description = "服务ID")
    private String serviceId;

    /**
     * Per the annotation text, 0 marks the service as no longer valid and 1 as normal; the column
     * is NOT NULL, so a null state fails on insert or update.
     */
    @ApiModelProperty(name = "state", value = "状态 0：失效 1：正常", required = true)
    @Column(name = "state", nullable = false, columnDefinition = "int(11) COMMENT '状态 0：失效 1：正常'")
    @SaturnColumn(description = "状态 0：失效 1：正常")
    private Integer state;

    @ApiModelProperty(name = "serviceName", value = "服务名称", required = true)
    @Column(name = "service_name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '服务名称'")
    @SaturnColumn(description = "服务名称")
    private String serviceName;

    @ApiModelProperty(name = "swaggerApi", value = "swaggerAPI接口地址", required = true)
    @Column(name = "swagger_api", nullable = false, columnDefinition = "varchar(255) COMMENT 'swaggerAPI接口地址'")
    @SaturnColumn(description = "swaggerAPI接口地址")
    private String swaggerApi;

    /**
     * The passing, warning and critical counters are stored separately, and none of them has a
     * column default, so each must be set before the first save.
     */
    @ApiModelProperty(name = "checksPassing", value = "检测通过数量", required = true)
    @Column(name = "checks_passing", nullable = false, columnDefinition = "int(11) COMMENT '检测通过数量'")
    @SaturnColumn(description = "检测通过数量")
    private Integer checksPassing;

    @ApiModelProperty(name = "checksWarning", value = "检测警告数量", required = true)
    @Column(name = "checks_warning", nullable = false, columnDefinition = "int(11) COMMENT '检测警告数量'")
    @SaturnColumn(description = "检测警告数量")
    private Integer checksWarning;

    @ApiModelProperty(name = "checksCritical", value = "检测失败数量", required = true)
    @Column(name = "checks_critical", nullable = false, columnDefinition = "int(11) COMMENT '检测失败数量'")
    @SaturnColumn(description = "检测失败数量")
    private Integer checksCritical;

    /**
     * datetime(3) keeps milliseconds, matching the resolution of java.util.Date.
     */
    @ApiModelProperty(name = "modifyTime", value = "最后修改时间", required = true)
    @Column(name = "modify_time", nullable = false, columnDefinition = "datetime(3) COMMENT '最后修改时间'")
    @SaturnColumn(description = "最后修改时间")
    private Date modifyTime;

    /**
     * Inverse side: rows are linked by setting ServiceInstanceEntity.service, so adding to this
     * set alone writes nothing to the database.
     */
    @ApiModelProperty(name = "instances", value = "服务实例")
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "service")
    @SaturnColumn(description = "服务实例")
    private Set<ServiceInstanceEntity> instances;

    /**
     * Also inverse, keyed by the service field of ServiceUrlEntity; membership is persisted only
     * through that field.
     */
    @ApiModelProperty(name = "serviceUrls", value = "服务接口")
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "service")
    @SaturnColumn(description = "服务实例")
    private Set<ServiceUrlEntity> serviceUrls;

    /**
     * The SQL default 0 applies only to inserts that leave the column out, and with nullable =
     * false a null urlCount is still refused, so set it explicitly. Nothing in this class keeps it
     * in step with serviceUrls.
     */
    @ApiModelProperty(name = "urlCount", value = "接口数量", required = true)
    @Column(name = "url_count", nullable = false, columnDefinition = "int(18) default 0 COMMENT '接口数量'")
    @SaturnColumn(description = "接口数量")
    private Integer urlCount;

    /**
     * Not persisted by JPA; starts as null and lives only on this in-memory instance.
     */
    @Transient
    private Set<ServiceEntity> children;

    public RegisterEntity getRegister() {
        return register;
    }

    public void setRegister(RegisterEntity register) {
        this.register = register;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getSwaggerApi() {
        return swaggerApi;
    }

    public void setSwaggerApi(String swaggerApi) {
        this.swaggerApi = swaggerApi;
    }

    public Integer getChecksPassing() {
        return checksPassing;
    }

    public void setChecksPassing(Integer checksPassing) {
        this.checksPassing = checksPassing;
    }

    public Integer getChecksWarning() {
        return checksWarning;
    }

    public void setChecksWarning(Integer checksWarning) {
        this.checksWarning = checksWarning;
    }

    public Integer getChecksCritical() {
        return checksCritical;
    }

    public void setChecksCritical(Integer checksCritical) {
        this.checksCritical = checksCritical;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Set<ServiceInstanceEntity> getInstances() {
        return instances;
    }

    public void setInstances(Set<ServiceInstanceEntity> instances) {
        this.instances = instances;
    }

    public Set<ServiceUrlEntity> getServiceUrls() {
        return serviceUrls;
    }

    public void setServiceUrls(Set<ServiceUrlEntity> serviceUrls) {
        this.serviceUrls = serviceUrls;
    }

    public Integer getUrlCount() {
        return urlCount;
    }

    public void setUrlCount(Integer urlCount) {
        this.urlCount = urlCount;
    }

    public Set<ServiceEntity> getChildren() {
        return children;
    }

    public void setChildren(Set<ServiceEntity> children) {
        this.children = children;
    }

    /**
     * Creates the set on first use as a LinkedHashSet, so children keep their insertion order, and
     * a service already present under the set's equality rules is not added twice. The live set is
     * returned, so changes made through the result change this entity. Example: on a fresh entity,
     * addChild(a) then addChild(b) gives [a, b].
     */
    public Set<ServiceEntity> addChild(ServiceEntity service) {

        if (this.children == null) {
            this.children = new LinkedHashSet<>();
        }

        this.children.add(service);
        return this.children;
    }

    /**
     * Concatenating register, instances and serviceUrls calls their toString, which for lazy
     * Hibernate associations needs them loaded, so call it while the session is open or after they
     * are initialized; children print recursively through their own toString.
     */
    @Override
    public String toString() {
        return "ServiceEntity{" +
                "register=" + register +
                ", serviceId='" + serviceId + '\'' +
                ", state=" + state +
                ", serviceName='" + serviceName + '\'' +
                ", swaggerApi='" + swaggerApi + '\'' +
                ", checksPassing=" + checksPassing +
                ", checksWarning=" + checksWarning +
                ", checksCritical=" + checksCritical +
                ", modifyTime=" + modifyTime +
                ", instances=" + instances +
                ", serviceUrls=" + serviceUrls +
                ", urlCount=" + urlCount +
                ", children=" + children +
                '}';
    }
}
