/*
 * Lazily creates one shared handler; execute runs an operation's execute directly on the caller's
 * thread.
 */
package im.getsocial.sdk.core.operation;

public class OperationHandler {
    private static OperationHandler singleton;

    public static synchronized OperationHandler getInstance() {
        if (singleton == null) {
            singleton = new OperationHandler();
        }
        return singleton;
    }

    public void execute(OperationBase operation) {
        operation.execute();
    }
}
