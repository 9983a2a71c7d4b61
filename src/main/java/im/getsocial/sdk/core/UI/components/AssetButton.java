/*
 * Button whose background image follows the pressed state, with centred text that can shift
 * vertically while pressed. The images sit on an inner layer that also holds the text. setPressed
 * re-applies the text offset on each press change, and setTextYOffsets applies it at once.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.util.CompatibilityManager;

public class AssetButton extends FrameLayout {
    private final TextView textView;
    /**
     * translationY values in pixels; both stay 0 until setTextYOffsets, so the text does not move
     * by default.
     */
    private int textYOffsetNormal;
    private int textYOffsetPressed;

    public AssetButton(Context context, String bgImageNormalKey, String bgImageNormalInsetsKey, String bgImagePressedKey, String bgImagePressedInsetsKey) {
        super(context);
        StateListDrawable images = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the pressed image must come
        // before the empty-state fallback, which matches every state.
        images.addState(new int[]{android.R.attr.state_pressed}, GetSocial.getConfiguration().getDrawable(bgImagePressedKey));
        images.addState(new int[0], GetSocial.getConfiguration().getDrawable(bgImageNormalKey));
        // the images sit on an inner layer: the button's own background is the bar colour
        FrameLayout imageLayer = new FrameLayout(context);
        CompatibilityManager.viewSetBackground(imageLayer, images);
        addView(imageLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        imageLayer.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTextStyle(TextStyle textStyle) {
        Utilities.setTextStyle(textView, textStyle);
    }

    public void setTextYOffsets(int normal, int pressed) {
        textYOffsetNormal = normal;
        textYOffsetPressed = pressed;
        // Applied now, for the current press state, so the change shows without waiting for the
        // next press.
        textView.setTranslationY(isPressed() ? pressed : normal);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // For example, with offsets 0 and 2 the text drops 2 pixels while held and returns when
        // released.
        textView.setTranslationY(pressed ? textYOffsetPressed : textYOffsetNormal);
    }
}
