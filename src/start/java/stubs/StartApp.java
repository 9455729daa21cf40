/*
 * README's start: runs the app under Robolectric from its application class and launcher
 * activity against the stand-in servers with the sample data, picks the first conference in the
 * selector as a user would, waits for the first download, writes target/dashboard.png and prints
 * what the dashboard shows.
 */
package stubs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets the decor view draw real pixels into the bitmap; the qualifiers fix a
 * 360x700 dp phone screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h700dp")
public class StartApp {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @Test
    public void start() throws Exception {
        // Granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // setup takes the activity through create, start and resume and makes its window visible.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        AlertDialog selector = null;
        // Takes the last shown AlertDialog that has a list view. If there is none, selector stays
        // null and the shadowOf call below fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                selector = (AlertDialog) dialog;
            }
        }
        System.out.println("Conference selector: " + shadowOf(selector).getTitle());
        // Clicks the first list item as a tap would, which runs the dialog's item listener.
        shadowOf(selector).clickOnItem(0);
        System.out.println("Chose " + new AppPreferences(dashboard).getConferenceSelected()
                + ", conference filter " + new AppPreferences(dashboard).getConferenceFilter());

        AppPreferences prefs = new AppPreferences(dashboard);
        // Polls for up to 30 seconds. Each pass runs the due main-looper work, then sleeps so
        // download threads can progress. The loop needs both the finished flag and a version above
        // 0. A timeout isn't reported; the run simply continues.
        long end = System.currentTimeMillis() + 30000;
        while (!(prefs.isDownloadFinished() && prefs.getVersion() > 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last pause and idle let work posted after the flags change reach the views before they
        // are drawn.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = dashboard.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, so the PNG covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Downloaded version " + prefs.getVersion() + "; the dashboard shows:");
        print(dashboard.findViewById(android.R.id.content));
        System.out.println("Wrote target/dashboard.png");
    }

    /**
     * Prints the visible tree depth-first: each non-empty TextView on its own line, with newlines
     * shown as " | "; the children of groups in order; and other leaf views by simple class name.
     * An empty TextView is not a ViewGroup, so it prints as "[TextView]". Hidden views and their
     * whole subtrees are skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " | "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else {
            System.out.println("  [" + view.getClass().getSimpleName() + "]");
        }
    }
}
