/*
 * Shows a scrolling window of recent audio samples as vertical lines. start allocates a FloatQueue
 * sized for four seconds of samples. writeBuf appends samples and requests a redraw with
 * postInvalidate, so it can be called off the UI thread. onDraw reads the queue from its offset
 * and plots one line per stored sample. stop and clear both drop the queue, so later writes are
 * ignored and the view stays blank until start runs again.
 */
package com.evvalia.tmapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.evvalia.utils.FloatQueue;

public class AudioWaveFormView extends View {
    private Paint mPaint = new Paint();
    private FloatQueue mBufferQueue = null;

    public AudioWaveFormView(Context context) {
        super(context);
        init(context);
    }

    public AudioWaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioWaveFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AudioWaveFormView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mPaint.setColor(Color.BLACK);
        mPaint.setAntiAlias(true);
    }

    public void start(final int sampleRateInHz, final int channelNumber) {
        final int seconds = 4;
        // At 16000 Hz with 2 channels this holds 16000 * 4 * 2 = 128000 floats.
        mBufferQueue = new FloatQueue(sampleRateInHz * seconds * channelNumber);
    }

    public void stop() {
        mBufferQueue = null;
        postInvalidate();
    }

    public void writeBuf(float[] buf, int offset, int len) {
        // Read once: stop or clear on another thread may drop the field at any time.
        FloatQueue queue = mBufferQueue;
        if (null == queue) {
            return;
        }
        queue.write(buf, offset, len);
        postInvalidate();
    }

    public void clear() {
        mBufferQueue = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBufferQueue(canvas, getWidth(), getHeight());
    }

    private void drawBufferQueue(final Canvas canvas, final int width, final int height) {
        // Copied to a local for the same reason as in writeBuf; a missing or empty queue leaves
        // the view blank.
        final FloatQueue queue = mBufferQueue;
        if (null == queue || 0 == queue.length() || 0 == queue.capacity()) {
            return;
        }

        Path path = new Path();

        final float[] data = queue.buffer();
        final int offset = queue.offset();
        final int length = queue.length();
        final int capacity = queue.capacity();

        // Spacing is set by capacity, not length, so a part-filled queue covers only the left part
        // of the view.
        final float xFactor = (float)(width) / (float)(capacity);
        final float h = height * 0.5f;
        for (int i = 0; i < length; i++) {
            // Reads wrap at capacity. Each sample is scaled by half the height minus 2 and drawn
            // mirrored about the middle, so a sample of 0 still gives a 2 px line.
            float val = data[(offset + i) % capacity] * (h - 2);
            float x = i * xFactor;
            canvas.drawLine(x, h + 1 + val, x, h - 1 - val, mPaint); // 画竖线
        }

        canvas.drawPath(path, mPaint);
    }
}
