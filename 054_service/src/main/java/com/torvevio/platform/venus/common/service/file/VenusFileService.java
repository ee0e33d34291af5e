package com.torvevio.platform.venus.common.service.file;

/**
 * 文件储存服务
 * 
 * 
 */
public interface VenusFileService {

	/**
	 * 新建文件
	 * 
	 * @param subSystem
	 * @param relativePath
	 * @param fileName
	 * @param fileContent
	 */
	public void saveFile(String subSystem, String relativePath, String fileName,
			byte[] fileContent);

	/**
	 * 删除文件
	 * 
	 * @param subSystem
	 * @param relativePath
	 * @param fileName
	 */
	public void deleteFile(String subSystem, String relativePath, String fileName);

	/**
	 * 读取文件内容
	 * 
	 * @param relativePath
	 * @param fileName
	 */
	public byte[] readFileContent(String relativePath, String fileName);
}
