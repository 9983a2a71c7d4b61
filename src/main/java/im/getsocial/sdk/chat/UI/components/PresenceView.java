/*
 * Shows a user's presence as a small image followed by a status text, side by side and vertically
 * centred. The constructor builds both children with fixed ids so the text can sit to the right of
 * the image. setPresence then applies the configured text style and image for online or offline,
 * sizes the image to match the text, and sets the status text.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class PresenceView extends RelativeLayout {
    /**
     * Starting side of the square image in pixels, scaled from 4 by the configuration; setPresence
     * replaces it whenever it finds a text style.
     */
    private static final int BADGE_SIZE = GetSocial.getConfiguration().scaleHardcodedValue(4f);
    /**
     * Fixed child ids; the text view's RIGHT_OF rule finds the image through this id.
     */
    private static final int ID_PRESENCE_IMAGE_VIEW = 10;
    private static final int ID_PRESENCE_TEXT_VIEW = 11;

    private ImageView presenceImageView;
    private TextView presenceTextView;

    public PresenceView(final Context context) {
        super(context);

        presenceImageView = new ImageView(context);
        presenceTextView = new TextView(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(BADGE_SIZE, BADGE_SIZE);
        rlp.addRule(CENTER_VERTICAL);
        presenceImageView.setLayoutParams(rlp);
        presenceImageView.setId(ID_PRESENCE_IMAGE_VIEW);
        addView(presenceImageView);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(CENTER_VERTICAL);
        presenceTextView.setId(ID_PRESENCE_TEXT_VIEW);
        rlp.addRule(CENTER_VERTICAL);
        rlp.addRule(RIGHT_OF, ID_PRESENCE_IMAGE_VIEW);
        rlp.leftMargin = GetSocial.getConfiguration().scaleHardcodedValue(3f);
        presenceTextView.setLayoutParams(rlp);
        // Without font padding the text box height follows the glyphs, with no extra space above
        // or below.
        presenceTextView.setIncludeFontPadding(false);
        addView(presenceTextView);
    }

    /**
     * presence must not be null, because a switch on a null enum throws NullPointerException. For
     * values other than ONLINE and OFFLINE, the style, image and image size stay as they were and
     * only the text changes.
     */
    public void setPresence(PresenceType presence) {
        TextStyle textStyle = null;
        Drawable circleDrawable;
        switch (presence) {
            case ONLINE:
                textStyle = GetSocial.getConfiguration().getTextStyle("presence-online.text-style");
                circleDrawable = GetSocial.getConfiguration().getDrawable("presence-online.bg-image");
                Utilities.setTextStyle(presenceTextView, textStyle);
                presenceImageView.setImageDrawable(circleDrawable);
                break;
            case OFFLINE:
                textStyle = GetSocial.getConfiguration().getTextStyle("presence-offline.text-style");
                circleDrawable = GetSocial.getConfiguration().getDrawable("presence-offline.bg-image");
                Utilities.setTextStyle(presenceTextView, textStyle);
                presenceImageView.setImageDrawable(circleDrawable);
                break;
        }

        if (textStyle != null) {
            // The image becomes a square 70% of the text size, cut to an int: 20 px text gives 14
            // px, and 15 px gives 10.5, so 10 px.
            int newSize = (int) (textStyle.getTextSizeInPixels() * 0.7);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(newSize, newSize);
            rlp.addRule(CENTER_VERTICAL);
            presenceImageView.setLayoutParams(rlp);
        }

        // The text comes from InternalUser.Presence for every value, including the ones the switch
        // ignores.
        String presenceText = InternalUser.Presence.getPresenceText(presence);
        presenceTextView.setText(presenceText);
    }

}
