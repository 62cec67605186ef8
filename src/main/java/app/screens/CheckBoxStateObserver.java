/*
 * Mirrors a Boolean LiveData value onto a checkbox, copying it directly or inverting it depending
 * on mode.
 */
package app.screens;

import android.widget.CheckBox;

import androidx.lifecycle.Observer;

/**
 * Checkbox change listener
 */

public final class CheckBoxStateObserver implements Observer {

    public final CheckBox checkBox;
    public final int mode;

    public CheckBoxStateObserver(CheckBox checkBox, int mode) {
        this.mode = mode;
        this.checkBox = checkBox;
    }

    @Override
    public final void onChanged(Object o) {
        // Modes 0 and 1 copy the value to the checked state, and any other mode inverts it. For
        // example, with mode 2 a true value leaves the box unchecked. A null value throws
        // NullPointerException when it is unboxed.
        switch (mode) {

            case 0:
                Boolean oneTime = (Boolean)o;
                checkBox.setChecked(oneTime);
                break;

            case 1:
                Boolean fileDownload = (Boolean)o;
                checkBox.setChecked(fileDownload);
                break;

            // checked state is the inverse of the value
            default:
                Boolean noConfirmation = !(Boolean)o;
                checkBox.setChecked(noConfirmation);
                break;

        }
    }

}
