package com.torvevio.platform.venus.common.service.file;

import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件处理服务：上传文件（保存文件并登记文件记录）以及按相对路径和重命名后的文件名读取文件内容
 *
 */
public interface FileHandleService {

	/**
	 * 上传文件
	 *
	 * @param subSystem
	 *            子系统标识
	 * @param account
	 *            文件的提交人
	 * @param effective
	 *            有效期时长（天），为null时长期有效
	 * @param multipartFiles
	 *            文件内容
	 * @return 保存后的文件记录
	 */
	public List<OrdinaryFileVo> fileUpload(String subSystem, String account, Integer effective,
			MultipartFile[] multipartFiles);

	/**
	 * 上传文件，原始文件名与重命名后的文件名相同
	 *
	 * @param subSystem
	 *            子系统标识
	 * @param account
	 *            文件的提交人
	 * @param effective
	 *            有效期时长（天），为null时长期有效
	 * @param fileRename
	 *            重命名后的文件名
	 * @param fileContent
	 *            文件内容
	 * @return 保存后的文件记录
	 */
	public OrdinaryFileVo fileUpload(String subSystem, String account, Integer effective, String fileRename,
			byte[] fileContent);

	/**
	 * 上传文件
	 *
	 * @param subSystem
	 *            子系统标识
	 * @param account
	 *            文件的提交人
	 * @param effective
	 *            有效期时长（天），为null时长期有效
	 * @param originalFileName
	 *            原始文件名
	 * @param fileRename
	 *            重命名后的文件名
	 * @param fileContent
	 *            文件内容
	 * @return 保存后的文件记录
	 */
	public OrdinaryFileVo fileUpload(String subSystem, String account, Integer effective, String originalFileName,
			String fileRename, byte[] fileContent);

	/**
	 * 通过相对路径和重命名后的文件名读取文件内容
	 *
	 * @param relativePath
	 *            相对路径
	 * @param fileRename
	 *            重命名后的文件名
	 */
	public byte[] findContentByFilePathAndFileRename(String relativePath, String fileRename);
}
