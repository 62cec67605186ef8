/*
 * On a long click, gathers the readable .log files from the directory the native logger reports
 * and offers them to a share chooser as content URIs. The files are exposed through a FileProvider
 * authority, and the intent grants read permission to the receiving app. A toast tells the user
 * when nothing could be shared. The method returns false on every path, so the long click is never
 * marked as consumed.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.agent.config.AgentUtils;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.R;
import me.getscreen.agent.ui.SettingsFragment;

/**
 * Share log files
 */
public final class LogSharingClickListener implements View.OnLongClickListener {

    public final SettingsFragment fragment;

    public LogSharingClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        Context context = fragment.getActivity();
        String loggerPath = GetscreenJNI.getLoggerPath();
        SimpleDateFormat dateFormat = AgentUtils.dateFormat;
        // Nothing happens, not even a toast, when the fragment is detached or the logger path is
        // null or empty.
        if (context != null && loggerPath != null && loggerPath.length() > 0) {
            try {
                File folder = new File(loggerPath);
                // listFiles returns null when the path is not a readable directory, and that case
                // falls through to the no-logs toast.
                File[] files = folder.listFiles();
                if (files != null) {
                    ArrayList<Uri> attachments = new ArrayList<>();
                    for (File file : files) {
                        if (file.canRead() && file.getName().endsWith(".log")) {
                            Uri uri = FileProvider.getUriForFile(context, "me.getscreen.agent.provider", file);
                            attachments.add(uri);
                        }
                    }
                    if (attachments.size() > 0) {
                        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("text/plain");
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_logs)));
                        return false;
                    }
                }
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.share_logs_error), Toast.LENGTH_SHORT).show();
            }
            // Reached when no file qualified, when the folder could not be listed, or after an
            // exception was caught.
            Toast.makeText(context, context.getString(R.string.share_logs_none), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

}
