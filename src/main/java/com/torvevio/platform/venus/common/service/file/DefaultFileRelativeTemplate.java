/*
 * Builds a relative storage path from an optional subsystem segment, the current day as yyyyMMdd
 * and a random bucket digit.
 */
package com.torvevio.platform.venus.common.service.file;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class DefaultFileRelativeTemplate implements FileRelativeTemplate {
	@Override
	public String generatRelativePath(String subSystem, String originalFilename) {
		Date nowDate = new Date();
		String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
		String relativePath;
		// Blank or null subSystem drops the leading segment; "crm" yields "/crm/<yyyyMMdd>/3",
		// where nextInt(100) % 10 gives a digit 0 to 9.
		if (!StringUtils.isBlank(subSystem)) {
			relativePath = StringUtils.join("/", subSystem, "/", folderName, "/",
					new Random().nextInt(100) % 10);
		} else {
			relativePath = StringUtils.join("/", folderName, "/",
					new Random().nextInt(100) % 10);
		}
		return relativePath;
	}

}
