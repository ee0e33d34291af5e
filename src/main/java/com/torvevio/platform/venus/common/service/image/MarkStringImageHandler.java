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
		// Draws onto srcImage itself, so the caller's image changes in place.
		Graphics graphics = srcImage.getGraphics();
		String[] markValueLines = markValue.split("#");
		int mongoliaImageWidth = srcImage.getWidth();
		// Each '#' starts a line. "a#b" at size 20 gives a full-width band 44 px tall.
		int mongoliaImageHeight = markValueLines.length * (fontSize + 2);
		BufferedImage mongoliaImage = new BufferedImage(mongoliaImageWidth,
				mongoliaImageHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		for (int withIndex = 0; withIndex < mongoliaImageWidth; withIndex++) {
			for (int heightIndex = 0; heightIndex < mongoliaImageHeight; heightIndex++) {
				// The alpha raster has one band, so only 100 is used: black at alpha 100 of 255.
				mongoliaImage.getAlphaRaster().setPixel(withIndex, heightIndex,
						new int[] { 100, 20, 20, 20 });
			}
		}
		Graphics mongoliaGraphics = mongoliaImage.createGraphics();
		mongoliaGraphics.setFont(new Font("宋体", Font.BOLD, fontSize));
		mongoliaGraphics.setColor(new Color(255, 255, 255));
		for (int index = 0; index < markValueLines.length; index++) {
			// Baselines fall at 20, 40 and so on for size 20.
			mongoliaGraphics.drawString(" " + markValueLines[index], 0,
					fontSize * (index + 1));
		}
		mongoliaGraphics.dispose();
		graphics.drawImage(mongoliaImage, 0, 0, null);
		graphics.dispose();
		BufferedImage nextResults = this.doNextHandler(srcImage);
		if (nextResults == null) {
			return srcImage;
		}
		return nextResults;
	}
}
