/*
 * Base FrameLayout for pages shown inside HomeActivity. It casts the Context it is built with to
 * HomeActivity once, then routes loading indicators, snackbars, string lookup, UI-thread posting,
 * activity starts and activity-result registration through that activity. Subclasses can call
 * these helpers as if they were the activity. The back-press and lifecycle methods are empty hooks
 * for subclasses to override.
 */
package com.evvalia.tmapp.ui.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvalia.tmapp.ui.activity.HomeActivity;

public class HomeItemView extends FrameLayout {

    /**
     * Set by init in every constructor, so it is non-null once construction ends; every delegating
     * method below relies on it.
     */
    protected HomeActivity mHomeActivity = null;


    public HomeItemView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public HomeItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomeItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HomeItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Precondition: the Context must itself be a HomeActivity instance, otherwise construction
     * fails with ClassCastException.
     */
    private void init(Context context) {
        mHomeActivity = (HomeActivity) context;
    }

    public void showParentLoading() {
        mHomeActivity.showLoading();
    }

    public void hideParentLoading() {
        mHomeActivity.hideLoading();
    }

    public void runOnUiThread(Runnable r) {
        mHomeActivity.runOnUiThread(r);
    }

    public String getString(int resId) {
        return mHomeActivity.getString(resId);
    }

    public void showSnackbar(View anchor, String message) {
        mHomeActivity.showSnackbar(anchor, message);
    }

    public void showTopSnackbar(View anchor, String message) {
        mHomeActivity.showTopSnackbar(anchor, message);
    }
    public void showCenterSnackbar(View anchor, String message) {
        mHomeActivity.showCenterSnackbar(anchor, message);
    }
    public void showBottomSnackbar(View anchor, String message) {
        mHomeActivity.showBottomSnackbar(anchor, message);
    }

    public Activity getActivity() {
        return mHomeActivity;
    }

    public void startActivity(Intent intent) {
        mHomeActivity.startActivity(intent);
    }

    /**
     * Uses the host activity's own ActivityResultRegistry. The ComponentActivity rule applies:
     * register before the activity reaches STARTED, or the registry throws IllegalStateException.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            @NonNull ActivityResultContract<I, O> contract,
            @NonNull ActivityResultCallback<O> callback) {
        return registerForActivityResult(contract, mHomeActivity.getActivityResultRegistry(),
                callback);
    }

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            @NonNull ActivityResultContract<I, O> contract,
            @NonNull ActivityResultRegistry registry,
            @NonNull ActivityResultCallback<O> callback) {
        return mHomeActivity.registerForActivityResult(contract, registry, callback);
    }
    /**
     * Each id is looked up with findViewById in this view's subtree. Ids that are not found are
     * skipped silently, and a null or empty id list does nothing.
     */
    public void setupViewsListener(OnClickListener listener, @IdRes int ... ids) {
        if(ids == null || ids.length == 0) {
            return;
        }
        for(int id : ids) {
            View view = findViewById(id);
            if(view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * Same as the id version but for views already in hand; null entries are skipped.
     */
    public void setupViewsListener(OnClickListener listener, View ... views) {
        if(views == null || views.length == 0) {
            return;
        }
        for(View view : views) {
            if(view != null) {
                view.setOnClickListener(listener);
            }
        }
    }


    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Empty lifecycle hooks, here and in the three methods below; nothing in this class calls
     * them.
     */
    public void onStart() {

    }

    public void onStop() {

    }

    public void onResume() {

    }

    public void onPause() {

    }
}
