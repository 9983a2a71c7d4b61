package im.getsocial.airx;

import im.getsocial.airx.functions.Action1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Emits each value given to onNext to its subscribers; a new subscriber hears only later values.
 */
public class PublishSubject<T> {
    /**
     * Copy-on-write: an action may unsubscribe during onNext, and that loop keeps going over its
     * own snapshot.
     */
    private final List<Action1<T>> actions = new CopyOnWriteArrayList<>();

    public Subscription subscribe(final Action1<T> action) {
        // The same action subscribed twice is called twice per value. Unsubscribe removes one copy
        // only.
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

    public void onNext(T value) {
        for (Action1<T> action : actions) {
            action.call(value);
        }
    }
}
