/*
 * Shared base for the app's screens: a main-looper handler that holds its screen weakly and passes
 * each message to the overridable handleMessage, a volatile resumed flag set in onResume and
 * cleared in onPause, click wiring for many views at once, system-bar styling gated by API level,
 * and short snackbars placed at the top, center or bottom. Subclasses create a BaseHandler with
 * themselves and override handleMessage to react to delayed messages. The bar-style and
 * full-screen helpers change the decor view's visibility bits by read-modify-write, so each keeps
 * the bits the others set.
 */
package com.evvalia.tmapp.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

/**
 * Base of every screen: a handler that forwards to handleMessage, the resumed state, system bar
 * styling and snackbars.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Holds the activity weakly, so delayed messages do not keep a finished screen alive.
     */
    public static class BaseHandler extends Handler {
        /**
         * Weak so a queued message does not pin the screen; once it is collected, get returns null
         * and the message is dropped.
         */
        private final WeakReference<BaseActivity> mActivity;

        public BaseHandler(BaseActivity activity) {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // posts to the handler.
            super(Looper.getMainLooper());
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * True between onResume and onPause; read from other threads.
     */
    private volatile boolean mOnResume = false;

    /**
     * Empty by default; subclasses override it to receive their BaseHandler's messages, which
     * arrive on the main thread.
     */
    public void handleMessage(Message msg) {
    }

    public Activity getActivity() {
        return this;
    }

    public boolean isOnResume() {
        return mOnResume;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, so a subclass that calls super first already reads true for
        // the rest of its onResume.
        mOnResume = true;
    }

    @Override
    protected void onPause() {
        // Cleared before the framework pause runs, so isOnResume reads false for the whole pause.
        mOnResume = false;
        super.onPause();
    }

    public void setupViewsListener(View.OnClickListener listener, View ... views) {
        // A null or empty array does nothing; null entries inside it are skipped, and every view
        // gets the same listener.
        if (views == null || views.length == 0) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    ///// system bars /////
    public void setStatusBarTransparent() {
        // From Lollipop the window paints the status bar itself, transparent, with content laid
        // out beneath it; KitKat only has the translucent flag; older versions are left as they
        // are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // This replaces all visibility bits rather than adding to them, so any bits set
            // earlier by the other helpers are lost.
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // setStatusBarColor only takes effect while the window draws system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void setNavigationBarWhite() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.WHITE);
        }
    }

    public void setNavigationBarBlack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    /**
     * true sets LIGHT_STATUS_BAR, which gives dark icons for a light bar; below API 23 the call
     * does nothing.
     */
    public void setStatusBarTextStyleDark(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, dark);
        }
    }

    /**
     * Same as the status bar version, but the light navigation bar flag needs API 26.
     */
    public void setNavigationBarKeyStyleDark(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, dark);
        }
    }

    /**
     * Hides the status and navigation bars until unfullScreen.
     */
    public void fullScreen() {
        // With IMMERSIVE_STICKY a swipe shows the bars briefly, after which they hide again by
        // themselves.
        setSystemUiFlag(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
    }

    public void unfullScreen() {
        // Clears exactly the three bits fullScreen sets and leaves all others.
        setSystemUiFlag(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, false);
    }

    private void setSystemUiFlag(int flag, boolean on) {
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Example: flags 0b0101 with flag 0b0010 on gives 0b0111; turned off, 0b0111 & ~0b0010
        // gives 0b0101.
        decorView.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    ///// snackbar /////
    public void showSnackbar(View anchor, String message) {
        Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT).show();
    }

    public void showTopSnackbar(View anchor, String message) {
        showSnackbar(anchor, message, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    public void showCenterSnackbar(View anchor, String message) {
        showSnackbar(anchor, message, Gravity.CENTER);
    }

    public void showBottomSnackbar(View anchor, String message) {
        showSnackbar(anchor, message, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private void showSnackbar(View anchor, String message, int gravity) {
        Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        // Gravity is applied only when the snackbar view has FrameLayout params; otherwise it
        // shows at Snackbar's default place.
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.gravity = gravity;
            // Setting the params back makes the view lay out again with the new gravity.
            view.setLayoutParams(layoutParams);
        }
        snackbar.show();
    }
}
