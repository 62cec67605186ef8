package app.dialog;

import compat.CompatUtils;

import builder.DialogBuilderBase;

import styleable.StyleableAttrs;

import viewcompat.ViewCompat;

import themecheck.ThemeEnforcer;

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

import alert.AlertDialog;
import alert.AlertParams;

import shape.AbsoluteCornerSize;
import shape.MaterialShapeDrawable;
import shape.ShapeAppearanceBuilder;

import wrapper.ThemeContextWrapper;

import theme.ThemeUtils;

public final class RoundedDialogBuilder extends DialogBuilderBase {
    public final Rect insets;
    public final MaterialShapeDrawable background;

    private static Context wrapContext(FragmentActivity activity) {
        TypedValue resolvedTypedValue = CompatUtils.resolveAttribute(activity, 2130903780);
        int  windowTheme = (resolvedTypedValue == null ? 0 : resolvedTypedValue.data);
        // 2130903086 is the dialog style attribute, 2131886380 the default dialog style
        Context context = ThemeUtils.resolveThemeContext(activity, null,
                2130903086, 2131886380);
        if (windowTheme != 0)
            context = new ThemeContextWrapper(context, windowTheme);
        return context;
    }

    private static int dialogThemeId(FragmentActivity activity) {
        TypedValue resolvedTypedValue = CompatUtils.resolveAttribute(activity, 2130903780);
        return (resolvedTypedValue == null ? 0 : resolvedTypedValue.data);
    }

    public RoundedDialogBuilder(FragmentActivity activity) {
        super(wrapContext(activity), dialogThemeId(activity));

        Context context = ((AlertParams)this.params).context;
        Resources.Theme theme = context.getTheme();

        {
            int defaultMargin = context.getResources().getDimensionPixelSize(
                    2131100232);
            int defaultMarginTop = context.getResources().getDimensionPixelSize(
                    2131100233);
            int defaultMarginEnd = context.getResources().getDimensionPixelSize(
                    2131100231);
            int defaultMarginBottom = context.getResources().getDimensionPixelSize(
                    2131100230);

            int[] attrs = StyleableAttrs.DIALOG_ATTRS;
            ThemeEnforcer.checkTheme(context, null, 2130903086, 2131886380);
            ThemeEnforcer.checkAttributes(context, null, attrs, 2130903086, 2131886380, new int[0]);
            TypedArray a =
                    context.obtainStyledAttributes(
                            null,
                            attrs,
                            2130903086,
                            2131886380);
            int marginStart = a
                            .getDimensionPixelSize(2, defaultMargin);
            int marginTop =
                    a.getDimensionPixelSize(3, defaultMarginTop);
            int marginEnd = a
                            .getDimensionPixelSize(1, defaultMarginEnd);
            int marginBottom =
                    a.getDimensionPixelSize(
                            0, defaultMarginBottom);
            a.recycle();

            boolean rtl =
                    context.getResources().getConfiguration().getLayoutDirection()
                            == View.LAYOUT_DIRECTION_RTL;
            if (rtl) {
                int swap = marginStart;
                marginStart = marginEnd;
                marginEnd = swap;
            }

            insets = new Rect(marginStart, marginTop, marginEnd, marginBottom);
        }

        {
            TypedValue surfaceContainer = CompatUtils.resolveAttributeOrThrow(context, 2130903334,
                    RoundedDialogBuilder.class.getCanonicalName());
            int surfaceContainerColor = (surfaceContainer.resourceId != 0) ?
                    CompatUtils.getColor(context, surfaceContainer.resourceId) : surfaceContainer.data;
            TypedArray a =
                    context.obtainStyledAttributes(
                            null,
                            StyleableAttrs.DIALOG_ATTRS,
                            2130903086,
                            2131886380);
            int customColor = a.getColor(4,
                        surfaceContainerColor);
            a.recycle();
            MaterialShapeDrawable materialBackgroundDrawable =
                    new MaterialShapeDrawable(context, null,
                            2130903086, 2131886380);
            materialBackgroundDrawable.initElevationOverlay(context);
            materialBackgroundDrawable.setFillColor(ColorStateList.valueOf(customColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TypedValue cornerSize = new TypedValue();
                theme.resolveAttribute(android.R.attr.dialogCornerRadius, cornerSize, true);
                float cornerSizePx = (cornerSize.getDimension(context.getResources().getDisplayMetrics()));
                if (cornerSize.type == TypedValue.TYPE_DIMENSION && cornerSizePx >= 0) {
                    // apply the dialog corner radius to all four corners
                    ShapeAppearanceBuilder shapeAppearanceBuilder = materialBackgroundDrawable
                            .drawableState
                            .shapeAppearanceModel
                            .toBuilder();
                    shapeAppearanceBuilder.topLeftCornerSize = new AbsoluteCornerSize(cornerSizePx);
                    shapeAppearanceBuilder.topRightCornerSize = new AbsoluteCornerSize(cornerSizePx);
                    shapeAppearanceBuilder.bottomRightCornerSize = new AbsoluteCornerSize(cornerSizePx);
                    shapeAppearanceBuilder.bottomLeftCornerSize = new AbsoluteCornerSize(cornerSizePx);
                    materialBackgroundDrawable.setShapeAppearanceModel(shapeAppearanceBuilder.build());
                }
            }

            this.background = materialBackgroundDrawable;
        }
    }

    @Override
    public final AlertDialog create() {
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();

        MaterialShapeDrawable background = this.background;

        if (background instanceof MaterialShapeDrawable) {
            // the background takes the elevation of the decor view
            ((MaterialShapeDrawable) background)
                    .setElevation(ViewCompat.getElevation(decorView));
        }

        InsetDrawable insetBackground =
                new InsetDrawable(
                        background, this.insets.left, this.insets.top, this.insets.right, this.insets.bottom);

        window.setBackgroundDrawable(insetBackground);

        final Rect finalRect = insets;
        decorView.setOnTouchListener(new InsetTouchListener(dialog, finalRect));

        return dialog;
    }

    public final void setButton(int n, DialogInterface.OnClickListener listener) {
        AlertParams alertParams = (AlertParams) params;
        alertParams.buttonText = alertParams.context.getText(n);
        alertParams.buttonListener = listener;
    }

    public final void setMessage(int n) {
        AlertParams alertParams = (AlertParams) this.params;
        alertParams.message = alertParams.context.getText(n);
    }
}
