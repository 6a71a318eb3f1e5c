/*
 * Starts the app in Robolectric the way a launcher would, through the package's launch intent, and
 * prints the resumed activity's title, loaded page, window background and the permissions it asked
 * for. The launch and webView helpers are shared with MainActivityTest.
 */
package com.gardelin.nextgen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: launches the app as a launcher would and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    /** Starts the activity that the manifest's launch intent names, to resumed. */
    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.gardelin.nextgen");
        // The intent is null if the package declares no launcher activity, so getComponent would
        // throw; asSubclass throws ClassCastException if the named component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible, so the returned activity is
        // resumed with its views attached.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WebView webView(Activity activity) {
        // Assumes the web view is the first child of the content frame that setContentView fills;
        // the casts throw if that layout changes.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        // The cast assumes a plain ColorDrawable; toHexString includes the alpha byte, so opaque
        // #020617 prints as ff020617.
        int background = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
        System.out.println("title: " + activity.getTitle()
            + "\npage: " + shadowOf(webView(activity)).getLastLoadedUrl()
            + "\nbackground: #" + Integer.toHexString(background)
            + "\npermissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
