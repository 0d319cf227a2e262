// Replacement for the data-binding adapters' TextViewBindingAdapter.setText: sets text only when it changed.
package android.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if (TextUtils.equals(text, old) || (text == null && old.length() == 0)) return;
        view.setText(text);
    }
}
