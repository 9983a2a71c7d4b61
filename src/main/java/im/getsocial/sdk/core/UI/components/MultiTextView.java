/*
 * A text view built from appended runs, each run carrying its own pixel size and color, so one
 * view can mix several styles.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import im.getsocial.sdk.core.configuration.TextStyle;

public class MultiTextView extends TextView {
    public MultiTextView(Context context) {
        super(context);
    }

    public void clear() {
        setText("");
    }

    /**
     * Both spans cover the whole new run, from 0 to its length, and are appended after the
     * existing text. Earlier runs keep their styles, so calling clear() is the only way to start
     * over.
     */
    public void addText(String text, TextStyle textStyle) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new AbsoluteSizeSpan(textStyle.getTextSizeInPixels()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(textStyle.getTextColor()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(span);
    }
}
