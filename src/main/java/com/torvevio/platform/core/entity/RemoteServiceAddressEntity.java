/*
 * Maps one row of engine_remote_service_address, a remote endpoint described by address,
 * description, alias, code, protocol type, connection type and status, scoped by project name. It
 * is the inverse side of the link with RemoteServiceEntity: each service row points at one
 * address, and this entity exposes those services as a lazily loaded set. Identity comes from the
 * common UuidEntity.
 */
package com.torvevio.platform.core.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "engine_remote_service_address")
public class RemoteServiceAddressEntity extends UuidEntity {

  @Column(name = "address")
  private String address;

  @Column(name = "address_desc")
  private String addressDesc;

  /**
   * Integer, so a NULL status reads back as null rather than 0.
   */
  @Column(name = "address_status")
  private Integer addressStatus;

  @Column(name = "alias")
  private String alias;

  @Column(name = "code")
  private String code;

  @Column(name = "connection_type")
  private String connectionType;

  @Column(name = "protocol_type")
  private String protocolType;

  /**
   * mappedBy makes this the read side, because the foreign key belongs to
   * RemoteServiceEntity.remoteServiceAddress. Adding a service to this set alone therefore writes
   * nothing; set the address on the service instead. The set loads lazily, and it is null on an
   * entity built with new until a caller assigns it.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "remoteServiceAddress")
  private Set<RemoteServiceEntity> remoteServices;

  @Column(name = "create_date")
  private Date createDate;

  @Column(name = "project_name")
  private String projectName;

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getAddressDesc() {
    return addressDesc;
  }

  public void setAddressDesc(String addressDesc) {
    this.addressDesc = addressDesc;
  }

  public Integer getAddressStatus() {
    return addressStatus;
  }

  public void setAddressStatus(Integer addressStatus) {
    this.addressStatus = addressStatus;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getConnectionType() {
    return connectionType;
  }

  public void setConnectionType(String connectionType) {
    this.connectionType = connectionType;
  }

  public String getProtocolType() {
    return protocolType;
  }

  public void setProtocolType(String protocolType) {
    this.protocolType = protocolType;
  }

  public Set<RemoteServiceEntity> getRemoteServices() {
    return remoteServices;
  }

  public void setRemoteServices(Set<RemoteServiceEntity> remoteServices) {
    this.remoteServices = remoteServices;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public void setCreateDate(Date createDate) {
    this.createDate = createDate;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
