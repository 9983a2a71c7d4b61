/*
 * Keeps the client-side list of chat rooms and the set of topics it treats as subscribed, and runs
 * every chat operation through the GSWAMPClient singleton. Discovery, history, read marks, join,
 * leave, mute and room info are RPC calls, while messages travel by publish and subscribe. Each
 * call reports back through its own ChatGeneralObserver, and list changes and incoming messages
 * are broadcast by name to weakly held ChatManagerObservers. Sending needs a subscribed topic, so
 * sendMessage joins first when the client is not subscribed; joinRoom adopts the topic the server
 * returns and then subscribes. Server-pushed requests name a topic that is looked up with room
 * info, merged into the list and joined, and a disconnect clears the subscribed topics so that
 * rooms are joined again.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.airx.functions.Action1;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ChatManager {

    /**
     * Notification names that triggerNotification passes as its first argument. The params that
     * follow differ: the room alone for added and unread-status, nothing for list-changed, the
     * message and room for text and typing, and the presence int value and room for presence.
     */
    public static final String ChatNewChatRoomAddedNotification = "ChatNewChatRoomAddedNotification";
    public static final String ChatRoomListChangedNotification = "ChatChatRoomListChangedNotification";
    public static final String ChatRoomUnreadStatusDidChangeNotification = "ChatChatRoomUnreadStatusDidChangeNotification";

    public static final String ChatDidReceiveTextMessageNotification = "ChatDidReceiveTextMessageNotification";
    public static final String ChatDidReceiveTypingStatusMessageNotification = "ChatDidReceiveTypingStatusMessageNotification";
    public static final String ChatDidReceivePresenceMessageNotification = "ChatDidReceivePresenceMessageNotification";
    private static final String DEFAULT_TOPIC = "DEFAULT_TOPIC"; // Placeholder topic for newly created private chat rooms
    private static final String DEFAULT_GLOBAL_TOPIC = "global";
    /**
     * Passed to ChatMessageContent.createWithTypingStatus and sent as the "timeout" field of
     * typing-status messages.
     */
    public static final int TYPING_STATUS_TIMEOUT = 2;

    /**
     * Procedure names for callRPC. RPC_UNSUBSCRIBE serves both leaveRoom and
     * removeUserFromChatRoom; the two calls differ only in whose guid goes into "_uids".
     */
    public static final class RPC {
        public static final String RPC_DISCOVER = "/chat/discovery";
        public static final String RPC_HISTORY = "/chat/get_history";
        public static final String RPC_MARK_ROOM_AS_READ = "/chat/update_ts";
        public static final String RPC_JOIN_ROOM = "/chat/subscribe";
        public static final String RPC_UNSUBSCRIBE = "/chat/leave_room";
        public static final String RPC_MUTE = "/chat/mute";
        public static final String RPC_UNMUTE = "/chat/unmute";
        public static final String RPC_CHANGE_PRESENCE = "/chat/change_presence";
        public static final String RPC_ROOM_INFO = "/chat/room_info";
        public static final String RPC_CHARON_PRESENCE = "charon.presence";
    }

    public static final class StatusCode {
        /**
         * Compared with the "status" field of the reply in removeUserFromChatRoom.
         */
        public static final int SUCCESS = 200;
    }

    private static ChatManager singleton;

    private static final String TAG = ChatManager.class.getSimpleName();

    /**
     * Shared room list that the lookups, counters and filtered getters all scan. Discovery
     * replaces and sorts it, local creation inserts at index 0, addOrUpdate appends at the end,
     * and moveChatRoomToTop reorders it.
     */
    private List<ChatRoom> chatRooms = new ArrayList<>();
    /**
     * Topics that hasSubscribedChatRoom treats as joined. Entries are added only by
     * subscribeForRoom, which removes matches first, so a topic appears at most once through that
     * path. The list is cleared on disconnect.
     */
    private List<String> subscribedRoomTopics = new ArrayList<>();
    /**
     * Becomes true when a discovery reply arrives and is not reset anywhere in this class.
     */
    private boolean chatRoomsDiscovered = false;
    /**
     * Observers are held weakly, so registering one does not keep it alive. Cleared entries are
     * removed during triggerNotification.
     */
    private List<WeakReference<ChatManagerObserver>> observers = new ArrayList<>();
    /**
     * Listener for server-initiated requests. It is built once in registerForReceivingMessages,
     * which the constructor calls.
     */
    private WAMPResultListener wampRpcRequestListener;

    /**
     * Created lazily on first use. The constructor's listener registration therefore happens once
     * for the single instance.
     */
    public static ChatManager getInstance() {
        if (singleton == null) {
            synchronized (ChatManager.class) {
                if (singleton == null) {
                    singleton = new ChatManager();
                }
            }
        }
        return singleton;
    }

    private ChatManager() {
        registerForConnectionChanges();
        registerForReceivingMessages();
    }

    /**
     * No duplicate check is made, so an observer added twice is notified twice; removeObserver
     * drops every matching entry.
     */
    public void addObserver(ChatManagerObserver observer) {
        observers.add(new WeakReference<>(observer));
    }

    /**
     * Matching is by reference identity. Entries whose referent has been collected are skipped
     * here and left for triggerNotification to purge.
     */
    public void removeObserver(ChatManagerObserver observer) {
        Iterator<WeakReference<ChatManagerObserver>> iterator = observers.iterator();
        while (iterator.hasNext()) {
            WeakReference<ChatManagerObserver> weak = iterator.next();

            if (weak.get() != null) {
                if (weak.get() == observer) {
                    iterator.remove();
                }
            }

        }
    }


    /**
     * The discovery RPC takes no arguments, so an empty object is sent.
     */
    public void discoverRooms(final ChatGeneralObserver observer) {
        JsonObject arguments = new JsonObject();

        Log.d(TAG, RPC.RPC_DISCOVER + " -" + arguments);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_DISCOVER, arguments, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                chatRoomsDiscovered = true;
                ChatRoom chatRoom;
                List<ChatRoom> tmpList = new ArrayList<ChatRoom>();
                // The reply's "data" array holds one JSON object per room, and each is parsed with
                // ChatRoom.fromJson.
                for (JsonElement jedata : data.get("data").getAsJsonArray()) {
                    if ((chatRoom = ChatRoom.fromJson(jedata.getAsJsonObject())) != null) {
                        tmpList.add(chatRoom);
                    } else {
                        // A room that fails to parse reports a failure and the loop continues, so
                        // the observer can receive failures before the final success.
                        observer.callOnFailure("Failed to get room");
                    }
                }
                // The whole list is replaced only after parsing finishes, so rooms added locally
                // earlier are dropped unless the server returns them.
                chatRooms.clear();
                chatRooms.addAll(tmpList);
                //sort
                sortChatRooms(chatRooms);
                // The observer receives the manager's own list rather than a copy like the one
                // getAllChatRooms returns, so changes made to it alter manager state.
                observer.callOnSuccess(chatRooms);
            }

            @Override
            public void onFailure(String errorMsg) {
                observer.callOnFailure(errorMsg);
            }
        });
    }

    /**
     * afterTimestamp is sent as the "_offset" string and count as "_limit".
     */
    public void getMessagesForRoom(final ChatRoom chatRoom, final String afterTimestamp, final int count, final ChatGeneralObserver observer) {
        JsonObject arguments = new JsonObject();

        arguments.addProperty("_topic", chatRoom.getTopic());
        arguments.addProperty("_offset", afterTimestamp);
        arguments.addProperty("_limit", count);
        Log.d(TAG, RPC.RPC_HISTORY + " -" + arguments);


        GSWAMPClient.getInstance().callRPC(RPC.RPC_HISTORY, arguments, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                List<ChatMessage> tmpList = new ArrayList<ChatMessage>();
                // The server can report an error inside a successful RPC reply. An "error_code"
                // key means the "error_msg" text goes to the observer instead of messages.
                if (data.has("error_code")) {
                    String errorMsg = data.get("error_msg").getAsString();
                    observer.callOnFailure(errorMsg);
                    return;
                }
                for (JsonElement jedata : data.get("data").getAsJsonArray()) {
                    tmpList.add(ChatMessage.fromJson(jedata.getAsJsonObject()));
                }
                // Messages are handed over in the reverse of server order. For example, a reply of
                // [c, b, a] reaches the observer as [a, b, c].
                Collections.reverse(tmpList);
                observer.callOnSuccess(tmpList);
            }

            @Override
            public void onFailure(String errorMsg) {
                observer.callOnFailure(errorMsg);
            }
        });
    }

    public void markChatRoomAsRead(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject arguments = new JsonObject();

        arguments.addProperty("_topic", chatRoom.getTopic());
        Log.d(TAG, RPC.RPC_MARK_ROOM_AS_READ + " -" + arguments);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_MARK_ROOM_AS_READ, arguments, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                // The local flag is cleared and the notification sent only after the server
                // confirms, so a failed call leaves the room unread.
                chatRoom.setUnread(false);
                ChatManager.this.triggerNotification(ChatRoomUnreadStatusDidChangeNotification, chatRoom);
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMsg) {
                observer.callOnFailure(errorMsg);
            }
        });
    }

    /**
     * Membership is decided by topic string equality, so a room whose topic joinRoom changed
     * counts as subscribed only under its new topic.
     */
    public boolean hasSubscribedChatRoom(ChatRoom chatRoom) {
        if (subscribedRoomTopics == null || chatRoom == null) {
            return false;
        }
        for (String topic : subscribedRoomTopics) {
            if (topic.equals(chatRoom.getTopic())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Join Room
     */
    public void joinRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        // Already-subscribed rooms skip the RPC.
        if (!hasSubscribedChatRoom(chatRoom)) {
            JsonObject arguments = new JsonObject();
            JsonArray uids = new JsonArray();
            arguments.add("_uids", uids);
            // "_uids" lists every other participant's guid, followed by the current session user's
            // guid.
            for (int i = 0; i < chatRoom.getOtherParticipants().size(); i++) {
                uids.add(chatRoom.getOtherParticipants().get(i).getGuid());
            }

            uids.add(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
            arguments.addProperty("_topic", chatRoom.getTopic());
            // Only public rooms send a "_name".
            if (chatRoom instanceof PublicChatRoom) {
                arguments.addProperty("_name", ((PublicChatRoom) chatRoom).getName());
            }
            Log.d(TAG, RPC.RPC_JOIN_ROOM + " - " + arguments);
            GSWAMPClient.getInstance().callRPC(RPC.RPC_JOIN_ROOM, arguments, new WAMPResultListener(true) {
                @Override
                public void onSuccess(JsonObject data) {
                    // The server assigns the topic. For private rooms created with the placeholder
                    // topic this replaces it, and it must happen before subscribeForRoom, which
                    // subscribes under chatRoom.getTopic().
                    String topic = data.get("topic").getAsString(); //recieve new topic
                    chatRoom.setTopic(topic);
                    subscribeForRoom(chatRoom);
                    if (observer != null) {
                        observer.callOnSuccess(chatRoom);
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    if (observer != null) {
                        observer.callOnFailure(errorMsg);
                    }
                }
            });
        } else {
            if (observer != null) {
                // The room returned is the one from chatRooms with the same topic. It can be a
                // different object from the argument, or null if the topic is not in the list.
                ChatRoom chatRoomForTopic = getChatRoomForTopic(chatRoom.getTopic());
                observer.callOnSuccess(chatRoomForTopic);
            }
        }

    }

    /**
     * Removes every matching topic entry, then asks the client to unsubscribe even when no entry
     * was found.
     */
    public void unsubscribeChatRoom(ChatRoom chatRoom) {
        if (chatRoom == null)
            return;
        Iterator<String> iterator = subscribedRoomTopics.iterator();
        while (iterator.hasNext()) {
            String topic = iterator.next();
            if (topic.equals(chatRoom.getTopic())) {
                iterator.remove();
            }
        }
        String topic = chatRoom.getTopic();
        GSWAMPClient.getInstance().unsubscribe(topic);
    }

    public void leaveRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        // A room not recorded as subscribed is reported as left at once, with no RPC and no change
        // to the room list.
        if (!hasSubscribedChatRoom(chatRoom)) {
            if (observer != null) {
                observer.callOnSuccess();
            }
            return;
        }

        JsonObject arguments = new JsonObject();
        JsonArray uids = new JsonArray();
        arguments.add("_uids", uids);
        // Only the current user's guid is sent, which makes this a self-removal;
        // removeUserFromChatRoom sends another user's guid instead.
        uids.add(Session.getInstance().get(Session.Entity.Type.USER).getGuid());

        arguments.addProperty("_topic", chatRoom.getTopic());
        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNSUBSCRIBE, arguments, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                // Every room with the same topic is removed from the list before the subscription
                // is dropped.
                Iterator<ChatRoom> iterator = chatRooms.iterator();
                while (iterator.hasNext()) {
                    ChatRoom room = iterator.next();
                    if (room.getTopic().equals(chatRoom.getTopic())) {
                        iterator.remove();
                    }
                }
                unsubscribeChatRoom(chatRoom);
                if (observer != null) {
                    observer.callOnSuccess();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (observer != null) {
                    observer.callOnFailure(errorMsg);
                }
            }
        });
    }

    /**
     * Remove User from Room
     */
    public void removeUserFromChatRoom(final ChatRoom chatRoom, final User user, final ChatGeneralObserver observer) {

        // The server removes the given user from the room. Locally only the room's participants
        // change; subscriptions and the room list are untouched.
        JsonObject arguments = new JsonObject();
        arguments.addProperty("_topic", chatRoom.getTopic());
        JsonArray uids = new JsonArray();
        arguments.add("_uids", uids);
        uids.add(user.getGuid());


        Log.d(TAG, RPC.RPC_UNSUBSCRIBE + " - " + arguments);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNSUBSCRIBE, arguments, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                // The RPC can succeed while the server still refuses. Only a "status" of 200
                // counts as removal; any other value becomes a failure.
                int status = data.get("status").getAsInt();
                if (status == StatusCode.SUCCESS) {
                    chatRoom.removeParticipant(user);
                    observer.callOnSuccess(chatRoom);
                } else {
                    observer.callOnFailure("User was not removed");
                }

            }

            @Override
            public void onFailure(String errorMsg) {
                observer.callOnFailure(errorMsg);
            }
        });
    }

    /**
     * Muting changes no local state; the observer is told once the server replies.
     */
    public void muteRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject arguments = new JsonObject();

        arguments.addProperty("_topic", chatRoom.getTopic());

        Log.d(TAG, RPC.RPC_MUTE + " -" + arguments);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_MUTE, arguments, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMsg) {
                observer.callOnFailure(errorMsg);
            }
        });
    }

    /**
     * The counterpart of muteRoom; unmuting also changes no local state.
     */
    public void unmuteRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject arguments = new JsonObject();
        arguments.addProperty("_topic", chatRoom.getTopic());
        Log.d(TAG, RPC.RPC_UNMUTE + " -" + arguments);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNMUTE, arguments, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMsg) {
                observer.callOnFailure(errorMsg);
            }
        });
    }

    /**
     * Typing updates skip moderation and pass excludeMe as true to publish, while sendChatMessage
     * passes false.
     */
    public void sendTypingStatus(final TypingStatus typingStatus, final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        ChatMessage message = new ChatMessage();
        message.setContent(ChatMessageContent.createWithTypingStatus(typingStatus, TYPING_STATUS_TIMEOUT));
        sendMessage(message, chatRoom, true, observer);
    }

    public void sendChatMessage(final ChatMessageContent chatMessageContent, final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        final ChatMessage message = new ChatMessage();
        message.setContent(chatMessageContent);

        // Only content with text goes through moderation; other content is sent as is.
        if (chatMessageContent.hasText()) {
            if (!textMessagePassLocalModeration(message, chatRoom)) {
                observer.callOnFailure("Message sent was cancelled after moderation");
                return;
            }
        }

        sendMessage(message, chatRoom, false, observer);
    }

    /**
     * The "_content" payload depends on the content kind: {text} for text, {status, timeout} for
     * typing and {status} for presence. Text is checked first, so content carrying both text and a
     * typing status sends only the text.
     */
    public void sendMessage(final ChatMessage message, final ChatRoom chatRoom, final boolean excludeMe, final ChatGeneralObserver observer) {
        final JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_type", message.getContent().getContentTypeAsString());
        JsonObject content = new JsonObject();
        argumentsKw.add("_content", content);

        ChatMessageContent messageContent = message.getContent();

        if (messageContent.hasText()) {
            content.addProperty("text", messageContent.getText());
        } else if (messageContent.hasTypingStatus()) {
            content.addProperty("status", messageContent.getTypingStatus().getIntValue());
            content.addProperty("timeout", messageContent.getTypingStatusTimeout());
        } else if (messageContent.hasPresenceStatus()) {
            content.addProperty("status", messageContent.getPresenceStatus().getIntValue());
        } else {
            observer.callOnFailure("Message could not be sent. Unknown content");
            return;
        }

        Log.d(TAG, "publish -" + argumentsKw);
        // Subscription is checked on the client's own state, not on subscribedRoomTopics.
        if (GSWAMPClient.getInstance().isSubscribedToTopic(chatRoom.getTopic())) {
            GSWAMPClient.getInstance().publish(chatRoom.getTopic(), argumentsKw, excludeMe, new WAMPResultListener(true) {
                @Override
                public void onSuccess(JsonObject data) {
                    observer.callOnSuccess(message);
                }

                @Override
                public void onFailure(String errorMsg) {
                    observer.callOnFailure(errorMsg);
                }
            });

        } else {
            // Not subscribed to the topic yet: join the room first, then publish
            joinRoom(chatRoom, new ChatGeneralObserver(true) {
                @Override
                protected void onSuccess(Object[] args) {
                    // The topic is read again after the join, so the message goes to the topic
                    // joinRoom received from the server rather than the placeholder.
                    GSWAMPClient.getInstance().publish(chatRoom.getTopic(), argumentsKw, excludeMe, new WAMPResultListener(true) {

                        @Override
                        public void onSuccess(JsonObject data) {
                            observer.callOnSuccess(message);
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            observer.callOnFailure(errorMsg);
                        }
                    });
                }

                @Override
                protected void onFailure(String errorMsg) {
                    observer.callOnFailure(errorMsg);
                }
            });
        }
    }

    /**
     * A null result from onUserGeneratedContentIntent blocks the message. Any other result
     * overwrites the text before it is sent. PrivateChatRoom instances use PRIVATE_CHAT_MESSAGE,
     * and every other room type uses PUBLIC_CHAT_MESSAGE.
     */
    private boolean textMessagePassLocalModeration(ChatMessage message, ChatRoom chatRoom) {
        if (message.getContent().hasText()) {
            GetSocial.ContentSource contentSource = (chatRoom instanceof PrivateChatRoom) ? GetSocial.ContentSource.PRIVATE_CHAT_MESSAGE : GetSocial.ContentSource.PUBLIC_CHAT_MESSAGE;
            String moderatedText = GetSocial.getInstance().onUserGeneratedContentIntent(contentSource, message.getContent().getText());
            if (moderatedText == null) { // block message
                return false;
            } else {
                message.getContent().setText(moderatedText);
            }
        }
        return true;
    }

    /**
     * The guids are sent as "_uids", and the raw reply object goes to the observer without
     * parsing. The observer may be null.
     */
    public void fetchPresence(List<String> users, final ChatGeneralObserver observer) {
        JsonObject argumentsKw = new JsonObject();
        JsonArray usersList = new JsonArray();
        for (String user : users) {
            usersList.add(user);
        }
        argumentsKw.add("_uids", usersList);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_CHARON_PRESENCE, argumentsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                if (observer != null) {
                    observer.callOnSuccess(data);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (observer != null) {
                    observer.callOnFailure(errorMsg);
                }
            }
        });
    }


    /**
     * New rooms go to the front of the list, and observers are told with the room as the only
     * param.
     */
    private void addChatRoom(ChatRoom chatRoom) {
        chatRooms.add(0, chatRoom);
        triggerNotification(ChatNewChatRoomAddedNotification, chatRoom);
    }

    /**
     * Returns the first public room whose name equals the argument, or null if there is none.
     */
    public PublicChatRoom getPublicChatRoom(String name) {
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom instanceof PublicChatRoom) {
                if (((PublicChatRoom) chatRoom).getName().equals(name)) {
                    return (PublicChatRoom) chatRoom;
                }
            }
        }
        return null;
    }

    /**
     * Participants are the session user, then the given user. Every room made here starts with the
     * same "p:" placeholder topic until joinRoom replaces it, so getChatRoomForTopic finds only
     * the first of them.
     */
    public PrivateChatRoom createPrivateChatRoomForUser(InternalUser user) {
        List<InternalUser> participants = new ArrayList<>();
        participants.add(Session.getInstance().get(Session.Entity.Type.USER).getResource());
        participants.add(user);
        PrivateChatRoom chatRoom = new PrivateChatRoom(participants, "p:" + DEFAULT_TOPIC);
        addChatRoom(chatRoom);
        return chatRoom;
    }

    public PublicChatRoom createPublicChatRoomWithName(String name) {
        // The topic is derived from the name; for example, "lobby" gives "g:lobby".
        String topic = "g:" + name;
        List<InternalUser> participants = new ArrayList<>();
        Session.Entity entity = Session.getInstance().get(Session.Entity.Type.USER);
        // Without a session user, no room is created or added.
        if (entity == null) {
            Log.e(TAG, "Internal user is null");
            return null;
        }
        participants.add(entity.getResource());

        PublicChatRoom chatRoom = new PublicChatRoom(participants, name, topic);
        addChatRoom(chatRoom);
        return chatRoom;
    }

    /**
     * Matches on the other participant's guid and returns the first private room found, or null.
     */
    public PrivateChatRoom getChatRoomForUser(String guid) {
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom instanceof PrivateChatRoom) {
                PrivateChatRoom privateChatRoom = (PrivateChatRoom) chatRoom;
                User user = privateChatRoom.getOtherParticipant();
                if (user.getGuid().equals(guid)) {
                    return privateChatRoom;
                }
            }
        }
        return null;
    }

    public ChatRoom getChatRoomForTopic(String topic) {
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.getTopic().equals(topic)) {
                return chatRoom;
            }
        }
        return null;
    }

    /**
     * Counts only rooms that are both unread and private.
     */
    public int getCountUnreadPrivateChatRooms() {
        int count = 0;
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.isUnread() && chatRoom instanceof PrivateChatRoom) {
                count++;
            }
        }
        return count;
    }

    public int getCountUnreadPublicChatRooms() {
        int count = 0;
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.isUnread() && chatRoom instanceof PublicChatRoom) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a copy, so callers cannot reorder or shrink the manager's list. The room objects
     * themselves are shared.
     */
    public List<ChatRoom> getAllChatRooms() {
        return new ArrayList<>(chatRooms);
    }

    public List<PrivateChatRoom> getPrivateChatRooms() {
        List<PrivateChatRoom> privateChatRooms = new ArrayList<>();
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom instanceof PrivateChatRoom) {
                // Private rooms without a last message are left out, such as one just made by
                // createPrivateChatRoomForUser before any text arrives.
                if (chatRoom.getLastMessage() != null) {
                    privateChatRooms.add(((PrivateChatRoom) chatRoom));
                }
            }
        }
        return privateChatRooms;
    }

    public List<PublicChatRoom> getPublicChatRooms() {
        List<PublicChatRoom> list = new ArrayList<>();
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom instanceof PublicChatRoom) {
                list.add(((PublicChatRoom) chatRoom));
            }
        }
        return list;
    }

    /**
     * Rooms with a last message come first, newest first. Two rooms without one compare equal if
     * either is public; otherwise they are ordered by the first other participant's display name,
     * ascending. For example, rooms with last messages at t=5 and t=9 and two empty private rooms
     * with Bob and Ann sort as t=9, t=5, Ann, Bob.
     */
    public void sortChatRooms(List<ChatRoom> list) {
        Collections.sort(list, new Comparator<ChatRoom>() {
            @Override
            public int compare(ChatRoom lhs, ChatRoom rhs) {
                if (lhs.getLastMessage() == null) {
                    if (rhs.getLastMessage() == null) {
                        if (lhs instanceof PublicChatRoom || rhs instanceof PublicChatRoom) {
                            return 0;
                        }

                        // This needs at least one other participant in each private room.
                        return lhs.getOtherParticipants().get(0).getDisplayName().compareTo(rhs.getOtherParticipants().get(0).getDisplayName());
                    } else {
                        return 1;
                    }
                } else if (rhs.getLastMessage() == null) {
                    return -1;
                } else {
                    // Negating the comparison turns ascending timestamps into descending. Equal
                    // timestamps give 0, and the sort is stable, so those rooms keep their
                    // relative order.
                    return -1 * lhs.getLastMessage().getTimestamp().compareTo(rhs.getLastMessage().getTimestamp()); //descending order
                }
            }
        });
    }

    /**
     * A room whose topic is not in the list is ignored, with no notification. Otherwise the stored
     * room with that topic is removed and the given object is inserted at index 0, so it replaces
     * the stored one.
     */
    public void moveChatRoomToTop(ChatRoom chatRoom) {
        if (getChatRoomForTopic(chatRoom.getTopic()) == null) {
            return;
        }
        chatRooms.remove(getChatRoomForTopic(chatRoom.getTopic()));
        chatRooms.add(0, chatRoom);
        triggerNotification(ChatRoomListChangedNotification);
    }

    /**
     * Observers are called synchronously on the caller's thread, in registration order, with
     * params passed through unchanged.
     */
    protected void triggerNotification(String notification, Object... params) {
        for (Iterator<WeakReference<ChatManagerObserver>> iterator = observers.iterator(); iterator.hasNext();) {
            WeakReference<ChatManagerObserver> weakRef = iterator.next();
            ChatManagerObserver observer = weakRef.get();
            if (observer != null) {
                observer.callOnNotification(notification, params);
            } else {
                // The observer was GC'd, removing it.
                iterator.remove();
            }
        }
    }

    private void registerForConnectionChanges() {
        GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
            @Override
            public void call(GSWAMPClient.ConnectionState connectionState) {
                // Clearing the topics makes hasSubscribedChatRoom return false, so the next
                // joinRoom or leaveRoom goes back to the server instead of short-circuiting.
                if (connectionState == GSWAMPClient.ConnectionState.DISCONNECTED) {
                    if (subscribedRoomTopics != null) {
                        subscribedRoomTopics.clear();
                    }
                }
            }

        });
    }

    /**
     * The reply's "data" object is parsed with ChatRoom.fromJson, and a null result is reported as
     * a failure.
     */
    public void getRoomInfo(String topic, final ChatGeneralObserver observer) {
        JsonObject arguments = new JsonObject();

        arguments.addProperty("_topic", topic);

        Log.d(TAG, RPC.RPC_ROOM_INFO + " -" + arguments);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_ROOM_INFO, arguments, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                ChatRoom chatRoom;
                JsonObject dataJson = data.get("data").getAsJsonObject();
                if ((chatRoom = ChatRoom.fromJson(dataJson)) != null) {
                    observer.callOnSuccess(chatRoom);
                } else {
                    observer.callOnFailure("Failed to get room");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                observer.callOnFailure(errorMsg);
            }
        });
    }

    private void registerForReceivingMessages() {
        // Each server request carries a topic. The room is fetched, merged into the list and
        // joined, with no observer to notify.
        wampRpcRequestListener = new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                String topic = data.get("topic").getAsString();
                getRoomInfo(topic, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object[] args) {
                        ChatRoom chatRoom = (ChatRoom) args[0];
                        addOrUpdate(chatRoom);

                        // joinRoom accepts a null observer and checks for it before each callback.
                        joinRoom(chatRoom, null);
                    }

                    @Override
                    protected void onFailure(String errorMsg) {
                        Log.e(TAG, errorMsg);
                    }
                });
            }

            @Override
            public void onFailure(String errorMsg) {
                Log.e(TAG, errorMsg);
            }
        };

        GSWAMPClient.getInstance().addWampRPCRequestListener(wampRpcRequestListener);
    }

    /**
     * Only the first room with the same topic is removed. The fresh room is appended at the end,
     * not the front, and the unread-status notification fires even when the room is new.
     */
    private void addOrUpdate(ChatRoom chatRoom) {
        Iterator<ChatRoom> iterator = chatRooms.iterator();
        while (iterator.hasNext()) {
            ChatRoom room = iterator.next();
            if (room.getTopic().equals(chatRoom.getTopic())) {
                iterator.remove();
                break;
            }
        }
        chatRooms.add(chatRoom);
        triggerNotification(ChatRoomUnreadStatusDidChangeNotification, chatRoom);
    }

    public void subscribeForRoom(final ChatRoom chatRoom) {
        // The list is recreated if it is null, so the add below cannot fail on a missing list.
        if (subscribedRoomTopics == null) {
            subscribedRoomTopics = new ArrayList<>();
        }
        // Public rooms that disallow subscription are neither recorded nor subscribed, so
        // hasSubscribedChatRoom stays false for them.
        if (chatRoom instanceof PublicChatRoom && !((PublicChatRoom) chatRoom).isCanSubscribe()) {
            return;
        }
        // Dropping any earlier entry and client subscription first keeps the topic listed once and
        // leaves a single listener on it.
        unsubscribeChatRoom(chatRoom);
        subscribedRoomTopics.add(chatRoom.getTopic());
        Log.d(TAG, chatRoom.getTopic());
        GSWAMPClient.getInstance().subscribe(chatRoom.getTopic(), new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {

                // Each published event is parsed as a ChatMessage. Events that fail to parse or
                // have no content are logged and dropped.
                ChatMessage message = ChatMessage.fromJson(data);
                if (message == null || message.getContent() == null) {
                    Log.e("ChatMessage parsing error");
                    return;
                }
                ChatMessageContent content = message.getContent();
                if (content.hasText()) {
                    // For text, the last message is stored before the room moves to the top, so a
                    // later sortChatRooms places it by this message's timestamp.
                    chatRoom.setLastMessage(message);
                    triggerNotification(ChatDidReceiveTextMessageNotification, message, chatRoom);
                    moveChatRoomToTop(chatRoom);
                    // Only messages from other users mark the room unread. The current user's own
                    // echoed text leaves the unread flag as it was.
                    if (!message.getSender().getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
                        chatRoom.setUnread(true);
                        triggerNotification(ChatRoomUnreadStatusDidChangeNotification, chatRoom);
                    }
                } else if (content.hasTypingStatus()) {
                    // Typing updates are stored in the room but do not change its last message,
                    // order or unread flag.
                    chatRoom.addMessage(message);
                    triggerNotification(ChatDidReceiveTypingStatusMessageNotification, message, chatRoom);
                } else if (content.hasPresenceStatus()) {
                    // Presence passes the status int value rather than the message itself.
                    triggerNotification(ChatDidReceivePresenceMessageNotification, content.getPresenceStatus().getIntValue(), chatRoom);
                } else {
                    Log.d("Received chat message with Unknown type");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                Log.e(errorMsg);
            }
        });

    }

    /**
     * Returns the live list, so changes made by callers directly affect who triggerNotification
     * reaches.
     */
    public List<WeakReference<ChatManagerObserver>> getObservers() {
        return this.observers;
    }



}
