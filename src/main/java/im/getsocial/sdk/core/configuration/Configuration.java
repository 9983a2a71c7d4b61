/*
 * Loads a JSON resource that sits beside this class and looks up colors, dimensions, text styles
 * and solid-color bitmaps by key. Every size in the file is in dp and is converted to pixels with
 * the system display density.
 */
package im.getsocial.sdk.core.configuration;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class Configuration {
    private final JsonObject values;

    public Configuration() {
        // The resource name is resolved relative to this class's package. The reader is closed by
        // try-with-resources.
        try (Reader reader = new InputStreamReader(Configuration.class.getResourceAsStream("configuration.json"), StandardCharsets.UTF_8)) {
            values = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getColor(String key) {
        // A key that is absent from the file makes get return null, so the call throws.
        return Color.parseColor(values.get(key).getAsString());
    }

    public TextStyle getTextStyle(String key) {
        JsonObject style = values.getAsJsonObject(key);
        // The size is in dp; for example, size 14 at density 2 becomes 28 px.
        return new TextStyle(scaleHardcodedValue(style.get("size").getAsFloat()), Color.parseColor(style.get("color").getAsString()));
    }

    public Bitmap getBitmap(String key) {
        JsonObject image = values.getAsJsonObject(key);
        // Width and height are scaled to pixels, and the whole bitmap is then filled with the one
        // color.
        Bitmap bitmap = Bitmap.createBitmap(scaleHardcodedValue(image.get("width").getAsFloat()), scaleHardcodedValue(image.get("height").getAsFloat()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.parseColor(image.get("color").getAsString()));
        return bitmap;
    }

    public Drawable getDrawable(String key) {
        return new BitmapDrawable(Resources.getSystem(), getBitmap(key));
    }

    public int getDimension(String key) {
        return scaleHardcodedValue(values.get(key).getAsFloat());
    }

    public int scaleHardcodedValue(float dp) {
        // Rounds to the nearest pixel: 6 dp at density 1.5 gives 9, and 5 dp gives 7.5, which
        // rounds to 8.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
