/*
 * Mutable holder for one call to a servicable method. It carries the service name and its method
 * entity, the argument values with their parameter classes and count, and the iocBean object with
 * its class. Only getters and setters exist, so nothing here keeps args, clzs and argsLength
 * consistent; whoever fills the model must set them together.
 */
package com.torvevio.platform.formengine.starter.service.proxy.model;

import com.torvevio.platform.formengine.entity.ServicableMethodEntity;

import java.io.Serializable;

public class JDKServiableMethodModel implements Serializable {
    private static final long serialVersionUID = 1L;
    // 服务名
    private String serviceName;

    // 参数值
    private Object[] args;

    // 参数信息
    private Class<?>[] clzs;

    /**
     * Stored on its own rather than derived from the args array length.
     */
    private Integer argsLength;

    // 服务信息
    private ServicableMethodEntity entity;

    private Object iocBean;

    private Class<?> iocBeanClass;

    public Class<?> getIocBeanClass() {
        return iocBeanClass;
    }

    public void setIocBeanClass(Class<?> iocBeanClass) {
        this.iocBeanClass = iocBeanClass;
    }

    public Object getIocBean() {
        return iocBean;
    }

    public void setIocBean(Object iocBean) {
        this.iocBean = iocBean;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public ServicableMethodEntity getEntity() {
        return entity;
    }

    public void setEntity(ServicableMethodEntity entity) {
        this.entity = entity;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public Class<?>[] getClzs() {
        return clzs;
    }

    public void setClzs(Class<?>[] clzs) {
        this.clzs = clzs;
    }

    public Integer getArgsLength() {
        return argsLength;
    }

    public void setArgsLength(Integer argsLength) {
        this.argsLength = argsLength;
    }

}
