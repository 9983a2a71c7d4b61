/*
 * Base for one-shot chat operation results. callOnSuccess and callOnFailure hand the payloads or
 * error text to the abstract handlers through Utilities.runOnThread, passing the mainThread flag
 * given at construction.
 */
package im.getsocial.sdk.chat.observers;

import im.getsocial.sdk.core.Utilities;

public abstract class ChatGeneralObserver {
    private final boolean mainThread;

    public ChatGeneralObserver(boolean mainThread) {
        this.mainThread = mainThread;
    }

    protected abstract void onSuccess(Object... payloads);

    protected abstract void onFailure(String errorMsg);

    public void callOnSuccess(final Object... payloads) {
        // The payload array itself is handed on, so the handler sees the same array the caller
        // passed.
        Utilities.runOnThread(mainThread, new Runnable() {
            @Override
            public void run() {
                onSuccess(payloads);
            }
        });
    }

    public void callOnFailure(final String errorMsg) {
        Utilities.runOnThread(mainThread, new Runnable() {
            @Override
            public void run() {
                onFailure(errorMsg);
            }
        });
    }
}
