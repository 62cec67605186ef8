/*
 * Shows the signed-in screen and fills its views from LiveData in the activity-scoped
 * StatusViewModel: the login email, an optional device ID block and an optional contact link
 * button. The device ID block and the contact button are hidden when their value is an empty
 * string. Tapping the email block opens a popup menu, and onMenuItemClick in this fragment handles
 * its items by opening a dashboard page in a browser or asking the host activity to log out.
 * ConfigManager's isHasLogin flag decides both whether the logout item appears and whether logout
 * runs.
 */
package me.getscreen.agent.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.agent.config.ConfigManager;
import app.agent.config.StatusViewModel;
import app.agent.config.MainActivityHolder;
import me.getscreen.agent.R;

public class LoginSignedFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    private StatusViewModel mModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_signed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mModel = new ViewModelProvider(requireActivity()).get(StatusViewModel.class);
        // Looks the TextView up again on each emission instead of keeping a reference, and stops
        // with the view lifecycle.
        mModel.login.observe(getViewLifecycleOwner(), (login) -> {
            TextView email = view.findViewById(R.id.text_email);
            if (email != null) {
                email.setText((String) login);
            }
        });
        View imageView = view.findViewById(R.id.menu_image);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchors the popup to the menu image when the layout has one, otherwise to the
                // view that was tapped.
                PopupMenu popup = new PopupMenu(getContext(), imageView != null ? imageView : v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.signed_menu, popup.getMenu());
                ConfigManager config = ConfigManager.getInstance();
                // When isHasLogin is true the logout entry is removed, so only the remaining items
                // are offered.
                if (config.isHasLogin()) {
                    popup.getMenu().removeItem(R.id.logout);
                }
                // The fragment itself is the listener, so menu clicks are routed to
                // onMenuItemClick below.
                popup.setOnMenuItemClickListener(LoginSignedFragment.this);
                popup.show();
            }
        };

        View emailBlock = view.findViewById(R.id.email_block);
        if (emailBlock != null) {
            emailBlock.setOnClickListener(l);
        }

        mModel.deviceId.observe(getViewLifecycleOwner(), (deviceID) -> {
            View deviceIDBlock = view.findViewById(R.id.device_id_block);
            TextView deviceIDText = view.findViewById(R.id.device_id_text);
            if (deviceIDBlock != null && deviceIDText != null) {
                // An empty ID clears the text and sets the block to GONE so that it takes no
                // space; any other value is shown and the block made visible.
                if (deviceID.equals("")) {
                    deviceIDText.setText("");
                    deviceIDBlock.setVisibility(View.GONE);
                } else {
                    deviceIDText.setText((String) deviceID);
                    deviceIDBlock.setVisibility(View.VISIBLE);
                }
            }
        });

        TextView contactLinkButton = view.findViewById(R.id.contact_link_button);
        contactLinkButton.setOnClickListener(button -> {
            // Reads the value current at click time rather than one saved by the observer, so the
            // most recent link is opened.
            String contactLink = (String) mModel.contactLink.getValue();
            // An empty link makes the click do nothing; the observer below also hides the button
            // in that case.
            if (!contactLink.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contactLink)));
            }
        });
        mModel.contactLink.observe(getViewLifecycleOwner(), (contactLink) -> {
            if (contactLinkButton != null) {
                if (contactLink.equals("")) {
                    contactLinkButton.setVisibility(View.GONE);
                } else {
                    contactLinkButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns true for the dashboard and logout items so the menu treats the click as consumed,
     * and false for any other item id.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.dashboard) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://agent-vendor.example/dashboard/?utm_source=agent&utm_campaign=dashboard"));
            startActivity(i);
            return true;
        }
        if (item.getItemId() == R.id.logout) {
            // Repeats the isHasLogin check used when the menu is built, so logout runs only while
            // the flag is false; the item counts as handled either way.
            if (!ConfigManager.getInstance().isHasLogin()) {
                MainActivityHolder activity = (MainActivityHolder) getActivity();
                if (activity != null) {
                    activity.logout();
                }
            }
            return true;
        }
        return false;
    }
}
