/*
 * Builds AppCompat alert dialogs styled like Material Components ones. The constructor wraps the
 * activity in the Material alert dialog theme, reads the background insets and surface colour from
 * it, and prepares a MaterialShapeDrawable with the platform dialog corner radius. create sets
 * that drawable, inset by those margins, as the window background and installs a touch listener
 * that uses the same insets. The two instance fields carry this state from the constructor to
 * create.
 */
package app.dialog;

import compat.CompatUtils;

import com.google.android.material.R;

import com.google.android.material.dialog.InsetDialogOnTouchListener;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.internal.ThemeEnforcement;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import androidx.appcompat.view.ContextThemeWrapper;

import theme.ThemeUtils;

public final class RoundedDialogBuilder extends AlertDialog.Builder {
    public final Rect insets;
    public final MaterialShapeDrawable background;

    /**
     * Resolves the materialAlertDialogTheme overlay from the activity's theme and layers it over
     * the alert dialog style context. When the attribute is missing, giving 0, the style context
     * is used alone.
     */
    private static Context wrapContext(FragmentActivity activity) {
        TypedValue resolvedTypedValue = CompatUtils.resolveAttribute(activity, R.attr.materialAlertDialogTheme);
        int windowTheme = (resolvedTypedValue == null ? 0 : resolvedTypedValue.data);
        Context context = ThemeUtils.resolveThemeContext(activity, null,
                R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
        if (windowTheme != 0)
            context = new ContextThemeWrapper(context, windowTheme);
        return context;
    }

    /**
     * Repeats wrapContext's lookup and passes the result to the superclass as the dialog theme; a
     * value of 0 lets AlertDialog.Builder pick its default.
     */
    private static int dialogThemeId(FragmentActivity activity) {
        TypedValue resolvedTypedValue = CompatUtils.resolveAttribute(activity, R.attr.materialAlertDialogTheme);
        return (resolvedTypedValue == null ? 0 : resolvedTypedValue.data);
    }

    public RoundedDialogBuilder(FragmentActivity activity) {
        // Both helpers must run inside the super call because nothing can be stored on the object
        // before it, so the attribute is resolved twice.
        super(wrapContext(activity), dialogThemeId(activity));

        Context context = getContext();
        Resources.Theme theme = context.getTheme();

        {
            // Library dimensions serve as fallbacks when the style sets no background inset.
            int defaultMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.mtrl_alert_dialog_background_inset_start);
            int defaultMarginTop = context.getResources().getDimensionPixelSize(
                    R.dimen.mtrl_alert_dialog_background_inset_top);
            int defaultMarginEnd = context.getResources().getDimensionPixelSize(
                    R.dimen.mtrl_alert_dialog_background_inset_end);
            int defaultMarginBottom = context.getResources().getDimensionPixelSize(
                    R.dimen.mtrl_alert_dialog_background_inset_bottom);

            int[] attrs = R.styleable.MaterialAlertDialog;
            // Fails when the context's theme is not an AppCompat theme.
            ThemeEnforcement.checkAppCompatTheme(context);
            // The returned array is recycled at once, so the call matters only for the attribute
            // checks ThemeEnforcement makes.
            ThemeEnforcement.obtainStyledAttributes(context, null, attrs, R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents, new int[0]).recycle();
            TypedArray a =
                    context.obtainStyledAttributes(
                            null,
                            attrs,
                            R.attr.alertDialogStyle,
                            R.style.MaterialAlertDialog_MaterialComponents);
            int marginStart = a
                            .getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetStart, defaultMargin);
            int marginTop =
                    a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetTop, defaultMarginTop);
            int marginEnd = a
                            .getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetEnd, defaultMarginEnd);
            int marginBottom =
                    a.getDimensionPixelSize(
                            R.styleable.MaterialAlertDialog_backgroundInsetBottom, defaultMarginBottom);
            a.recycle();

            // The style gives start and end, but Rect needs left and right, so they swap in RTL.
            // For example, start 24 px and end 16 px become left 16 and right 24.
            boolean rtl =
                    context.getResources().getConfiguration().getLayoutDirection()
                            == View.LAYOUT_DIRECTION_RTL;
            if (rtl) {
                int swap = marginStart;
                marginStart = marginEnd;
                marginEnd = swap;
            }

            // Physical margins that create uses for both the InsetDrawable and the touch listener,
            // which keeps the two in agreement.
            insets = new Rect(marginStart, marginTop, marginEnd, marginBottom);
        }

        {
            TypedValue surfaceContainer = CompatUtils.resolveAttributeOrThrow(context, R.attr.colorSurface,
                    RoundedDialogBuilder.class.getCanonicalName());
            // A colour resource reference is loaded through ContextCompat; a literal colour is
            // taken from the data field as is.
            int surfaceContainerColor = (surfaceContainer.resourceId != 0) ?
                    ContextCompat.getColor(context, surfaceContainer.resourceId) : surfaceContainer.data;
            TypedArray a =
                    context.obtainStyledAttributes(
                            null,
                            R.styleable.MaterialAlertDialog,
                            R.attr.alertDialogStyle,
                            R.style.MaterialAlertDialog_MaterialComponents);
            // Material 1.2.1 holds no background tint here (index 4), so the surface colour stays
            int customColor = a.length() > 4 ? a.getColor(4,
                        surfaceContainerColor) : surfaceContainerColor;
            a.recycle();
            MaterialShapeDrawable materialBackgroundDrawable =
                    new MaterialShapeDrawable(context, null,
                            R.attr.alertDialogStyle, R.style.MaterialAlertDialog_MaterialComponents);
            // Lets the drawable apply the theme's elevation overlay, scaled by the elevation that
            // create sets later.
            materialBackgroundDrawable.initializeElevationOverlay(context);
            materialBackgroundDrawable.setFillColor(ColorStateList.valueOf(customColor));
            // android:dialogCornerRadius exists only from API 28, so older versions keep the
            // shape's default corners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TypedValue cornerSize = new TypedValue();
                theme.resolveAttribute(android.R.attr.dialogCornerRadius, cornerSize, true);
                float cornerSizePx = (cornerSize.getDimension(context.getResources().getDisplayMetrics()));
                // A radius that is not a dimension, or is negative, leaves the default shape
                // untouched.
                if (cornerSize.type == TypedValue.TYPE_DIMENSION && cornerSizePx >= 0) {
                    // apply the dialog corner radius to all four corners
                    ShapeAppearanceModel.Builder shapeAppearanceBuilder = materialBackgroundDrawable
                            .getShapeAppearanceModel()
                            .toBuilder();
                    shapeAppearanceBuilder.setTopLeftCornerSize(new AbsoluteCornerSize(cornerSizePx));
                    shapeAppearanceBuilder.setTopRightCornerSize(new AbsoluteCornerSize(cornerSizePx));
                    shapeAppearanceBuilder.setBottomRightCornerSize(new AbsoluteCornerSize(cornerSizePx));
                    shapeAppearanceBuilder.setBottomLeftCornerSize(new AbsoluteCornerSize(cornerSizePx));
                    materialBackgroundDrawable.setShapeAppearanceModel(shapeAppearanceBuilder.build());
                }
            }

            this.background = materialBackgroundDrawable;
        }
    }

    @Override
    public final AlertDialog create() {
        // The decor view exists only after super.create, so its elevation is copied here rather
        // than in the constructor.
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();

        MaterialShapeDrawable background = this.background;

        if (background instanceof MaterialShapeDrawable) {
            // the background takes the elevation of the decor view
            background
                    .setElevation(ViewCompat.getElevation(decorView));
        }

        // The shape is drawn inside the margins, which leaves the margin area transparent around
        // the visible dialog.
        InsetDrawable insetBackground =
                new InsetDrawable(
                        background, this.insets.left, this.insets.top, this.insets.right, this.insets.bottom);

        window.setBackgroundDrawable(insetBackground);

        // The listener gets the same insets, so touches in the transparent margin count as outside
        // the dialog.
        decorView.setOnTouchListener(new InsetDialogOnTouchListener(dialog, insets));

        return dialog;
    }

    /**
     * Only the positive button is set; calling this again replaces its text and listener.
     */
    public final void setButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(textId, listener);
    }

    public final RoundedDialogBuilder setMessage(int messageId) {
        AlertDialog.Builder alertParams = this;
        // The text is loaded through the builder's themed context. The cast holds because
        // AlertDialog.Builder setters return the same builder.
        return (RoundedDialogBuilder) alertParams.setMessage(alertParams.getContext().getText(messageId));
    }
}
