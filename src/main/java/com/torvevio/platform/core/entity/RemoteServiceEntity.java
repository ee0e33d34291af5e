/*
 * Maps one row of engine_remote_service, describing a single remote call: request settings
 * (method, URL, accept values and content type), a JSON file name and relative path, a type and a
 * status, all scoped by project name. Each row links to at most one RemoteServiceAddressEntity
 * through a lazy many-to-one. This side owns that foreign key, so the link is written only through
 * setRemoteServiceAddress.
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
@Table(name = "engine_remote_service")
public class RemoteServiceEntity extends UuidEntity {

  @Column(name = "accept_content_type")
  private String acceptContentType;

  @Column(name = "code")
  private String code;

  @Column(name = "json_name")
  private String jsonName;

  @Column(name = "json_relative_path")
  private String jsonRelativePath;

  @Column(name = "project_name")
  private String projectName;

  /**
   * Stored in the remote_service_address column. This field is the one named in the address
   * entity's mappedBy, so renaming it requires changing that mappedBy too. LAZY fetch means the
   * address may be an uninitialised proxy outside the loading persistence context.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "remote_service_address")
  private RemoteServiceAddressEntity remoteServiceAddress;

  @Column(name = "remote_service_desc")
  private String remoteServiceDesc;

  /**
   * Type and status are Integer, so NULL columns come back as null, and unboxing them throws
   * NullPointerException.
   */
  @Column(name = "remote_service_type")
  private Integer remoteServiceType;

  @Column(name = "request_accept")
  private String requestAccept;

  @Column(name = "request_method")
  private String requestMethod;

  /**
   * The column name is spelled out as request_u_r_l. Renaming the field leaves the column
   * unchanged, while changing this string requires the table column to change with it.
   */
  @Column(name = "request_u_r_l")
  private String requestURL;

  @Column(name = "remote_service_status")
  private Integer remoteServiceStatus;

  public String getAcceptContentType() {
    return acceptContentType;
  }

  public void setAcceptContentType(String acceptContentType) {
    this.acceptContentType = acceptContentType;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getJsonName() {
    return jsonName;
  }

  public void setJsonName(String jsonName) {
    this.jsonName = jsonName;
  }

  public String getJsonRelativePath() {
    return jsonRelativePath;
  }

  public void setJsonRelativePath(String jsonRelativePath) {
    this.jsonRelativePath = jsonRelativePath;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public RemoteServiceAddressEntity getRemoteServiceAddress() {
    return remoteServiceAddress;
  }

  public void setRemoteServiceAddress(RemoteServiceAddressEntity remoteServiceAddress) {
    this.remoteServiceAddress = remoteServiceAddress;
  }

  public String getRemoteServiceDesc() {
    return remoteServiceDesc;
  }

  public void setRemoteServiceDesc(String remoteServiceDesc) {
    this.remoteServiceDesc = remoteServiceDesc;
  }

  public Integer getRemoteServiceType() {
    return remoteServiceType;
  }

  public void setRemoteServiceType(Integer remoteServiceType) {
    this.remoteServiceType = remoteServiceType;
  }

  public String getRequestAccept() {
    return requestAccept;
  }

  public void setRequestAccept(String requestAccept) {
    this.requestAccept = requestAccept;
  }

  public String getRequestMethod() {
    return requestMethod;
  }

  public void setRequestMethod(String requestMethod) {
    this.requestMethod = requestMethod;
  }

  public String getRequestURL() {
    return requestURL;
  }

  public void setRequestURL(String requestURL) {
    this.requestURL = requestURL;
  }

  public Integer getRemoteServiceStatus() {
    return remoteServiceStatus;
  }

  public void setRemoteServiceStatus(Integer remoteServiceStatus) {
    this.remoteServiceStatus = remoteServiceStatus;
  }
}
