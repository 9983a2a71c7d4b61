/*
 * A progress spinner with no fixed end, shown while content loads.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.widget.ProgressBar;

public class LoadingIndicator extends ProgressBar {
    public LoadingIndicator(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
