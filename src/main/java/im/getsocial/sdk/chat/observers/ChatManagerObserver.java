/*
 * Base for chat manager notifications: callOnNotification forwards the name and parameters to
 * onNotification through Utilities.runOnThread, passing the mainThread flag set at construction.
 */
package im.getsocial.sdk.chat.observers;

import im.getsocial.sdk.core.Utilities;

public abstract class ChatManagerObserver {
    private final boolean mainThread;

    public ChatManagerObserver(boolean mainThread) {
        this.mainThread = mainThread;
    }

    protected abstract void onNotification(String notificationName, Object... params);

    public void callOnNotification(final String notificationName, final Object... params) {
        Utilities.runOnThread(mainThread, new Runnable() {
            @Override
            public void run() {
                onNotification(notificationName, params);
            }
        });
    }
}
