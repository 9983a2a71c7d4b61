/*
 * Builds chat messages from server JSON and exposes their id, send time, sender and typed content.
 * fromJson reads the common fields first, then picks the content factory from the "type" field:
 * text, typing status or presence. wasSentByMe compares the sender with the user held by the
 * session, so it needs a session user.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Date;

public class ChatMessage {
  private static final String TAG = ChatMessage.class.getSimpleName();

  private static final String TEXT = "text";
  /**
   * "image" has no case in fromJson's switch, so such a message falls to the default branch and
   * keeps null content.
   */
  private static final String IMAGE = "image";
  private static final String STATUS = "status";
  private static final String PRESENCE = "presence";

  private String guid;
  private Date timestamp;
  private User sender;
  private String topic;
  private ChatMessageContent content;

  public User getSender() {
    return sender;
  }

  public String getGuid() {
    return guid;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public ChatMessageContent getContent() {
    return content;
  }

  public boolean wasSentByMe() {
    // Compares guid strings; the session must hold a user entity when this is called.
    return sender.getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
  }

  private void setTopic(String topic) {
    this.topic = topic;
  }

  private void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  private void setGuid(String guid) {
    this.guid = guid;
  }

  protected void setSender(User user) {
    this.sender = user;
  }

  protected void setContent(ChatMessageContent messageContent) {
    this.content = messageContent;
  }

  protected String getTopic() {
    return topic;
  }

  /**
   * Only this package and subclasses create messages, and here only through fromJson.
   */
  protected ChatMessage() {}

  protected static ChatMessage fromJson(JsonElement jsonElement) {
    // When GsonHelper.isNull reports the element as null, no message is built and null is
    // returned.
    if (GsonHelper.isNull(jsonElement)) {
      return null;
    }

    final JsonObject jsonObject = jsonElement.getAsJsonObject();

    // Gson's get returns null for an absent member, so a missing "id", "sent_on", sender field,
    // "topic", "type" or "system" makes the chained call throw.
    final String guid = jsonObject.get("id").getAsString();
    // sent_on is in seconds; multiplying by 1000L in long arithmetic gives milliseconds, e.g. 1500
    // becomes 1,500,000 ms after the epoch.
    final Date timestamp = new Date(jsonObject.get("sent_on").getAsLong() * 1000L);

    final JsonObject jsonSender = jsonObject.getAsJsonObject("sender");

    final String userGuid = jsonSender.get("guid").getAsString();
    final String userName = jsonSender.get("display_name").getAsString();
    final String userAvatar = jsonSender.get("avatar").getAsString();

    // The sender carries only guid, display name and avatar; the fourth InternalUser argument is
    // left null.
    final InternalUser internalUser = new InternalUser(userGuid, userName, userAvatar, null);

    final User sender = new User(internalUser);

    final String topic = jsonObject.get("topic").getAsString();
    final String type = jsonObject.get("type").getAsString();
    final Boolean isSystem = jsonObject.get("system").getAsBoolean();

    ChatMessage message = new ChatMessage();
    message.setTopic(topic);
    message.setSender(sender);
    message.setGuid(guid);
    message.setTimestamp(timestamp);

    JsonObject contentNode = jsonObject.getAsJsonObject("content");
    ChatMessageContent content = null;
    // A type with no case logs an error and leaves content null; the message is still returned, so
    // getContent gives null for it.
    switch (type) {
      case TEXT:
        final String text = contentNode.get("text").getAsString();
        content = ChatMessageContent.createWithText(text);
        break;
      case STATUS:
        // Status and timeout are read as ints, and the status is mapped through
        // TypingStatus.fromInt.
        final int typingStatus = contentNode.get("status").getAsInt();
        final int timeout = contentNode.get("timeout").getAsInt();
        content = ChatMessageContent.createWithTypingStatus(TypingStatus.fromInt(typingStatus), timeout);
        break;
      case PRESENCE:
        final int presenceStatus = contentNode.get("status").getAsInt();
        content = ChatMessageContent.createWithPresenceType(PresenceType.fromInt(presenceStatus));
        break;
      default:
        Log.e(TAG, "Undefined chat message type");
    }
    message.setContent(content);
    return message;
  }
}
