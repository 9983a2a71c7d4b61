/*
 * Feeds a list view with one row per chat room, drawing the other participant's name, avatar and
 * presence, plus the last text message, for private rooms. The constructor copies the rooms
 * ChatManager already holds. setChatRooms and setPresences later swap in new data and redraw.
 * getView stores each room as its row's tag, so the one shared avatar click handler can find the
 * room from the clicked view's parent row.
 */
package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatListRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.resources.PresenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAdapter extends BaseAdapter implements View.OnClickListener {
  /**
   * Rooms in display order; setChatRooms replaces this reference with the caller's list rather
   * than copying it.
   */
  private List<PrivateChatRoom> chatRooms = new ArrayList<>();
  /**
   * Presence per participant guid; a guid that is absent from the map is drawn as offline.
   */
  private Map<String, PresenceType> presences = new HashMap<>();

  public ChatAdapter() {
    // The rooms are copied once, at construction; rooms the manager gains later appear only after
    // setChatRooms.
    if (ChatManager.getInstance().getPrivateChatRooms().size() > 0) {
      this.chatRooms.addAll(ChatManager.getInstance().getPrivateChatRooms());
    }
  }

  @Override
  public int getCount() {
    return this.chatRooms.size();
  }

  @Override
  public ChatRoom getItem(int position) {
    return this.chatRooms.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every position reports id 0, so item ids cannot tell rooms apart.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ChatListRow row;

    if (convertView == null) {
      row = new ChatListRow(parent.getContext());
      // The adapter registers itself only on newly built rows; recycled rows already carry it.
      row.setAvatarClickListener(this);
    }
    else {
      // Recycled views are cast to ChatListRow, the only row type this adapter builds.
      row = (ChatListRow) convertView;
    }

    ChatRoom chatRoom = getItem(position);

    // onClick reads this tag back to learn which room's avatar was tapped.
    row.setTag(chatRoom);

    ChatMessage lastMessage = chatRoom.getLastMessage();

    if (chatRoom instanceof PrivateChatRoom) {
      PrivateChatRoom privateChatRoom = (PrivateChatRoom) chatRoom;
      row.setUsername(privateChatRoom.getOtherParticipant().getDisplayName());
      row.setAvatar(privateChatRoom.getOtherParticipant().getAvatarUrl());

      PresenceType status = PresenceType.OFFLINE;

      if (presences.containsKey(privateChatRoom.getOtherParticipant().getGuid())) {
        status = presences.get(privateChatRoom.getOtherParticipant().getGuid());
      }

      row.setPresence(status);

      // Only a message with text fills the date and preview; a null last message, or a typing or
      // presence message, clears the preview instead.
      if (lastMessage != null && lastMessage.getContent().hasText()) {
        row.setDate(lastMessage.getTimestamp().getTime());
        row.setLastMessage(lastMessage.getContent().getText());
      }
      else {
        row.clearLastMessage();
      }
    }
    else if (chatRoom instanceof PublicChatRoom) {
      PublicChatRoom publicChatRoom = (PublicChatRoom) chatRoom;

      row.setUsername(publicChatRoom.getName());

      if (lastMessage != null && lastMessage.getContent().hasText()) {
        row.setDate(lastMessage.getTimestamp().getTime());
        row.setLastMessage(lastMessage.getContent().getText());
      }
    }

    // The colour is set on every bind, so a recycled row does not keep the previous room's read or
    // unread background.
    row.setBackgroundColor(chatRoom.isUnread() ? GetSocial.getConfiguration().getColor("notification-list-item.bg-color-unread") : GetSocial.getConfiguration().getColor("notification-list-item.bg-color-read"));

    return row;
  }

  @Override
  public void onClick(View view) {
    if (isClickedOnAvatarView(view)) {
      // The avatar's parent row carries the room as its tag; the cast relies on the list holding
      // only private rooms, as its element type requires.
      PrivateChatRoom chatRoom = (PrivateChatRoom) ((ChatListRow) view.getParent()).getTag();
      User user = chatRoom.getOtherParticipant();

      GetSocial.getInstance().onUserAvatarClickIntent(user);
    }
  }

  private boolean isClickedOnAvatarView(View view) {
    return view instanceof AvatarView && view.getParent() != null && view.getParent() instanceof ChatListRow;
  }

  public List<PrivateChatRoom> getChatRooms() {
    return this.chatRooms;
  }

  public void setChatRooms(List<PrivateChatRoom> chatRooms) {
    if (chatRooms == null) {
      // A null argument empties the list currently held, which is the caller's own list if one was
      // passed in earlier.
      this.chatRooms.clear();
    } else {
      this.chatRooms = chatRooms;
    }

    notifyDataSetChanged();
  }

  public Map<String, PresenceType> getPresences() {
    return this.presences;
  }

  public void setPresences(Map<String, PresenceType> presences) {
    if (presences == null) {
      this.presences.clear();
    }
    else {
      this.presences = presences;
    }

    notifyDataSetChanged();
  }
}
