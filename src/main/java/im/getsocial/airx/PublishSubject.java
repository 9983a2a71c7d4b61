package im.getsocial.airx;

import im.getsocial.airx.functions.Action1;
import im.getsocial.sdk.core.Utilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Emits each value given to onNext to its subscribers on the main thread; a new subscriber hears only later values.
 */
public class PublishSubject<T> {
    private final List<Action1<T>> actions = new CopyOnWriteArrayList<>();

    public Subscription subscribe(final Action1<T> action) {
        actions.add(action);
        return new Subscription() {
            @Override
            public boolean isUnsubscribed() {
                return !actions.contains(action);
            }

            @Override
            public void unsubscribe() {
                actions.remove(action);
            }
        };
    }

    public void onNext(final T value) {
        Utilities.runOnThread(true, new Runnable() {
            @Override
            public void run() {
                for (Action1<T> action : actions) {
                    action.call(value);
                }
            }
        });
    }
}
