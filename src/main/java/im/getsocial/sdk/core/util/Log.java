/*
 * Forwards debug, error, info and verbose messages to Android's log. Each one-argument form tags
 * its message with "GetSocial"; the two-argument forms take the caller's tag. No level filtering
 * happens here, so every call reaches android.util.Log.
 */
package im.getsocial.sdk.core.util;

public class Log {
    private static final String TAG = "GetSocial";

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void v(String message) {
        v(TAG, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }
}
