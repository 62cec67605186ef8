package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Utility methods for working with {@link Context}-based theming.
 *
 */
public abstract class ThemeUtils {

    public static final int[] APPCOMPAT_ATTRS = {
            com.google.android.material.R.attr.materialThemeOverlay
    };

    public static final int[] THEME_ATTRS = {
            android.R.attr.theme,
            androidx.appcompat.R.attr.theme
    };


    /**
     * Returns the given context unless attrs name a theme resource that the context is not already
     * wrapped with; then a ContextThemeWrapper is returned instead.
     */
    public static Context resolveThemeContext(Context context, AttributeSet attrs,
                                              int defStyleAttr, int defStyleRes) {

        // Check to see if we've had a theme specified in-XML, and attempt to create a ThemeContext
        ContextThemeWrapper wrappedContext = null;
        final TypedArray themeAttrs = context.obtainStyledAttributes(
                attrs, APPCOMPAT_ATTRS, defStyleAttr, defStyleRes);
        // 0 means no theme resource was set, and the context is returned unchanged.
        final int themeResId = themeAttrs.getResourceId(0, 0);
        // Typed arrays are pooled, so each one is recycled as soon as its values are read.
        themeAttrs.recycle();
        if (themeResId != 0) {
            // Check if the context already has the same resId as we'd add, and skip if so
            final boolean alreadyWrapped = context instanceof ContextThemeWrapper
                    && ((ContextThemeWrapper) context).getThemeResId() == themeResId;
            if (!alreadyWrapped) {
                wrappedContext = new ContextThemeWrapper(context, themeResId);

                final TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
                // Index 0 is android:theme; index 1 is read only when index 0 yields 0.
                int androidThemeResId = a.getResourceId(0, 0);
                final int appCompatThemeResId = a.getResourceId(1, 0);
                a.recycle();
                // Fall back to the second theme attribute when 'android:theme' is not set
                if (androidThemeResId == 0) {
                    androidThemeResId = appCompatThemeResId;
                }
                // Re-apply the view's own theme on top of the wrapper's theme
                if (androidThemeResId != 0) {
                    // force is true so the view's own theme values override those already in the
                    // wrapper.
                    wrappedContext.getTheme().applyStyle(androidThemeResId, true);
                }
            }
        }

        if (wrappedContext != null) {
            context = wrappedContext;
        }

        return context;
    }
}
