/*
 * One shared instance holds one socket. connect sends HELLO with the guid; WELCOME marks the
 * client connected and turns on automatic reconnects. Calls and publishes get increasing request
 * ids whose listeners wait in pendingRequests until RESULT, PUBLISHED or ERROR arrives. A
 * subscription waits in pendingSubscriptions until SUBSCRIBED maps the server's id to its topic,
 * after which each EVENT is routed through subscriptionTopics to the topic's listener. Every drop
 * fails all pending requests, clears all four maps and emits DISCONNECTED if the connection had
 * been welcomed. Socket callbacks act only while their client is still the current socket.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import im.getsocial.airx.PublishSubject;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.util.Log;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A WAMP v2 client (the subset the GetSocial backend speaks) over one WebSocket.
 */
public class GSWAMPClient {

    /**
     * Pushed through getConnectionState on each WELCOME, and on loss of a connection that had been
     * welcomed.
     */
    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    private static final String TAG = GSWAMPClient.class.getSimpleName();
    private static final String REALM = "getsocial";
    /**
     * Wait before each retry. Retries continue for as long as reconnect stays true.
     */
    private static final long RECONNECT_DELAY_SECONDS = 2;
    /**
     * WAMP message type codes, carried as the first element of every message array.
     */
    private static final int HELLO = 1, WELCOME = 2, ABORT = 3, ERROR = 8, PUBLISH = 16, PUBLISHED = 17,
            SUBSCRIBE = 32, SUBSCRIBED = 33, UNSUBSCRIBE = 34, EVENT = 36, CALL = 48, RESULT = 50,
            INVOCATION = 68, YIELD = 70;

    private static GSWAMPClient singleton;

    private final PublishSubject<ConnectionState> connectionState = new PublishSubject<>();
    /**
     * A single thread that runs the scheduled reconnects.
     */
    private final ScheduledExecutorService reconnector = Executors.newSingleThreadScheduledExecutor();
    /**
     * Shared by calls, publishes, subscribes and unsubscribes. The first id issued is 1.
     */
    private final AtomicLong lastRequestId = new AtomicLong();
    /**
     * Request id to listener for CALL and PUBLISH, until the reply arrives or the connection
     * drops.
     */
    private final Map<Long, WAMPResultListener> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Request id to topic for a SUBSCRIBE still waiting for SUBSCRIBED.
     */
    private final Map<Long, String> pendingSubscriptions = new ConcurrentHashMap<>();
    /**
     * Server subscription id to topic, used to route each EVENT.
     */
    private final Map<Long, String> subscriptionTopics = new ConcurrentHashMap<>();
    /**
     * One listener per topic; subscribing to the same topic again replaces it.
     */
    private final Map<String, WAMPResultListener> topicListeners = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so listeners can be added while an INVOCATION is being delivered.
     */
    private final List<WAMPResultListener> rpcRequestListeners = new CopyOnWriteArrayList<>();

    private WebSocketClient socket;
    /**
     * Volatile, because request and isConnected read it without the lock.
     */
    private volatile boolean connected;
    /**
     * Becomes true only on WELCOME. connect clears it, so a connection that never got welcomed is
     * not retried.
     */
    private boolean reconnect;
    private String url;
    private String guid;
    /**
     * Receives only the outcome of the latest connect, and is cleared after its first use.
     */
    private WAMPResultListener welcomeListener;

    public static synchronized GSWAMPClient getInstance() {
        if (singleton == null) {
            singleton = new GSWAMPClient();
        }
        return singleton;
    }

    /**
     * Connects to the server at url as the user with that guid; the listener gets WELCOME's details.
     * A connection dropped after WELCOME is tried again until it comes back.
     */
    public synchronized void connect(String url, String guid, WAMPResultListener listener) {
        // reconnect is cleared first, so the handleClose below schedules no retry. handleClose
        // runs right away, while socket is still the old client, to fail its pending requests and
        // its unanswered connect. The old client's own onClose arrives later, finds socket
        // replaced and is ignored.
        reconnect = false;
        if (socket != null) {
            socket.close();
            handleClose(socket, "Connecting again");
        }
        this.url = url;
        this.guid = guid;
        this.welcomeListener = listener;
        open();
    }

    private synchronized void open() {
        socket = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                JsonObject details = new JsonObject();
                details.addProperty("authid", guid);
                // Sends [HELLO, realm, {"authid": guid}]; the guid is the only detail offered.
                send(message(HELLO, REALM, details).toString());
            }

            @Override
            public void onMessage(String message) {
                // Each incoming message is parsed as a JSON array whose first element is its type.
                handleMessage(this, JsonParser.parseString(message).getAsJsonArray());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                handleClose(this, reason);
            }

