/*
 * Shows one playlist as a card: its enabled switch, name, media list, play-mode icon and a seek
 * bar with an elapsed/total time label. Each user action is passed to an ItemClickListener
 * together with the bound playlist. setPlaylist must be called before the controls are used,
 * because the listeners and the timer read the playlist field without a null check. While the
 * playlist is started and enabled, a weakly held Handler ticks every 500 ms. Each tick estimates
 * the playing position from wall-clock time since the last sample and writes it back into the
 * playlist.
 */
package com.evvalia.tmapp.ui.activity.paproview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProMedia;
import com.evvalia.tmapp.data.papro.PAProPlaylist;
import com.evvalia.tmapp.ui.adapter.PAProMediaAdapter;
import com.evvalia.tmapp.ui.view.RDRecyclerView;
import com.evvalia.tmapp.ui.view.RDSwitch;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PAProPlaylistView extends FrameLayout {
    /**
     * The only message code the handler acts on; it drives the repeating position refresh.
     */
    private final static int MSG_UPDATE_DURATION = 0;

    public RDSwitch enableSwitch = null;
    public TextView nameTextView = null;
    public RDRecyclerView recyclerView = null;
    public PAProMediaAdapter adapter = null;
    public ImageView startImageView = null;
    public ImageView stopImageView = null;
    public ImageView prevImageView = null;
    public ImageView nextImageView = null;
    public ImageView modeImageView = null;
    public SeekBar durationSeekBar = null;
    public TextView durationTextView = null;

    /**
     * Set by setPlaylist. Media-item clicks and seek-bar releases are forwarded only while this is
     * true.
     */
    public boolean started = false;
    public PAProPlaylist playlist = null;

    /**
     * True while the user drags the seek bar, so timer ticks do not overwrite the dragged position
     * or its label.
     */
    private boolean mDurationSeekBarPressed = false;
    /**
     * Wall-clock milliseconds of the last position sample. It starts from playlist.readTime and
     * advances on every tick. A value of zero or less makes updateDuration do nothing.
     */
    private long mStartUpdateDurationTime = 0;
    /**
     * Only 0 and 1 are produced by nextPlayMode. A value of 1 shows the sequence icon, and any
     * other value shows the loop icon.
     */
    private int mPlayMode = 0;

    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so ticks run
     * on that thread, normally the UI thread.
     */
    private PlaylistHandler mHandler = new PlaylistHandler(this);
    private ItemClickListener mItemClickListener = null;

    public PAProPlaylistView(Context context) {
        super(context);
        init(context);
    }

    public PAProPlaylistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PAProPlaylistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PAProPlaylistView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Called by PlaylistHandler. Removing before re-sending keeps at most one tick pending, so
     * repeated calls never stack extra timers.
     */
    public void handleMessage(Message msg) {
        if (msg.what == MSG_UPDATE_DURATION) {
            // Reschedule so the displayed position refreshes every 500 ms
            mHandler.removeMessages(MSG_UPDATE_DURATION);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_DURATION, 500);

            // The loop keeps rescheduling during a drag; only the refresh is skipped.
            if (!mDurationSeekBarPressed)
                updateDuration();
        }
    }

    private void init(Context context) {
        // Inflating with attachToRoot false and then adding the root makes the layout a single
        // child of this FrameLayout.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_papro_playlist, this, false);
        addView(rootView);

        this.enableSwitch = rootView.findViewById(R.id.enable_switch);
        this.nameTextView = rootView.findViewById(R.id.name_textview);
        this.recyclerView = rootView.findViewById(R.id.media_recyclerview);
        this.adapter = new PAProMediaAdapter(context);
        this.adapter.setRecyclerView(this.recyclerView);
        this.startImageView = rootView.findViewById(R.id.start_imageview);
        this.stopImageView = rootView.findViewById(R.id.stop_imageview);
        this.prevImageView = rootView.findViewById(R.id.prev_imageview);
        this.nextImageView = rootView.findViewById(R.id.next_imageview);
        this.modeImageView = rootView.findViewById(R.id.mode_imageview);
        this.durationSeekBar = rootView.findViewById(R.id.play_seekbar);
        this.durationTextView = rootView.findViewById(R.id.play_duration_textview);

        this.adapter.setItemClickListener(new PAProMediaAdapter.ItemClickListener() {
            @Override
            public void onClickItem(int position) {
                // Media taps are ignored unless playback has started.
                if (started && mItemClickListener != null)
                    mItemClickListener.onClickMedia(playlist, position);
            }
        });

        // Clicks on the list are redirected to this view's performClick, so a click listener set
        // on the card also receives them.
        this.recyclerView.setSupportClick(true);
        this.recyclerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });

        this.enableSwitch.setOnCheckedChangeListener(new RDSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checkState) {
                if (mItemClickListener != null)
                    mItemClickListener.onClickEnabled(playlist, checkState);
            }
        });

        this.startImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null)
                    mItemClickListener.onClickStarted(playlist);
            }
        });

        this.stopImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null)
                    mItemClickListener.onClickStopped(playlist);
            }
        });

        this.prevImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickPrev(playlist);
                }
            }
        });

        this.nextImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickNext(playlist);
                }
            }
        });

        this.modeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode flips only when a listener is set. The local mode and icon change
                // first, but playlist.playMode is left untouched.
                if (mItemClickListener != null) {
                    mPlayMode = nextPlayMode(mPlayMode);
                    updateModeImage(mPlayMode);
                    mItemClickListener.onClickPlayMode(playlist, mPlayMode);
                }
            }
        });

        this.durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skip when the current file index is outside the media list.
                if (playlist.file < 0 || playlist.file >= playlist.medium.size())
                    return;

                PAProMedia media = playlist.medium.get(playlist.file);
                // Progress is treated as a percentage of the media duration. For example, 25 on an
                // 8,000 ms media gives 2,000, shown as "00:02/00:08". Only the label changes here.
                int position = progress * media.duration / 100;
                updateDuration(position, media.duration);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDurationSeekBarPressed = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDurationSeekBarPressed = false;

                // A seek is sent once, on release, and only while started and when the file index
                // is valid.
                if (started && mItemClickListener != null) {
                    if (playlist.file >= 0 && playlist.file < playlist.medium.size()) {
                        PAProMedia media = playlist.medium.get(playlist.file);
                        int progress = seekBar.getProgress();
                        int position = progress * media.duration / 100;
                        mItemClickListener.onClickProgress(playlist, playlist.file, position);
                    }
                }
            }
        });
    }

    /**
     * Toggles between the two modes: 0 gives 1, and any other value gives 0.
     */
    public int nextPlayMode(int playMode) {
        if (playMode == 0)
            playMode = 1;
        else
            playMode = 0;

        return playMode;
    }

    /**
     * The icon is not refreshed here; it changes through the mode button or setPlaylist.
     */
    public void setPlayMode(int playMode) {
        mPlayMode = playMode;
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    private void updateModeImage(int playMode) {
        if (playMode == 1) {
            modeImageView.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.seq_list_black));
        } else {
            modeImageView.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.loop_list_black));
        }
    }

    /**
     * Converts milliseconds to mm:ss without wrapping minutes into hours. For example, 3,725,000
     * ms is 3,725 s, which gives "62:05". Zero or negative values give "00:00".
     */
    private String formatDuration(int duration) {
        if (duration <= 0)
            return "00:00";

        int second = duration / 1000;
        int minute = second / 60;
        second = second % 60;

        return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
    }

    private void updateDuration() {
        if (mStartUpdateDurationTime <= 0)
            return;

        if (this.playlist.file < 0 || this.playlist.file >= this.playlist.medium.size())
            return;

        PAProMedia media = this.playlist.medium.get(this.playlist.file);
        long timeMillis = System.currentTimeMillis();

        // The position is extrapolated from the last sample. For example, with a stored position
        // of 4,000 and 1,000 ms since the last sample, it becomes 5,000. It is then capped at the
        // media duration.
        int position = (int)(timeMillis - mStartUpdateDurationTime) + this.playlist.position;
        if (position > media.duration)
            position = media.duration;

        updateDuration(position, media.duration);
        // Scales the millisecond position to the bar's range. For example, with a max of 100, a
        // position of 3,500 and a duration of 7,000, the progress is 50. A media with no duration
        // stays at 0.
        this.durationSeekBar.setProgress(media.duration > 0 ? this.durationSeekBar.getMax() * position / media.duration : 0);

        // The estimate is written back to the shared playlist and the sample time is reset, so the
        // next tick adds only the newly elapsed time.
        this.playlist.position = position;
        this.playlist.readTime = timeMillis;
        mStartUpdateDurationTime = timeMillis;
    }

    /**
     * The first argument is the current position, not a duration; both values are in milliseconds.
     */
    private void updateDuration(int duration, int total) {
        String text = formatDuration(duration) + "/" + formatDuration(total);
        this.durationTextView.setText(text);
    }

    /**
     * Binds a playlist and restarts or stops the position timer. It can be called again to rebind,
     * for example when the card shows a different playlist.
     */
    public void setPlaylist(PAProPlaylist playlist, boolean started) {
        this.playlist = playlist;
        this.started = started;

        this.enableSwitch.setChecked(playlist.status != 0, false);
        this.nameTextView.setText(playlist.name);
        // The adapter is told that playback is active only when the playlist is both started and
        // enabled.
        this.adapter.setMedias(playlist.medium, started && playlist.status != 0, playlist.file);
        this.adapter.notifyDataSetChanged();
        mPlayMode = playlist.playMode;
        updateModeImage(playlist.playMode);

        // Pending ticks from a previous binding are always cleared, so a stopped or disabled
        // playlist stops refreshing. When playing, the first tick runs immediately from the stored
        // readTime.
        mHandler.removeMessages(MSG_UPDATE_DURATION);
        if (started && playlist.status != 0) {
            mStartUpdateDurationTime = playlist.readTime;
            mHandler.sendEmptyMessage(MSG_UPDATE_DURATION);
        }
    }

    public PAProPlaylist getPlaylist() {
        return this.playlist;
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Receives the card's user actions. Each callback gets the currently bound playlist, and some
     * callbacks also get a file index, position or mode.
     */
    public interface ItemClickListener {
        void onClickEnabled(PAProPlaylist playlist, boolean checkState);
        void onClickStarted(PAProPlaylist playlist);
        void onClickStopped(PAProPlaylist playlist);
        void onClickPrev(PAProPlaylist playlist);
        void onClickNext(PAProPlaylist playlist);
        void onClickPlayMode(PAProPlaylist playlist, int playMode);
        void onClickProgress(PAProPlaylist playlist, int file, int position);
        void onClickMedia(PAProPlaylist playlist, int file);
    }

    /**
     * Holds the view only weakly, so queued ticks do not keep it alive. Once the view is
     * collected, a tick does nothing and is not rescheduled, so the loop ends.
     */
    private static class PlaylistHandler extends Handler {
        private WeakReference<PAProPlaylistView> mViewRef = null;

        public PlaylistHandler(PAProPlaylistView holder) {
            mViewRef = new WeakReference<>(holder);
        }

        @Override
        public void handleMessage(Message msg) {
            PAProPlaylistView playlistView = mViewRef.get();
            if (playlistView != null) {
                playlistView.handleMessage(msg);
            }
        }
    }
}
