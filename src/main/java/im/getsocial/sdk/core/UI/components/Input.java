/*
 * A one-line compose bar: a text field with a Send button, and an optional thin divider above
 * them. The listener hears about typing and each Send tap. Colors and sizes are read from the
 * shared configuration. Callers can limit the text length, clear the field, keep the keyboard up
 * after a send, or enable and disable the bar as a whole.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.configuration.Configuration;

public class Input extends LinearLayout {
    /**
     * onSubmit receives this bar and the field's current text on every Send tap. onTextChanged
     * fires each time an edit leaves the field non-empty.
     */
    public interface OnSubmitListener {
        void onSubmit(Input input, String text);

        void onTextChanged();
    }

    private final View topDivider;
    private final EditText editText;
    private final Button sendButton;
    /**
     * False by default, so a Send tap hides the soft keyboard unless setKeepKeyBoardOpen(true) was
     * called.
     */
    private boolean keepKeyBoardOpen;

    public Input(Context context, String placeholder, final OnSubmitListener onSubmitListener) {
        super(context);
        // vertical: the optional top divider above the row of field and button
        setOrientation(VERTICAL);
        Configuration configuration = GetSocial.getConfiguration();

        topDivider = new View(context);
        topDivider.setBackgroundColor(configuration.getColor("divider.bg-color"));
        // GONE, not INVISIBLE, so the divider takes no height until showTopDivider is called.
        topDivider.setVisibility(View.GONE);
        addView(topDivider, new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension("divider.height")));

        LinearLayout row = new LinearLayout(context);
        // 6 dp scaled by the display density, for example 12 px on each side at density 2.
        int padding = configuration.scaleHardcodedValue(6);
        row.setPadding(padding, padding, padding, padding);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setHint(placeholder);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // clearing the field is not typing
                if (s.length() > 0) {
                    onSubmitListener.onTextChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Width 0 with weight 1 gives the field all the width the button leaves over.
        row.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        sendButton = new Button(context);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the listener runs. The field is not emptied here,
                // so a caller that wants it empty calls clear() itself.
                if (!keepKeyBoardOpen) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                onSubmitListener.onSubmit(Input.this, getText());
            }
        });
        row.addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void clear() {
        // Setting empty text reaches the watcher with length 0, which it skips, so clearing is
        // never reported as typing.
        editText.setText("");
    }

    public void setLimit(int limit) {
        // Replaces any filters set before, so only the latest limit applies. The limit counts
        // characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
    }

    public void setKeepKeyBoardOpen(boolean keepKeyBoardOpen) {
        this.keepKeyBoardOpen = keepKeyBoardOpen;
    }

    public void showTopDivider() {
        topDivider.setVisibility(View.VISIBLE);
    }

    public void setBackgroundConfiguration(Configuration configuration, String colorKey) {
        setBackgroundColor(configuration.getColor(colorKey));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // LinearLayout's own setEnabled does not reach its children, so the field and the button
        // are switched explicitly.
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        sendButton.setEnabled(enabled);
    }
}
