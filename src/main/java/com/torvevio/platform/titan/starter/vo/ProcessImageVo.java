/*
 * Holds the data needed to show one process diagram: a base64 image with its minimum coordinates
 * and size, the process file text, three comma-separated highlight lists and a set of node
 * objects. Swagger annotations describe it as an API model, and Saturn annotations describe each
 * field, with the node set marked as a non-master one-to-many relation. The class only stores and
 * returns values through plain getters and setters, with no validation, no derived values and no
 * required call order.
 */
package com.torvevio.platform.titan.starter.vo;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * 关于流程图的一些定义信息
 */
@SaturnEntity(description = "流程图信息",name = "ProcessImageVo")
@ApiModel(value = "processImageVO",description = "流程图信息")
public class ProcessImageVo {

    /**
     * Stored exactly as given: nothing here decodes the base64 text or checks that it is a valid
     * image.
     */
    @ApiModelProperty(value = "图片（base64编码）")
    @SaturnColumn(description = "图片（base64编码）")
    private String image;

    /**
     * Boxed types let an unset coordinate or size stay null instead of defaulting to 0.
     */
    @ApiModelProperty(value = "最小X坐标")
    @SaturnColumn(description = "最小X坐标")
    private Integer minX;

    @ApiModelProperty(value = "最小Y坐标")
    @SaturnColumn(description = "最小Y坐标")
    private Integer minY;

    /**
     * Width and height are not checked against each other or against minX and minY, so negative,
     * zero or null values are kept as set.
     */
    @ApiModelProperty(value = "图片宽")
    @SaturnColumn(description = "图片宽")
    private Integer width;

    @ApiModelProperty(value = "图片高")
    @SaturnColumn(description = "图片高")
    private Integer height;

    /**
     * Kept as raw text and never parsed here, so nothing ties its content to imageNodes or to the
     * highlight lists.
     */
    @ApiModelProperty(value = "流程文件内容")
    @SaturnColumn(description = "流程文件内容")
    private String processXml;

    /**
     * Like the two highlight fields after it, this is one string holding a comma-separated list.
     * The class never splits it, so spaces, duplicates and empty entries pass through unchanged to
     * whoever reads it.
     */
    @ApiModelProperty(value = "高亮的连线（多个以逗号分隔）")
    @SaturnColumn(description = "高亮的连线（多个以逗号分隔）")
    private String highLightedFlows;

    @ApiModelProperty(value = "高亮的当前活动（多个以逗号分隔）")
    @SaturnColumn(description = "高亮的当前活动（多个以逗号分隔）")
    private String highLightedActivities;

    @ApiModelProperty(value = "高亮的历史活动（多个以逗号分隔）")
    @SaturnColumn(description = "高亮的历史活动（多个以逗号分隔）")
    private String highLightedHisActivities;

    /**
     * 流程图中节点的定义对象
     */
    @ApiModelProperty(value = "节点信息")
    @SaturnColumn(description = "节点信息")
    @SaturnColumnRelation(master = false, type = SaturnColumnRelation.RelationType.OneToMany)
    private Set<ProcessImageNodeVo> imageNodes;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Returns the stored set, or null if it was never set.
     */
    public Set<ProcessImageNodeVo> getImageNodes() {
        return imageNodes;
    }

    /**
     * Keeps the given set itself, not a copy, so later changes made through the caller's reference
     * show up here. Null is accepted.
     */
    public void setImageNodes(Set<ProcessImageNodeVo> imageNodes) {
        this.imageNodes = imageNodes;
    }

    public Integer getMinX() {
        return minX;
    }

    public void setMinX(Integer minX) {
        this.minX = minX;
    }

    public Integer getMinY() {
        return minY;
    }

    public void setMinY(Integer minY) {
        this.minY = minY;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }


    public String getProcessXml() {
        return processXml;
    }

    public void setProcessXml(String processXml) {
        this.processXml = processXml;
    }

    public String getHighLightedFlows() {
        return highLightedFlows;
    }

    public void setHighLightedFlows(String highLightedFlows) {
        this.highLightedFlows = highLightedFlows;
    }

    public String getHighLightedActivities() {
        return highLightedActivities;
    }

    public void setHighLightedActivities(String highLightedActivities) {
        this.highLightedActivities = highLightedActivities;
    }

    public String getHighLightedHisActivities() {
        return highLightedHisActivities;
    }

    public void setHighLightedHisActivities(String highLightedHisActivities) {
        this.highLightedHisActivities = highLightedHisActivities;
    }

    /**
     * The text embeds the whole base64 image and every node's own toString output, so its length
     * grows with image size and node count. Null fields print as "null".
     */
    @Override
    public String toString() {
        // Only image, the four numeric fields and imageNodes are printed. processXml and the three
        // highlight strings are left out, so two objects that differ only in those fields produce
        // the same text.
        return "ProcessImageVo{" +
                "image='" + image + '\'' +
                ", minX=" + minX +
                ", minY=" + minY +
                ", width=" + width +
                ", height=" + height +
                ", imageNodes=" + imageNodes +
                '}';
    }
}
