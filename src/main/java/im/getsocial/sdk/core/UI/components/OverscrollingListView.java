/*
 * A list whose hidden header is pulled into view by dragging down while the list is already at its
 * top. The header's height follows the finger. When the finger is released, the top view decides
 * how many pixels stay open and later signals that its action is done, which closes the header.
 * While the header is held open, touches go straight to the list.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class OverscrollingListView extends ListView {
    /**
     * Implemented by the top view. onVisiblePixelsChanged follows the drag. onReleasedAt receives
     * the height at release and returns the height to hold open; 0 or less closes the header at
     * once. It must eventually call the given listener's onOverscrollActionDone.
     */
    public interface OnOverscrollListener {
        void onVisiblePixelsChanged(int pixels);

        int onReleasedAt(int pixels, OnOverscrollActionDoneListener listener);
    }

    public interface OnOverscrollActionDoneListener {
        void onOverscrollActionDone();
    }

    private final View topView;
    /**
     * Stays null when no top view was given, and dispatchTouchEvent then skips all pull handling.
     */
    private FrameLayout topWrapper;
    private final int touchSlop;
    /**
     * The y from which the pull distance is measured. It follows the finger until a pull starts.
     */
    private float originY;
    private boolean pulling;
    /**
     * True from release until the done listener runs. While true, touches are not intercepted and
     * height changes are not reported to the top view.
     */
    private boolean heldOpen;
    private int visiblePixels;
    private final OnOverscrollActionDoneListener actionDoneListener = new OnOverscrollActionDoneListener() {
        @Override
        public void onOverscrollActionDone() {
            heldOpen = false;
            setVisiblePixels(0);
        }
    };

    public OverscrollingListView(Context context, View topView, View bottomView) {
        super(context);
        this.topView = topView;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (topView != null) {
            topWrapper = new FrameLayout(context);
            // Height 0, so the header starts fully hidden.
            topWrapper.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            topWrapper.addView(topView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The header is added as not selectable, so it takes no clicks as a list item.
            addHeaderView(topWrapper, null, false);
        }
        if (bottomView != null) {
            addFooterView(bottomView);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (topWrapper == null || heldOpen) {
            return super.dispatchTouchEvent(event);
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = false;
                originY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling) {
                    // The height is the distance from the origin, clamped at 0. For example,
                    // origin 100 and finger at 180 give 80 px; moving above 100 gives 0.
                    setVisiblePixels(Math.max(0, (int) (y - originY)));
                    return true;
                }
                // the pull is measured from where the finger was when the list reached its top
                if (!isAtTop() || y < originY) {
                    originY = y;
                } else if (y - originY > touchSlop) {
                    pulling = true;
                    // Moving the origin by the slop makes the header start near zero instead of
                    // jumping. For example, slop 16, origin 100 and y 120 give origin 116 and 4 px
                    // visible.
                    originY += touchSlop;
                    // The list receives a cancel copy of the event, so it drops its own pressed
                    // state and gesture. The copy is recycled afterwards.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    setVisiblePixels((int) (y - originY));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    release();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isAtTop() {
        return !canScrollVertically(-1);
    }

    private void setVisiblePixels(int pixels) {
        // An unchanged height skips both the layout pass and the callback.
        if (pixels == visiblePixels) {
            return;
        }
        visiblePixels = pixels;
        topWrapper.getLayoutParams().height = pixels;
        topWrapper.requestLayout();
        // While the header is held open, heights are not reported. This is why the done listener
        // clears heldOpen before closing, so the final 0 is reported.
        if (topView instanceof OnOverscrollListener && !heldOpen) {
            ((OnOverscrollListener) topView).onVisiblePixelsChanged(pixels);
        }
    }

    private void release() {
        // heldOpen is set before asking the top view. If the top view calls done inside
        // onReleasedAt, heldOpen is already false below, and the header closes.
        heldOpen = true;
        int openPixels = 0;
        if (topView instanceof OnOverscrollListener) {
            openPixels = ((OnOverscrollListener) topView).onReleasedAt(visiblePixels, actionDoneListener);
        }
        if (heldOpen && openPixels > 0) {
            setVisiblePixels(openPixels);
        } else {
            actionDoneListener.onOverscrollActionDone();
        }
    }
}
