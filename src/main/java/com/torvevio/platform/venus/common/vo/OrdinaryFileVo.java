/*
 * Describes one stored file as returned by FileHandleServiceImpl, which copies these fields from
 * the saved file record: who uploaded it, its stored and original names, its relative directory,
 * extension and expiry.
 */
package com.torvevio.platform.venus.common.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 普通文件附件，图片附件的记录信息
 */
@ApiModel(value = "OrdinaryFileVo", description = "普通文件附件、图片附件的记录信息")
public class OrdinaryFileVo extends UuidVo {

	private static final long serialVersionUID = -1743420853437367451L;

	@ApiModelProperty(name = "commitUser", value = "文件的上传者")
	private String commitUser;

	/**
	 * The upload overload that takes only fileRename sets this and originalFileName to the same
	 * value.
	 */
	@ApiModelProperty(name = "fileName", value = "重命名后的文件名字")
	private String fileName;

	@ApiModelProperty(name = "originalFileName", value = "重命名前的文件名字")
	private String originalFileName;

	/**
	 * Together with fileName, this is what findContentByFilePathAndFileRename takes to read the
	 * content back.
	 */
	@ApiModelProperty(name = "relativeLocal", value = "文件在本地的存储目录（相对位置）")
	private String relativeLocal;

	/**
	 * Lower-cased text after the last dot of fileName, e.g. "a.PNG" gives "png"; null when the
	 * name has no dot.
	 */
	@ApiModelProperty(name = "prefix", value = "文件的扩展类型，例如：png、gif、jpg等")
	private String prefix;

	/**
	 * 3999-01-01 00:00 when no duration was given, otherwise now plus the given number of days.
	 */
	@ApiModelProperty(name = "effectiveDate", value = "文件有效期截止")
	private Date effectiveDate;

	@ApiModelProperty(name = "createDate", value = "创建时间")
	private Date createDate;

	public String getCommitUser() {
		return commitUser;
	}

	public void setCommitUser(String commitUser) {
		this.commitUser = commitUser;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getRelativeLocal() {
		return relativeLocal;
	}

	public void setRelativeLocal(String relativeLocal) {
		this.relativeLocal = relativeLocal;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
