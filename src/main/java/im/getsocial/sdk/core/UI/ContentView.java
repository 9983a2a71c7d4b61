package im.getsocial.sdk.core.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.Utilities;

/**
 * Vertical screen of a title bar, a loading indicator hidden by default, then any views added
 * later in call order. Lifecycle hooks and getSourceIdentifier are empty defaults. next replaces
 * this screen in its parent and links old to new through nextView, so a reference to a replaced
 * view can still find the one on screen.
 */
public class ContentView extends LinearLayout {
    private final TextView titleView;
    private final ImageView titleBadgeView;
    private final LoadingIndicator loadingIndicator;
    /**
     * Set when this view is replaced; following these links from any replaced view reaches the
     * view currently attached.
     */
    private ContentView nextView;

    public ContentView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setGravity(Gravity.CENTER);
        titleBar.setPadding(scale(10), scale(12), scale(10), scale(12));
        titleBar.setBackgroundColor(GetSocial.getConfiguration().getColor("header.bg-color"));
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        Utilities.setTextStyle(titleView, GetSocial.getConfiguration().getTextStyle("header.text-style"));
        titleBar.addView(titleView);
        titleBadgeView = new ImageView(context);
        LayoutParams badgeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeLayoutParams.leftMargin = scale(6);
        titleBar.addView(titleBadgeView, badgeLayoutParams);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        loadingIndicator = new LoadingIndicator(context);
        loadingIndicator.setVisibility(View.GONE);
        // The indicator is a centred square of scaled 32 on each side.
        LayoutParams loadingLayoutParams = new LayoutParams(scale(32), scale(32));
        loadingLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(loadingIndicator, loadingLayoutParams);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleBadge(Bitmap bitmap) {
        titleBadgeView.setImageBitmap(bitmap);
    }

    public void setLoading(boolean loading) {
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void addStaticView(View view) {
        // Appended after the title bar and indicator, so calls made later appear lower down.
        addView(view);
    }

    public int scale(int dp) {
        return GetSocial.getConfiguration().scaleHardcodedValue(dp);
    }

    public void next(ContentView view) {
        // a view that was already replaced hands over the place of the view now shown for it
        ContentView shown = this;
        // Example: after A.next(B), A is detached and A.nextView is B; a later A.next(C) walks to
        // B and replaces it, leaving the chain A, B, C. The walk must end at a view that has a
        // parent.
        while (shown.getParent() == null && shown.nextView != null) {
            shown = shown.nextView;
        }
        ViewGroup parent = (ViewGroup) shown.getParent();
        int index = parent.indexOfChild(shown);
        // Removing and re-adding at the same index with the old layout params keeps the new view
        // in the exact slot and sibling order.
        parent.removeViewAt(index);
        parent.addView(view, index, shown.getLayoutParams());
        shown.nextView = view;
        // The old view is paused before the new one is resumed.
        shown.onPause();
        view.onResume();
    }

    public int getSourceIdentifier() {
        // 0 unless a subclass overrides it.
        return 0;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
