/*
 * Maps one dictionary entry to engine_dict_item: a required value and key, plus sort order,
 * status, creation time and its dictionary. It declares its own uuid2-generated string id instead
 * of extending a base entity. Its dictEntity field owns the dict_entity_id column that
 * DictEntity.dictItems reads, so an entry joins a dictionary only once this field is set and
 * saved. The BINARY column type makes value and key comparisons, and the unique indexes,
 * byte-exact, so "A" and "a" count as different.
 */
package com.torvevio.platform.dictionary.service.local.entity;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * An entry of one dictionary. The two unique indexes forbid two entries of the same dictionary
 * from sharing a value or a key. Entries of different dictionaries may share both.
 */
@ApiModel(value = "DictItemEntity", description = "字典明细项")
@Entity
@Table(name = "engine_dict_item", indexes = {@Index(columnList = "dict_entity_id,dict_value", unique = true), @Index( columnList = "dict_entity_id,dict_key", unique = true )})
public class DictItemEntity implements Serializable {

    private static final long serialVersionUID = -4010037372438544827L;

    // The owning side of the link; it is lazy, and an entry saved with this null belongs to no
    // dictionary and escapes the per-dictionary unique indexes.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dict_entity_id", columnDefinition = "varchar(255) COMMENT '对应字典'")
    @SaturnColumn(description = "对应字典")
    private DictEntity dictEntity;

    /**
     * 数据值
     */
    @Column(name = "dict_value", nullable = false, columnDefinition = "varchar(255) BINARY COMMENT '字典值'")
    @ApiModelProperty(name = "dictValue", value = "字典值", required = true)
    @SaturnColumn(description = "字典值")
    private String dictValue;

    /**
     * 数据名称
     */
    @Column(name = "dict_key", length = 255, nullable = false, columnDefinition = "varchar(255) BINARY COMMENT '字典的名称'")
    @ApiModelProperty(name = "dictKey", value = "字典名称", required = true)
    @SaturnColumn(description = "字典名称")
    private String dictKey;
    /**
     * 排序字段
     */
    @Column(name = "dict_sort", columnDefinition = "int(11) COMMENT '字典的排序'")
    @ApiModelProperty(name = "dictSort", value = "字典排序")
    @SaturnColumn(description = "字典排序")
    private Integer dictSort;

    /**
     * 状态
     */
    @Column(name = "dict_item_status", columnDefinition = "bit(1) COMMENT '字典明细的启用状态'")
    @ApiModelProperty(name = "dictItemStatus", value = "字典明细的启用状态,")
    @SaturnColumn(description = "字典明细的启用状态")
    private Boolean dictItemStatus;

    /**
     * 创建时间
     */
    @ApiModelProperty(name = "createTime", value = "创建时间", required = true)
    @Column(name = "create_time", columnDefinition = "datetime COMMENT '创建时间'")
    @SaturnColumn(description = "创建时间")
    private Date createTime;
    /**
     * 主键，与UuidEntity相同由hibernate的uuid2生成器生成
     */
    @Id
    @GeneratedValue(generator = "platform_uuid")
    @GenericGenerator(name = "platform_uuid", strategy = "uuid2")
    private String id;

    // Null until the entry is first persisted, when the uuid2 generator fills it in.
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DictEntity getDictEntity() {
        return dictEntity;
    }

    public void setDictEntity(DictEntity dictEntity) {
        this.dictEntity = dictEntity;
    }

    public String getDictValue() {
        return dictValue;
    }

    public void setDictValue(String dictValue) {
        this.dictValue = dictValue;
    }

    public String getDictKey() {
        return dictKey;
    }

    public void setDictKey(String dictKey) {
        this.dictKey = dictKey;
    }

    // Nullable; DictEntity.dictItems is ordered by this field.
    public Integer getDictSort() {
        return dictSort;
    }

    public void setDictSort(Integer dictSort) {
        this.dictSort = dictSort;
    }

    // A Boolean that may be null, distinct from false.
    public Boolean getDictItemStatus() {
        return dictItemStatus;
    }

    public void setDictItemStatus(Boolean dictItemStatus) {
        this.dictItemStatus = dictItemStatus;
    }

    // Never set by this class; the column accepts null.
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
