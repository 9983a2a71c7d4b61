/*
 * Maps typing states to int codes and back.
 */
package im.getsocial.sdk.chat;

public enum TypingStatus {
  NOT_TYPING(0), TYPING(1), UNKNOWN(-1);

  private final int intValue;

  TypingStatus(int intValue) {
    this.intValue = intValue;
  }

  public int getIntValue() {
    return this.intValue;
  }

  /**
   * Any code not matched, such as 5, falls back to UNKNOWN, which also owns -1.
   */
  public static TypingStatus fromInt(int intValue) {
    for (TypingStatus typingStatus : values()) {
      if (typingStatus.intValue == intValue) {
        return typingStatus;
      }
    }
    return UNKNOWN;
  }
}
