package im.getsocial.sdk.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.getsocial.airx.Subscription;
import im.getsocial.sdk.chat.Backend.Peer;
import im.getsocial.sdk.chat.Backend.Result;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static im.getsocial.sdk.chat.Backend.ALICE;
import static im.getsocial.sdk.chat.Backend.BOB;
import static im.getsocial.sdk.chat.Backend.CAROL;
import static im.getsocial.sdk.chat.Backend.DAVE;
import static im.getsocial.sdk.chat.Backend.idleFor;
import static im.getsocial.sdk.chat.Backend.idleUntil;
import static im.getsocial.sdk.chat.Backend.roundTrip;
import static im.getsocial.sdk.chat.Backend.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    private final ChatManager manager = ChatManager.getInstance();
    private final Map<String, Object[]> notifications = new ConcurrentHashMap<>();
    /**
     * true delivers notifications on the main thread, so tests idle the main looper to see them.
     */
    private final ChatManagerObserver observer = new ChatManagerObserver(true) {
        @Override
        protected void onNotification(String notificationName, Object... params) {
            // Keeps only the latest parameters of each notification name.
            notifications.put(notificationName, params);
        }
    };
    private final List<String> texts = new CopyOnWriteArrayList<>();
    private final GetSocialChat.RoomMessageListener listener = new GetSocialChat.RoomMessageListener() {
        @Override
        public void onPublicRoomMessage(PublicChatRoom room, ChatMessage message) {
            // Public messages are prefixed so tests can tell them from private ones.
            texts.add("public " + message.getContent().getText());
        }

        @Override
        public void onPrivateRoomMessage(PrivateChatRoom room, ChatMessage message) {
            texts.add(message.getContent().getText());
        }
    };

    @Before
    public void setUp() {
        // Alice stays signed in across tests, so the manager and its rooms carry over from test to
        // test.
        Backend.signIn();
        manager.addObserver(observer);
        GetSocialChat.getInstance().addRoomMessageListener(listener);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The singletons outlive the test, so the listener and observer must be removed or they
        // would record the next test's events.
        GetSocialChat.getInstance().removeRoomMessageListener(listener);
        manager.removeObserver(observer);
        Backend.closePeers();
    }

    /** Alice's private room with the peer, after a message from the peer, discovered and joined. */
    static ChatRoom joinedRoom(Peer peer) throws Exception {
        final String topic = peer.room(null, ALICE);
        // The peer's message leaves the room unread for alice, which tests below rely on.
        peer.say(topic, "hello from " + peer.guid);
        Result.<List<PrivateChatRoom>>of(result -> GetSocialChat.getInstance().getPrivateRooms(result));
        Backend.awaitSubscription(topic);
        return ChatManager.getInstance().getChatRoomForTopic(topic);
    }

    @Test
    public void signingInPutsTheServersUserInTheSessionAndAnUnknownGuidFails() {
        // A refused sign-in leaves the client disconnected; signing in again as alice restores
        // what later tests expect.
        Result<Void> unknown = Result.of(result -> GetSocial.getInstance().init(Backend.url(), "u-nobody", result));
        assertEquals("wamp.error.not_authorized", unknown.error);
        assertFalse(GSWAMPClient.getInstance().isConnected());

        assertNull(Result.<Void>of(result -> GetSocial.getInstance().init(Backend.url(), ALICE, result)).error);
        InternalUser alice = Session.getInstance().get(Session.Entity.Type.USER).getResource();
        assertEquals("Alice", alice.getDisplayName());
        // Alice's display name and follow count come from /users.json.
        assertEquals(2, alice.getRelationshipsSummary().getNumberOfFollowed());
        assertTrue(alice.hasRequiredMinimumChatVersion());
    }

    @Test
    public void privateRoomsAreDiscoveredJoinedAndSorted() throws Exception {
        Peer bob = new Peer(BOB);
        Peer carol = new Peer(CAROL);
        String bobTopic = bob.room(null, ALICE);
        String carolTopic = carol.room(null, ALICE);
        bob.say(bobTopic, "from bob");
        carol.say(carolTopic, "from carol");

        Result<List<PrivateChatRoom>> rooms = new Result<>();
        GetSocialChat.getInstance().getPrivateRooms(rooms);
        rooms.await();

        List<String> topics = new ArrayList<>();
        for (int i = 0; i < rooms.value.size(); i++) {
            topics.add(rooms.value.get(i).getTopic());
            if (i > 0) {
                // Equal timestamps may stay in either order. A later room must never be newer than
                // the one before, so rooms run newest first.
                assertFalse(rooms.value.get(i).getLastMessage().getTimestamp().after(rooms.value.get(i - 1).getLastMessage().getTimestamp()));
            }
        }
        assertTrue(topics.contains(bobTopic) && topics.contains(carolTopic));
        idleUntil(() -> GSWAMPClient.getInstance().isSubscribedToTopic(bobTopic) && GSWAMPClient.getInstance().isSubscribedToTopic(carolTopic));
    }

    @Test
    public void aPrivateRoomIsMadeLocallyAndCreatedOnTheServerByTheFirstMessage() throws Exception {
        Result<PrivateChatRoom> room = new Result<>();
        GetSocialChat.getInstance().getPrivateRoom(new User(new InternalUser(DAVE, "Dave", "", null)), room);
        // Until its first message, a room made locally carries the topic "p:DEFAULT_TOPIC".
        assertEquals("p:DEFAULT_TOPIC", room.await().value.getTopic());

        Result<Void> sent = new Result<>();
        room.value.sendMessage(ChatMessageContent.createWithText("hi dave"), sent);
        assertNull(sent.await().error);

        // Sending the first message creates the room on the server, which gives it a real topic.
        assertNotEquals("p:DEFAULT_TOPIC", room.value.getTopic());
        JsonObject info = new JsonObject();
        info.addProperty("_topic", room.value.getTopic());
        JsonObject daveView = new Peer(DAVE).call("/chat/room_info", info).getAsJsonObject("data");
        assertEquals("hi dave", daveView.getAsJsonObject("last_msg").getAsJsonObject("content").get("text").getAsString());
        // Dave has not read the room, so the server reports it unread to him.
        assertTrue(daveView.get("unread").getAsBoolean());
    }

    @Test
    public void aPublicRoomIsFoundSubscribedAndLeft() throws Exception {
        String name = unique("lobby");
        Result<PublicChatRoom> room = new Result<>();
        GetSocialChat.getInstance().getPublicRoom(name, room);
        Result<PublicChatRoom> again = new Result<>();
        GetSocialChat.getInstance().getPublicRoom(name, again);
        // The values are read without await, so this test needs getPublicRoom to answer before
        // returning. Asking twice for one name gives the same instance.
        assertSame(room.value, again.value);

        room.value.subscribe(new Result<>());
        idleUntil(() -> room.value.isSubscribed());
        // Ensures the server holds alice's subscription before bob publishes.
        roundTrip();
        Peer bob = new Peer(BOB);
        String topic = bob.room(name);
        bob.say(topic, "hi all");
        idleUntil(() -> texts.contains("public hi all"));

        Result.<Void>of(result -> room.value.unsubscribe(result));
        assertFalse(room.value.isSubscribed());
        // Ensures the server has dropped the subscription before bob's next message.
        roundTrip();
        bob.say(topic, "after");
        // Gives "after" time to arrive if it still would; the assertion below then proves it
        // didn't.
        idleFor(300);
        assertEquals(Arrays.asList("public hi all"), texts);
    }

    @Test
    public void sentTextIsModeratedPublishedAndEchoedBack() throws Exception {
        Peer bob = new Peer(BOB);
        ChatRoom room = joinedRoom(bob);
        // Bob must subscribe to receive alice's published messages as events.
        bob.subscribe(room.getTopic());
        GetSocial.getInstance().setOnUserGeneratedContentListener((source, text) ->
                source == GetSocial.ContentSource.PRIVATE_CHAT_MESSAGE ? text.toUpperCase() : null);
        try {
            Result<Void> sent = new Result<>();
            room.sendMessage(ChatMessageContent.createWithText("shout"), sent);
            assertNull(sent.await().error);
            idleUntil(() -> texts.contains("SHOUT") && bob.events.toString().contains("SHOUT"));

            Result<Object> blocked = new Result<>();
            // A public room built locally, so the listener's null cancels the send before anything
            // is published.
            manager.sendChatMessage(ChatMessageContent.createWithText("shout"), new PublicChatRoom(new ArrayList<>(), "n", "g:n"), blocked);
            assertEquals("Message sent was cancelled after moderation", blocked.await().error);
        } finally {
            GetSocial.getInstance().setOnUserGeneratedContentListener(null);
        }
    }

    @Test
    public void liveTextTypingAndPresenceReachAlice() throws Exception {
        Peer bob = new Peer(BOB);
        String topic = joinedRoom(bob).getTopic();
        bob.say(topic, "live");
        idleUntil(() -> texts.contains("live") && notifications.containsKey(ChatManager.ChatRoomUnreadStatusDidChangeNotification));
        ChatRoom room = manager.getChatRoomForTopic(topic);
        assertTrue(room.isUnread());
        // The room with the newest message moves to the front of the room list.
        assertSame(room, manager.getAllChatRooms().get(0));

        // Status 1 is TYPING and 0 NOT_TYPING.
        bob.publish(topic, "status", JsonParser.parseString("{\"status\": 1, \"timeout\": 2}").getAsJsonObject());
        idleUntil(() -> notifications.containsKey(ChatManager.ChatDidReceiveTypingStatusMessageNotification));
        ChatMessage typing = (ChatMessage) notifications.get(ChatManager.ChatDidReceiveTypingStatusMessageNotification)[0];
        assertEquals(TypingStatus.TYPING, typing.getContent().getTypingStatus());

        // Bob's earlier sign-in may already have left a presence notification here, so the old one
        // is cleared first.
        notifications.remove(ChatManager.ChatDidReceivePresenceMessageNotification);
        bob.closeBlocking();
        idleUntil(() -> notifications.containsKey(ChatManager.ChatDidReceivePresenceMessageNotification));
        // Closing bob's socket makes the server announce him offline, as int 0.
        assertEquals(PresenceType.OFFLINE.getIntValue(), notifications.get(ChatManager.ChatDidReceivePresenceMessageNotification)[0]);
    }

    @Test
    public void historyComesInPagesAndAnErrorAnswerFails() throws Exception {
        Peer bob = new Peer(BOB);
        String name = unique("history");
        String topic = bob.room(name);
        for (String text : new String[]{"m1", "m2", "m3"}) {
            bob.say(topic, text);
        }
        Result<PublicChatRoom> room = new Result<>();
        GetSocialChat.getInstance().getPublicRoom(name, room);

        Result<List<ChatMessage>> last = new Result<>();
        // Before null gives the newest two messages, oldest first: m2 then m3.
        room.value.getMessagesBeforeChatMessage(null, 2, last);
        assertEquals("m2", last.await().value.get(0).getContent().getText());
        assertEquals("m3", last.value.get(1).getContent().getText());
        Result<List<ChatMessage>> older = new Result<>();
        room.value.getMessagesBeforeChatMessage(last.value.get(0), 2, older);
        // Before m2 only m1 is left, so the page holds one message, not two.
        assertEquals(1, older.await().value.size());
        assertEquals("m1", older.value.get(0).getContent().getText());

        // A private room between bob and carol, which alice may not read.
        ChatRoom notAlices = new PrivateChatRoom(new ArrayList<>(), bob.room(null, CAROL));
        Result<List<ChatMessage>> refused = new Result<>();
        notAlices.getMessagesBeforeChatMessage(null, 2, refused);
        assertEquals("Not a participant of this room", refused.await().error);
    }

    @Test
    public void markingAsReadClearsTheUnreadFlagOnTheServerAndInTheRoom() throws Exception {
        ChatRoom room = joinedRoom(new Peer(CAROL));
        assertTrue(room.isUnread());

        Result.<Void>of(result -> room.markAsRead(result));
        // The local flag clears as soon as the callback runs; rediscovering the rooms below checks
        // the server's flag too.
        assertFalse(room.isUnread());
        idleUntil(() -> notifications.containsKey(ChatManager.ChatRoomUnreadStatusDidChangeNotification));
        Result.of(result -> manager.discoverRooms(result));
        assertFalse(manager.getChatRoomForTopic(room.getTopic()).isUnread());
    }

    @Test
    public void typingStatusIsSentOnceASecondForTheSameStatus() throws Exception {
        Peer bob = new Peer(BOB);
        ChatRoom room = joinedRoom(bob);
        bob.subscribe(room.getTopic());
        // The second TYPING within a second is not sent. NOT_TYPING is a change, so it is sent.
        room.setTypingStatus(TypingStatus.TYPING, null);
        room.setTypingStatus(TypingStatus.TYPING, null);
        room.setTypingStatus(TypingStatus.NOT_TYPING, null);
        // The round trip and the wait let both sent statuses reach bob before his events are read.
        roundTrip();
        idleFor(200);
        List<Integer> statuses = new ArrayList<>();
        for (JsonObject event : bob.events) {
            if (event.get("type").getAsString().equals("status")) {
                statuses.add(event.getAsJsonObject("content").get("status").getAsInt());
            }
        }
        assertEquals(Arrays.asList(1, 0), statuses);
    }

    @Test
    public void presenceIsOnlineWhileAUserIsConnected() throws Exception {
        new Peer(BOB);
        Result<Object> presence = new Result<>();
        // Dave was never connected here, and closePeers after each test leaves him offline. The
        // payload maps each guid to its presence int.
        manager.fetchPresence(Arrays.asList(BOB, DAVE), presence);
        JsonObject answer = (JsonObject) presence.await().payloads[0];
        assertEquals(PresenceType.ONLINE, PresenceType.fromInt(answer.get(BOB).getAsInt()));
        assertEquals(PresenceType.OFFLINE, PresenceType.fromInt(answer.get(DAVE).getAsInt()));
    }

    @Test
    public void aMutedRoomStopsReachingAliceUntilUnmuted() throws Exception {
        Peer carol = new Peer(CAROL);
        ChatRoom room = joinedRoom(carol);
        Result.of(result -> manager.muteRoom(room, result));
        carol.say(room.getTopic(), "while muted");
        // Gives a muted message time to arrive if it would; "unmuted" arriving later shows
        // delivery resumed.
        idleFor(300);
        Result.of(result -> manager.unmuteRoom(room, result));
        carol.say(room.getTopic(), "unmuted");
        idleUntil(() -> texts.contains("unmuted"));
        assertFalse(texts.contains("while muted"));
    }

    @Test
    public void removingAUserSucceedsOnceThenAnswers404() throws Exception {
        Peer bob = new Peer(BOB);
        String name = unique("remove");
        bob.room(name);
        Result<PublicChatRoom> room = new Result<>();
        GetSocialChat.getInstance().getPublicRoom(name, room);
        User bobUser = new User(new InternalUser(BOB, "Bob", "", null));

        Result<Object> removed = new Result<>();
        manager.removeUserFromChatRoom(room.value, bobUser, removed);
        // A successful removal answers the room itself; removing the same user again fails.
        assertSame(room.value, removed.await().payloads[0]);
        Result<Object> again = new Result<>();
        manager.removeUserFromChatRoom(room.value, bobUser, again);
        assertEquals("User was not removed", again.await().error);
    }

    @Test
    public void aServerRequestAboutARoomBringsItsInfoAndJoinsIt() throws Exception {
        Peer bob = new Peer(BOB);
        String topic = bob.room(null, ALICE);
        // Alice leaves the room, so only the server's request about it can bring her back in.
        manager.unsubscribeChatRoom(manager.getChatRoomForTopic(topic));
        roundTrip();
        bob.say(topic, "are you there");
        idleUntil(() -> manager.hasSubscribedChatRoom(manager.getChatRoomForTopic(topic)));
        // The room's info is fetched again, so its last message is bob's new one.
        assertEquals("are you there", manager.getChatRoomForTopic(topic).getLastMessage().getContent().getText());
    }

    @Test
    public void aDroppedConnectionForgetsSubscriptionsAndComesBack() throws Exception {
        ChatRoom room = joinedRoom(new Peer(BOB));
        List<GSWAMPClient.ConnectionState> states = new CopyOnWriteArrayList<>();
        // Collects every connection state change; unsubscribed at the end so it doesn't outlive
        // the test.
        Subscription subscription = GSWAMPClient.getInstance().getConnectionState().subscribe(states::add);
        Backend.dropConnections();
        // a join answered just before the drop subscribes after it
        manager.subscribeForRoom(room);
        // The topic must stay unsubscribed, since the connection it was joined on is gone.
        assertFalse(GSWAMPClient.getInstance().isSubscribedToTopic(room.getTopic()));
        idleUntil(() -> states.contains(GSWAMPClient.ConnectionState.DISCONNECTED));
        assertFalse(manager.hasSubscribedChatRoom(room));
        assertFalse(GSWAMPClient.getInstance().isConnected());
        idleUntil(() -> states.contains(GSWAMPClient.ConnectionState.CONNECTED));
        subscription.unsubscribe();
    }

    @Test
    public void roomsSortByLastMessageNewestFirstThenByName() {
        // Rooms with a message come newest first (Cid at 200, Bob at 100). Those without follow by
        // name (Amy, Zed).
        List<ChatRoom> rooms = new ArrayList<>(Arrays.asList(room("Zed", null), room("Bob", 100L), room("Amy", null), room("Cid", 200L)));
        manager.sortChatRooms(rooms);
        List<String> names = new ArrayList<>();
        for (ChatRoom room : rooms) {
            names.add(((PrivateChatRoom) room).getOtherParticipant().getDisplayName());
        }
        assertEquals(Arrays.asList("Cid", "Bob", "Amy", "Zed"), names);
    }

    private static ChatRoom room(String name, Long sentOn) {
        // Each room has one participant, whose name the test reads back as the other participant.
        String user = "{\"guid\": \"u-" + name + "\", \"display_name\": \"" + name + "\", \"avatar\": \"\"}";
        String message = sentOn == null ? "null" : message(sentOn, user, "text", "{\"text\": \"hi\"}");
        return ChatRoom.fromJson(JsonParser.parseString("{\"topic\": \"p:" + name + "\", \"public\": false, \"unread\": false, "
                + "\"participants\": [" + user + "], \"last_msg\": " + message + "}").getAsJsonObject());
    }

    private static String message(long sentOn, String sender, String type, String content) {
        // sent_on is in seconds: 7 becomes a timestamp of 7000 ms.
        return "{\"id\": \"1\", \"sent_on\": " + sentOn + ", \"sender\": " + sender + ", \"topic\": \"p:1\", \"type\": \""
                + type + "\", \"system\": false, \"content\": " + content + "}";
    }

    @Test
    public void messagesParseByType() {
        String sender = "{\"guid\": \"u-bob\", \"display_name\": \"Bob\", \"avatar\": \"\"}";
        ChatMessage text = ChatMessage.fromJson(JsonParser.parseString(message(7, sender, "text", "{\"text\": \"hi\"}")));
        assertEquals("hi", text.getContent().getText());
        assertEquals(7000L, text.getTimestamp().getTime());
        assertEquals(BOB, text.getSender().getGuid());
        ChatMessage typing = ChatMessage.fromJson(JsonParser.parseString(message(7, sender, "status", "{\"status\": 0, \"timeout\": 2}")));
        assertEquals(TypingStatus.NOT_TYPING, typing.getContent().getTypingStatus());
        assertEquals(2, typing.getContent().getTypingStatusTimeout());
        ChatMessage presence = ChatMessage.fromJson(JsonParser.parseString(message(7, sender, "presence", "{\"status\": 1}")));
        assertEquals(PresenceType.ONLINE, presence.getContent().getPresenceStatus());
        // A message type with no known content, such as image, parses with null content.
        assertNull(ChatMessage.fromJson(JsonParser.parseString(message(7, sender, "image", "{}"))).getContent());
    }
}
