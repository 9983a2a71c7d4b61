/*
 * url() starts one server lazily and every test reuses it. signIn connects alice and blocks on a
 * Result. Each Peer registers in a static list so that closePeers can close it after a test. All
 * waiting goes through idleUntil and idleFor, which alternate real sleeps with advancing
 * Robolectric's main looper. The sleeps let the server and socket threads run, and the looper
 * advances so that SDK callbacks posted there get delivered. The server, the peer list and the
 * room counter are static, so they outlive single tests.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.stub.ChatServer;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' backend: the stand-in server on a loopback port, alice signed in through GetSocial.init,
 * and other users as peers speaking WAMP over a plain WebSocket.
 */
public class Backend {
    public static final String ALICE = "u-alice", BOB = "u-bob", CAROL = "u-carol", DAVE = "u-dave", ERIN = "u-erin";
    public static ChatServer server;
    /**
     * Each Peer constructor adds itself before it connects, so closePeers also closes a peer whose
     * connect or sign-in failed.
     */
    private static final List<Peer> peers = new CopyOnWriteArrayList<>();
    /**
     * Never reset, so names from unique stay distinct across all tests in one JVM.
     */
    private static int rooms;

    public static String url() {
        if (server == null) {
            // Port 0 lets the server pick a free port, which getPort then reports.
            server = ChatServer.start(0, Backend.class.getResourceAsStream("/users.json"));
        }
        return "ws://127.0.0.1:" + server.getPort();
    }

    public static void signIn() {
        // Reuses an open connection only when it belongs to alice. A test that re-inits as carol
        // therefore gets alice signed in again by the next setUp.
        if (GSWAMPClient.getInstance().isConnected() && Session.getInstance().get(Session.Entity.Type.USER).getGuid().equals(ALICE)) {
            return;
        }
        Result<Void> result = new Result<>();
        GetSocial.getInstance().init(url(), ALICE, result);
        // Blocks until init reports success or failure, or fails with "timed out" after 8 seconds;
        // a failure message is not checked here.
        result.await();
    }

    public static void closePeers() throws InterruptedException {
        for (Peer peer : peers) {
            // closeBlocking waits for each close to finish; the list is cleared afterwards so the
            // next test starts without peers.
            peer.closeBlocking();
        }
        peers.clear();
    }

    /** Closes every connection of the server and waits, without running the main thread, until alice's client has lost its own. */
    public static void dropConnections() throws InterruptedException {
        // Closes from the server side; the loop below has no time limit and polls with plain
        // sleeps.
        for (WebSocket connection : server.getConnections()) {
            connection.close();
        }
        while (GSWAMPClient.getInstance().isConnected()) {
            Thread.sleep(10);
        }
    }

    /** Answered once the server has handled what alice sent before. */
    public static void roundTrip() {
        // Result.of blocks until the callback fires; the presence value itself is discarded.
        Result.of(result -> ChatManager.getInstance().fetchPresence(Arrays.asList(ALICE), result));
    }

    /** Waits until alice has joined the room of the topic and the server holds her subscription. */
    public static void awaitSubscription(String topic) {
        // idleUntil runs the looper so the SDK can finish joining; roundTrip then makes sure the
        // join request has been handled by the server.
        idleUntil(() -> ChatManager.getInstance().hasSubscribedChatRoom(ChatManager.getInstance().getChatRoomForTopic(topic)));
        roundTrip();
    }

    /** A name no other test uses. */
    public static String unique(String name) {
        // Pre-increment, so the first call unique("plaza") gives "plaza-1" and the next call,
        // whatever the name, ends in "-2".
        return name + "-" + (++rooms);
    }

