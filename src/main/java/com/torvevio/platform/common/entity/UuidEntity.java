/*
 * Root mapped superclass giving each subclass a String primary key that Hibernate fills with a
 * random UUID from its uuid2 generator on persist. The column is 64 characters wide and non-null.
 */
package com.torvevio.platform.common.entity;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

/**
 * 使用UUID作为主键的实体基类
 */
@MappedSuperclass
public abstract class UuidEntity implements Serializable {

    private static final long serialVersionUID = -3295432453407426834L;

    /**
     * 主键，由hibernate的uuid2生成器生成
     */
    @Id
    @GeneratedValue(generator = "platform_uuid")
    @GenericGenerator(name = "platform_uuid", strategy = "uuid2")
    @Column(name = "id", length = 64, nullable = false, updatable = false)
    @SaturnColumn(description = "主键", pkColumn = true)
    private String id;

    public String getId() {
        return id;
    }

    /**
     * The column is mapped updatable = false, so changing the id on an already persisted entity is
     * never written back by an update.
     */
    public void setId(String id) {
        this.id = id;
    }
}
