/*
 * Named public room whose subscription runs through ChatManager. subscribe and unsubscribe flip
 * canSubscribe, then ask ChatManager to join or leave, reporting through a shared callback
 * adapter. isSubscribed asks ChatManager rather than reading the flag.
 */
package im.getsocial.sdk.chat;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.List;

public class PublicChatRoom extends ChatRoom {
  private String name;

  /**
   * Whether its messages are to be heard: true from subscribe until unsubscribe.
   */
  private boolean canSubscribe;

  protected PublicChatRoom(List<InternalUser> users, String name, String topic) {
    super(users, topic);
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public boolean isCanSubscribe() {
    return this.canSubscribe;
  }

  public boolean isSubscribed() {
    return ChatManager.getInstance().hasSubscribedChatRoom(this);
  }

  /**
   * Joins the room and starts receiving its messages
   */
  public void subscribe(final OperationVoidCallback callback) {
    // The flag is set before the join is requested, so it stays true even if the join then fails.
    this.canSubscribe = true;
    ChatManager.getInstance().joinRoom(this, callbackObserver(callback));
  }

  /**
   * Leaves the room and stops receiving its messages
   */
  public void unsubscribe(final OperationVoidCallback callback) {
    this.canSubscribe = false;
    ChatManager.getInstance().leaveRoom(this, callbackObserver(callback));
  }

  /**
   * Adapts a ChatGeneralObserver to an OperationVoidCallback: payloads are dropped and an error
   * string becomes an Exception.
   */
  private static ChatGeneralObserver callbackObserver(final OperationVoidCallback callback) {
    return new ChatGeneralObserver(true) {
      @Override
      protected void onSuccess(Object... payloads) {
        callback.onSuccess();
      }

      @Override
      protected void onFailure(String error) {
        callback.onFailure(new Exception(error));
      }
    };
  }
}
