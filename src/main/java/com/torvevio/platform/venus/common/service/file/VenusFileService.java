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
	 * @param relativePath
	 * @param fileName 原始文件名
	 * @param fileRename 重命名后（实际存储）的文件名
	 * @param fileContent
	 */
	public void saveFile(String relativePath, String fileName, String fileRename,
			byte[] fileContent);

	/**
	 * 删除文件
	 * 
	 * @param relativePath
	 * @param fileName 原始文件名
	 * @param fileRename 重命名后（实际存储）的文件名
	 */
	public void deleteFile(String relativePath, String fileName, String fileRename);

	/**
	 * 读取文件内容
	 * 
	 * @param relativePath
	 * @param fileRename 重命名后（实际存储）的文件名
	 */
	public byte[] readFileContent(String relativePath, String fileRename);
}
