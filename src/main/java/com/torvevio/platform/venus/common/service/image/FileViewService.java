package com.torvevio.platform.venus.common.service.image;

import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;

import java.io.IOException;

/**
 * 文件查看服务程序
 * 
 */
public interface FileViewService {
	/**
	 * 查询图片
	 * 
	 * @param relativePath
	 *            相对路径
	 * @param fileName
	 *            文件名（不含扩展名）
	 * @param prefix
	 *            文件扩展名
	 * @param special
	 *            图片处理要求，例如缩放、水印
	 */
	public byte[] imageQuery(String relativePath, String fileName,
			String prefix, String special) throws IOException;

	/**
	 * 查询图片以及文件服务
	 * 
	 * @param relativePath
	 *            相对路径
	 * @param fileName
	 *            文件名
	 * @throws IOException
	 */
	public byte[] fileQuery(String relativePath, String fileName)
			throws IOException;

	/**
	 * 通过文件名和相对路径找到文件
	 * 
	 * @param fileName
	 * @param relativeLocal
	 */
	public OrdinaryFileVo findByFileNameAndRelativeLocal(String fileName,
			String relativeLocal);
}
