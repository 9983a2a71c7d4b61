package im.getsocial.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/* Stand-in for the GetSocial chat backend: a WAMP v2 subset over one loopback WebSocket; users come
 * from a JSON file, rooms, messages, read marks, mutes and presence live in memory. */
public class ChatServer extends WebSocketServer {

    private static class Room {
        final String topic;
        final boolean open;
        final Set<String> participants = new LinkedHashSet<>();
        final List<JsonObject> history = new ArrayList<>();

        Room(String topic, boolean open) {
            this.topic = topic;
            this.open = open;
        }
    }

    private static class Sub {
        final WebSocket conn;
        final String topic;

        Sub(WebSocket conn, String topic) {
            this.conn = conn;
            this.topic = topic;
        }
    }

    private static class WampError extends RuntimeException {
        final String uri;

        WampError(String uri, String message) {
            super(message);
            this.uri = uri;
        }
    }

    private static final Gson GSON = new Gson();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<WebSocket, String> sessions = new HashMap<>();
    private final Map<Long, Sub> subs = new LinkedHashMap<>();
    private final Map<String, Long> readUpTo = new HashMap<>();
    private final Set<String> muted = new HashSet<>();
    private final Object lock = new Object(); // not "this": WebSocketServer.stop() holds it while joining
    private final CountDownLatch started = new CountDownLatch(1);
    private Exception failure;
    private long counter;
    private long privates;

