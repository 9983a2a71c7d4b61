package im.getsocial.sdk.chat;

import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.List;

public class PrivateChatRoom extends ChatRoom {

  protected PrivateChatRoom(List<InternalUser> users, String topic) {
    super(users, topic);
  }

  /**
   * The user this private chat room is with; null when there is none.
   */
  public User getOtherParticipant() {
    List<User> otherParticipants = getOtherParticipants();
    // Only the first other participant is returned.
    return otherParticipants.isEmpty() ? null : otherParticipants.get(0);
  }
}
