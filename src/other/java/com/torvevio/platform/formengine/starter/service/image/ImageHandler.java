/*
 * Abstract chain of image handlers: each one holds the next handler, and doNextHandler passes the
 * image along the chain or returns null at the chain's end.
 */
package com.torvevio.platform.formengine.starter.service.image;

import java.awt.image.BufferedImage;

public abstract class ImageHandler {

    private ImageHandler nextHandler;

    ImageHandler(ImageHandler nextHandler){
        this.nextHandler = nextHandler;
    }

    // 交给链中的下一个处理器；没有下一个处理器时返回null
    BufferedImage doNextHandler(BufferedImage srcImage){
        if(nextHandler != null){
            return nextHandler.dispose(srcImage);
        }
        return null;
    }

    public abstract BufferedImage dispose(BufferedImage srcImage);
}
