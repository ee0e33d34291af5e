package com.torvevio.platform.formengine.starter.service.image;

import com.torvevio.platform.formengine.entity.OrdinaryFileEntity;

import java.io.IOException;

/**
 * Read side of the file store: it locates content by the relativeLocal and fileName pair recorded
 * on upload and returns raw bytes; image queries also take a processing mode.
 */
public interface FileViewService{

    /**
     * @param subSystem 子系统名称（路径）
     * @param relativeLocal 当前文件路径
     * @param fileName 当前文件名称
     * @param mode 图片处理模式
     * @return 图片信息
     */
    byte[] imageQuery(String subSystem, String relativeLocal, String fileName, String mode) throws IOException;

    /**
     * @param mode 图片处理模式
     */
    byte[] imageQuery(String relativeLocal, String fileName, String mode) throws IOException;

    /**
     * @param relativeLocal 当前文件路径
     * @param fileName 当前文件名称
     * @return 常规文件信息
     */
    byte[] fileQuery(String relativeLocal, String fileName) throws IOException;

    /**
     * 根据文件名称与文件路径查询当前的文件实体类信息
     * @param imageName 当前文件名称
     * @param relativeLocal 当前文件路径
     * @return 常规文件信息
     */
    OrdinaryFileEntity findByFileNameAndRelativeLocal(String imageName, String relativeLocal);

}
