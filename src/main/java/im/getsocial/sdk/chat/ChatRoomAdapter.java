/*
 * Shows the messages of one chat room as ChatRow views, keeping only messages whose content has
 * text. Rows for other people's messages show the sender's avatar and name, send avatar taps to
 * GetSocial and send long taps to an optional listener; rows for own messages show only the time.
 */
package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatRow;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.User;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomAdapter extends BaseAdapter {
  /**
   * Only text messages enter this list, through setMessages or handleTextMessage.
   */
  private List<ChatMessage> messages = new ArrayList<>();

  private ChatRoomAdapterListener chatRoomAdapterListener;

  @Override
  public int getCount() {
    return messages.size();
  }

  @Override
  public ChatMessage getItem(int position) {
    return this.messages.get(position);
  }

  public ChatMessage getTextMessage(int position) {
    // Returns null both past the end of the list and for a message without text.
    if (position < getCount()) {
      ChatMessage item = getItem(position);
      if (item.getContent().hasText()) {
        return item;
      }
      else {
        return null;
      }
    }

    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    ChatRow row;

    // A recycled ChatStatusRow cannot be reused as a ChatRow, so a new row is built in its place.
    if (convertView == null || convertView instanceof ChatStatusRow) {
      row = new ChatRow(parent.getContext());
    } else {
      row = (ChatRow) convertView;
    }

    final ChatMessage msg = getItem(position);

    // wasSentByMe needs a session user; see ChatMessage.
    if (!msg.wasSentByMe()) {
      row.setAvatar(msg.getSender().getAvatarUrl());
      row.setDate(msg.getSender().getDisplayName(), msg.getTimestamp().getTime());

      row.setAvatarClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          User user = msg.getSender();

          GetSocial.getInstance().onUserAvatarClickIntent(user);
        }
      });

      row.setAvatarLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // With no listener set, the long tap is not consumed and false is returned.
          if (chatRoomAdapterListener != null) {
            User user = msg.getSender();

            chatRoomAdapterListener.avatarLongClicked(user);
            return true;
          } else {
            return false;
          }
        }
      });

    } else {
      // Own messages pass a null name, so only the time is shown.
      row.setDate(null, msg.getTimestamp().getTime());
    }

    row.updateMessageView(msg.wasSentByMe());
    row.setMessage(msg);

    return row;
  }


  public void setMessages(List<ChatMessage> messages) {
    // The list is cleared and non-text messages are skipped; because handleTextMessage notifies
    // for each message it adds, observers are told once per text message plus once at the end,
    // even for empty input.
    this.messages.clear();

    for (ChatMessage message : messages) {
      if (message.getContent().hasText()) {
        handleTextMessage(message);
      }
    }
    notifyDataSetChanged();
  }

  public List<ChatMessage> getMessages() {
    return this.messages;
  }

  public void handleTextMessage(ChatMessage message) {
    if (message.getContent().hasText()) {
      this.messages.add(message);
      notifyDataSetChanged();
    }
  }

  public ChatRoomAdapterListener getChatRoomAdapterListener() {
    return chatRoomAdapterListener;
  }

  public void setChatRoomAdapterListener(ChatRoomAdapterListener chatRoomAdapterListener) {
    this.chatRoomAdapterListener = chatRoomAdapterListener;
  }

  public interface ChatRoomAdapterListener {
    void avatarLongClicked(User user);
  }
}
