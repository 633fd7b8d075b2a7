package com.brilevex.atom2.filter;

import android.opengl.GLES20;

import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.landmark.OneFace;

import java.nio.FloatBuffer;

/**
 * Draws the key points of the faces in the landmark engine as small red dots.
 */
public class GPUImageFacePointsFilter extends GPUImageFilter {
    private static final String POINTS_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    gl_PointSize = 6.0;\n" +
            "}";

    private static final String POINTS_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "uniform vec4 color;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = color;\n" +
            "}";

    private int mColorLocation;

    public GPUImageFacePointsFilter() {
        super(POINTS_VERTEX_SHADER, POINTS_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mColorLocation = GLES20.glGetUniformLocation(getProgram(), "color");
    }

    /**
     * The engine whose faces are drawn.
     */
    protected LandmarkEngine getEngine() {
        return LandmarkEngine.getInstance();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(getProgram());
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }
        LandmarkEngine engine = getEngine();
        GLES20.glUniform4f(mColorLocation, 1.0f, 0.0f, 0.0f, 1.0f);
        for (int i = 0; i < engine.getFaceSize(); i++) {
            OneFace face = engine.getOneFace(i);
            if (face.vertexPoints == null) {
                continue;
            }
            FloatBuffer points = OpenGLUtils.createFloatBuffer(face.vertexPoints);
            GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, points);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, face.vertexPoints.length / 2);
            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        }
    }
}
