/*
 * Serializable record of one share option: icon and color values, channel, package and class
 * names, action id, display order and a custom flag.
 */
package com.cyveria;

import java.io.Serializable;

public final class ShareTarget implements Serializable {
    public int iconId, displayOrder, color;
    public String channelName, packageName, className, actionId;
    public boolean isCustom;

    ShareTarget(int iconId, String channelName, String packageName, String className, String actionId, int displayOrder, int color, boolean isCustom) {
        this.iconId = iconId;
        this.channelName = channelName;
        this.className = className;
        this.packageName = packageName;
        this.actionId = actionId;
        this.displayOrder = displayOrder;
        this.color = color;
        this.isCustom = isCustom;
    }
}
