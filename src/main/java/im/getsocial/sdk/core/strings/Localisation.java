/*
 * Holds one set of English UI strings shared by the whole process. The fields are public and not
 * final, so assigning one changes the text for every later reader of getLanguageStrings.
 */
package im.getsocial.sdk.core.strings;

public class Localisation {
    private static final LanguageStrings languageStrings = new LanguageStrings();

    public static LanguageStrings getLanguageStrings() {
        return languageStrings;
    }

    /**
     * The English strings of the chat screens.
     */
    public static class LanguageStrings {
        public String ChatListTitle = "Chats";
        public String ChatListBlockUser = "Block user";
        public String ChatListPlaceholderTitle = "No chats yet";
        public String ChatListPlaceholderMessage = "Start a chat with the people you follow.";
        public String ChatInputFieldPlaceholder = "Write a message";
        /**
         * The chat tests wait for this exact text when the other user cannot chat.
         */
        public String ChatMessageUpdateGame = "This user needs to update the game to chat.";
        public String ConnectionLostTitle = "Connection lost";
        public String ConnectionLostMessage = "Trying to reconnect...";
        public String InviteFriends = "Invite friends";
        /**
         * The chat tests wait for this exact text in a public room with no messages yet.
         */
        public String NewChatToolTip = "Say hello!";
        public String ProfileSendChatMessageButton = "Start a chat";
        public String PullDownToRefresh = "Pull down to load older messages";
        public String ReleaseToRefresh = "Release to load older messages";
    }
}
