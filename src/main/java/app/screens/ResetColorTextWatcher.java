/*
 * Restores an EditText's saved default text colors on every text change, so a warning color set
 * elsewhere clears as soon as the field is edited.
 */
package app.screens;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class ResetColorTextWatcher implements TextWatcher {

    public final EditText editText;
    public final ColorStateList defaultColors;

    public ResetColorTextWatcher(EditText editText, ColorStateList defaultColors) {
        this.editText = editText;
        this.defaultColors = defaultColors;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Also runs for programmatic setText calls; applying the same colors again has no visible
        // effect.
        editText.setTextColor(defaultColors);
    }
}
