/*
 * Base for entity generators: subclasses receive entity file locations through setEntityFilePath,
 * and the inherited handle does nothing and returns null.
 */
package com.torvevio.platform.saturn.engine.handler;

import com.torvevio.platform.saturn.context.SaturnContext;

import java.net.URL;

/**
 * 实体生成器
 */
public abstract class EntityGenerateHandler implements SaturnHandler<Void> {

    protected URL[] entityUrls;

    public abstract void setEntityFilePath(URL... entityFilePaths);

    @Override
    public Void handle(SaturnContext context) {
        return null;
    }
}