    private ChatServer(int port, InputStream users) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        InputStreamReader reader = new InputStreamReader(users, StandardCharsets.UTF_8);
        for (JsonElement e : JsonParser.parseReader(reader).getAsJsonArray()) {
            this.users.put(e.getAsJsonObject().get("guid").getAsString(), e.getAsJsonObject());
        }
    }

    public static ChatServer start(int port, InputStream users) {
        ChatServer server = new ChatServer(port, users);
        server.start();
        try {
            server.started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (server.failure != null) {
            throw new IllegalStateException(server.failure);
        }
        return server;
    }

    @Override
    public void onStart() {
        // Java-WebSocket's selector may set a connection back to read-only just after a worker queued a frame
        // for it (doWrite racing onWriteDemand); the frame then waits unsent. Ask again for what is still queued.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ChatServer-flush");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(() -> {
            for (WebSocket conn : getConnections()) {
                if (conn.hasBufferedData()) {
                    onWriteDemand(conn);
                }
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        } else {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            String me = sessions.remove(conn);
            subs.values().removeIf(s -> s.conn == conn);
            if (me != null) {
                presence(me, 0);
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (lock) {
            handle(conn, text);
        }
    }

    private void handle(WebSocket conn, String text) {
        JsonArray m = JsonParser.parseString(text).getAsJsonArray();
        int type = m.get(0).getAsInt();
        String me = sessions.get(conn);
        if (type == 1 && me == null) {
            hello(conn, m.get(2).getAsJsonObject().get("authid").getAsString());
        }
        if (me == null) {
            return;
        }
        JsonElement req = m.get(1);
        // Only CALL, SUBSCRIBE, UNSUBSCRIBE and PUBLISH get a response after the session exists;
        // other frames, GOODBYE among them, are ignored here, whereas a WAMP router answers a
        // GOODBYE with its own GOODBYE.
        if (type == 48) {
            try {
                JsonObject result = call(me, m.get(3).getAsString(), m.get(5).getAsJsonObject());
                send(conn, 50, req, new JsonObject(), new JsonArray(), result);
            } catch (WampError e) {
                send(conn, 8, 48, req, new JsonObject(), e.uri, new JsonArray(), obj("message", e.getMessage()));
            }
        } else if (type == 32) {
            long id = ++counter;
            subs.put(id, new Sub(conn, m.get(3).getAsString()));
            send(conn, 33, req, id);
        } else if (type == 34) {
            // Unlike a WAMP router, which answers an unknown subscription id with an ERROR of
            // wamp.error.no_such_subscription, this stub always replies UNSUBSCRIBED, and it drops
            // the id even when another connection owns it.
            subs.remove(m.get(2).getAsLong());
            send(conn, 35, req);
        } else if (type == 16) {
            publish(conn, me, m);
        }
    }

    private void hello(WebSocket conn, String guid) {
        if (!users.containsKey(guid)) {
            send(conn, 3, obj("message", "unknown user"), "wamp.error.not_authorized");
            conn.close();
            return;
        }
        sessions.put(conn, guid);
        send(conn, 2, ++counter, obj("authid", guid, "user", user(guid, true)));
        presence(guid, 1);
    }

    private void publish(WebSocket conn, String me, JsonArray m) {
        JsonObject options = m.get(2).getAsJsonObject();
        String topic = m.get(3).getAsString();
        JsonObject kw = m.get(5).getAsJsonObject();
        String type = kw.get("_type").getAsString();
        JsonObject msg = message(me, topic, type, kw.get("_content"));
        long publication = ++counter;
        if (flag(options, "acknowledge")) {
            send(conn, 17, m.get(1), publication);
        }
        // In WAMP the publisher does not get its own event unless exclude_me is set to false. This
        // stub skips the publisher only when exclude_me is explicitly true, so by default a
        // subscribed publisher receives its own event.
        deliver(flag(options, "exclude_me") ? conn : null, topic, msg, publication);
        Room room = rooms.get(topic);
        if (type.equals("text") && room != null) {
            room.history.add(msg);
            if (!room.open) {
                invite(room, me);
            }
        }
    }

    private void deliver(WebSocket skip, String topic, JsonObject msg, long publication) {
        for (Map.Entry<Long, Sub> e : subs.entrySet()) {
            Sub s = e.getValue();
            if (s.topic.equals(topic) && s.conn != skip && !muted.contains(key(sessions.get(s.conn), topic))) {
                send(s.conn, 36, e.getKey(), publication, new JsonObject(), new JsonArray(), msg);
            }
        }
    }

    private void invite(Room room, String me) {
        for (String guid : room.participants) {
            if (guid.equals(me) || muted.contains(key(guid, room.topic)) || subscribed(guid, room.topic)) {
                continue;
            }
            for (Map.Entry<WebSocket, String> e : sessions.entrySet()) {
                if (e.getValue().equals(guid)) {
                    send(e.getKey(), 68, ++counter, 0, new JsonObject(), new JsonArray(), obj("topic", room.topic));
                }
            }
        }
    }

    private boolean subscribed(String guid, String topic) {
        for (Sub s : subs.values()) {
            if (s.topic.equals(topic) && guid.equals(sessions.get(s.conn))) {
                return true;
            }
        }
        return false;
    }

    private void presence(String guid, int status) {
        for (Room r : rooms.values()) {
            if (!r.open && r.participants.contains(guid)) {
                deliver(null, r.topic, message(guid, r.topic, "presence", obj("status", status)), ++counter);
            }
        }
    }

    private JsonObject call(String me, String procedure, JsonObject kw) {
        String topic = kw.has("_topic") ? kw.get("_topic").getAsString() : null;
        Room room = topic == null ? null : rooms.get(topic);
        JsonArray data = new JsonArray();
        switch (procedure) {
        case "/chat/discovery":
            for (Room r : rooms.values()) {
                if (r.participants.contains(me)) {
                    data.add(room(r, me));
                }
            }
            return obj("data", data);
        case "/chat/get_history":
            if (room != null && !room.open && !room.participants.contains(me)) {
                return obj("error_code", 403, "error_msg", "Not a participant of this room");
            }
            String offset = kw.get("_offset").getAsString();
            long before = offset.isEmpty() ? Long.MAX_VALUE : Long.parseLong(offset);
            int limit = kw.get("_limit").getAsInt();
            for (int i = room == null ? -1 : room.history.size() - 1; i >= 0 && data.size() < limit; i--) {
                if (seq(room.history.get(i)) < before) {
                    data.add(room.history.get(i));
                }
            }
            return obj("data", data);
        case "/chat/update_ts":
            readUpTo.put(key(me, topic), counter);
            return obj("status", 200);
        case "/chat/subscribe":
            Set<String> uids = guids(kw.get("_uids"));
            for (String guid : uids) {
                user(guid, false);
            }
            if (kw.has("_name")) {
                room = room != null ? room : new Room(topic, true);
            } else {
                room = null;
                for (Room r : rooms.values()) {
                    if (!r.open && r.participants.equals(uids)) {
                        room = r;
                    }
                }
                room = room != null ? room : new Room("p:" + ++privates, false);
            }
            rooms.put(room.topic, room);
            room.participants.addAll(uids);
            return obj("topic", room.topic);
        case "/chat/leave_room":
            boolean removed = room != null && room.participants.removeAll(guids(kw.get("_uids")));
            return obj("status", removed ? 200 : 404);
        case "/chat/mute":
            muted.add(key(me, topic));
            return obj("status", 200);
        case "/chat/unmute":
            muted.remove(key(me, topic));
            return obj("status", 200);
        case "/chat/room_info":
            if (room == null) {
                throw new WampError("wamp.error.not_found", "unknown room " + topic);
            }
            return obj("data", room(room, me));
        case "charon.presence":
            JsonObject presence = new JsonObject();
            for (String guid : guids(kw.get("_uids"))) {
                presence.addProperty(guid, sessions.containsValue(guid) ? 1 : 0);
            }
            return presence;
        case "/users/get":
            return obj("data", user(kw.get("_guid").getAsString(), true));
        case "/users/guid":
            String provider = kw.get("_provider").getAsString();
            for (JsonObject u : users.values()) {
                JsonElement id = u.getAsJsonObject("identities").get(provider);
                if (id != null && id.getAsString().equals(kw.get("_id").getAsString())) {
                    return obj("guid", u.get("guid"));
                }
            }
            return obj("guid", null);
        case "/users/following":
            String guid = kw.get("_guid").getAsString();
            user(guid, false);
            for (JsonElement followed : users.get(guid).getAsJsonArray("following")) {
                data.add(user(followed.getAsString(), true));
            }
            return obj("data", data);
        default:
            throw new WampError("wamp.error.no_such_procedure", "no such procedure: " + procedure);
        }
    }

    private JsonObject room(Room r, String me) {
        JsonArray people = new JsonArray();
        for (String guid : r.participants) {
            people.add(user(guid, false));
        }
        JsonObject last = r.history.isEmpty() ? null : r.history.get(r.history.size() - 1);
        Long read = readUpTo.get(key(me, r.topic));
        boolean unread = last != null && !last.getAsJsonObject("sender").get("guid").getAsString().equals(me)
                && seq(last) > (read == null ? 0 : read);
        return obj("topic", r.topic, "public", r.open, "unread", unread, "participants", people, "last_msg", last);
    }

    private JsonObject message(String from, String topic, String type, JsonElement content) {
        return obj("id", Long.toString(++counter), "sent_on", System.currentTimeMillis() / 1000,
                "sender", user(from, false), "topic", topic, "type", type, "system", false, "content", content);
    }

    private JsonObject user(String guid, boolean full) {
        JsonObject u = users.get(guid);
        if (u == null) {
            throw new WampError("wamp.error.not_found", "unknown user " + guid);
        }
        JsonObject out = obj("guid", guid, "display_name", u.get("display_name"), "avatar", u.get("avatar"));
        if (full) {
            out.add("chat_version", u.get("chat_version"));
            out.addProperty("followed", u.getAsJsonArray("following").size());
        }
        return out;
    }

    private static Set<String> guids(JsonElement array) {
        Set<String> set = new LinkedHashSet<>();
        for (JsonElement e : array.getAsJsonArray()) {
            set.add(e.getAsString());
        }
        return set;
    }

    private static boolean flag(JsonObject options, String name) {
        return options.has(name) && options.get(name).getAsBoolean();
    }

    private static long seq(JsonObject msg) {
        return Long.parseLong(msg.get("id").getAsString());
    }

    private static String key(String guid, String topic) {
        return guid + "\n" + topic;
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    private static void send(WebSocket conn, Object... parts) {
        JsonArray frame = new JsonArray();
        for (Object p : parts) {
            frame.add(GSON.toJsonTree(p));
        }
        try {
            conn.send(frame.toString());
        } catch (WebsocketNotConnectedException e) {
            // the peer went away meanwhile; its onClose cleans up
        }
    }
}
