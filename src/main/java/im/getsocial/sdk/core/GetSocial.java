/*
 * Process-wide entry point that signs a user in and routes UI events to hooks set by the host app.
 * getInstance and getConfiguration each create one shared object on first call, under the class
 * lock. init connects through GSWAMPClient and stores the returned user in Session, which
 * getCurrentUser later reads. The Intent methods call the matching hook when one is set and
 * otherwise do nothing or pass the content through. Each setter replaces the earlier hook, so only
 * one listener of each kind is active at a time.
 */
package im.getsocial.sdk.core;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class GetSocial {

    /**
     * Tells OnUserGeneratedContentListener which kind of chat message the text belongs to.
     */
    public enum ContentSource {
        PRIVATE_CHAT_MESSAGE, PUBLIC_CHAT_MESSAGE
    }

    public enum Action {
        SEND_PUBLIC_CHAT_MESSAGE, SEND_PRIVATE_CHAT_MESSAGE
    }

    /**
     * Asked before a user's action is done; the action goes on only when the finalizer is told so.
     */
    public interface OnActionPerformListener {

        void onActionPerform(Action action, ActionFinalizer actionFinalizer);

        interface ActionFinalizer {

            void finalize(boolean isAllowed);
        }
    }

    public interface OnUserAvatarClickHandler {

        void onUserAvatarClick(User user);
    }

    /**
     * Returns the text to send in place of the user's content, or null to block it.
     */
    public interface OnUserGeneratedContentListener {

        String onUserGeneratedContent(ContentSource source, String content);
    }

    public interface OnInviteButtonClickListener {

        void onInviteButtonClick(PluginUtils.Source source);
    }

    private static GetSocial singleton;
    /**
     * Static and separate from the instance, so views can read styles without touching the
     * singleton.
     */
    private static Configuration configuration;

    private OnActionPerformListener onActionPerformListener;
    private OnUserAvatarClickHandler onUserAvatarClickHandler;
    private OnUserGeneratedContentListener onUserGeneratedContentListener;
    private OnInviteButtonClickListener onInviteButtonClickListener;

    public static synchronized GetSocial getInstance() {
        if (singleton == null) {
            singleton = new GetSocial();
        }
        return singleton;
    }

    public static synchronized Configuration getConfiguration() {
        if (configuration == null) {
            configuration = new Configuration();
        }
        return configuration;
    }

    /**
     * Connects to the GetSocial server at serverUrl as the user with userGuid and puts that user in the Session.
     */
    public void init(String serverUrl, String userGuid, final OperationVoidCallback callback) {
        GSWAMPClient.getInstance().connect(serverUrl, userGuid, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject data) {
                // The user is read from the reply's "user" member and stored before the callback
                // runs, so getCurrentUser already works inside onSuccess.
                InternalUser user = InternalUser.fromJson(data.getAsJsonObject("user"));
                Session.getInstance().put(new Session.Entity(Session.Entity.Type.USER, user));
                callback.onSuccess();
            }

            @Override
            public void onFailure(String errorMsg) {
                // On failure only the message text is wrapped into an Exception; the Session is
                // left as it was.
                callback.onFailure(new Exception(errorMsg));
            }
        });
    }

    public User getCurrentUser() {
        // Builds a new User wrapper on each call and needs a prior successful init, since
        // Session.get returns null when no user was stored.
        return new User(Session.getInstance().get(Session.Entity.Type.USER).getResource());
    }

    public void onUserAvatarClickIntent(User user) {
        if (onUserAvatarClickHandler != null) {
            onUserAvatarClickHandler.onUserAvatarClick(user);
        }
    }

    /**
     * Without a listener the content passes through unchanged; with one, its return value replaces
     * the content, so a listener returning content.trim() turns " hi " into "hi".
     */
    public String onUserGeneratedContentIntent(ContentSource source, String content) {
        if (onUserGeneratedContentListener == null) {
            return content;
        }
        return onUserGeneratedContentListener.onUserGeneratedContent(source, content);
    }

    public void onInviteButtonClickListenerIntent(PluginUtils.Source source) {
        if (onInviteButtonClickListener != null) {
            onInviteButtonClickListener.onInviteButtonClick(source);
        }
    }

    public OnActionPerformListener getOnActionPerformListener() {
        // Unlike the other hooks, this one is handed out rather than invoked here, and may be
        // null.
        return onActionPerformListener;
    }

    public void setOnActionPerformListener(OnActionPerformListener onActionPerformListener) {
        this.onActionPerformListener = onActionPerformListener;
    }

    public void setOnUserAvatarClickHandler(OnUserAvatarClickHandler onUserAvatarClickHandler) {
        this.onUserAvatarClickHandler = onUserAvatarClickHandler;
    }

    public void setOnUserGeneratedContentListener(OnUserGeneratedContentListener onUserGeneratedContentListener) {
        this.onUserGeneratedContentListener = onUserGeneratedContentListener;
    }

    public void setOnInviteButtonClickListener(OnInviteButtonClickListener onInviteButtonClickListener) {
        this.onInviteButtonClickListener = onInviteButtonClickListener;
    }
}
