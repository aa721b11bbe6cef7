package app.alerts.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Reads the values of the emergency-plan form rows. Views may be null (spacer and footer rows have
 * no inputs); null views read as empty.
 */
public final class FormInputs {

    private FormInputs() {
    }

    /**
     * Text of an input field, or "" for a missing view.
     */
    public static String getText(View view) {
        if (!(view instanceof TextView)) return "";
        CharSequence text = ((TextView) view).getText();
        return text != null ? text.toString() : "";
    }

    /**
     * Text of a label; same reading as getText.
     */
    public static String getLabel(View view) {
        return getText(view);
    }

    public static boolean isChecked(View view) {
        return view instanceof CheckBox && ((CheckBox) view).isChecked();
    }
}
