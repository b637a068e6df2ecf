/*
 * Draws the latest decoded frame, held in an external OES texture wrapped by its own
 * SurfaceTexture, as a quad that fits or fills the view. Each draw rebuilds the quad corners from
 * view size, frame size and render mode, and the texture coordinates from the crop rectangle, both
 * optionally passed through a 3x3 matrix. It then clears to black and draws the quad unless a
 * clear was requested. updateTexture, clear and updateTextureSize take the object lock, as does
 * draw when it consumes the frame flag. The constructor, draw and destroy issue GL calls and need
 * a current context.
 */
package com.evvalia.tmsdk.video.decode;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.renderscript.Matrix3f;

import com.evvalia.tmsdk.video.opengl.OpenGLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class DecodeRender {
    private static final String VERTEX_SHADER_SOURCE =
            "attribute vec4 position;\n" +
            "\n" +
            "attribute vec2 texCoordIn;\n" +
            "varying vec2 texCoordOut;\n" +
            "\n" +
            "void main() {\n" +
            "   texCoordOut = texCoordIn;\n" +
            "   gl_Position = position;\n" +
            "}";
    private static final String FRAGMENT_SHADER_SOURCE =
            "#extension GL_OES_EGL_image_external : require\n"+
            "varying lowp vec2 texCoordOut;\n"+
            "precision mediump float;\n" +
            "uniform samplerExternalOES texture;\n" +
            "\n" +
            "void main() {\n" +
            "   gl_FragColor = texture2D(texture, texCoordOut);\n" +
            "}";
    /**
     * Quad in triangle-strip order as x,y pairs: bottom-left, bottom-right, top-left, top-right.
     */
    private static float OPENGL_VERTEX_COORDS[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };
    /**
     * Texture corner for the vertex at the same index: bottom vertices sample v = 1, top ones v =
     * 0.
     */
    private static float OPENGL_TEXTURE_COORDS[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };
    private int mProgram = -1; // 渲染程序
    private int[] mTextures = null; // 纹理列表
    private int mTextureId = -1; // 高频 纹理ID
    private SurfaceTexture mSurfaceTexture = null; // 高频 显示纹理
    /**
     * Set by updateTexture from the frame callback and consumed by draw under the object lock, so
     * updateTexImage runs once per signalled frame.
     */
    private boolean mSurfaceTextureUpdate = false; // 高频 纹理是否需要更新
    /**
     * When true, draw clears to black and skips the quad; updateTexture resets it when a new frame
     * arrives.
     */
    private boolean mClear = false; // 高频 是否需要清屏
    // 纹理显示参数，单位为pixel
    private int mSurfaceTextureDisplayTop = -1; // 高频
    private int mSurfaceTextureDisplayBottom = -1; // 高频
    private int mSurfaceTextureDisplayLeft = -1; // 高频
    private int mSurfaceTextureDisplayRight = -1; // 高频
    // 纹理真实参数，单位为pixel
    private int mSurfaceTextureWidth = 0; // 高频
    private int mSurfaceTextureHeight = 0; // 高频

    private int mPositionAttribute = -1; // 顶点位置
    private int mCoordinateAttribute = -1; // 纹理位置
    private int mTextureUniform = -1; // 纹理
    private FloatBuffer mPositionBuffer = null; // 高频 顶点位置
    private FloatBuffer mCoordinateBuffer = null; // 高频 纹理映射位置
    private Matrix3f mPositionMatrix = null; // 顶点映射矩阵
    private Matrix3f mTextureMatrix = null; // 纹理映射矩阵

    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * 0 fits the whole frame inside the view; any other value fills the view and crops the
     * overflow.
     */
    private int mRenderMode = 0;
    /**
     * Builds the program, one external texture bound on unit 0 and the SurfaceTexture over it, so
     * a GL context must already be current on the calling thread.
     */
    public DecodeRender() {
        mProgram = OpenGLUtils.createProgram(VERTEX_SHADER_SOURCE,FRAGMENT_SHADER_SOURCE);
        mPositionAttribute = GLES20.glGetAttribLocation(mProgram, "position");
        mCoordinateAttribute = GLES20.glGetAttribLocation(mProgram, "texCoordIn");
        mTextureUniform = GLES20.glGetUniformLocation(mProgram, "texture");

        mTextures = new int[1];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1,mTextures,0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,mTextures[0]);
        mTextureId = mTextures[0];

        mPositionBuffer = createFloatBuffer(OPENGL_VERTEX_COORDS);
        mCoordinateBuffer = createFloatBuffer(OPENGL_TEXTURE_COORDS);
        mSurfaceTexture = new SurfaceTexture(mTextureId);
    }
    private FloatBuffer createFloatBuffer(float[] array) {
        // Direct buffer in native byte order at 4 bytes per float, as glVertexAttribPointer reads
        // client memory; position is reset to 0 so reading starts at the first value.
        ByteBuffer buffer = ByteBuffer.allocateDirect(array.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(array);
        floatBuffer.position(0);
        return floatBuffer;
    }
    public void destroy() {
        mSurfaceTexture.release();
        GLES20.glDeleteTextures(1,mTextures,0);
        OpenGLUtils.destroyProgram(mProgram);
    }
    public void draw() {
        // Coordinates are rebuilt on every draw, so size, mode, crop or matrix changes take effect
        // on the next frame.
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        updateCoordinate(viewWidth,viewHeight);
        updateTextureCoordinate();
        updateViewPort(viewWidth,viewHeight);
        // Clearing first keeps any area the fitted quad leaves uncovered black, and makes a
        // pending clear show an all-black frame.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mClear) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        GLES20.glEnableVertexAttribArray(mPositionAttribute);
        GLES20.glVertexAttribPointer(mPositionAttribute, 2, GLES20.GL_FLOAT, false,
                2 * 4, mPositionBuffer);
        GLES20.glEnableVertexAttribArray(mCoordinateAttribute);
        GLES20.glVertexAttribPointer(mCoordinateAttribute, 2, GLES20.GL_FLOAT, false,
                2 * 4, mCoordinateBuffer);
        synchronized (this) {
            // updateTexImage latches the newest decoded frame into the external texture; when no
            // frame was signalled, the same texture id is still bound, so the previous frame is
            // redrawn.
            if (mSurfaceTextureUpdate) {
                mSurfaceTextureUpdate = false;
                mSurfaceTexture.updateTexImage();
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,mTextureId);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glUniform1i(mTextureUniform, 0);
            }
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);
    }
    public void updateTextureSize(int left,int top,int right,int bottom,int width,int height) {
        // Crop edges are pixel positions with -1 meaning unknown, and width/height are the full
        // decoded size with 0 meaning unknown.
        synchronized (this) {
            mSurfaceTextureDisplayLeft = left;
            mSurfaceTextureDisplayTop = top;
            mSurfaceTextureDisplayRight = right;
            mSurfaceTextureDisplayBottom = bottom;
            mSurfaceTextureWidth = width;
            mSurfaceTextureHeight = height;
        }
    }
    public void updateTexture() {
        synchronized (this) {
            mSurfaceTextureUpdate = true;
            mClear = false;
        }
    }
    public void clear() {
        synchronized (this) {
            mClear = true;
        }
    }
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }
    private void updateCoordinate(int viewWidth,int viewHeight) {
        // The corrected copy is what gets scaled, so OPENGL_VERTEX_COORDS itself is never
        // modified.
        float[] rectCoords = correctionPosition(OPENGL_VERTEX_COORDS);
        // Without a view or frame size the quad keeps covering the whole viewport.
        if (viewWidth == 0 || viewHeight == 0 || mSurfaceTextureWidth == 0|| mSurfaceTextureHeight == 0) {
            mPositionBuffer = createFloatBuffer(rectCoords);
            return;
        }
        if (mRenderMode == 0) {// 自适应
            // Compares aspect ratios by cross-multiplying: this branch runs when the view is at
            // least as wide as the frame. Example, view 1080x1920 and frame 1280x720: 777600 <
            // 2457600, so the else branch gives scaleY = 720*1080/1280/1920 ≈ 0.316 and the quad
            // spans y from -0.316 to 0.316, leaving black bars above and below.
            if ((viewWidth * mSurfaceTextureHeight) >= (viewHeight  * mSurfaceTextureWidth)) {
                // 缩小宽,图像内容在水平居中
                float scaleX = mSurfaceTextureWidth * 1.0f * viewHeight / mSurfaceTextureHeight / viewWidth;
                float scaleY = 1.0f;
                // 矩形: 左下  右下  左上  右上
                rectCoords[0] *= scaleX;
                rectCoords[1] *= scaleY;

                rectCoords[2] *= scaleX;
                rectCoords[3] *= scaleY;

                rectCoords[4] *= scaleX;
                rectCoords[5] *= scaleY;

                rectCoords[6] *= scaleX;
                rectCoords[7] *= scaleY;
            } else {
                // 缩小高,图像内容在竖直居中
                float scaleX = 1.0f;
                float scaleY = mSurfaceTextureHeight * 1.0f * viewWidth / mSurfaceTextureWidth / viewHeight;
                // 矩形: 左下  右下  左上  右上
                rectCoords[0] *= scaleX;
                rectCoords[1] *= scaleY;

                rectCoords[2] *= scaleX;
                rectCoords[3] *= scaleY;

                rectCoords[4] *= scaleX;
                rectCoords[5] *= scaleY;

                rectCoords[6] *= scaleX;
                rectCoords[7] *= scaleY;
            }
        } else {// 铺满
            // Same test with the scaling reversed, so the quad overflows the viewport and the
            // excess is cut off. Example, view 1080x1920 and frame 1280x720: the else branch gives
            // scaleX = 1280*1920/720/1080 ≈ 3.16, so only the middle third of the frame width
            // shows.
            if ((viewWidth * mSurfaceTextureHeight) >= (viewHeight  * mSurfaceTextureWidth)) {
                // 放大高,图像内容在竖直居中
                float scaleX = 1.0f;
                float scaleY = mSurfaceTextureHeight * 1.0f * viewWidth / mSurfaceTextureWidth / viewHeight;
                // 矩形: 左下  右下  左上  右上
                rectCoords[0] *= scaleX;
                rectCoords[1] *= scaleY;

                rectCoords[2] *= scaleX;
                rectCoords[3] *= scaleY;

                rectCoords[4] *= scaleX;
                rectCoords[5] *= scaleY;

                rectCoords[6] *= scaleX;
                rectCoords[7] *= scaleY;
            } else {
                // 放大宽,图像内容在水平居中
                float scaleX = mSurfaceTextureWidth * 1.0f * viewHeight / mSurfaceTextureHeight / viewWidth;
                float scaleY = 1.0f;
                // 矩形: 左下  右下  左上  右上
                rectCoords[0] *= scaleX;
                rectCoords[1] *= scaleY;

                rectCoords[2] *= scaleX;
                rectCoords[3] *= scaleY;

                rectCoords[4] *= scaleX;
                rectCoords[5] *= scaleY;

                rectCoords[6] *= scaleX;
                rectCoords[7] *= scaleY;
            }
        }
        mPositionBuffer = createFloatBuffer(rectCoords);
    }
    /**
     * Applies the first six matrix entries as an affine map x' = v0·x + v1·y + v2, y' = v3·x +
     * v4·y + v5; with no matrix it returns a copy so callers can scale it in place.
     */
    private float[] correctionPosition(float[] coords) {
        Matrix3f matrix = getPositionMatrix();
        if (matrix == null) {
            return Arrays.copyOf(coords, coords.length);
        }
        float[] result = new float[coords.length];
        float[] value = matrix.getArray();
        for(int i = 0 ; i < coords.length - 1; i += 2) {
            float x = coords[i];
            float y = coords[i + 1];
            result[i] = value[0] * x + value[1] * y + value[2];
            result[i + 1] = value[3] * x + value[4] * y + value[5];
        }
        return result;
    }
    private void updateTextureCoordinate() {
        float[] coordinate = correctionTexture(OPENGL_TEXTURE_COORDS);
        // Falls back to the whole texture when the frame size is unknown or any crop edge is
        // missing or non-positive on the right or bottom.
        if (mSurfaceTextureWidth == 0 || mSurfaceTextureHeight == 0 ||
            mSurfaceTextureDisplayLeft < 0 || mSurfaceTextureDisplayTop < 0 || mSurfaceTextureDisplayBottom <= 0 || mSurfaceTextureDisplayRight <= 0) {
            mCoordinateBuffer = createFloatBuffer(coordinate);
            return;
        }
        // Clamping keeps coordinates at or below 1 when a reported crop edge exceeds the buffer
        // size.
        int right = Math.min(mSurfaceTextureDisplayRight,mSurfaceTextureWidth);
        int bottom = Math.min(mSurfaceTextureDisplayBottom,mSurfaceTextureHeight);

        // Texture coords are 0 or 1: a 0 becomes the left or top crop edge and a 1 the right or
        // bottom one. Example: right 1279 in width 1280 gives u ≈ 0.999. A texture matrix that
        // moves coords off 0 or 1 changes this result.
        coordinate[0] = (mSurfaceTextureDisplayLeft + coordinate[0] * (right - mSurfaceTextureDisplayLeft)) / mSurfaceTextureWidth; // X
        // Example: height 1088 with bottom 1079 gives v = 1079/1088 ≈ 0.992 here, so rows past the
        // crop bottom are not sampled.
        coordinate[1] = coordinate[1] * bottom / mSurfaceTextureHeight; // Y

        coordinate[2] = coordinate[2] * right / mSurfaceTextureWidth; // X
        coordinate[3] = coordinate[3] * bottom / mSurfaceTextureHeight; // Y

        coordinate[4] = (mSurfaceTextureDisplayLeft + coordinate[4] * (right - mSurfaceTextureDisplayLeft)) / mSurfaceTextureWidth; // X
        coordinate[5] = (mSurfaceTextureDisplayTop + coordinate[5] * (bottom - mSurfaceTextureDisplayTop)) / mSurfaceTextureHeight; // Y

        coordinate[6] = coordinate[6] * right / mSurfaceTextureWidth; // X
        coordinate[7] = (mSurfaceTextureDisplayTop + coordinate[7] * (bottom - mSurfaceTextureDisplayTop)) / mSurfaceTextureHeight; // Y
        mCoordinateBuffer = createFloatBuffer(coordinate);
    }
    /**
     * Same affine map as correctionPosition, applied to texture coordinates laid out as in the
     * comment above setTextureMatrix.
     */
    private float[] correctionTexture(float[] coords) {
        Matrix3f matrix = getTextureMatrix();
        if (matrix == null) {
            return Arrays.copyOf(coords, coords.length);
        }
        float[] result = new float[coords.length];
        float[] value = matrix.getArray();
        for(int i = 0 ; i < coords.length - 1; i += 2) {
            float x = coords[i];
            float y = coords[i + 1];
            result[i] = value[0] * x + value[1] * y + value[2];
            result[i + 1] = value[3] * x + value[4] * y + value[5];
        }
        return result;
    }
    private void updateViewPort(int width, int height) {
        // A zero size leaves the previous viewport in place instead of setting an empty one.
        if (width == 0 || height == 0) {
            return;
        }
        GLES20.glViewport(0, 0, width, height);
    }
    public void setPositionMatrix(Matrix3f matrix) {
        mPositionMatrix = matrix;
    }
    public Matrix3f getPositionMatrix() {
        return mPositionMatrix;
    }
    /**
    TextureCoord =
            0,0     1,0
            0,1     1,1
     **/
    public void setTextureMatrix(Matrix3f matrix) {
        mTextureMatrix = matrix;
    }
    public Matrix3f getTextureMatrix() {
        return mTextureMatrix;
    }

    /**
     * Only stored; the next draw uses it both for the viewport and for quad scaling.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setRenderMode(int mode) {
        mRenderMode = mode;
    }
    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
