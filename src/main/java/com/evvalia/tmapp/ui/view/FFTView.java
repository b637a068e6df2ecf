/*
 * Shows an audio spectrum as mSpectrumCount vertical bars rising from the bottom edge. Samples
 * passed to writeFFT go to an FFTHelp, whose listener posts each FFT result to the UI thread
 * through the hosting BaseActivity. setFftData then turns that result into magnitudes normalized
 * to 0..1, averages them into one value per bar in mSpectrumArray and invalidates. drawChild fills
 * mPoints with one line per bar for a single drawLines call. clear hides the bars until the next
 * result arrives.
 */
package com.evvalia.tmapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.evvalia.tmapp.ui.activity.BaseActivity;
import com.evvalia.utils.FFTHelp;

/**
 * 语音的声谱，用频谱条长度随语音变化来显示
 */
public class FFTView extends View {
    protected Paint mPaint;
    protected int mSpectrumCount = 60;
    /**
     * Four floats per bar (start x, start y, end x, end y), the layout Canvas.drawLines reads.
     */
    protected float[] mPoints = null;

    protected float mItemMargin = 12;
    protected float mSpectrumRatio = 1.f;
    protected float mStrokeWidth = 5;
    protected int mColor = Color.BLACK;

    protected Path mPath;

    protected float[] mRawAudioBytes = null;    // 经过FFT计算的音频数据
    protected float[] mSpectrumArray = null;    // 展示的频谱条数据

    protected FFTHelp mHelp = null;

    private int mDrawCount = 0;
    private long mDrawTime = 0;

    public FFTView(Context context) {
        this(context, null);
    }

    public FFTView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FFTView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        mStrokeWidth = 5;
        //实例化画笔
        mPaint = new Paint();
        mPaint.setStrokeWidth(mStrokeWidth);//画线宽度
        mPaint.setColor(mColor);//画笔颜色
        mPaint.setStrokeCap(Paint.Cap.ROUND);//画笔笔刷类型
        mPath = new Path();

        mPoints = new float[mSpectrumCount * 4];

        // The view must be created with a BaseActivity as its context; any other context makes
        // this cast throw ClassCastException during construction.
        final BaseActivity activity = (BaseActivity)getContext();
        mHelp = new FFTHelp();
        mHelp.setListener(new FFTHelp.FFTHelpListener() {
            @Override
            public void onFftDataCapture(FFTHelp help, final float[] buf, final int start, final int len) {
                // setFftData changes fields that onDraw reads and calls invalidate, so it is run
                // on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFftData(buf, start, len);
                    }
                });
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (null != mHelp) {
            mHelp.stop();
            mHelp = null;
        }
    }

    public void startFFT(int sampleRateInHz, int channelNumber) {
        if (null != mHelp) {
            mHelp.start(sampleRateInHz, channelNumber);
        }
    }

    public void stopFFT() {
        if (null != mHelp) {
            mHelp.stop();
        }
    }

    public void clear() {
        mRawAudioBytes = null;
        invalidate();
    }

    public void writeFFT(float[] buf, int start, int len) {
        if (null != mHelp) {
            mHelp.writeData(buf, start, len);
        }
    }

    /**
     * Entry 0 gets the absolute value of data[start], and the real and imaginary pair at offset i
     * becomes its hypot in entry i/2. The array is reused while it is long enough.
     */
    public void setFftData(float[] data, int start, int len) {
        final int n = len / 2;
        int realLen = n + 1;
        if (null == mRawAudioBytes || mRawAudioBytes.length < realLen) {
            mRawAudioBytes = new float[realLen];
        }

        mRawAudioBytes[0] = Math.abs(data[start]);
        for(int i = 2; i < len; i += 2) {
            float val = (float) Math.hypot(data[start + i], data[start + i + 1]);
            val = Math.abs(val);
            mRawAudioBytes[i/2] = val;
        }

        for (int i = 0; i < realLen; i++) {
            // Dividing by 128 and capping at 1 maps 64 to 0.5 and anything from 128 up to 1.
            mRawAudioBytes[i] /= 128.0f;
            if (mRawAudioBytes[i] > 1) {
                mRawAudioBytes[i] = 1;
            }
        }

        mSpectrumArray = new float[mSpectrumCount];
        // Each bar reads a slice starting at i * step. With len 1024, realLen is 513 and step is
        // 513 / 60 = 8, so bars cover entries 0..479 and the entries above that are not shown.
        int step = realLen / mSpectrumCount;
        for (int i = 0; i < mSpectrumCount; i++) {
            float val = 0;
            int s = i * step;
            int e = (i + 1) * step - 1;
            for (int k = s; k < e; k++) {
                val += mRawAudioBytes[k];
            }
            // The inputs are at most 1, so dividing by step keeps each bar within 0..1.
            val = val / step;
            mSpectrumArray[i] = val;
        }

        //刷新View进入onDraw方法执行
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //定义View宽高
        int width = 500;
        int height = 500;
        //获取布局中View所填充的值
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        //用于适配wrap_content的属性
        if (wMode != MeasureSpec.EXACTLY) {
            w = width;
        }
        if (hMode != MeasureSpec.EXACTLY) {
            h = height;
        }
        //存储高和宽的数据
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mRawAudioBytes == null) {
            return;
        }

        drawChild(canvas);
    }

    protected void drawChild(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Width and height are zero before layout, so nothing is drawn.
        if (0 == width || 0 == height) {
            return;
        }
        mStrokeWidth = ( (float)width - ( ((float)mSpectrumCount - 1) * mItemMargin)) / (float)mSpectrumCount;
        if (mStrokeWidth == 0) {
            return;
        }

        float x, y;
        for (int i = 0; i < mSpectrumCount; i++) {
            x = 1.0f * i * width;
            // A value of 1 reaches y = 0 at the top and a value of 0 stays at height - 2, so every
            // bar is at least 2 px tall.
            y = height - 2 - mSpectrumArray[i] * (height - 2);
            // x is i * width / count, so bar 30 of a 1080 px view sits at x = 540.
            mPoints[i * 4] = x / mSpectrumCount;
            mPoints[i * 4 + 1] = height;
            mPoints[i * 4 + 2] = x / mSpectrumCount;
            mPoints[i * 4 + 3] = y;
        }
        canvas.drawLines(mPoints, mPaint);
    }



    public void setColor(int color) {
        this.mColor = color;
        mPaint.setColor(mColor);
    }
}
