/*
 * One JUnit method drives the harness. It starts the app and settles, then switches to each of
 * four tabs and settles again so engine events land. It passes the navigation host and the footer
 * to print, which walks the view tree depth first, and the decor view to png. Both helpers only
 * write to stdout and target/tabs, and png never fails the run.
 */
package me.getscreen.agent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): launches the app under Robolectric,
 * runs it until the engine has registered, then shows each bottom-navigation tab in turn and
 * prints the texts and states of the views it shows, with a PNG of each tab in target/tabs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        TestApp app = TestApp.start();
        // Lets the event timer deliver what registration queued before the first tab is read.
        app.settle();
        int[] tabs = {R.id.navigation_main, R.id.navigation_login, R.id.navigation_sessions, R.id.navigation_settings};
        for (int tab : tabs) {
            app.tab(tab);
            app.settle();
            String name = app.activity.getResources().getResourceEntryName(tab);
            System.out.println("== tab " + name + " (engine status " + GetscreenJNI.getStatus() + ")");
            print(app.view(R.id.nav_host_fragment), "  ");
            print(app.view(R.id.footer), "  ");
            png(app.activity.getWindow().getDecorView(), name);
        }
        app.stop();
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped together with its children, so hidden and gone subtrees
        // never print.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids without a resource entry name throw. The catch then leaves the line without an
            // id.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) { }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // A checked CheckBox with id start_on_boot prints as CheckBox #start_on_boot, then its
        // quoted text, then [checked], because a CheckBox is also a TextView.
        if (view instanceof Checkable) line.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) line.append(" (image)");
        if (!view.isEnabled()) line.append(" (disabled)");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each child level adds two spaces of indent.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static void png(View root, String name) {
        try {
            // Needs the native graphics mode set on the class. A zero width or height makes
            // createBitmap throw, and the catch below turns that into a printed note.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/tabs");
            dir.mkdirs();
            File file = new File(dir, name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality value is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  -> " + file);
        } catch (Throwable e) {
            System.out.println("  (no PNG here: " + e + ")");
        }
    }
}
