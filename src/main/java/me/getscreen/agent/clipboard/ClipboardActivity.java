package me.getscreen.agent.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.task.TaskRunnable;
import me.getscreen.agent.GetscreenJNI;

/**
 * Opened when the engine needs the clipboard while the app is in the background: only a focused
 * app may read it. Once focused it hands the text to the engine and closes (TaskRunnable 6).
 */
public class ClipboardActivity extends Activity {
    private boolean done;

    public static String readClipboard(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = manager != null ? manager.getPrimaryClip() : null;
        if (clip == null || clip.getItemCount() == 0) return "";
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text != null ? text.toString() : "";
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !done) {
            done = true;
            GetscreenJNI.setClipboard(readClipboard(this));
            new Handler(Looper.getMainLooper()).post(new TaskRunnable(6, this));
        }
    }
}
