/*
 * Spring bean, registered under the exact name PlatformContext, that holds three on/off switches
 * named Kuiper, Titan and Solar. Each switch starts as false and changes only when its setter is
 * called, and other beans read the switches through the getters.
 */
package com.torvevio.platform.core.constant;

import org.springframework.stereotype.Component;

@Component("PlatformContext")
public class PlatformContext {
    private boolean enableKuiper = false;

    private boolean enableTitan = false;

    private boolean enableSolar = false;

    public boolean isEnableKuiper() {
        return enableKuiper;
    }

    public void setEnableKuiper(boolean enableKuiper) {
        this.enableKuiper = enableKuiper;
    }

    public boolean isEnableTitan() {
        return enableTitan;
    }

    public void setEnableTitan(boolean enableTitan) {
        this.enableTitan = enableTitan;
    }

    public boolean isEnableSolar() {
        return enableSolar;
    }

    public void setEnableSolar(boolean enableSolar) {
        this.enableSolar = enableSolar;
    }
}
