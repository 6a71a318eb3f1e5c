/*
 * Runs a Capacitor bridge activity that paints the window and the web view's ancestors one dark
 * color, asks for microphone, audio-settings and camera permissions at startup, and installs a
 * chrome client for the web view. The client grants a page's media request only when all three
 * permissions are held, and shows HTML fullscreen content in a black overlay on the decor view.
 * The three gardelin fields are set together on show and cleared on hide, and back press closes
 * that overlay before normal back handling.
 */
package com.gardelin.nextgen;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
    private static final int PERMISSION_REQUEST_CODE = 1201;
    /**
     * Checked as a group: one missing permission makes the whole set count as not granted.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.CAMERA
    };

    /**
     * Non-null only while fullscreen content is shown; show, hide and back press all use it as the
     * fullscreen flag.
     */
    private View gardelinCustomView;
    private WebChromeClient.CustomViewCallback gardelinCustomViewCallback;
    private FrameLayout gardelinFullscreenContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDarkBackground();
        requestNeededPermissions();

        if (bridge != null && bridge.getWebView() != null) {
            // Subclassing BridgeWebChromeClient keeps its other behavior and overrides only these
            // three callbacks.
            bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    gardelinShowCustomView(view, callback);
                }

                @Override
                public void onHideCustomView() {
                    gardelinHideCustomView();
                }

                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // If any permission is missing, the page's request is denied at once while the
                    // system prompt appears, so the page must ask again after the user grants it;
                    // when all are held, every resource the page asked for is granted.
                    runOnUiThread(() -> {
                        if (hasAllPermissions()) request.grant(request.getResources());
                        else {
                            requestNeededPermissions();
                            request.deny();
                        }
                    });
                }
            });
        }
    }

    /**
     * Stops at the first permission not granted, e.g. camera granted but RECORD_AUDIO denied
     * returns false.
     */
    private boolean hasAllPermissions() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestNeededPermissions() {
        // Skips the system dialog when everything is already granted.
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    private void applyDarkBackground() {
        int dark = Color.parseColor("#020617");
        getWindow().setBackgroundDrawable(new ColorDrawable(dark));
        getWindow().getDecorView().setBackgroundColor(dark);
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().setBackgroundColor(dark);
            // Paint every ancestor of the web view up to the decor view.
            ViewParent p = bridge.getWebView().getParent();
            // Stops at the decor view, which was painted above, or at the first parent that is not
            // a View.
            while (p instanceof View && p != getWindow().getDecorView()) {
                ((View) p).setBackgroundColor(dark);
                p = p.getParent();
            }
        }
    }

    private void gardelinShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time; a second one is dismissed through its own callback and
        // the current one stays.
        if (gardelinCustomView != null) { callback.onCustomViewHidden(); return; }
        gardelinCustomView = view;
        gardelinCustomViewCallback = callback;
        gardelinFullscreenContainer = new FrameLayout(this);
        gardelinFullscreenContainer.setBackgroundColor(Color.BLACK);
        // The overlay is added on top of the decor view's children, so the web view stays
        // underneath untouched.
        gardelinFullscreenContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) getWindow().getDecorView()).addView(gardelinFullscreenContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hiding restores UNSPECIFIED, not whatever orientation was requested before.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Bars are hidden, but a swipe shows them briefly.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void gardelinHideCustomView() {
        if (gardelinCustomView == null) return;
        ((FrameLayout) getWindow().getDecorView()).removeView(gardelinFullscreenContainer);
        // Fields are cleared before the callback runs, so a nested call to hide from inside the
        // callback returns at the null check.
        gardelinFullscreenContainer = null; gardelinCustomView = null;
        if (gardelinCustomViewCallback != null) { WebChromeClient.CustomViewCallback cb = gardelinCustomViewCallback; gardelinCustomViewCallback = null; cb.onCustomViewHidden(); }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).show(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen instead of leaving the activity.
        if (gardelinCustomView != null) { gardelinHideCustomView(); return; }
        super.onBackPressed();
    }
}
