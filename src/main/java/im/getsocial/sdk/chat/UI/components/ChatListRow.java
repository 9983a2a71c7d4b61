package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.resources.PresenceType;

import java.text.DateFormat;
import java.util.Date;

public class ChatListRow extends LinearLayout {
    private final AvatarView avatarView;
    private final TextView usernameView;
    private final TextView dateView;
    private final TextView lastMessageView;
    private final PresenceView presenceView;

    public ChatListRow(Context context) {
        super(context);
        Configuration configuration = GetSocial.getConfiguration();
        // Base sizes 10 (padding) and 48 (avatar) go through scaleHardcodedValue.
        int padding = configuration.scaleHardcodedValue(10);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);

        avatarView = new AvatarView(context);
        int avatarSize = configuration.scaleHardcodedValue(48);
        addView(avatarView, new LayoutParams(avatarSize, avatarSize));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setPadding(padding, 0, 0, 0);
        // Width 0 with weight 1: the column takes the room left beside the avatar, so long text is
        // cut off instead of pushing the row wider.
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        LinearLayout topLine = new LinearLayout(context);
        column.addView(topLine);
        usernameView = createTextView(context, "list-item-title.text-style");
        usernameView.setSingleLine(true);
        // The name takes the spare width of the line and the date keeps its own width at the end.
        topLine.addView(usernameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        dateView = createTextView(context, "list-item-date.text-style");
        topLine.addView(dateView);

        lastMessageView = createTextView(context, "list-item-text.text-style");
        lastMessageView.setSingleLine(true);
        column.addView(lastMessageView);

        presenceView = new PresenceView(context);
        // Hidden until setPresence gives a value.
        presenceView.setVisibility(View.GONE);
        column.addView(presenceView);
    }

    static TextView createTextView(Context context, String textStyleKey) {
        TextView textView = new TextView(context);
        Utilities.setTextStyle(textView, GetSocial.getConfiguration().getTextStyle(textStyleKey));
        return textView;
    }

    /**
     * Same day only if both short date strings match, in the default locale and time zone.
     */
    static boolean isToday(long millis) {
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        return dayFormat.format(new Date(millis)).equals(dayFormat.format(new Date()));
    }

    public void setAvatarClickListener(View.OnClickListener listener) {
        avatarView.setOnClickListener(listener);
    }

    public void setUsername(String username) {
        usernameView.setText(username);
    }

    public void setAvatar(String url) {
        avatarView.setAvatarUrl(url);
    }

    public void setPresence(PresenceType presence) {
        presenceView.setPresence(presence);
        presenceView.setVisibility(View.VISIBLE);
    }

    public void setDate(long millis) {
        // Time only for today, date only otherwise.
        DateFormat format = isToday(millis) ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.SHORT);
        dateView.setText(format.format(new Date(millis)));
    }

    public void setLastMessage(String lastMessage) {
        lastMessageView.setText(lastMessage);
    }

    public void clearLastMessage() {
        dateView.setText(null);
        lastMessageView.setText(null);
    }
}
