/*
 * Receives an operation's outcome. The call methods hand the operation to the abstract handlers,
 * either posted to the main thread or at once on the calling thread, as chosen at construction.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.operation.OperationBase;

public abstract class OperationObserver {
    private final boolean mainThread;

    /**
     * Pass true when the handlers touch views.
     */
    public OperationObserver(boolean mainThread) {
        this.mainThread = mainThread;
    }

    protected abstract void onSuccess(OperationBase operation);

    protected abstract void onFailure(OperationBase operation);

    public void callOnSuccess(final OperationBase operation) {
        Utilities.runOnThread(mainThread, new Runnable() {
            @Override
            public void run() {
                onSuccess(operation);
            }
        });
    }

    public void callOnFailure(final OperationBase operation) {
        Utilities.runOnThread(mainThread, new Runnable() {
            @Override
            public void run() {
                onFailure(operation);
            }
        });
    }
}
