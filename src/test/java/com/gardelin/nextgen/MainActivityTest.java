/*
 * Checks how MainActivity behaves under Robolectric: the dark styling, the permission request at
 * launch, how its WebChromeClient answers page permission requests, fullscreen video handling and
 * back navigation. Each test grants a chosen set of permissions, launches a fresh activity through
 * LaunchApp.launch, then calls the web view's chrome client directly with test views, callbacks
 * and permission requests. Callback and Request record what the activity did with them so the
 * assertions can read it back.
 */
package com.gardelin.nextgen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The expected background of the web view and of every ancestor; parseColor yields the opaque
     * value 0xFF020617.
     */
    private static final int DARK = Color.parseColor("#020617");
    /**
     * Order matters: assertArrayEquals compares the launch request element by element, so the
     * activity must ask in this order.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA
    };

    private static MainActivity launch(String... held) throws Exception {
        // Grants happen before launch so the activity's startup permission check sees them; with
        // no arguments nothing is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(held);
        return (MainActivity) LaunchApp.launch();
    }

    private static WebChromeClient chrome(MainActivity activity) {
        return shadowOf(LaunchApp.webView(activity)).getWebChromeClient();
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Idles the main looper first so pending inset changes are applied; true only when every
     * system bar type is requested visible, not just some.
     */
    private static boolean barsShown(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        int bars = WindowInsets.Type.systemBars();
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == bars;
    }

    private static Callback showVideo(MainActivity activity, View video) {
        Callback callback = new Callback();
        chrome(activity).onShowCustomView(video, callback);
        return callback;
    }

    /** Counts the calls of a custom view's callback. */
    static class Callback implements WebChromeClient.CustomViewCallback {
        int hidden;

        @Override public void onCustomViewHidden() { hidden++; }
    }

    /** The page's request for the camera, recording the answer. */
    static class Request extends PermissionRequest {
        /**
         * getResources returns this same array, so assertSame can prove grant was passed exactly
         * what the page asked for.
         */
        final String[] resources = {RESOURCE_VIDEO_CAPTURE};
        String[] granted;
        boolean denied;

        @Override public Uri getOrigin() { return Uri.EMPTY; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void launchShowsTheDarkWebViewWithoutActionBar() throws Exception {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
        assertNull(activity.getActionBar());
        assertEquals(DARK, shadowOf(LaunchApp.webView(activity)).getBackgroundColor());
        // Every ancestor up to and with the decor view.
        for (ViewParent p = LaunchApp.webView(activity).getParent(); p instanceof View; p = p.getParent()) {
            assertEquals(DARK, color((View) p));
        }
    }

    @Test
    public void launchAsksForMissingPermissionsOnly() throws Exception {
        PermissionsRequest asked = shadowOf(launch()).getLastRequestedPermission();
        // Pins the request code the activity passes when asking at launch.
        assertEquals(1201, asked.requestCode);
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        // With all three held, no request is made and getLastRequestedPermission returns null.
        assertNull(shadowOf(launch(PERMISSIONS)).getLastRequestedPermission());
    }

    @Test
    public void pageRequestIsGrantedOnlyWhenAllPermissionsAreHeld() throws Exception {
        // Only CAMERA is held, so the page's request must be denied even though it asks only for
        // video capture.
        MainActivity activity = launch(Manifest.permission.CAMERA);
        PermissionsRequest atLaunch = shadowOf(activity).getLastRequestedPermission();
        Request request = new Request();
        chrome(activity).onPermissionRequest(request);
        assertTrue(request.denied);
        // A different PermissionsRequest object shows the denial also triggered a fresh runtime
        // permission request.
        assertNotSame(atLaunch, shadowOf(activity).getLastRequestedPermission());

        // Granting after launch, without relaunching, shows the check runs at request time rather
        // than once at startup.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        request = new Request();
        chrome(activity).onPermissionRequest(request);
        assertSame(request.resources, request.granted);
        assertFalse(request.denied);
    }

    @Test
    public void pageFullscreenVideoFillsABlackContainerInLandscape() throws Exception {
        MainActivity activity = launch(PERMISSIONS);
        View video = new View(activity);
        Callback first = showVideo(activity, video);
        // The video is wrapped in a container that hangs directly off the decor view rather than
        // being added there itself.
        ViewGroup container = (ViewGroup) video.getParent();
        assertSame(activity.getWindow().getDecorView(), container.getParent());
        assertEquals(Color.BLACK, color(container));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(barsShown(activity));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.getWindow().getInsetsController().getSystemBarsBehavior());

        // A second show while one is showing: the new callback is told hidden at once, and the
        // first video stays shown in the same container.
        assertEquals(1, showVideo(activity, new View(activity)).hidden);
        assertEquals(0, first.hidden);
        assertSame(container, video.getParent());
    }

    @Test
    public void pageLeavingFullscreenRestoresTheScreen() throws Exception {
        MainActivity activity = launch(PERMISSIONS);
        View video = new View(activity);
        Callback callback = showVideo(activity, video);
        ViewGroup container = (ViewGroup) video.getParent();
        chrome(activity).onHideCustomView();
        // The second hide does nothing, so the callback is counted once, not twice.
        chrome(activity).onHideCustomView();
        assertNull(container.getParent());
        assertEquals(1, callback.hidden);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(barsShown(activity));
    }

    @Test
    public void backClosesFullscreenVideoElseLeaves() throws Exception {
        MainActivity activity = launch(PERMISSIONS);
        Callback callback = showVideo(activity, new View(activity));
        // The first back press leaves fullscreen through the callback and keeps the activity; the
        // second, with nothing shown, finishes it.
        activity.onBackPressed();
        assertEquals(1, callback.hidden);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
