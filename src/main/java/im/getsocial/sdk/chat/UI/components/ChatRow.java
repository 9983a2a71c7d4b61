/*
 * One chat message row: an avatar beside a column holding a sender/time line above a message
 * bubble. The constructor builds the views with sizes scaled by the shared Configuration. The
 * setters fill them per message, and updateMessageView restyles the row for the own or the other
 * side, so it must run whenever a row switches between them.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;

import java.text.DateFormat;
import java.util.Date;

public class ChatRow extends LinearLayout {
    private final AvatarView avatarView;
    private final LinearLayout column;
    private final TextView infoView;
    private final TextView messageView;

    public ChatRow(Context context) {
        super(context);
        Configuration configuration = GetSocial.getConfiguration();
        // Vertical padding is half the scaled 8 by integer division, for example 4 when scaling
        // yields 8 and also 4 when it yields 9.
        int padding = configuration.scaleHardcodedValue(8);
        setPadding(padding, padding / 2, padding, padding / 2);

        avatarView = new AvatarView(context);
        int avatarSize = configuration.scaleHardcodedValue(36);
        // The avatar is a fixed square of scaled 36 on each side.
        addView(avatarView, new LayoutParams(avatarSize, avatarSize));

        column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setPadding(padding, 0, 0, 0);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        infoView = ChatListRow.createTextView(context, "list-item-date.text-style");
        column.addView(infoView);

        messageView = new TextView(context);
        messageView.setPadding(padding, padding, padding, padding);
        // Long messages wrap once the bubble reaches scaled 260 wide.
        messageView.setMaxWidth(configuration.scaleHardcodedValue(260));
        column.addView(messageView);
    }

    public void setAvatar(String url) {
        avatarView.setAvatarUrl(url);
    }

    public void setDate(String senderName, long millis) {
        // When ChatListRow.isToday holds for millis only a short time is shown; otherwise a short
        // date and time, in the default locale.
        DateFormat format = ChatListRow.isToday(millis) ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        String time = format.format(new Date(millis));
        // With no sender the time stands alone; otherwise they are joined by a middle dot, as in
        // "Ann · 10:42".
        infoView.setText(senderName == null ? time : senderName + " \u00b7 " + time);
    }

    public void setAvatarClickListener(View.OnClickListener listener) {
        avatarView.setOnClickListener(listener);
    }

    public void setAvatarLongClickListener(View.OnLongClickListener listener) {
        avatarView.setOnLongClickListener(listener);
    }

    public void updateMessageView(boolean sentByMe) {
        Configuration configuration = GetSocial.getConfiguration();
        String side = sentByMe ? "chat-message-mine" : "chat-message-others";
        // Both the row and the inner column are aligned, so the bubble and its info line move to
        // the same side.
        setGravity(sentByMe ? Gravity.RIGHT : Gravity.LEFT);
        column.setGravity(sentByMe ? Gravity.RIGHT : Gravity.LEFT);
        // GONE rather than INVISIBLE, so one's own rows leave no empty avatar space.
        avatarView.setVisibility(sentByMe ? View.GONE : View.VISIBLE);
        // Colour and text style come from keys built on the side prefix, such as
        // "chat-message-mine.bg-color".
        messageView.setBackgroundColor(configuration.getColor(side + ".bg-color"));
        Utilities.setTextStyle(messageView, configuration.getTextStyle(side + ".text-style"));
    }

    public void setMessage(ChatMessage message) {
        messageView.setText(message.getContent().getText());
    }
}
