/*
 * Relays chat text messages to app listeners and wraps room lookup in callbacks. A single
 * instance, made on first getInstance, registers one ChatManagerObserver and keeps it alive
 * itself. Each text-message notification is split by room type to every RoomMessageListener. The
 * room methods ask ChatManager first and fall back to discovering, joining or creating rooms,
 * reporting through OperationCallback.
 */
package im.getsocial.sdk.chat;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GetSocialChat {
  private static GetSocialChat singleton;

  /**
   * CopyOnWriteArrayList lets listeners add or remove themselves during dispatch; the loop in
   * progress keeps seeing the list as it was when it began.
   */
  private List<RoomMessageListener> roomMessageListeners = new CopyOnWriteArrayList<>();

  /**
   * Held here: ChatManager keeps only weak references to its observers.
   */
  private ChatManagerObserver chatManagerObserver;

  public interface RoomMessageListener {
    void onPublicRoomMessage(PublicChatRoom room, ChatMessage message);

    void onPrivateRoomMessage(PrivateChatRoom room, ChatMessage message);
  }

  public static synchronized GetSocialChat getInstance() {
    if (singleton == null) {
      singleton = new GetSocialChat();
    }
    return singleton;
  }

  private GetSocialChat() {
    // Registered once, when getInstance first runs, so listeners added later still receive
    // messages through it.
    chatManagerObserver = new ChatManagerObserver(true) {
      @Override
      protected void onNotification(String notificationName, Object... params) {
        if (!notificationName.equals(ChatManager.ChatDidReceiveTextMessageNotification)) {
          return;
        }
        // Expects the message at params[0] and the room at params[1]; any room that is not a
        // PublicChatRoom is cast to PrivateChatRoom.
        ChatMessage message = (ChatMessage) params[0];
        // Duplicates are kept, so a listener added twice is called twice per message, and
        // removeRoomMessageListener drops only one of those entries.
        for (RoomMessageListener listener : roomMessageListeners) {
          if (params[1] instanceof PublicChatRoom) {
            listener.onPublicRoomMessage((PublicChatRoom) params[1], message);
          }
          else {
            listener.onPrivateRoomMessage((PrivateChatRoom) params[1], message);
          }
        }
      }
    };
    ChatManager.getInstance().addObserver(chatManagerObserver);
  }

  public void addRoomMessageListener(RoomMessageListener listener) {
    this.roomMessageListeners.add(listener);
  }

  public void removeRoomMessageListener(RoomMessageListener listener) {
    this.roomMessageListeners.remove(listener);
  }

  /**
   * Discovers the user's private chat rooms and joins them, so that their messages arrive
   */
  public void getPrivateRooms(final OperationCallback<List<PrivateChatRoom>> callback) {
    ChatManager.getInstance().discoverRooms(new ChatGeneralObserver(true) {
      @Override
      protected void onSuccess(Object... payloads) {
        // The list is read from ChatManager after discovery rather than from the payloads.
        List<PrivateChatRoom> privateChatRooms = ChatManager.getInstance().getPrivateChatRooms();
        for (PrivateChatRoom privateChatRoom : privateChatRooms) {
          // No observer is passed to joinRoom, so the callback never hears whether each join
          // succeeded.
          ChatManager.getInstance().joinRoom(privateChatRoom, null);
        }
        callback.onSuccess(privateChatRooms);
      }

      @Override
      protected void onFailure(String error) {
        callback.onFailure(new Exception(error));
      }
    });
  }

  public void getPublicRoom(String name, OperationCallback<PublicChatRoom> callback) {
    // Runs synchronously: an existing room is reused, otherwise one is created, and the callback
    // fires before this method returns.
    PublicChatRoom publicChatRoom = ChatManager.getInstance().getPublicChatRoom(name);
    if (publicChatRoom == null) {
      publicChatRoom = ChatManager.getInstance().createPublicChatRoomWithName(name);
    }

    // Null after the creation attempt is reported as a failure instead of reaching onSuccess.
    if (publicChatRoom == null) {
      callback.onFailure(new Exception("No user in session"));
    }
    else {
      callback.onSuccess(publicChatRoom);
    }
  }

  /**
   * Gives the user's room; one not known yet is looked for again after discovering and joining the rooms,
   * and only where there is still none a new local room is made
   */
  public void getPrivateRoom(final User user, final OperationCallback<PrivateChatRoom> callback) {
    // Fast path: an already known room is handed back at once, with no discovery.
    PrivateChatRoom privateChatRoom = ChatManager.getInstance().getChatRoomForUser(user.getGuid());
    if (privateChatRoom != null) {
      callback.onSuccess(privateChatRoom);
      return;
    }
    getPrivateRooms(new OperationCallback<List<PrivateChatRoom>>() {
      @Override
      public void onSuccess(List<PrivateChatRoom> privateChatRooms) {
        // Looked up again because discovery may have brought in the room that was missing a moment
        // ago.
        PrivateChatRoom privateChatRoom = ChatManager.getInstance().getChatRoomForUser(user.getGuid());
        if (privateChatRoom == null) {
          privateChatRoom = ChatManager.getInstance().createPrivateChatRoomForUser(
              new InternalUser(user.getGuid(), user.getDisplayName(), user.getAvatarUrl(), null));
        }
        callback.onSuccess(privateChatRoom);
      }

      @Override
      public void onFailure(Exception exception) {
        callback.onFailure(exception);
      }
    });
  }
}
