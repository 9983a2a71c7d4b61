/*
 * Handle for one registered subscriber: check or end its registration.
 */
package im.getsocial.airx;

public interface Subscription {

    boolean isUnsubscribed();

    void unsubscribe();
}
