package com.torvevio.platform.venus.common.service.image;

import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;

import java.util.Date;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传服务程序
 * 
 */
public interface FileUpdateService {
	/**
	 * 通用文件上传程序
	 * 
	 * @param subSystem
	 *            子系统标识
	 * @param creator
	 *            文件的提交人
	 * @param effective
	 *            是否为临时文件
	 * @param multipartFiles
	 *            文件内容
	 */
	public List<OrdinaryFileVo> fileUpload(String subSystem,
			String creator, Integer effective,
			MultipartFile[] multipartFiles);

	/**
	 * 通用文件上传程序
	 * 
	 * @param subSystem
	 *            业务系统
	 * @param creator
	 *            文件的提交人
	 * @param effective
	 *            是否是临时文件
	 * @param fileNames
	 *            流程文件名称
	 * @param fileContents
	 *            流程内容
	 */
	public List<OrdinaryFileVo> fileUpload(String subSystem,
			String creator, Integer effective, String[] fileNames,
			String[] fileContents);

	/**
	 * 通过生成时间定位文件描述
	 * 
	 * @param effectiveDate
	 */
	public List<OrdinaryFileVo> findByEffectiveDate(Date effectiveDate);

	/**
	 * 通过批量文件标识制定临时文件
	 * 
	 * @param ids
	 */
	public void updateEffective(String[] ids);

	/**
	 * 通过文件标识批量删除文件
	 * 
	 * @param ids
	 */
	public void deleteFiles(String[] ids);

	/**
	 * 通过名称和相对地址删除文件
	 * 
	 * @param relativePath
	 * @param fileName
	 */
	public void deleteFile(String relativePath, String fileName);

	/**
	 * 通过文件内容上传图片文件
	 * 
	 * @param subSystem
	 * @param creator
	 * @param effective
	 * @param multipartFiles
	 */
	public List<OrdinaryFileVo> fileImageUpload(String subSystem,
			String creator, Integer effective,
			MultipartFile[] multipartFiles);

	/**
	 * 通过文件二进制内容上传图片
	 * 
	 * @param subSystem
	 * @param creator
	 * @param effective
	 * @param fileNames
	 * @param fileContents
	 */
	public List<OrdinaryFileVo> fileImageUpload(String subSystem,
			String creator, Integer effective, String[] fileNames,
			String[] fileContents);
}
