/*
 * Base of a chain of image steps; doNextHandler forwards an image to the successor, or returns
 * null at the chain's end.
 */
package com.torvevio.platform.venus.common.service.image;

import java.awt.image.BufferedImage;

/**
 * 图片操作父类程序
 * 
 */
public abstract class ImageHandler {
	private ImageHandler nextHandler;

	ImageHandler(ImageHandler nextHandler) {
		this.nextHandler = nextHandler;
	}

	BufferedImage doNextHandler(BufferedImage srcImage) {
		if (nextHandler != null) {
			return nextHandler.dispose(srcImage);
		}
		return null;
	}

	public abstract BufferedImage dispose(BufferedImage srcImage);
}
