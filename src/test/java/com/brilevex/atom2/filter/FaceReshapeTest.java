package com.brilevex.atom2.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brilevex.atom2.filter.atom2.BeautyParameter;
import com.brilevex.atom2.filter.makeup.AtomFaceReshapeFilter;
import com.brilevex.atom2.filter.makeup.AtomWaistFilter;
import com.brilevex.common.utils.FaceInfo;
import com.brilevex.common.utils.FaceKeyPoint;
import com.brilevex.common.utils.FaceLandMarkResult;
import com.brilevex.shadows.ShadowGLES20Uniforms;
import com.zeusee.main.hyperlandmark.jni.engine.FaceTracker;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineWaist;
import com.zeusee.main.hyperlandmark.jni.landmark.OneFace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The faces and bodies a frame yields reach the reshape filters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES20Uniforms.class)
public class FaceReshapeTest {

    @After
    public void clearEngines() {
        LandmarkEngine.getInstance().clearAll();
        LandmarkEngineWaist.getInstance().setObjectSize(0, 0);
    }

    /** A face of 106 points, point i at (i, 2i) in a 400 x 400 frame. */
    private static FaceLandMarkResult face(float score) {
        FaceKeyPoint[] points = new FaceKeyPoint[106];
        for (int i = 0; i < points.length; i++) {
            points[i] = new FaceKeyPoint(i, 2 * i);
        }
        return new FaceLandMarkResult(points, new FaceInfo(0, 0, 200, 200, score));
    }

    private static AtomFaceReshapeFilter drawnReshape(BeautyParameter parameter) {
        AtomFaceReshapeFilter filter = new AtomFaceReshapeFilter(RuntimeEnvironment.getApplication());
        filter.init();
        filter.onOutputSizeChanged(400, 400);
        filter.onBeauty(parameter);
        filter.setBeautyValue(0.6f);
        filter.onDraw(1);
        return filter;
    }

    @Test
    public void trackedFaceReachesReshapeFilter() {
        FaceTracker.getInstance().faceDetect(new FaceLandMarkResult[]{face(0.95f)}, 400, 400, false);
        BeautyParameter parameter = new BeautyParameter();
        parameter.faceNarrow = 0.5f;
        AtomFaceReshapeFilter filter = drawnReshape(parameter);
        int program = filter.getProgram();
        assertEquals(1f, ShadowGLES20Uniforms.value(program, "enableReshape")[0], 0f);
        // Left cheek is point 4: (4, 8) in the frame, y counted from the top, gives (4, 392) in the
        // picture (y from the bottom).
        float[] points = ShadowGLES20Uniforms.value(program, "cartesianPoints");
        assertArrayEquals(new float[]{4f, 392f}, new float[]{points[0], points[1]}, 1e-3f);
        assertEquals(0.5f, ShadowGLES20Uniforms.value(program, "faceNarrow")[0], 1e-6f);
        assertEquals(0.6f, ShadowGLES20Uniforms.value(program, "beautyLevel")[0], 1e-6f);
    }

    @Test
    public void unsureFaceIsLeftOut() {
        FaceTracker.getInstance().faceDetect(new FaceLandMarkResult[]{face(0.5f)}, 400, 400, false);
        AtomFaceReshapeFilter filter = drawnReshape(new BeautyParameter());
        assertEquals(0f, ShadowGLES20Uniforms.value(filter.getProgram(), "enableReshape")[0], 0f);
    }

    @Test
    public void trackedBodyReachesWaistFilter() {
        OneFace body = new OneFace();
        body.vertexPoints = new float[32];
        body.vertexPoints[0] = 0.5f;
        body.vertexPoints[1] = -0.5f;
        LandmarkEngineWaist.getInstance().putOneFace(0, body, 0);
        LandmarkEngineWaist.getInstance().setObjectSize(1, 0);
        AtomWaistFilter waist = new AtomWaistFilter();
        waist.init();
        waist.onOutputSizeChanged(400, 200);
        waist.onDraw(1, OpenGLUtils.getCubeBuffer(), OpenGLUtils.getCubeBuffer());
        int program = waist.getProgram();
        assertEquals(1f, ShadowGLES20Uniforms.value(program, "enableReshape")[0], 0f);
        // GL (0.5, -0.5) is texture (0.75, 0.25), so (300, 50) in pixels.
        float[] points = ShadowGLES20Uniforms.value(program, "cartesianPoints");
        assertArrayEquals(new float[]{300f, 50f}, new float[]{points[0], points[1]}, 1e-3f);
    }
}
