/*
 * Contract for objects that present a MenuBuilder: they are set up for a menu, refresh its view,
 * handle submenu selection, expansion and closing, and save and restore their state.
 */
package menu;

import android.content.Context;
import android.os.Parcelable;

public interface MenuPresenter {
    int getId();

    void initForMenu(Context context, MenuBuilder menu);

    boolean flagActionItems();

    Parcelable onSaveInstanceState();

    void updateMenuView(boolean cleared);

    boolean expandItemActionView(MenuItemImpl item);

    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    void setCallback(MenuPresenterCallback cb);

    boolean onSubMenuSelected(SubMenuBuilder subMenu);

    boolean collapseItemActionView(MenuItemImpl item);

    void onRestoreInstanceState(Parcelable state);
}
