/*
 * Draws the 16 waist landmarks as red 8-pixel points over the output, as a visual check of the
 * detection. onInitialized builds a program with only a position attribute and a color uniform.
 * For mode 0, onDraw asks LandmarkEngineWaist to compute the points of each object whose
 * vertexPoints is non-null and draws them with GL_POINTS.
 */
package com.brilevex.atom2.filter.makeup;

import android.opengl.GLES30;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineWaist;
import com.zeusee.main.hyperlandmark.jni.landmark.OneFace;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class AtomWaistPointsFilter extends GPUImageFilter {

    private static final String TAG = "AtomWaistPointsFilter";

    private static final String VertexShader =
            "attribute vec4 aPosition;\n" +
                    "void main() {\n" +
                    "    gl_Position = aPosition;\n" +
                    "    gl_PointSize = 8.0;\n" +
                    "}";

    private static final String FragmentShader =
            "precision mediump float;\n" +
                    "uniform vec4 color;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = color;\n" +
                    "}";
    /**
     * Opaque red in RGBA, sent to the color uniform on each draw.
     */
    private final float color[] = {
            1.0f, 0.0f, 0.0f, 1.0f,
    };
    private int mColorHandle;
    private int mPointCount = 16;
    /**
     * Sixteen x,y pairs, refilled by the engine for each object before it is drawn.
     */
    private float[] mPoints = new float[mPointCount * 2];
    private FloatBuffer mPointVertexBuffer = OpenGLUtils.createFloatBuffer(mPoints);

    public AtomWaistPointsFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public AtomWaistPointsFilter() {
        this(VertexShader, FragmentShader);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // With an empty shader source no program is built and mIsInitialized stays false, so
        // onDraw returns at once.
        if (TextUtils.isEmpty(mVertexShader) || TextUtils.isEmpty(mFragmentShader)) {
            mGLAttribPosition = -1;
            mColorHandle = -1;
            mIsInitialized = false;
        } else {
            mGLProgId = OpenGLUtils.createProgram(mVertexShader, mFragmentShader);
            mGLAttribPosition = GLES30.glGetAttribLocation(mGLProgId, "aPosition");
            OpenGLUtils.checkGlError("glGetAttribLocation");
            mColorHandle = GLES30.glGetUniformLocation(mGLProgId, "color");
            mIsInitialized = true;
        }

        // The point shader has no texture inputs, so these handles are marked -1.
        mGLAttribTextureCoordinate = -1;
        mGLUniformTexture = -1;
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer) {
        if (!mIsInitialized) {
            return;
        }

        GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES30.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();

        GLES30.glEnableVertexAttribArray(mGLAttribPosition);
        GLES30.glUniform4fv(mColorHandle, 1, color, 0);


        onDrawFrameBegin();

        // Holds this filter's monitor while reading the engine's object arrays, excluding other
        // code synchronized on the same filter.
        synchronized (this) {
            Log.d(TAG, "onDraw: LandmarkEngineWaist.getInstance().getObjectSize() = " + LandmarkEngineWaist.getInstance
                    ().getObjectSize(0));
            if (LandmarkEngineWaist.getInstance().getObjectSize(0) > 0) {
                SparseArray<OneFace> faceArrays = LandmarkEngineWaist.getInstance().getFaceArrays(0);
                for (int i = 0; i < faceArrays.size(); i++) {
                    float[] vertexPoints = faceArrays.get(i).vertexPoints;
                    if (vertexPoints != null) {

                        LandmarkEngineWaist.getInstance().calculateObjectPoints(mPoints, i, 0);
                        ((Buffer) mPointVertexBuffer).clear();
                        mPointVertexBuffer.put(mPoints, 0, mPoints.length);
                        ((Buffer) mPointVertexBuffer).position(0);
                        // A stride of 2 * 4 bytes matches tightly packed x,y float pairs.
                        GLES30.glVertexAttribPointer(mGLAttribPosition, 2, GLES30.GL_FLOAT, false, 2 * 4,
                                mPointVertexBuffer);

                        // Draws all 16 points for object i, using the vertices directly as
                        // clip-space positions.
                        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, mPointCount);
                    }
                }
            }
        }
        onDrawFrameAfter();
        GLES30.glDisableVertexAttribArray(mGLAttribPosition);

    }

    /**
     * Empty hooks called around the point drawing, open for subclasses to override.
     */
    public void onDrawFrameBegin() {
    }

    public void onDrawFrameAfter() {
    }
}
