/*
 * An empty View subclass that adds nothing beyond its constructor.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.view.View;

public class ChatStatusRow extends View {
    public ChatStatusRow(Context context) {
        super(context);
    }
}