    public static void idleUntil(BooleanSupplier condition) {
        // Deadline on the wall clock, 8000 ms from the first check.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idleFor(10);
        }
    }

    public static void idleFor(long millis) {
        try {
            // The real sleep lets server and socket threads make progress before the looper runs.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped so that callers, idleUntil included, need not declare InterruptedException.
            throw new RuntimeException(e);
        }
        // Runs main-looper tasks that fall due within the same span, advancing Robolectric's clock
        // by the slept milliseconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Records what a callback or an observer was given. */
    public static class Result<T> extends im.getsocial.sdk.chat.observers.ChatGeneralObserver
            implements OperationVoidCallback, im.getsocial.sdk.core.callback.OperationCallback<T> {
        /**
         * Volatile so that a write from a callback thread is seen by the polling lambda in await.
         */
        public volatile boolean done;
        public Object[] payloads;
        public T value;
        public String error;

        public Result() {
            super(true);
        }

        @Override
        protected void onSuccess(Object... payloads) {
            this.payloads = payloads;
            done = true;
        }

        @Override
        protected void onFailure(String errorMsg) {
            error = errorMsg;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(Exception exception) {
            // Routes callback exceptions into the same error string the observer failure uses; a
            // null message leaves error null.
            onFailure(exception.getMessage());
        }

        /**
         * Creates the result, hands it to the call that registers it, then blocks in await; type
         * arguments often need stating, as in Result.<Void>of.
         */
        public static <T> Result<T> of(java.util.function.Consumer<Result<T>> call) {
            Result<T> result = new Result<>();
            call.accept(result);
            return result.await();
        }

        public Result<T> await() {
            idleUntil(() -> done);
            return this;
        }
    }

    /** Another user, signed in over its own WebSocket. */
    public static class Peer extends WebSocketClient {
        public final String guid;
        /**
         * Element 5 of each incoming message of type 36, in arrival order.
         */
        public final List<JsonObject> events = new CopyOnWriteArrayList<>();
        /**
         * Element 5 of each incoming message of type 68.
         */
        public final List<JsonObject> invocations = new CopyOnWriteArrayList<>();
        /**
         * Futures keyed by request id; completed futures are never removed.
         */
        private final Map<Long, CompletableFuture<JsonArray>> replies = new ConcurrentHashMap<>();
        /**
         * Starts at 0 and call, subscribe and publish pre-increment it, so their ids start at 1
         * and never collide with the sign-in key 0.
         */
        private final AtomicLong requests = new AtomicLong();

        public Peer(String guid) throws Exception {
            // Calling url() here starts the server if no test has yet.
            super(new URI(url()));
            this.guid = guid;
            peers.add(this);
            connectBlocking();
            JsonObject details = new JsonObject();
            details.addProperty("authid", guid);
            // Sends [1, "getsocial", {"authid": guid}], with no id because the type is 1, and
            // waits on key 0, which onMessage uses for any type 2 reply.
            request(0, 1, "getsocial", details);
        }

        @Override
        public void onMessage(String text) {
            JsonArray message = JsonParser.parseString(text).getAsJsonArray();
            int type = message.get(0).getAsInt();
            if (type == 36) {
                events.add(message.get(5).getAsJsonObject());
            } else if (type == 68) {
                invocations.add(message.get(5).getAsJsonObject());
            } else {
                // The key is 0 for type 2, element 2 for type 8, and element 1 otherwise. So [8,
                // 48, 7, ...] and a reply [t, 7, ...] with any other t both complete request 7.
                long id = type == 2 ? 0 : message.get(type == 8 ? 2 : 1).getAsLong();
                // computeIfAbsent matches the reply whether it arrives before or after request has
                // registered its future.
                replies.computeIfAbsent(id, k -> new CompletableFuture<>()).complete(message);
            }
        }

        public JsonObject call(String procedure, JsonObject arguments) throws Exception {
            // Sends [48, id, {}, procedure, [], arguments] and returns element 4 of the reply as
            // an object; a reply without an object there throws.
            return request(requests.incrementAndGet(), 48, new JsonObject(), procedure, new JsonArray(), arguments).get(4).getAsJsonObject();
        }

        /** The topic of the room these users make with /chat/subscribe (the peer takes part). */
        public String room(String name, String... guids) throws Exception {
            JsonObject arguments = new JsonObject();
            JsonArray uids = new JsonArray();
            // The peer's own guid comes first, then the others in order.
            uids.add(guid);
            for (String other : guids) {
                uids.add(other);
            }
            arguments.add("_uids", uids);
            // Without a name the request carries the topic "p:new"; with name "busy-2" it carries
            // "g:busy-2" plus _name. The topic returned by the server is what callers use.
            arguments.addProperty("_topic", name == null ? "p:new" : "g:" + name);
            if (name != null) {
                arguments.addProperty("_name", name);
            }
            return call("/chat/subscribe", arguments).get("topic").getAsString();
        }

        public void subscribe(String topic) throws Exception {
            // Sends [32, id, {}, topic] and blocks until a reply with that id arrives.
            request(requests.incrementAndGet(), 32, new JsonObject(), topic);
        }

        public void publish(String topic, String type, JsonObject content) throws Exception {
            JsonObject arguments = new JsonObject();
            arguments.addProperty("_type", type);
            arguments.add("_content", content);
            JsonObject options = new JsonObject();
            // Under WAMP a publish is answered only when acknowledgement is asked for; request
            // below waits for that answer and would otherwise time out after 5 seconds.
            options.addProperty("acknowledge", true);
            request(requests.incrementAndGet(), 16, options, topic, new JsonArray(), arguments);
        }

        public void say(String topic, String text) throws Exception {
            JsonObject content = new JsonObject();
            content.addProperty("text", text);
            // Sends content {"text": text} with type "text".
            publish(topic, "text", content);
        }

        private JsonArray request(long id, int type, Object... fields) throws Exception {
            JsonArray message = new JsonArray();
            message.add(type);
            // Every message type except 1 puts the id second, right after the type.
            if (type != 1) {
                message.add(id);
            }
            for (Object field : fields) {
                // Strings are wrapped as JSON primitives; every other field must already be a
                // JsonElement or the cast throws.
                message.add(field instanceof String ? new com.google.gson.JsonPrimitive((String) field) : (com.google.gson.JsonElement) field);
            }
            CompletableFuture<JsonArray> reply = replies.computeIfAbsent(id, k -> new CompletableFuture<>());
            send(message.toString());
            // Throws TimeoutException when no matching reply comes within 5 seconds.
            return reply.get(5, TimeUnit.SECONDS);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
