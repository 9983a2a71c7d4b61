/*
 * A read-only public face over an internal user record; each getter forwards to it.
 */
package im.getsocial.sdk.core;

import im.getsocial.sdk.core.resources.entities.InternalUser;

public class User {
    private final InternalUser internalUser;

    public User(InternalUser internalUser) {
        this.internalUser = internalUser;
    }

    public String getGuid() {
        return internalUser.getGuid();
    }

    public String getDisplayName() {
        return internalUser.getDisplayName();
    }

    public String getAvatarUrl() {
        return internalUser.getAvatarUrl();
    }
}
