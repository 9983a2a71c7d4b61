/*
 * An immutable pair of a text size already in pixels and a color int, as built by
 * Configuration.getTextStyle.
 */
package im.getsocial.sdk.core.configuration;

public class TextStyle {
    private final int textSizeInPixels;
    private final int textColor;

    public TextStyle(int textSizeInPixels, int textColor) {
        this.textSizeInPixels = textSizeInPixels;
        this.textColor = textColor;
    }

    public int getTextSizeInPixels() {
        return textSizeInPixels;
    }

    public int getTextColor() {
        return textColor;
    }
}
