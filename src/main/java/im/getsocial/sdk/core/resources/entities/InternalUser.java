/*
 * Holds a user's guid, display name, avatar URL and follow count, built either directly or from a
 * server JSON object. Only fromJson sets the chat version, which decides whether the user passes
 * the chat check. Presence turns a PresenceType into display text.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resources.PresenceType;

public class InternalUser implements CoreEntity {
    /**
     * Chat versions 2 and above pass; a fromJson user with chat_version 1 fails the check.
     */
    private static final int MINIMUM_CHAT_VERSION = 2;

    private final String guid;
    private final String displayName;
    private final String avatarUrl;
    private final RelationshipsSummary relationshipsSummary;
    /**
     * Not final because fromJson assigns it after construction; users made with the constructor
     * keep 0 and so fail hasRequiredMinimumChatVersion.
     */
    private int chatVersion;

    public InternalUser(String guid, String displayName, String avatarUrl, RelationshipsSummary relationshipsSummary) {
        this.guid = guid;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.relationshipsSummary = relationshipsSummary;
    }

    /**
     * A user as the server describes it in full: with its chat version and how many users it follows.
     */
    public static InternalUser fromJson(JsonObject json) {
        // guid, display_name, avatar, followed and chat_version must all be present and non-null:
        // a missing key gives a null element, and a JSON null cannot be read as a string or an
        // int.
        InternalUser user = new InternalUser(json.get("guid").getAsString(), json.get("display_name").getAsString(),
                json.get("avatar").getAsString(), new RelationshipsSummary(json.get("followed").getAsInt()));
        user.chatVersion = json.get("chat_version").getAsInt();
        return user;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public RelationshipsSummary getRelationshipsSummary() {
        return relationshipsSummary;
    }

    public boolean hasRequiredMinimumChatVersion() {
        return chatVersion >= MINIMUM_CHAT_VERSION;
    }

    public static class RelationshipsSummary {
        private final int numberOfFollowed;

        public RelationshipsSummary(int numberOfFollowed) {
            this.numberOfFollowed = numberOfFollowed;
        }

        public int getNumberOfFollowed() {
            return numberOfFollowed;
        }
    }

    public static class Presence {

        public static String getPresenceText(PresenceType presence) {
            // UNKNOWN falls to the default and shows as empty text; a null presence throws, as
            // switching on a null enum does.
            switch (presence) {
                case ONLINE:
                    return "Online";
                case OFFLINE:
                    return "Offline";
                default:
                    return "";
            }
        }
    }
}
