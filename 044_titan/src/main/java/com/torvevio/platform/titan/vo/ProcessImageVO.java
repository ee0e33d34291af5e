package com.torvevio.platform.titan.vo;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * 关于流程图的一些定义信息
 */
@SaturnEntity(description = "流程图信息",name = "ProcessImageVO")
@ApiModel(value = "processImageVO",description = "流程图信息")
public class ProcessImageVO {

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

    @ApiModelProperty(value = "图片宽")
    @SaturnColumn(description = "图片宽")
    private Integer width;

    @ApiModelProperty(value = "图片高")
    @SaturnColumn(description = "图片高")
    private Integer height;

    /**
     * 流程图中节点的定义对象
     */
    @ApiModelProperty(value = "节点信息")
    @SaturnColumn(description = "节点信息")
    @SaturnColumnRelation(master = false, type = SaturnColumnRelation.RelationType.OneToMany)
    private Set<ProcessImageNodeVO> imageNodes;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Returns the stored set, or null if it was never set.
     */
    public Set<ProcessImageNodeVO> getImageNodes() {
        return imageNodes;
    }

    /**
     * Keeps the given set itself, not a copy, so later changes made through the caller's reference
     * show up here. Null is accepted.
     */
    public void setImageNodes(Set<ProcessImageNodeVO> imageNodes) {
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


    /**
     * The text embeds the whole base64 image and every node's own toString output, so its length
     * grows with image size and node count. Null fields print as "null".
     */
    @Override
    public String toString() {
        return "ProcessImageVO{" +
                "image='" + image + '\'' +
                ", minX=" + minX +
                ", minY=" + minY +
                ", width=" + width +
                ", height=" + height +
                ", imageNodes=" + imageNodes +
                '}';
    }
}
