/*
 * Contract for producing the relative directory used to store a file.
 */
package com.torvevio.platform.venus.common.service.file;

public interface FileRelativeTemplate {
	public String generatRelativePath(String subSystem, String originalFilename);
}
