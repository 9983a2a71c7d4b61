/*
 * Static helpers: an MD5 hex digest, applying a configured text style to a text view, and running
 * a task either on the main thread or inline.
 */
package im.getsocial.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import im.getsocial.sdk.core.configuration.TextStyle;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {
    /**
     * One handler bound to the main looper, created when the class loads. Posts to it may come
     * from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive. %032x pads to 32 hex digits, so a digest that
            // begins with zero bytes still yields 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setTextStyle(TextView textView, TextStyle textStyle) {
        // The style's size is already in pixels, so COMPLEX_UNIT_PX stops it being scaled by
        // density a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getTextSizeInPixels());
        textView.setTextColor(textStyle.getTextColor());
    }

    /**
     * Runs the runnable posted to the main Looper when mainThread is true, else at once on the calling thread.
     */
    public static void runOnThread(boolean mainThread, Runnable runnable) {
        if (mainThread) {
            // Posting defers the runnable even when the caller is already on the main thread, so
            // it never runs before the caller returns.
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
