/*
 * Base for chat rooms: holds the topic, an unread flag, the last message, a capped local message
 * list and the participants. Fetching, sending, marking read and typing status go through
 * ChatManager, with observers that forward the result to the caller's callback when one is given.
 * fromJson builds a PublicChatRoom or a PrivateChatRoom from server JSON, chosen by the "public"
 * flag. Typing status is throttled by two fields recording what was last sent and when, so
 * repeating the same status within a second does not reach ChatManager.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ChatRoom {
  /**
   * The topic identifies the room; getRoomId hashes it, and a null topic gives a null id.
   */
  private String topic;
  private boolean unread;
  private ChatMessage lastMessage;
  /**
   * Newest messages sit at the end; addMessage keeps at most 20 entries.
   */
  private List<ChatMessage> messages = new ArrayList<>();

  /**
   * Internal collection for storing participants objects
   */
  private List<InternalUser> participants = new ArrayList<>();

  protected ChatRoom(List<InternalUser> users, String topic) {
    this.lastMessage = null;
    // The given users are copied into this room's own list, so later changes to the caller's list
    // do not affect it; a null list makes addAll throw.
    this.participants.addAll(users);
    this.topic = topic;
  }

  protected void setTopic(String topic) {
    this.topic = topic;
  }

  protected String getTopic() {
    return this.topic;
  }

  /**
   * A boolean indicating whether there are some unread messages in the room.
   *
   */
  public boolean isUnread() {
    return this.unread;
  }

  /**
   * Calculated MD5 hash value for the topic.
   *
   */
  public String getRoomId() {
    if (this.topic == null) {
      return null;
    }

    return Utilities.md5(this.topic);
  }

  /**
   * An optional property containing last message in the room; may be null.
   *
   */
  public ChatMessage getLastMessage() {
    return this.lastMessage;
  }

  /**
   * Requests at most <param>messagesLimit</param> messages preceding <param>messageForId</param>.
   * If <param>messageForId</param> is null then the last <param>messagesLimit</param> messages are requested
   *
   * @param messageForId    message identifier
   * @param messagesLimit   maximum amount of chat messages in result list
   * @param callback        if success callback returns result list of messages
   */
  public void getMessagesBeforeChatMessage(ChatMessage messageForId, int messagesLimit,
                                           final OperationCallback<List<ChatMessage>> callback) {
    // A zero or negative limit is refused before any request is made.
    if (messagesLimit <= 0) {
      throw new IllegalArgumentException("Limit should be greater than zero");
    }

    // A null anchor message is passed on as an empty guid.
    String messageForGuid = messageForId == null ? "" : messageForId.getGuid();
    getMessagesBeforeChatMessageByGuid(messageForGuid, messagesLimit, callback);
  }

  private void getMessagesBeforeChatMessageByGuid(String messageForGuid, int messagesLimit,
                                                 final OperationCallback<List<ChatMessage>> callback) {
    ChatManager.getInstance().getMessagesForRoom(ChatRoom.this, messageForGuid, messagesLimit,
        new ChatGeneralObserver(true) {
          @SuppressWarnings("unchecked")
          @Override
          protected void onSuccess(Object... payloads) {
            // The first payload is taken to be the message list; its entries are copied into a new
            // list, so the callback never receives the observer's own list.
            List<ChatMessage> internalMessages = (List<ChatMessage>) payloads[0];
            List<ChatMessage> publicMessages = new ArrayList<>();
            for (ChatMessage message : internalMessages) {
              publicMessages.add(message);
            }
            if (callback != null) {
              callback.onSuccess(publicMessages);
            }
          }

          @Override
          protected void onFailure(String error) {
            if (callback != null) {
              callback.onFailure(new Exception(error));
            }
          }
        });
  }

  /**
   * Marks chatroom as read
   *
   * @param callback if success callback returns void value
   *                 or object with exception (if error occur)
   */
  public void markAsRead(final OperationVoidCallback callback) {
    // Only the request is made here; this class does not clear the local unread flag on success.
    ChatManager.getInstance().markChatRoomAsRead(ChatRoom.this, new ChatGeneralObserver(false) {
      @Override
      protected void onSuccess(Object... payloads) {
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      protected void onFailure(String error) {
        if (callback != null) {
          callback.onFailure(new Exception(error));
        }
      }
    });
  }

  /**
   * Sends message to the chatroom
   *
   * @param messageContent object with messageContent that will be sent
   * @param callback       if success callback returns void value
   *                       or object with exception (if error occur)
   */
  public void sendMessage(ChatMessageContent messageContent, final OperationVoidCallback callback) {
    if (messageContent == null) {
      throw new IllegalArgumentException("Can't send null messageContent");
    }

    ChatManager.getInstance().sendChatMessage(messageContent, ChatRoom.this, new ChatGeneralObserver(true) {
      @Override
      protected void onSuccess(Object... payloads) {
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      protected void onFailure(String error) {
        if (callback != null) {
          callback.onFailure(new Exception(error));
        }
      }
    });
  }

  /**
   * Sends typing status to the chatroom
   */
  public void setTypingStatus(TypingStatus typingStatus, final OperationVoidCallback callback) {
    // When no send is needed, the callback still gets onSuccess without any request being made.
    if (shouldSendTypingStatus(typingStatus)) {
      // The last-sent state is updated before the request, whatever its outcome, so a failed send
      // still counts for throttling.
      lastTypingStatusSentTimestamp = System.currentTimeMillis() / 1000; //Dividing by 1000 to get timestamp in seconds
      lastTypingStatus = typingStatus;
      ChatManager.getInstance().sendTypingStatus(typingStatus, ChatRoom.this, new ChatGeneralObserver(false) {
        @Override
        protected void onSuccess(Object... payloads) {
          if (callback != null) {
            callback.onSuccess();
          }
        }

        @Override
        protected void onFailure(String error) {
          if (callback != null) {
            callback.onFailure(new Exception(error));
          }
        }
      });
    }
    else if (callback != null) {
      callback.onSuccess();
    }
  }

  /**
   * Last sent typing status
   */
  private TypingStatus lastTypingStatus = TypingStatus.NOT_TYPING;

  /**
   * Unix timestamp in seconds
   */
  private long lastTypingStatusSentTimestamp = 0;

  protected void setUnread(boolean unread) {
    this.unread = unread;
  }

  protected void setLastMessage(ChatMessage lastMessage) {
    this.lastMessage = lastMessage;
  }

  protected List<ChatMessage> getMessages() {
    return messages;
  }

  protected List<User> getOtherParticipants() {
    List<User> otherParticipants = new ArrayList<>();

    // The loop stops at the first participant whose guid differs from the session user's, so the
    // result holds at most one user and is empty when every participant matches the session user
    // or there are none.
    for (int i = 0; i < participants.size(); i++) {
      InternalUser internalParticipant = this.participants.get(i);

      if (!internalParticipant.getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
        otherParticipants.add(new User(internalParticipant));
        break;
      }
    }
    return otherParticipants;
  }

  protected void removeParticipant(User user) {
    if (this.participants == null) {
      return;
    }

    Iterator<InternalUser> iterator = this.participants.iterator();

    while (iterator.hasNext()) {
      InternalUser internalParticipant = iterator.next();
      // Every participant with the user's guid is removed, not only the first; removing through
      // the iterator avoids ConcurrentModificationException.
      if (internalParticipant.getGuid().equals(user.getGuid())) {
        iterator.remove();
      }
    }
  }

  protected void addMessage(ChatMessage messageToAdd) {
    // Whatever the content kind, the message is appended and becomes the last message, and the
    // oldest is dropped past 20, e.g. with 20 stored, the new one makes 21 and index 0 is removed,
    // leaving 20.
    if (messageToAdd.getContent().hasText()) {
      this.messages.add(messageToAdd);
      if (this.messages.size() > 20) {
        this.messages.remove(0);
      }
      this.lastMessage = messageToAdd;
    }
    else {
      this.messages.add(messageToAdd);
      if (this.messages.size() > 20) {
        this.messages.remove(0);
      }
      this.lastMessage = messageToAdd;
    }
  }

  protected void addMessages(List<ChatMessage> messagesToAdd) {
    // Prepends: the stored messages are appended to the given list, which then becomes the room's
    // list, so the caller's list is changed and shared, and the 20-message cap is not applied.
    messagesToAdd.addAll(this.messages);
    this.messages = messagesToAdd;
  }

  protected void setMessages(List<ChatMessage> messagesToAdd) {
    // The given list is adopted as the room's list without copying.
    this.messages = messagesToAdd;
  }

  protected static ChatRoom fromJson(JsonObject jsonElement) {
    final boolean unread = jsonElement.get("unread").getAsBoolean();
    final String topic = jsonElement.get("topic").getAsString();
    // unread, topic and public are required; a missing one makes the chained call throw.
    final boolean isPublicRoom = jsonElement.get("public").getAsBoolean();

    final List<InternalUser> participants = new ArrayList<>();

    ChatRoom chatRoom = null;

    if (isPublicRoom) {
      // Public rooms get an empty participant list and the topic passed twice.
      chatRoom = new PublicChatRoom(new ArrayList<InternalUser>(), topic, topic);
      chatRoom.setUnread(unread);
    } else {
      final JsonArray arrayParticipants = jsonElement.getAsJsonArray("participants");
      for (JsonElement participant : arrayParticipants) {
        JsonObject jsonParticipant = participant.getAsJsonObject();

        final String participantGuid = jsonParticipant.get("guid").getAsString();
        final String participantName = jsonParticipant.get("display_name").getAsString();
        final String participantAvatar = jsonParticipant.get("avatar").getAsString();

        final InternalUser user = new InternalUser(participantGuid, participantName, participantAvatar, null);

        participants.add(user);
      }

      // A private room with an empty participants array is not built; null is returned after
      // logging, so callers must handle null.
      if (!participants.isEmpty()) {
        chatRoom = new PrivateChatRoom(participants, topic);
        chatRoom.setUnread(unread);
      } else {
        Log.e("Can not create private chat room, without other participant");
      }
    }


    if (chatRoom != null) {
      // An absent or JSON-null last_msg leaves the last message null; otherwise
      // ChatMessage.fromJson parses it.
      if (!GsonHelper.isNull(jsonElement.get("last_msg"))) {
        chatRoom.setLastMessage(ChatMessage.fromJson(jsonElement.getAsJsonObject("last_msg")));
      } else {
        chatRoom.setLastMessage(null);
      }
    }

    return chatRoom;
  }

  private boolean shouldSendTypingStatus(TypingStatus newTypingStatus) {
    // Sends when the status changed or when the same status was last sent at least a second ago.
    if (this.lastTypingStatus != newTypingStatus || isTypingStatusOutdated()) {
      return true;
    }

    return false;
  }

  /**
   * Checking if last typing status was sent at least 1 second ago
   *
   */
  private boolean isTypingStatusOutdated() {
    // Works in whole seconds: sent at 100, a call at 100 gives 101 > 100, not outdated; at 101,
    // 101 > 101 is false, so outdated. Because seconds are truncated, a send at 100.9 s and a call
    // at 101.0 s already count as outdated. The initial 0 makes the first call outdated.
    return !(this.lastTypingStatusSentTimestamp + 1 > System.currentTimeMillis() / 1000);
  }
}
