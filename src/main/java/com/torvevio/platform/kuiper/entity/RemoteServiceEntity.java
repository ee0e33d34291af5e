/*
 * Maps one stored remote-call definition for a form to the engine_form_remote_service table, with
 * its identifier coming from UuidEntity. Each row records how the call is made (a source-type
 * code, an optional link to a stored address, a relative URL and an HTTP method), the response and
 * content types (both preset to JSON), the relative location of an associated JSON file, and an
 * enable-status code. Besides persistence, the same field annotations feed API model documentation
 * and SaturnColumn descriptions.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * form远程调用实体.
 *
 */
@Entity
@Table(name = "engine_form_remote_service")
public class RemoteServiceEntity extends UuidEntity{

    /**
     * Serialization version for this class; changing it breaks reading instances serialized under
     * the old value.
     */
    private static final long serialVersionUID = 18161764564290358L;

    /**
     * Only three codes are documented: 0 for a custom HTTP address, 1 for a client-style Spring
     * Cloud service and 2 for a non-client Spring Cloud service. The column is not null, so a
     * value must be set before the row is saved.
     */
    @ApiModelProperty(name = "remoteServiceType", value = "远端服务源类型，0:自定义HTTP调用地址; 1:client形式的spring cloud; 2: 非client形式的spring cloud", required = true)
    @Column(name = "remote_service_type", nullable = false)
    @SaturnColumn(description = "远端服务源类型，0:自定义HTTP调用地址; 1:client形式的spring cloud; 2: 非client形式的spring cloud")
    private Integer remoteServiceType;

    /** 
     * 所选择的远端调用源地址.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "remote_service_address_id")
    @SaturnColumn(description = "所选择的远端调用源地址")
    private RemoteServiceAddressEntity remoteServiceAddress;

    /**
     * Holds a relative path rather than a full URL.
     */
    @ApiModelProperty(name = "requestURL", value = "服务地址，相对地址", required = true)
    @Column(name = "request_url", nullable = false)
    @SaturnColumn(description = "服务地址，相对地址")
    private String requestURL;

    /**
     * Optional free-text description; this column may be null.
     */
    @ApiModelProperty(name = "remoteServiceDesc", value = "远端服务描述")
    @Column(name = "remote_service_desc")
    @SaturnColumn(description = "远端服务描述")
    private String remoteServiceDesc;

    /** 
     * 调用方式.
     */
    @ApiModelProperty(name = "requestMethod", value = "调用方式，可选择POST,GET,PATCH等", required = true)
    @Column(name = "request_method", nullable = false, length = 10)
    @SaturnColumn(description = "调用方式，可选择POST,GET,PATCH等")
    private String requestMethod;

    /**
     * Starts as application/json on every new instance, so a caller only has to set it to use
     * another type; it must fit in 50 characters.
     */
    @ApiModelProperty(name = "requestAccept", value = "接受的回应内容类型，目前只有application/json", required = true)
    @Column(name = "request_accept", nullable = false, length = 50)
    @SaturnColumn(description = "接受的回应内容类型，目前只有application/json")
    private String requestAccept = "application/json";

    /**
     * Starts as application/json;charset=UTF-8 on every new instance; it must fit in 50
     * characters.
     */
    @ApiModelProperty(name = "acceptContentType", value = "接受内容类型设定，目前只有一种：application/json;charset=UTF-8", required = true)
    @Column(name = "accept_content_type", nullable = false, length = 50)
    @SaturnColumn(description = "接受内容类型设定，目前只有一种：application/json;charset=UTF-8")
    private String acceptContentType = "application/json;charset=UTF-8";

    /**
     * Holds the renamed file name with its suffix.
     */
    @ApiModelProperty(name = "jsonName", value = "重命名后的文件名（包括后缀）", required = true)
    @Column(name = "json_name", nullable = false)
    @SaturnColumn(description = "重命名后的文件名（包括后缀）")
    private String jsonName;

    /**
     * Holds the path including the renamed file name, which is what keeps each path unique.
     */
    @ApiModelProperty(name = "jsonRelativePath", value = "json文件的相对路径（包括已被重命名的，保证唯一性的完整文件名）", required = true)
    @Column(name = "json_relative_path", nullable = false)
    @SaturnColumn(description = "文件的相对路径")
    private String jsonRelativePath;

    /**
     * Documented values are 0 for enabled and 1 for disabled; unlike the other codes, this column
     * accepts null.
     */
    @ApiModelProperty(name = "remoteServiceStatus", value = "启用状态,0:启用，1：禁用")
    @Column(name = "remote_service_status")
    @SaturnColumn(description = "启用状态,0:启用，1：禁用")
    private Integer remoteServiceStatus;

    public Integer getRemoteServiceType() {
        return remoteServiceType;
    }

    public void setRemoteServiceType(Integer remoteServiceType) {
        this.remoteServiceType = remoteServiceType;
    }

    /**
     * The association is lazy, so this can return an uninitialized proxy whose fields load only
     * while a persistence context is open.
     */
    public RemoteServiceAddressEntity getRemoteServiceAddress() {
        return remoteServiceAddress;
    }

    public void setRemoteServiceAddress(RemoteServiceAddressEntity remoteServiceAddress) {
        this.remoteServiceAddress = remoteServiceAddress;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * Method names must fit the 10-character column, for example POST, GET or PATCH.
     */
    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getRequestAccept() {
        return requestAccept;
    }

    /**
     * Overwrites the JSON default; null cannot be stored because the column is not null.
     */
    public void setRequestAccept(String requestAccept) {
        this.requestAccept = requestAccept;
    }

    public String getAcceptContentType() {
        return acceptContentType;
    }

    public void setAcceptContentType(String acceptContentType) {
        this.acceptContentType = acceptContentType;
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

    public String getRemoteServiceDesc() {
        return remoteServiceDesc;
    }

    public void setRemoteServiceDesc(String remoteServiceDesc) {
        this.remoteServiceDesc = remoteServiceDesc;
    }

    public Integer getRemoteServiceStatus() {
        return remoteServiceStatus;
    }

    public void setRemoteServiceStatus(Integer remoteServiceStatus) {
        this.remoteServiceStatus = remoteServiceStatus;
    }
}
