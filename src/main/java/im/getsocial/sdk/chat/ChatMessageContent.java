/*
 * Stores a message's payload in a small map keyed by internal names, where each factory fills the
 * keys for one kind: text, typing status with its timeout, or presence. Readers check for a key
 * and fall back to an empty string, zero or an UNKNOWN value when it is absent.
 * getContentTypeAsString turns whichever keys are present into the wire type name, checking text
 * first, then typing status, then presence.
 */
package im.getsocial.sdk.chat;

import im.getsocial.sdk.core.resources.PresenceType;

import java.util.HashMap;
import java.util.Map;

public class ChatMessageContent {
  private static final String KEY_PRESENCE_TYPE = "KEY_PRESENCE_TYPE";
  private static final String KEY_TYPING_STATUS = "KEY_TYPING_STATUS";
  private static final String KEY_TYPING_STATUS_TIMEOUT = "KEY_TYPING_STATUS_TIMEOUT";
  private static final String KEY_TEXT = "KEY_TEXT";

  private static final String JSON_ATTRIBUTE_VALUE_TYPE_PRESENCE = "presence";
  private static final String JSON_ATTRIBUTE_VALUE_TYPE_TYPING_STATUS = "status";
  private static final String JSON_ATTRIBUTE_VALUE_TYPE_TEXT = "text";

  /**
   * Enum values are stored as boxed int codes and turned back with fromInt when read, so the
   * getters cast to Integer.
   */
  private Map<String, Object> rawContent = new HashMap<>();

  /**
   * Creates MessageContent object with given text
   */
  public static ChatMessageContent createWithText(String text) {
    if (text == null) {
      // Null is refused because hasText treats a null value as no text; an empty string is
      // accepted and counts as text.
      throw new IllegalArgumentException("Text cannot be null");
    }

    ChatMessageContent messageContent = new ChatMessageContent();
    messageContent.rawContent.put(KEY_TEXT, text);
    return messageContent;
  }

  /**
   * Information about message text
   *
   */
  public String getText() {
    if (rawContent.get(KEY_TEXT) != null) {
      return (String) rawContent.get(KEY_TEXT);
    } else {
      // Absent text gives an empty string rather than null.
      return "";
    }
  }

  /**
   * Indicates when message has text
   */
  public boolean hasText() {
    if (rawContent.get(KEY_TEXT) != null) {
      return true;
    } else {
      return false;
    }
  }

  protected static ChatMessageContent createWithTypingStatus(TypingStatus typingStatus, int timeout) {
    ChatMessageContent content = new ChatMessageContent();
    content.rawContent.put(KEY_TYPING_STATUS, typingStatus.getIntValue());
    content.rawContent.put(KEY_TYPING_STATUS_TIMEOUT, timeout);
    return content;
  }

  protected static ChatMessageContent createWithPresenceType(PresenceType presenceType) {
    ChatMessageContent messageContent = new ChatMessageContent();
    messageContent.rawContent.put(KEY_PRESENCE_TYPE, presenceType.getIntValue());
    return messageContent;
  }

  protected void setText(String text) {
    // Storing null here makes hasText report false again.
    this.rawContent.put(KEY_TEXT, text);
  }

  protected boolean hasTypingStatus() {
    if (rawContent.get(KEY_TYPING_STATUS) != null) {
      return true;
    } else {
      return false;
    }
  }

  protected TypingStatus getTypingStatus() {
    // Both status and timeout must be present; a map holding only one of them yields UNKNOWN.
    if (rawContent.get(KEY_TYPING_STATUS) != null && rawContent.get(KEY_TYPING_STATUS_TIMEOUT) != null) {
      TypingStatus type = TypingStatus.fromInt((Integer) rawContent.get(KEY_TYPING_STATUS));

      return type;
    }
    else {
      return TypingStatus.UNKNOWN;
    }
  }

  protected int getTypingStatusTimeout() {
    if (rawContent.get(KEY_TYPING_STATUS_TIMEOUT) != null) {
      return (int) rawContent.get(KEY_TYPING_STATUS_TIMEOUT);
    }

    // An absent timeout reads as 0.
    return 0;
  }

  protected boolean hasPresenceStatus() {
    if (rawContent.get(KEY_PRESENCE_TYPE) != null) {
      return true;
    } else {
      return false;
    }
  }

  protected PresenceType getPresenceStatus() {
    if (rawContent.get(KEY_PRESENCE_TYPE) != null) {
      return PresenceType.fromInt((Integer) rawContent.get(KEY_PRESENCE_TYPE));
    } else {
      return PresenceType.UNKNOWN;
    }
  }

  protected String getContentTypeAsString() {
    // The order decides the result when several keys are set, e.g. typing-status content later
    // given text through setText reports "text"; with no key set the result is an empty string.
    if (hasText()) {
      return JSON_ATTRIBUTE_VALUE_TYPE_TEXT;
    }

    if (hasTypingStatus()) {
      return JSON_ATTRIBUTE_VALUE_TYPE_TYPING_STATUS;
    }

    if (hasPresenceStatus()) {
      return JSON_ATTRIBUTE_VALUE_TYPE_PRESENCE;
    }

    return "";
  }
}
