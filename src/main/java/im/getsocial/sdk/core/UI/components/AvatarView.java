/*
 * ImageView that shows a placeholder and then loads the avatar from a url on a background thread.
 * The result is posted to the main looper and shown only if that url is still the one last set, so
 * fast rebinding never leaves an older user's picture behind.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AvatarView extends ImageView {
    /**
     * Bound to the main looper, so results posted from the loader thread run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The url most recently requested; loader results for any other url are dropped.
     */
    private String avatarUrl;

    public AvatarView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setImageBitmap(GetSocial.getConfiguration().getBitmap("avatar.placeholder-image"));
    }

    public void setAvatarUrl(final String url) {
        // rows are rebound often: the same url keeps the image already shown
        if (TextUtils.equals(url, avatarUrl)) {
            return;
        }
        avatarUrl = url;
        // The previous image is cleared at once, so a row never shows an old avatar while the new
        // one loads.
        setImageBitmap(GetSocial.getConfiguration().getBitmap("avatar.placeholder-image"));
        // A null or empty url ends here with the placeholder shown.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Each new url starts its own thread; one still running for an earlier url keeps going,
        // and its result is dropped by the check below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: set A, then B; if A finishes last, A no longer equals avatarUrl
                        // B and is ignored. A null bitmap keeps the placeholder.
                        if (bitmap != null && url.equals(avatarUrl)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null on an I/O error, which is logged, and also when decodeStream cannot decode the
     * data; the stream is closed before the connection is disconnected.
     */
    private static Bitmap load(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream inputStream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e("Could not load avatar " + url + ": " + e.getMessage());
            return null;
        }
    }
}
