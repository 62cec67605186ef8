/*
 * Sets the login passcode field to the warning color while the observed Boolean is true, and back
 * to the saved default colors when it is false.
 */
package app.screens;

import android.content.res.ColorStateList;
import android.widget.EditText;
import android.widget.TextView;

import me.getscreen.agent.R;

/**
 * Colors the passcode text when the observed flag is set, otherwise restores the default colors
 */
public final class TextColorObserver implements androidx.lifecycle.Observer {

    public final LoginScreenFragment fragment;
    public final EditText editText;
    public final ColorStateList defaultColors;

    public TextColorObserver(LoginScreenFragment fragment,EditText editText, ColorStateList defaultColors) {
        this.fragment = fragment;

        this.editText = editText;
        this.defaultColors = defaultColors;
    }

    @Override
    public final void onChanged(Object value) {
        // A null value would throw on unboxing, so the source must publish true or false.
        boolean enabled = (Boolean) value;

        TextView text = editText;
        if (enabled) {
            // Resolving the color through the fragment needs it attached; observing with the view
            // lifecycle owner stops updates once the view is destroyed.
            text.setTextColor(fragment.getResources().getColor(R.color.warning));
        } else {
            text.setTextColor(defaultColors);
        }
    }
}
