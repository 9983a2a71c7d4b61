/*
 * A two-outcome listener for the client's replies. The package-private call methods run onSuccess
 * or onFailure either posted to the main thread or at once, as chosen at construction.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;

public abstract class WAMPResultListener {
    private final boolean mainThread;

    public WAMPResultListener(boolean mainThread) {
        this.mainThread = mainThread;
    }

    public abstract void onSuccess(JsonObject data);

    public abstract void onFailure(String errorMsg);

    /**
     * With mainThread false, the handler runs on the socket's thread while the client's lock is
     * held, because handleMessage and handleClose are synchronized.
     */
    void callOnSuccess(final JsonObject data) {
        Utilities.runOnThread(mainThread, new Runnable() {
            @Override
            public void run() {
                onSuccess(data);
            }
        });
    }

    void callOnFailure(final String errorMsg) {
        Utilities.runOnThread(mainThread, new Runnable() {
            @Override
            public void run() {
                onFailure(errorMsg);
            }
        });
    }
}
