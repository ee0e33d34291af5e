/*
 * Scales an image while keeping its aspect ratio, either by a fixed factor or to fit inside a
 * width by height box, then hands the result to the next handler in the chain. The constructor
 * used picks the mode: a ratio left at -1 means box mode.
 */
package com.torvevio.platform.venus.common.service.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * 图片等比例缩放：按照固定比例（ratio），或者缩放到指定分辨率（width*height）以内
 * 
 */
public class ZoomImageHandler extends ImageHandler {
	/**
	 * -1 means no fixed factor was given, so dispose fits the image to destWith by destHeight
	 * instead.
	 */
	private float ratio = -1.f;
	private int destWith;
	private int destHeight;

	public ZoomImageHandler(ImageHandler nextHandler, float ratio) {
		super(nextHandler);
		this.ratio = ratio;
	}

	public ZoomImageHandler(ImageHandler nextHandler, int destWith, int destHeight) {
		super(nextHandler);
		this.destWith = destWith;
		this.destHeight = destHeight;
	}

	@Override
	public BufferedImage dispose(BufferedImage srcImage) {
		int sourceWith = srcImage.getWidth();
		int sourceHeight = srcImage.getHeight();
		// Keeps the aspect ratio: with a width and height the image fits inside that box, e.g.
		// 800x600 into 300x300 gives 300x225.
		double scale;
		if (ratio != -1.f) {
			scale = ratio;
		} else {
			scale = Math.min((double) destWith / sourceWith, (double) destHeight / sourceHeight);
		}
		// Rounded and kept at least 1 pixel; a ratio of 0.5 turns 800x600 into 400x300.
		int localDestWith = Math.max(1, (int) Math.round(sourceWith * scale));
		int localDestHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
		// An alpha channel is kept only when the source has one.
		int imageType = srcImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB
				: BufferedImage.TYPE_INT_RGB;
		BufferedImage outputImage = new BufferedImage(localDestWith, localDestHeight, imageType);
		Graphics2D graphics = outputImage.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(srcImage, 0, 0, localDestWith, localDestHeight, null);
		graphics.dispose();
		BufferedImage nextResults = this.doNextHandler(outputImage);
		// With no result from the next handler, this scaled image is the output.
		if (nextResults == null) {
			return outputImage;
		}
		return nextResults;
	}
}
