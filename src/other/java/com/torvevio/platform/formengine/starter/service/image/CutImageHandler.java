/*
 * Crops the center of an image, either scaled by a ratio or to fixed target dimensions. It redraws
 * the crop into a new RGB image and passes that to the next handler in the chain, returning the
 * handler's result when it is not null.
 */
package com.torvevio.platform.formengine.starter.service.image;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * 裁剪图片处理的处理器
 */
public class CutImageHandler extends ImageHandler {

  /**
   * -1 marks "no ratio"; the ratio constructor leaves destWith and destHeight at 0.
   */
  private float ratio = -1f;
  private int destWith, destHeight;

  public CutImageHandler(ImageHandler nextHandler, float ratio) {
    super(nextHandler);
    this.ratio = ratio;
  }

  CutImageHandler(ImageHandler nextHandler, int destWith, int destHeight) {
    super(nextHandler);
    this.destWith = destWith;
    this.destHeight = destHeight;
  }

  @Override
  public BufferedImage dispose(BufferedImage srcImage) {
    int sourceWith = srcImage.getWidth();
    int sourceHeight = srcImage.getHeight();
    int localDestHeight;
    int localDestWith;
    // Cropping happens only when the source exceeds both targets; otherwise the full image is
    // kept. With the ratio constructor the targets are 0, so any non-empty image qualifies.
    if (sourceWith > this.destWith && sourceHeight > this.destHeight) {
      if (this.ratio != -1f) {
        localDestWith = Math.round(sourceWith * this.ratio);
        localDestHeight = Math.round(sourceHeight * this.ratio);
      } else {
        localDestWith = this.destWith;
        localDestHeight = this.destHeight;
      }
    } else {
      localDestWith = sourceWith;
      localDestHeight = sourceHeight;
    }
    // Centers the crop: a 400x300 source with ratio 0.5 gives 200x150 starting at (100, 75).
    BufferedImage cutImage = srcImage.getSubimage(
        (sourceWith - localDestWith) / 2,
        (sourceHeight - localDestHeight) / 2,
        localDestWith, localDestHeight);
    // Drawing into a fresh TYPE_INT_RGB image drops any alpha channel and detaches the result from
    // the subimage, which shares the source's raster.
    BufferedImage outputImage = new BufferedImage(localDestWith, localDestHeight,
        BufferedImage.TYPE_INT_RGB);
    Graphics graphics = outputImage.getGraphics();
    graphics.drawImage(cutImage, 0, 0, null);
    graphics.dispose();
    BufferedImage nextResults = doNextHandler(outputImage);
    if (nextResults == null) {
      return outputImage;
    }
    return nextResults;

  }
}
