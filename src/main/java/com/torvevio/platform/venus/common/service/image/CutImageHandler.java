/*
 * Crops an image around its centre, by a scale ratio or to a fixed size, and copies the crop into
 * a new RGB image. It then passes that image down the handler chain and returns the chain's
 * result, or its own image when the chain ends.
 */
package com.torvevio.platform.venus.common.service.image;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * 图片剪裁
 * 
 */
public class CutImageHandler extends ImageHandler {
	/**
	 * -1 means no ratio; the ratio constructor leaves destWith and destHeight at 0, so any
	 * non-empty source is cut by ratio.
	 */
	private float ratio = -1.f;
	private int destWith;
	private int destHeight;

	public CutImageHandler(ImageHandler nextHandler, float ratio) {
		super(nextHandler);
		this.ratio = ratio;
	}

	public CutImageHandler(ImageHandler nextHandler, int destWith, int destHeight) {
		super(nextHandler);
		this.destWith = destWith;
		this.destHeight = destHeight;
	}

	@Override
	public BufferedImage dispose(BufferedImage srcImage) {
		int sourceWith = srcImage.getWidth();
		int sourceHeight = srcImage.getHeight();
		int localDestWith;
		int localDestHeight;
		// In fixed-size mode, a source that is not larger than the target in both dimensions is
		// kept whole.
		if (sourceWith > destWith && sourceHeight > destHeight) {
			if (ratio != -1.f) {
				localDestWith = Math.round(sourceWith * ratio);
				localDestHeight = Math.round(sourceHeight * ratio);
			} else {
				localDestWith = destWith;
				localDestHeight = destHeight;
			}
		} else {
			localDestHeight = sourceHeight;
			localDestWith = sourceWith;
		}
		// The offsets centre the crop: a 400×300 source with ratio 0.5 gives a 200×150 region
		// starting at (100, 75).
		BufferedImage cutImage = srcImage.getSubimage((sourceWith - localDestWith) / 2,
				(sourceHeight - localDestHeight) / 2, localDestWith, localDestHeight);
		// Type 1 is BufferedImage.TYPE_INT_RGB, so the output carries no alpha.
		BufferedImage outputImage = new BufferedImage(localDestWith, localDestHeight, 1);
		Graphics graphics = outputImage.getGraphics();
		graphics.drawImage(cutImage, 0, 0, null);
		graphics.dispose();
		BufferedImage nextResults = this.doNextHandler(outputImage);
		if (nextResults == null) {
			return outputImage;
		}
		return nextResults;
	}
}
