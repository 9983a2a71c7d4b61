/*
 * A callback that receives a typed result on success, or the exception on failure.
 */
package im.getsocial.sdk.core.callback;

public interface OperationCallback<T> {

    void onSuccess(T result);

    void onFailure(Exception exception);
}
