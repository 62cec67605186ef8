package menu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import me.getscreen.agent.R;

/**
 * Owns at most one MenuPopup for the menu, built lazily. Gravity, callback, icon and anchor
 * settings reach the popup only when getPopup builds it, so later changes need a new popup.
 */
public class MenuPopupHelper {

    public final Context context;

    public final MenuBuilder menu;

    public final int popupStyleAttr;

    public final boolean overlapAnchor;
    public View anchorView;
    public MenuPopup popup;
    public PopupWindow.OnDismissListener dismissListener;

    /**
     * 8388611 is Gravity.START (0x800003), so by default the popup aligns to the anchor's start
     * edge.
     */
    public int gravity = 8388611;

    public final PopupDismissListener forwardingListener =
            new PopupDismissListener(0, this);
    public MenuPresenterCallback callback;
    public boolean forceShowIcon;

    /**
     * Creates a MenuPopupHelper.
     *
     * @param context       Context used for contained popup views.
     * @param menu          Menu that will be shown by this popup
     * @param anchorView    Popup menu will be anchored to this view.
     */
    public MenuPopupHelper(
            int popupStyleAttr,
            Context context,
            View anchorView,
            MenuBuilder menu,
            boolean overlapAnchor) {
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
        this.overlapAnchor = overlapAnchor;
        this.popupStyleAttr = popupStyleAttr;
    }

    public final MenuPopup getPopup() {
        if (popup == null) {
            Context context = this.context;
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            // The shorter real screen side is used so rotation does not change the choice; a
            // 1080x2340 display compares 1080.
            int smallestWidth = Math.min(point.x, point.y);
            MenuPopup overflowPopup;

            // Screens that are wide enough get the cascading popup.
            if (smallestWidth >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width)) {
                overflowPopup =
                        new CascadingMenuPopup(
                                context,
                                anchorView,
                                popupStyleAttr,
                                overlapAnchor);
            } else {
                overflowPopup = new StandardMenuPopup(popupStyleAttr, context, anchorView, menu,overlapAnchor);
            }

            // Apply the current configuration to the popup.
            overflowPopup.addMenu(menu);
            overflowPopup.setOnDismissListener(forwardingListener);
            overflowPopup.setAnchorView(anchorView);
            overflowPopup.setCallback(callback);
            overflowPopup.setForceShowIcon(forceShowIcon);
            overflowPopup.setGravity(gravity);

            popup = overflowPopup;
        }

        return popup;
    }

    public final boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Closes the showing popup, drops it and notifies the dismiss listener.
     */
    public void dismiss() {
        if (isShowing()) {
            popup.dismiss();
        }
        // The cached reference is cleared, so the next getPopup builds a new popup with the
        // current settings.
        popup = null;

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public final void showPopup(
            int xOffset, int yOffset, boolean useOffsets, boolean showTitle) {
        int xOffset2 = xOffset;
        MenuPopup popup = getPopup();

        popup.setShowTitle(showTitle);

        if (useOffsets) {
            // Horizontal gravity expects the view's right edge, so compute the actual
            // offset from the view's edge instead of the left edge.
            final int hgrav =
                    Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection())
                            & Gravity.HORIZONTAL_GRAVITY_MASK;
            // With right gravity the offset is measured from the right edge: xOffset 100 on a
            // 300px anchor becomes -200.
            if (hgrav == Gravity.RIGHT) {
                xOffset2 -= anchorView.getWidth();
            }

            popup.setHorizontalOffset(xOffset2);
            popup.setVerticalOffset(yOffset);

            final float scale = context.getResources().getDisplayMetrics().density;
            // A 48dp square centred on the offset point; at density 2.0 halfSize is 48, giving a
            // 96px box.
            final int halfSize = (int) (48 * scale / 2);
            popup.epicenterBounds = new Rect(xOffset2 - halfSize, yOffset - halfSize,
                    xOffset2 + halfSize, yOffset + halfSize);
        }

        popup.show();
    }
}
