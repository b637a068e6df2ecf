/*
 * Draws a row of vertical bars whose lengths follow FFT magnitudes. setFftData turns interleaved
 * real and imaginary byte pairs into magnitudes, stores them in mRawAudioBytes and invalidates.
 * onLayout sizes mRect from the view, and onDraw hands off to drawChild, which spreads
 * mSpectrumCount bars across mRect's width. Nothing is drawn until setFftData has run once.
 */
package com.evvalia.tmapp.ui.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 语音的声谱，用频谱条长度随语音变化来显示
 */
public class AudioVisualizeView extends View {
    protected Paint mPaint;
    protected float[] mRawAudioBytes;
    protected RectF mRect;
    protected float centerX;
    protected float centerY;

    /**
     * Number of bars drawn and of FFT pairs read per update; drawChild indexes mRawAudioBytes from
     * 0 to this count minus one.
     */
    protected int mSpectrumCount = 60;
    protected float mItemMargin = 12;
    protected float mSpectrumRatio = 1.f;
    protected float mStrokeWidth = 5;
    protected int mColor = Color.BLACK;

    protected Path mPath;

    /**
     * Counts setFftData calls; only the 32nd to 50th calls log their values.
     */
    private int mLogTimes = 0;

    public AudioVisualizeView(Context context) {
        this(context, null);
    }

    public AudioVisualizeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioVisualizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        mStrokeWidth = 5;
        //实例化画笔并打开抗锯齿
        mPaint = new Paint();
        mPaint.setStrokeWidth(mStrokeWidth);//画线宽度
        mPaint.setColor(mColor);//画笔颜色
        mPaint.setStrokeCap(Paint.Cap.ROUND);//画笔笔刷类型
        mPaint.setAntiAlias(true);
        mPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
        mRect = new RectF();

        mPath = new Path();
    }

    /**
     * Entry 0 takes the absolute value of array[1], then each pair from index 2 up to below
     * mSpectrumCount * 2 becomes one magnitude, so with 60 bars the pairs at 2..118 fill entries
     * 1..59; array must hold at least mSpectrumCount * 2 bytes.
     */
    public void setFftData(byte[] array) {
        float[] model = new float[array.length / 2 + 1];
        model[0] = Math.abs(array[1]);
        int idx = 2;
        int i = 1;
        while (idx < mSpectrumCount * 2) {
            //取fft变换的实部和虚部,经过开方计算出幅值
            float val = (float) Math.hypot(array[idx], array[idx + 1]);
            model[i] = val;
            if (mLogTimes > 30 && mLogTimes < 50) {
                Log.e("FFT", "fft.sqrt(" + (int)array[idx] + ", " + (int)array[idx + 1] + ") = " + model[i]);
            }
            idx += 2;
            i++;
            model[i] = Math.abs(model[i]);
        }
        mLogTimes++;
        mRawAudioBytes = model;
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
        // Bars are laid out in a rect 50 px shorter than the view.
        mRect.set(0, 0, getWidth(), getHeight() - 50);
        centerX = mRect.width() / 2;
        centerY = mRect.height() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRawAudioBytes == null) {
            return;
        }
        //画出频谱
        drawChild(canvas);
    }

    protected void drawChild(Canvas canvas) {
        // Bar width is what remains after 59 gaps of mItemMargin, split over 60 bars: a 1080 px
        // rect gives (1080 - 708) / 60 = 6.2 px.
        mStrokeWidth = ((mRect.width() - (mSpectrumCount - 1) * mItemMargin) / mSpectrumCount) * 1;
        mPaint.setStrokeWidth(mStrokeWidth); //频谱条线宽度
        mPaint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < mSpectrumCount; i++) {
            // Each bar starts at half the rect height and extends downward by 2 px plus its
            // magnitude, at x = width * i / count, so bar 30 of a 1080 px rect sits at x = 540.
            canvas.drawLine(mRect.width() * i / mSpectrumCount, mRect.height() / 2,
                    mRect.width() * i / mSpectrumCount,
                    mRect.height() / 2 + 2 + mRawAudioBytes[i], mPaint);
        }
    }

    public void setColor(int color) {
        this.mColor = color;
        mPaint.setColor(mColor);
    }
}
