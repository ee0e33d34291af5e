/*
 * Draws a text watermark onto the top of the given image in place. The text is split on '#' into
 * lines and rendered in white on a translucent dark band as wide as the image. The marked image
 * then goes to the next handler.
 */
package com.torvevio.platform.venus.common.service.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * 图片，文字水印
 * 
 */
public class MarkStringImageHandler extends ImageHandler {
	private String markValue;
	private int fontSize = 20;

	public MarkStringImageHandler(ImageHandler nextHandler, String markValue,
			int fontSize) {
		super(nextHandler);
		this.markValue = markValue;
		this.fontSize = fontSize;
	}

	@Override
	public BufferedImage dispose(BufferedImage srcImage) {
		Graphics graphics = srcImage.getGraphics();
		String[] markValueLines = markValue.split("#");
		int maskImageWidth = srcImage.getWidth();
		// Each line takes fontSize + 2 pixels, so two lines at size 20 make a 44-pixel band.
		int maskImageHeight = markValueLines.length * (fontSize + 2);
		BufferedImage maskImage = new BufferedImage(maskImageWidth,
				maskImageHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		for (int withIndex = 0; withIndex < maskImageWidth; withIndex++) {
			for (int heightIndex = 0; heightIndex < maskImageHeight; heightIndex++) {
				// The alpha raster has one band, so only the first value is used: every band pixel
				// gets alpha 100 of 255 over black.
				maskImage.getAlphaRaster().setPixel(withIndex, heightIndex,
						new int[] { 100, 20, 20, 20 });
			}
		}
		Graphics maskGraphics = maskImage.createGraphics();
		maskGraphics.setFont(new Font("宋体", Font.BOLD, fontSize));
		maskGraphics.setColor(new Color(255, 255, 255));
		for (int index = 0; index < markValueLines.length; index++) {
			// Baselines step by fontSize, so line n sits at fontSize * (n + 1); the leading space
			// pads the left edge.
			maskGraphics.drawString(" " + markValueLines[index], 0,
					fontSize * (index + 1));
		}
		maskGraphics.dispose();
		graphics.drawImage(maskImage, 0, 0, null);
		graphics.dispose();
		// srcImage was drawn on directly, so it is both the next step's input and the fallback
		// result.
		BufferedImage nextResults = this.doNextHandler(srcImage);
		if (nextResults == null) {
			return srcImage;
		}
		return nextResults;
	}
}
