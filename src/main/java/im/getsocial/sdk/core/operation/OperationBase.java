/*
 * A subclass implements execute, usually by calling callRPC, and onResult to read the reply into
 * its fields. callRPC completes on the client's thread and fills the fields before notifying the
 * observer, so the observer can read them from the operation it receives.
 */
package im.getsocial.sdk.core.operation;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.util.Log;

/**
 * An operation asks the server one procedure and reads its result into its own fields.
 */
public abstract class OperationBase {
    private static final String TAG = OperationBase.class.getSimpleName();

    private OperationObserver observer;

    /**
     * Must be set before execute, since both outcomes call the observer.
     */
    public void setObserver(OperationObserver observer) {
        this.observer = observer;
    }

    protected abstract void execute();

    protected abstract void onResult(JsonObject data);

    protected void callRPC(String procedure, JsonObject arguments) {
        // false makes parsing run on the client's thread without posting; the observer then
        // chooses its own thread.
        GSWAMPClient.getInstance().callRPC(procedure, arguments, new WAMPResultListener(false) {
            @Override
            public void onSuccess(JsonObject data) {
                // The result is read into fields first, so the observer sees them filled in.
                onResult(data);
                observer.callOnSuccess(OperationBase.this);
            }

            @Override
            public void onFailure(String errorMsg) {
                Log.e(TAG, errorMsg);
                observer.callOnFailure(OperationBase.this);
            }
        });
    }
}
