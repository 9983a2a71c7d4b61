/*
 * One-argument callback, as PublishSubject uses for each emitted value.
 */
package im.getsocial.airx.functions;

public interface Action1<T> {

    void call(T t);
}
