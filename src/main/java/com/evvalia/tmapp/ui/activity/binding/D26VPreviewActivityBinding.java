/*
 * Inflates the video preview screen, binds its title bar, settings icon, preview area with texture
 * view and play and full-screen buttons, door and mute controls and a loading indicator, and sets
 * the layout as content. setPortrait and setLandscape switch between two arrangements by editing
 * the preview area's constraint params in place, toggling the title bar and controls, and calling
 * BaseActivity's navigation bar and full-screen helpers. Each sets all five params the other
 * changes, so either can follow the other.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.graphics.Color;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.activity.BaseActivity;
import com.evvalia.tmapp.ui.view.LoadingView;
import com.evvalia.utils.UITools;

public class D26VPreviewActivityBinding extends ViewBinding {
    public ConstraintLayout layout = null;
    public ConstraintLayout titleLayout = null;
    public ConstraintLayout backLayout = null;
    public ImageFilterView settingsImageView = null;
    public ConstraintLayout previewLayout = null;
    public TextureView textureView = null;
    public Button playButton = null;
    public Button fullButton = null;
    public ImageFilterView openDoorView = null;
    public TextView openDoorTextView = null;
    public ImageFilterView muteView = null;
    public TextView muteTextView = null;
    public LoadingView loadingView = null;

    public D26VPreviewActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_d26v_preview, null);
        layout = findViewById(R.id.layout);
        titleLayout = findViewById(R.id.title_layout);
        backLayout = findViewById(R.id.back_layout);
        settingsImageView = findViewById(R.id.settings_imageview);
        previewLayout = findViewById(R.id.preview_layout);
        textureView = findViewById(R.id.preview_textureview);
        playButton = findViewById(R.id.play_button);
        fullButton = findViewById(R.id.full_button);
        openDoorView = findViewById(R.id.open_door_button);
        openDoorTextView = findViewById(R.id.open_door_textview);
        muteView = findViewById(R.id.mute_button);
        muteTextView = findViewById(R.id.mute_textview);
        loadingView = findViewById(R.id.loading_view);
        activity.setContentView(root);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Portrait: themed background, white navigation bar, visible title, a 16:9 preview below the
     * title with a 20 dp gap, door and mute controls shown, and full screen left.
     */
    public void setPortrait(BaseActivity activity) {
        layout.setBackgroundColor(ActivityCompat.getColor(activity, R.color.background_color));
        activity.setNavigationBarWhite();

        titleLayout.setVisibility(View.VISIBLE);

        // The cast holds only while the preview area sits directly in a ConstraintLayout. The
        // existing params object is edited and then passed back through setLayoutParams, which
        // requests a new layout pass.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)previewLayout.getLayoutParams();
        layoutParams.topToBottom = titleLayout.getId();
        // Clears the parent top and bottom anchors that setLandscape sets, so the area hangs only
        // from the title bar.
        layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.dimensionRatio = "16:9";
        layoutParams.topMargin = UITools.dp2px(activity, 20.0f);
        previewLayout.setLayoutParams(layoutParams);

        openDoorView.setVisibility(View.VISIBLE);
        openDoorTextView.setVisibility(View.VISIBLE);

        muteView.setVisibility(View.VISIBLE);
        muteTextView.setVisibility(View.VISIBLE);

        activity.unfullScreen();
    }

    /**
     * Landscape: black background and navigation bar, no title, preview pinned to parent top and
     * bottom with no ratio or margin, door and mute controls gone, full screen.
     */
    public void setLandscape(BaseActivity activity) {
        layout.setBackgroundColor(Color.BLACK);
        activity.setNavigationBarBlack();
        titleLayout.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)previewLayout.getLayoutParams();
        // Undoes setPortrait's anchor under the title bar, which is GONE in this arrangement.
        layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.dimensionRatio = "";
        layoutParams.topMargin = 0;
        previewLayout.setLayoutParams(layoutParams);

        openDoorView.setVisibility(View.GONE);
        openDoorTextView.setVisibility(View.GONE);

        muteView.setVisibility(View.GONE);
        muteTextView.setVisibility(View.GONE);

        activity.fullScreen();
    }
}