            @Override
            public void onError(Exception exception) {
                Log.e(TAG, String.valueOf(exception));
            }
        };
        socket.connect();
    }

    private synchronized void handleClose(final WebSocketClient client, String reason) {
        // A close from a client that has already been replaced must not clear the new connection's
        // state.
        if (client != socket) {
            return;
        }
        // Captured before clearing, so DISCONNECTED is emitted only for a connection that had been
        // welcomed.
        boolean wasConnected = connected;
        connected = false;
        // Each pending request fails with "Connection lost". Because the subscription maps are
        // cleared too, isSubscribedToTopic returns false afterwards and subscriptions must be made
        // again after a reconnect.
        for (WAMPResultListener listener : pendingRequests.values()) {
            listener.callOnFailure("Connection lost");
        }
        pendingRequests.clear();
        pendingSubscriptions.clear();
        subscriptionTopics.clear();
        topicListeners.clear();
        // A connect that never received WELCOME fails with the close reason.
        if (welcomeListener != null) {
            welcomeListener.callOnFailure("Could not connect: " + reason);
            welcomeListener = null;
        }
        if (wasConnected) {
            emit(ConnectionState.DISCONNECTED);
        }
        if (reconnect) {
            // The retry runs after the delay and rechecks client == socket under the lock, so a
            // connect() made in between wins and the retry is dropped.
            reconnector.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (GSWAMPClient.this) {
                        if (client == socket) {
                            open();
                        }
                    }
                }
            }, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private synchronized void handleMessage(WebSocketClient client, JsonArray message) {
        if (client != socket) {
            return;
        }
        int type = message.get(0).getAsInt();
        WAMPResultListener listener;
        switch (type) {
            case WELCOME:
                // Reconnects are enabled from the first WELCOME on. After an automatic reconnect
                // welcomeListener is null, so only CONNECTED is emitted.
                connected = true;
                reconnect = true;
                if (welcomeListener != null) {
                    // WELCOME is [2, session, details]; the details object goes to the listener.
                    welcomeListener.callOnSuccess(message.get(2).getAsJsonObject());
                    welcomeListener = null;
                }
                emit(ConnectionState.CONNECTED);
                break;
            case ABORT:
                if (welcomeListener != null) {
                    // ABORT is [3, details, reason]. The reason at index 2 goes to the listener,
                    // and the client stays not connected.
                    welcomeListener.callOnFailure(message.get(2).getAsString());
                    welcomeListener = null;
                }
                break;
            case RESULT:
                if ((listener = pendingRequests.remove(message.get(1).getAsLong())) != null) {
                    // RESULT is [50, request, details, args, kwargs]. The kwargs go to the
                    // listener, or an empty object when absent; for example [50, 7, {}] completes
                    // request 7 with {}.
                    listener.callOnSuccess(message.size() > 4 ? message.get(4).getAsJsonObject() : new JsonObject());
                }
                break;
            case PUBLISHED:
                if ((listener = pendingRequests.remove(message.get(1).getAsLong())) != null) {
                    // PUBLISHED carries no payload, so the listener gets an empty object as the
                    // acknowledgement.
                    listener.callOnSuccess(new JsonObject());
                }
                break;
            case ERROR:
                // In ERROR the request id sits at index 2, since index 1 is the request type. The
                // text comes from kwargs "message" when present, otherwise from the error URI at
                // index 4.
                if ((listener = pendingRequests.remove(message.get(2).getAsLong())) != null) {
                    listener.callOnFailure(message.size() > 6 && message.get(6).getAsJsonObject().has("message")
                            ? message.get(6).getAsJsonObject().get("message").getAsString() : message.get(4).getAsString());
                }
                break;
            case SUBSCRIBED:
                String topic = pendingSubscriptions.remove(message.get(1).getAsLong());
                if (topic != null) {
                    // SUBSCRIBED is [33, request, subscription]. A topic unsubscribed while its
                    // subscribe was pending has no entry, so the new server subscription is
                    // dropped at once.
                    subscriptionTopics.put(message.get(2).getAsLong(), topic);
                } else {
                    send(message(UNSUBSCRIBE, lastRequestId.incrementAndGet(), message.get(2)));
                }
                break;
            case EVENT:
                String eventTopic = subscriptionTopics.get(message.get(1).getAsLong());
                if (eventTopic != null && (listener = topicListeners.get(eventTopic)) != null) {
                    // EVENT is [36, subscription, publication, details, args, kwargs]; only the
                    // kwargs are delivered.
                    listener.callOnSuccess(message.get(5).getAsJsonObject());
                }
                break;
            case INVOCATION:
                // Every RPC listener gets the kwargs at index 5. YIELD answers right away with
                // empty results, without waiting for listeners that may run later on the main
                // thread.
                for (WAMPResultListener rpcRequestListener : rpcRequestListeners) {
                    rpcRequestListener.callOnSuccess(message.get(5).getAsJsonObject());
                }
                send(message(YIELD, message.get(1), new JsonObject(), new JsonArray(), new JsonObject()));
                break;
            default:
                Log.d(TAG, "Unhandled message " + message);
        }
    }

    public void callRPC(String procedure, JsonObject arguments, WAMPResultListener listener) {
        // Sends [CALL, id, {}, procedure, [], arguments], so the arguments travel only as keyword
        // arguments.
        request(listener, CALL, new JsonObject(), procedure, new JsonArray(), arguments);
    }

    public void publish(String topic, JsonObject arguments, boolean excludeMe, WAMPResultListener listener) {
        JsonObject options = new JsonObject();
        // With acknowledge true the server replies PUBLISHED, which is what completes the
        // listener.
        options.addProperty("acknowledge", true);
        options.addProperty("exclude_me", excludeMe);
        request(listener, PUBLISH, options, topic, new JsonArray(), arguments);
    }

    /**
     * Subscribes to the topic; the listener gets the arguments of each event published to it, or a failure when not connected.
     */
    public synchronized void subscribe(String topic, WAMPResultListener listener) {
        if (!connected) {
            listener.callOnFailure("Not connected");
            return;
        }
        long requestId = lastRequestId.incrementAndGet();
        // The listener is stored before SUBSCRIBE is sent, but events reach it only after
        // SUBSCRIBED maps the server id to the topic.
        topicListeners.put(topic, listener);
        pendingSubscriptions.put(requestId, topic);
        send(message(SUBSCRIBE, requestId, new JsonObject(), topic));
    }

    public void unsubscribe(String topic) {
        topicListeners.remove(topic);
        // Dropping the pending entry makes a late SUBSCRIBED send UNSUBSCRIBE instead of
        // registering the topic.
        pendingSubscriptions.values().removeAll(Collections.singleton(topic));
        // A concurrent map allows removal while iterating. Each confirmed server subscription for
        // the topic is removed and unsubscribed.
        for (Map.Entry<Long, String> subscription : subscriptionTopics.entrySet()) {
            if (subscription.getValue().equals(topic)) {
                subscriptionTopics.remove(subscription.getKey());
                send(message(UNSUBSCRIBE, lastRequestId.incrementAndGet(), subscription.getKey()));
            }
        }
    }

    public boolean isSubscribedToTopic(String topic) {
        // True from the subscribe call on, even before SUBSCRIBED arrives, and false after any
        // drop.
        return topicListeners.containsKey(topic);
    }

    /**
     * The listener gets the arguments of each request the server sends to this client.
     */
    public void addWampRPCRequestListener(WAMPResultListener listener) {
        rpcRequestListeners.add(listener);
    }

    /**
     * Each change of the connection state reaches the subscribers on the main thread.
     */
    private void emit(final ConnectionState state) {
        // Posted to the main thread even when already called there.
        Utilities.runOnThread(true, new Runnable() {
            @Override
            public void run() {
                connectionState.onNext(state);
            }
        });
    }

    public PublishSubject<ConnectionState> getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Fails at once when not connected. The listener is stored before sending, so a fast reply
     * finds it.
     */
    private void request(WAMPResultListener listener, int type, Object... arguments) {
        if (!connected) {
            listener.callOnFailure("Not connected");
            return;
        }
        long requestId = lastRequestId.incrementAndGet();
        pendingRequests.put(requestId, listener);
        Object[] fields = new Object[arguments.length + 1];
        // The new id is put in front of the given fields. For example, type CALL with id 12 gives
        // [48, 12, options, procedure, [], kwargs].
        fields[0] = requestId;
        System.arraycopy(arguments, 0, fields, 1, arguments.length);
        send(message(type, fields));
    }

    private synchronized void send(JsonArray message) {
        if (connected) {
            // Messages are silently dropped when not connected.
            socket.send(message.toString());
        }
    }

    /**
     * Fields may only be JSON elements, numbers or strings; any other type fails the cast to
     * String.
     */
    private static JsonArray message(int type, Object... fields) {
        JsonArray message = new JsonArray();
        message.add(type);
        for (Object field : fields) {
            if (field instanceof JsonElement) {
                message.add((JsonElement) field);
            } else if (field instanceof Number) {
                message.add((Number) field);
            } else {
                message.add((String) field);
            }
        }
        return message;
    }
}
