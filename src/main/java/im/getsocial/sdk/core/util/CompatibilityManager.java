/*
 * Static-only holder with a private constructor; viewSetBackground just calls View.setBackground
 * with the given drawable.
 */
package im.getsocial.sdk.core.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class CompatibilityManager {
    private CompatibilityManager() {
    }

    public static void viewSetBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
