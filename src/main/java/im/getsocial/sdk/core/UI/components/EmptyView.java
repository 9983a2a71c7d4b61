/*
 * Centred placeholder shown when there is nothing to list: an image, a title and a line of text,
 * stacked vertically. The constructor builds all three empty, and the setters fill them in.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;

public class EmptyView extends LinearLayout {
    private final ImageView imageView;
    private final TextView titleView;
    private final TextView textView;

    public EmptyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        imageView = new ImageView(context);
        addView(imageView);
        // createTextView adds each view itself, so these calls fix the order: image, then title,
        // then text.
        titleView = createTextView(context, "placeholder-title.text-style");
        textView = createTextView(context, "placeholder-text.text-style");
    }

    private TextView createTextView(Context context, String textStyleKey) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int padding = GetSocial.getConfiguration().scaleHardcodedValue(8);
        // Sides get three times the scaled 8 and the bottom none, for example 24 left and right
        // and 8 on top when scaling yields 8.
        view.setPadding(3 * padding, padding, 3 * padding, 0);
        Utilities.setTextStyle(view, GetSocial.getConfiguration().getTextStyle(textStyleKey));
        addView(view);
        return view;
    }

    public void setEmptyImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setEmptyTitle(String title) {
        titleView.setText(title);
    }

    public void setEmptyText(String text) {
        textView.setText(text);
    }
}
