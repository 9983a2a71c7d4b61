/*
 * The same two outcomes, for operations that yield no result.
 */
package im.getsocial.sdk.core.callback;

public interface OperationVoidCallback {

    void onSuccess();

    void onFailure(Exception exception);
}
