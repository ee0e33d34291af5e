/*
 * JPA mapping for engine_datasource, which holds the connection details of an external database as
 * separate columns: address, port, database name, extra URL parameters, user name, password and
 * driver class name. The entity only stores these values and does not assemble them into a
 * connection string. DataSourceTableEntity, DataViewEntity and DataViewGroupEntity each point at
 * it through a lazy many-to-one on their data_source column. This side keeps no collection back to
 * them, so finding the tables or views of a source means querying those entities.
 */
package com.torvevio.platform.core.entity;

import com.torvevio.platform.common.entity.UuidOpEntity;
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
@Table(name = "engine_datasource")
public class DataSourceEntity extends UuidOpEntity {

  @Column(name = "address")
  private String address;

  /**
   * String key for the source, kept alongside the inherited id.
   */
  @Column(name = "code")
  private String code;

  @Column(name = "db_name")
  private String dbName;

  /**
   * Mapped as an ordinary string column; the accessors read and write whatever value callers put
   * in.
   */
  @Column(name = "password")
  private String password;

  /**
   * Integer wrapper, so an unset port stays null instead of defaulting to 0; callers unboxing it
   * must check for null.
   */
  @Column(name = "port")
  private Integer port;

  /**
   * Status code whose values are not interpreted in this class.
   */
  @Column(name = "tstatus")
  private Integer tstatus;

  @Column(name = "type")
  private String type;

  /**
   * Extra connection parameters kept together as one string and not split or parsed here.
   */
  @Column(name = "url_params")
  private String urlParams;

  @Column(name = "user_name")
  private String userName;

  @Column(name = "project_name")
  private String projectName;

  /**
   * Driver class name stored as text; nothing here loads or checks the class.
   */
  @Column(name = "driver_class_name")
  private String driverClassName;

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDbName() {
    return dbName;
  }

  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getUrlParams() {
    return urlParams;
  }

  public void setUrlParams(String urlParams) {
    this.urlParams = urlParams;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getDriverClassName() {
    return driverClassName;
  }

  public void setDriverClassName(String driverClassName) {
    this.driverClassName = driverClassName;
  }
}
