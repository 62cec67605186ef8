/*
 * Builds the signed-in dashboard by binding the activity-scoped StatusViewModel's login, deviceId
 * and contactLink values to helper observers. It wires the logout button to a popup menu and the
 * contact link to a browser launch, and it handles that popup's items itself. The dashboard item
 * opens the web dashboard on the server reported by GetscreenJNI. The logout item asks it to log
 * out unless a restricted login is configured. Native calls are made only while MainActivity
 * reports itself bound.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProvider;

import app.agent.config.ConfigManager;
import app.agent.config.MainActivityHolder;
import app.agent.config.StatusViewModel;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.MainActivity;
import me.getscreen.agent.R;

public class DashboardFragment extends androidx.fragment.app.Fragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Shared with ActionClickListener, which reads contactLink from it on click; it is set in
     * onViewCreated, so it stays null until the view exists.
     */
    public StatusViewModel viewModel;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoped to the activity, so the other fragments get this same instance and see the same
        // status values.
        viewModel = new ViewModelProvider(requireActivity()).get(StatusViewModel.class);
        viewModel.login.observe(getViewLifecycleOwner(), new TextOrVisibilityObserver(view,0));
        View menuBtn = view.findViewById(R.id.menuBtn);
        // Mode 1 makes the listener show the signed menu anchored at menuBtn, or at the clicked
        // view if menuBtn is missing, with this fragment receiving the item clicks.
        LoginOrMenuClickListener menuListener = new LoginOrMenuClickListener(this, menuBtn, 1);
        View logoutBtn = view.findViewById(R.id.logout_btn);
        if (logoutBtn != null) {
            logoutBtn.setOnClickListener(menuListener);
        }
        viewModel.deviceId.observe(getViewLifecycleOwner(), new TextOrVisibilityObserver(view,1));
        TextView contactView = (TextView) view.findViewById(R.id.contact_link);
        contactView.setOnClickListener(new ActionClickListener(0,this));
        viewModel.contactLink.observe(getViewLifecycleOwner(), new DispatchObserver(0,contactView));
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.dashboard) {
            // open the web dashboard on the current server
            MainActivityHolder holder = (MainActivityHolder) getActivity();
            // Ends up null without an activity, empty while the activity is not bound, and
            // otherwise holds the native value; the next step treats null and empty alike.
            String server;
            if (holder != null) {
                MainActivity activity = (MainActivity) holder;
                if (activity.bound) {
                    server = GetscreenJNI.getServer();
                } else {
                    server = "";
                }
            } else {
                server = null;
            }
            String url = server == null || server.length() == 0 ? "console.example" : server;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://" + url + "/dashboard/?utm_source=agent&utm_campaign=dashboard"));
            try {
                startActivity(browserIntent);
            } catch (Exception ex) {
                Context ctx = getContext();
                if (ctx != null) {
                    Toast.makeText(ctx, R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                }
            }
            // Returning true tells the popup the click was consumed.
            return true;
        } else if (itemId == R.id.logout) {
            // With a restricted login the logout item is removed before the menu is shown; this
            // check also ignores the item if it still arrives.
            String login = ConfigManager.getInstance().restrictedLogin;
            if(login == null || login.isEmpty()) {
                MainActivityHolder holder = (MainActivityHolder) getActivity();
                if (holder != null) {
                    MainActivity activity = (MainActivity) holder;
                    if (activity.bound) {
                        GetscreenJNI.logger(1, "MainService", "logout");
                        GetscreenJNI.logout();
                    }
                }
            }
            return true;
        } else {
            // False leaves unknown items to other handlers.
            return false;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.dashboard_fragment, container, false);
    }
}
