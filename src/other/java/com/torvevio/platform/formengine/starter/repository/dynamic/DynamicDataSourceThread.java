/*
 * Runs the given Runnable like a plain Thread and also carries a DynamicDataSourceManager, which
 * is handed in at construction and returned unchanged by its getter.
 */
package com.torvevio.platform.formengine.starter.repository.dynamic;

public class DynamicDataSourceThread extends Thread {
    private DynamicDataSourceManager dynamicDataSourceManger;
    public DynamicDataSourceThread(
            Runnable target,
            DynamicDataSourceManager dynamicDataSourceManger
            ) {
        super(target);
        this.dynamicDataSourceManger = dynamicDataSourceManger;
    }

    public DynamicDataSourceManager getDynamicDataSourceManger() {
        return dynamicDataSourceManger;
    }
}
