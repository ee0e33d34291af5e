/*
 * Stamps a text banner onto the top of an image, then passes the image on to the next handler in
 * the chain.
 */
package com.torvevio.platform.formengine.starter.service.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class MarkStringImageHandler extends ImageHandler{

    private String markValue;
    private int fontSize = 20;

    public MarkStringImageHandler(ImageHandler nextHandler, String markValue, int fontSize){
        super(nextHandler);
        this.markValue = markValue;
        this.fontSize = fontSize;
    }

    @Override
    public BufferedImage dispose(BufferedImage srcImage) {
        Graphics graphics = srcImage.getGraphics();

        String[] markValueLines = this.markValue.split("#");
        int mongoliaImageWidth = srcImage.getWidth();
        // Lines come from splitting markValue on "#", and each line gets fontSize + 2 pixels, so
        // "a#b" at size 20 gives a full-width strip 44 pixels tall.
        int mongoliaImageHeight = markValueLines.length * (this.fontSize + 2);
        //透明背景的文字图层
        BufferedImage mongoliaImage = new BufferedImage(mongoliaImageWidth, mongoliaImageHeight, BufferedImage.TYPE_INT_ARGB);
        for(int withIndex = 0;withIndex < mongoliaImageWidth;withIndex++){
            for(int heightIndex = 0; heightIndex < mongoliaImageHeight; heightIndex++) {
                // The alpha raster has one band, so only the first value, 100, is used, giving a
                // semi-transparent black background.
                mongoliaImage.getAlphaRaster().setPixel(withIndex, heightIndex,new int[]{100, 20, 20, 20});
            }
        }
        Graphics mongoliaGraphics = mongoliaImage.createGraphics();
        mongoliaGraphics.setFont(new Font("宋体",Font.BOLD,this.fontSize));

        mongoliaGraphics.setColor(new Color(255, 255, 255));
        for(int index = 0 ; index < markValueLines.length; index ++){
            // Each line's baseline sits at fontSize times its line number, so line two of a
            // size-20 mark is drawn at y = 40.
            mongoliaGraphics.drawString(" "+markValueLines[index], 0, this.fontSize * (index + 1));
        }
        graphics.drawImage(mongoliaImage, 0, 0, null);
        graphics.dispose();

        // srcImage was drawn on in place, so when this is the last handler, the marked original is
        // returned.
        BufferedImage nextResults = doNextHandler(srcImage);
        if(nextResults == null){
            return srcImage;
        }
        return nextResults;
    }
}
