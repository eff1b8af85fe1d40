package com.cyveria;

import java.io.Serializable;

/**
 * One share action of a campaign. Two actions are equal when their action names are equal, so
 * List.contains finds an action by name.
 */
public class SocialActionInfo implements Serializable {
    public String actionId, actionName, displayName, shareMessage, shareTitle, imageUrl, shareUrl;
    /** Activity label a channel is limited to, or null for any; read by SdkTypes.findPackage. */
    public String packageName;
    public int displayOrder, messageType;
    public boolean isCustom;

    public SocialActionInfo() {
    }

    public SocialActionInfo(String actionName) {
        this.actionName = actionName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SocialActionInfo)) {
            return false;
        }
        String other = ((SocialActionInfo) o).actionName;
        return actionName == null ? other == null : actionName.equals(other);
    }

    @Override
    public int hashCode() {
        return actionName == null ? 0 : actionName.hashCode();
    }
}
