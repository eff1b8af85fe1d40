package com.cyveria;

import java.io.Serializable;

/**
 * A plain data holder. The constructor is package-private, so instances are built only inside this
 * package, but every field stays publicly writable.
 */
public final class ShareTarget implements Serializable {
    public int id, maxCount, sortOrder;
    public String channelName, packageName, title, description;
    public boolean enabled;

    ShareTarget(int id, String channelName, String packageName, String title, String description, int maxCount, int sortOrder, boolean enabled) {
        this.id = id;
        this.channelName = channelName;
        this.title = title;
        this.packageName = packageName;
        this.description = description;
        this.maxCount = maxCount;
        this.sortOrder = sortOrder;
        this.enabled = enabled;
    }
}
