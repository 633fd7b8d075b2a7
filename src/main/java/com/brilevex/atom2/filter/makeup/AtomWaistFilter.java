/*
 * Reshapes the waist region of a frame. It draws the frame through a 16-point triangle mesh, and
 * its fragment shader pulls sampled coordinates around two landmark points toward a third. Each
 * onDraw first calls updateFaceVertices, which asks LandmarkEngineWaist for points in the current
 * mode (1 for image, 2 for video, 0 otherwise). It copies them into the vertex, texture and
 * pixel-space buffers and switches both the index buffer and the enableReshape uniform between the
 * mesh and a plain quad. onDraw then renders into the bound framebuffer with either the caller's
 * quad buffers or the mesh buffers, and onDrawFrameBegin uploads the 16 pixel-space points before
 * each draw. Output size, mirroring and waist strength reach the shader through uniforms set by
 * the public methods.
 */
package com.brilevex.atom2.filter.makeup;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineWaist;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 *
 * 腰部处理类
 * 图片的笛卡尔坐标系，点的总数为16.
 */
public class AtomWaistFilter extends AtomGPUImageFilter2D {

    private static final String TAG = "AtomWaistFilter";
    private int mCartesianPointsHandle;
    private int mTextureWidthHandle;
    private int mTextureHeightHandle;

    /**
     * Positions pass through unchanged; a positive mirrorX or mirrorY flips the texture coordinate
     * on that axis as 1 - x or 1 - y, so 0.2 becomes 0.8.
     */
    public static final String WAIST_FILTER_VERTEX_SHADER = "precision lowp float;\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "uniform int mirrorX;\n" +
            "uniform int mirrorY;\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    highp vec2 temp = inputTextureCoordinate.xy;\n" +
            "    if(mirrorX > 0){\n" +
            "        temp.x = 1.0 - inputTextureCoordinate.x;\n" +
            "    }\n" +
            "    if(mirrorY > 0){\n" +
            "        temp.y = 1.0 - inputTextureCoordinate.y;\n" +
            "    }\n" +
            "    textureCoordinate = temp.xy;\n" +
            "}";

    /**
     * Works in pixel units: the texture coordinate is scaled by textureWidth and textureHeight,
     * warped, then divided back before sampling. curveWarp weights the direction by clamp(1 -
     * distance/radius, 0, 1) and samples at the point minus that offset. With a radius of 100 px,
     * a pixel 25 px from the origin gets weight 0.75, so a direction of (10, 0) makes it sample
     * 7.5 px to its left; pixels beyond the radius are unchanged. waistLift aims points 3 and 5 at
     * waistValue * 0.5 of the way toward point 4, with the radius set to the distance between
     * points 0 and 2.
     */
    public static final String WAIST_FILTER_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputTexture;\n" +
            "\n" +
            "// 图像笛卡尔坐标系的关键点，也就是纹理坐标乘以宽高得到\n" +
            "uniform vec2 cartesianPoints[16];\n" +
            "\n" +
            "// 纹理宽度\n" +
            "uniform int textureWidth;\n" +
            "// 纹理高度\n" +
            "uniform int textureHeight;\n" +
            "\n" +
            "uniform int enableReshape;\n" +
            "\n" +
            "uniform float waistValue;\n" +
            "\n" +
            "// 曲线形变处理\n" +
            "vec2 curveWarp(vec2 textureCoord, vec2 originPosition, vec2 targetPosition, float radius)\n" +
            "{\n" +
            "    vec2 offset = vec2(0.0);\n" +
            "    vec2 result = vec2(0.0);\n" +
            "\n" +
            "    vec2 direction = targetPosition - originPosition;\n" +
            "\n" +
            "    float infect = distance(textureCoord, originPosition)/radius;\n" +
            "\n" +
            "    infect = 1.0 - infect;\n" +
            "    infect = clamp(infect, 0.0, 1.0);\n" +
            "    offset = direction * infect;\n" +
            "\n" +
            "    result = textureCoord - offset;\n" +
            "\n" +
            "    return result;\n" +
            "}\n" +
            "\n" +
            "// 瘦腰\n" +
            "vec2 waistLift(vec2 currentCoordinate, float value)\n" +
            "{\n" +
            "    vec2 coordinate = currentCoordinate;\n" +
            "    vec2 currentPoint = vec2(0.0);\n" +
            "    vec2 destPoint = vec2(0.0);\n" +
            "    float waistLiftScale = waistValue * 0.5;\n" +
            "    float radius = value;\n" +
            "\n" +
            "    currentPoint = cartesianPoints[3];\n" +
            "    destPoint = currentPoint + (cartesianPoints[4] - currentPoint) * waistLiftScale;\n" +
            "    coordinate = curveWarp(coordinate, currentPoint, destPoint, radius);\n" +
            "\n" +
            "    currentPoint = cartesianPoints[5];\n" +
            "    destPoint = currentPoint + (cartesianPoints[4] - currentPoint) * waistLiftScale;\n" +
            "    coordinate = curveWarp(coordinate, currentPoint, destPoint, radius);\n" +
            "\n" +
            "    return coordinate;\n" +
            "}\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 coordinate = textureCoordinate.xy;\n" +
            "    if (enableReshape == 0) {\n" +
            "        gl_FragColor = texture2D(inputTexture, coordinate);\n" +
            "        return;\n" +
            "    }\n" +
            "\n" +
            "    // 将坐标转成图像大小，这里是为了方便计算\n" +
            "    coordinate = textureCoordinate * vec2(float(textureWidth), float(textureHeight));\n" +
            "\n" +
            "    float tempDistance = distance(cartesianPoints[0], cartesianPoints[2]);\n" +
            "    // 瘦腰\n" +
            "    coordinate = waistLift(coordinate, tempDistance);\n" +
            "\n" +
            "\n" +
            "    // 转变回原来的纹理坐标系\n" +
            "    coordinate = coordinate / vec2(float(textureWidth), float(textureHeight));\n" +
            "    // 输出图像\n" +
            "    gl_FragColor = texture2D(inputTexture, coordinate);\n" +
            "}";


    /**
     * Triangle indices for glDrawElements; it holds either the quad indices or WaistImageIndices,
     * and mIndexLength says how many are drawn.
     */
    protected ShortBuffer mIndexBuffer;
    protected int mIndexLength;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureBuffer;
    /**
     * The landmark engine supplies 16 points, so each per-point array holds 16 x,y pairs, which
     * are the 32 floats of IndicesLength.
     */
    private final int pointCounts = 16; //需要检测的点的个数
    private final int IndicesLength = 32;
    private float[] mVertices = new float[IndicesLength];
    private float[] mTextureVertices = new float[IndicesLength];

    /**
     * isMirrorX and isMirrorY hold the last values given to mirrorX and mirrorY; needMirrorX and
     * needMirrorY hold the last values given to mirror, which combines the two.
     */
    private boolean isMirrorX;
    private boolean isMirrorY;
    private boolean needMirrorX;
    private boolean needMirrorY;
    private int mirrorXUniform;
    private int mirrorYUniform;

    private int waistValueLocation;

    /**
     * The 16 points in pixel units (texture coordinates times output size), uploaded to the
     * cartesianPoints uniform.
     */
    private FloatBuffer mCartesianBuffer;
    private float[] mCartesianVertices = new float[IndicesLength];
    private int mEnableReshapeHandle;

    /**
     * 78 indices forming 26 triangles over the mesh points; every index lies in 0..15, matching
     * the 16-point vertex and texture buffers.
     */
    private static final short WaistImageIndices[] = {
        0, 12, 1,
        1, 12, 13,
        13, 2, 1,
        2, 13, 5,
        5, 13, 8,
        8, 13, 11,
        11, 13, 15,
        11, 15, 10,
        10, 15, 14,
        14, 9, 10,
        14, 12, 9,
        9, 12, 6,
        6, 12, 3,
        3, 12, 0,
        0, 1, 3,
        3, 1, 4,
        3, 4, 6,
        6, 4, 7,
        6, 7, 9,
        9, 7, 10,
        10, 7, 11,
        11, 7, 8,
        8, 7, 4,
        4, 5, 8,
        5, 4, 1,
        1, 2, 5,
    };


    public AtomWaistFilter() {
        super(WAIST_FILTER_VERTEX_SHADER, WAIST_FILTER_FRAGMENT_SHADER);
        initBuffers();
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform handles are looked up only when the program was built; an mGLProgId of -1 leaves
        // every handle at its default of 0.
        if (mGLProgId != -1) {
            mCartesianPointsHandle = GLES30.glGetUniformLocation(
                    mGLProgId, "cartesianPoints");

            mTextureWidthHandle = GLES30.glGetUniformLocation(
                    mGLProgId, "textureWidth");
            mTextureHeightHandle = GLES30.glGetUniformLocation(
                    mGLProgId, "textureHeight");

            mEnableReshapeHandle = GLES30.glGetUniformLocation(mGLProgId, "enableReshape");

            mirrorXUniform = GLES20.glGetUniformLocation(getProgram(), "mirrorX");
            mirrorYUniform = GLES20.glGetUniformLocation(getProgram(), "mirrorY");

            waistValueLocation = GLES20.glGetUniformLocation(mGLProgId,"waistValue");

            // mirrorX(false) writes nothing here because isMirrorX already starts false, so
            // mirrorX keeps GL's default of 0. mirrorY(true) sets mirrorY to 1, flipping texture
            // y. A waist value of 0 makes each destination equal its origin, so nothing moves
            // until setWaistValue is called.
            mirrorX(false);
            mirrorY(true);
            setWaistValue(0.0f);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // The shader scales texture coordinates by these sizes, and updateCartesianVertices scales
        // landmarks by the same mOutputWidth and mOutputHeight, so both sides of the warp share
        // pixel units.
        setInteger(mTextureWidthHandle, width);
        setInteger(mTextureHeightHandle, height);
    }

    @Override
    public void setIsImage(boolean isImage) {
        super.setIsImage(isImage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseBuffers();
    }

    /**
     * Direct buffers in native byte order let GL read them from the Java calls; each per-point
     * buffer holds 16 points x 2 floats x 4 bytes = 128 bytes.
     */
    protected void initBuffers() {
        releaseBuffers();
        mIndexBuffer = OpenGLUtils.createShortBuffer(TextureRotationUtil.Indices);
        mIndexLength = 6;
        mVertexBuffer = ByteBuffer.allocateDirect(pointCounts * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureBuffer = ByteBuffer.allocateDirect(pointCounts * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        //笛卡尔坐标系下的顶点缓冲
        mCartesianBuffer = ByteBuffer.allocateDirect(IndicesLength * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        // The index buffer is finally built from WaistImageIndices, so it has room for all 78
        // indices; updateFaceVertices relies on that when it puts the full array back.
        mIndexBuffer = OpenGLUtils.createShortBuffer(WaistImageIndices);
    }

    /**
     * Drops the vertex and texture buffers so they can be collected; clear only resets position
     * and limit and does not free memory.
     */
    protected void releaseBuffers() {
        if (mVertexBuffer != null) {
            ((Buffer) mVertexBuffer).clear();
            mVertexBuffer = null;
        }
        if (mTextureBuffer != null) {
            ((Buffer) mTextureBuffer).clear();
            mTextureBuffer = null;
        }
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer,
                      FloatBuffer textureBuffer) {

        // Landmarks, indices and enableReshape are refreshed first, so this frame's mesh and
        // uniforms match the current detection.
        updateFaceVertices();

        bindFrameBuffer();

        // Becomes true when the engine reports an object for the current mode code, using the same
        // mapping as updateFaceVertices.
        boolean isFullFaceArrayZero = false;

        if (isImage) {
            isFullFaceArrayZero = LandmarkEngineWaist.getInstance().hasObject(1);
        } else {
            if (isVideo) {
                isFullFaceArrayZero = LandmarkEngineWaist.getInstance().hasObject(2);
            } else {
                isFullFaceArrayZero = LandmarkEngineWaist.getInstance().hasObject(0);
            }
        }

        //未检测到腰部时按原始顶点绘制
        if(!isFullFaceArrayZero){
            // Without a detection, updateFaceVertices has restored the six quad indices, so the
            // caller's full-screen quad is drawn unwarped.
            draw(textureId, cubeBuffer, textureBuffer);
        }else{
            // draw also calls onDrawFrameBegin, so the clear and the point upload run again right
            // before glDrawElements.
            onDrawFrameBegin();
            draw(textureId, mVertexBuffer, mTextureBuffer);
        }

        // Returns whatever unBindFrameBuffer returns for this pass.
        return unBindFrameBuffer();
    }


    private void draw(int texture, FloatBuffer cubeBuffer,
                      FloatBuffer textureBuffer){
        // The program is bound before runPendingOnDrawTasks so queued uniform writes land on it; a
        // filter that is not initialized still runs those tasks but draws nothing.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return;
        }

        ((Buffer) cubeBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0,
                cubeBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");

        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        // A texture id of -1 skips binding, so unit 0 keeps whatever texture it already held.
        if (texture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGLUtils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            OpenGLUtils.checkGlError("glBindTexture");
            GLES20.glUniform1i(mGLUniformTexture, 0);
            OpenGLUtils.checkGlError("glUniform1i");
        }
        onDrawArraysPre();
        onDrawFrameBegin();
        // Draws mIndexLength unsigned-short indices: 6 for the quad, or the index buffer's full
        // capacity for the mesh.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, mIndexLength, GLES30.GL_UNSIGNED_SHORT, mIndexBuffer);
        onDrawFrameAfter();
        OpenGLUtils.checkGlError("glDrawArrays");
        // Attribute arrays and the texture binding are reset so later draws in the same context do
        // not inherit them.
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onDrawFrameBegin() {
        // Culling is off so mesh triangles are drawn whatever their winding after the points move;
        // clearing to opaque black makes any area the mesh does not cover come out black.
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        GLES30.glClearColor(0, 0, 0, 1.f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        // Uploads all 16 vec2 pixel-space points on every call, including frames where
        // enableReshape is 0.
        setFloatVec2New(mCartesianPointsHandle, 16, mCartesianBuffer);
    }


    /**
     * The three branches differ only in the mode code passed to the engine: 1 for image, 2 for
     * video, 0 otherwise.
     */
    private void updateFaceVertices() {
        if (isImage){
            if (LandmarkEngineWaist.getInstance().hasObject(1)) {
                // The engine fills mVertices with positions and mTextureVertices with texture
                // coordinates for object index 0; each buffer is rewound to 0 after put so GL
                // reads from the start.
                LandmarkEngineWaist.getInstance().updateObjectAdjustPoints(mVertices, mTextureVertices, 0, 1);
                ((Buffer) mVertexBuffer).clear();
                mVertexBuffer.put(mVertices);
                ((Buffer) mVertexBuffer).position(0);
                ((Buffer) mTextureBuffer).clear();
                mTextureBuffer.put(mTextureVertices);
                ((Buffer) mTextureBuffer).position(0);

                updateCartesianVertices();
                ((Buffer) mIndexBuffer).clear();
                mIndexBuffer.put(WaistImageIndices);
                ((Buffer) mIndexBuffer).position(0);
                // Capacity equals the length of WaistImageIndices only because initBuffers sized
                // the buffer from that array.
                mIndexLength = mIndexBuffer.capacity();

                setInteger(mEnableReshapeHandle, 1);
            } else {
                ((Buffer) mIndexBuffer).clear();
                mIndexBuffer.put(TextureRotationUtil.Indices);
                ((Buffer) mIndexBuffer).position(0);
                // With no detection, the first six indices draw the quad and the shader is told to
                // skip the warp.
                mIndexLength = 6;

                setInteger(mEnableReshapeHandle, 0);
            }
        } else if (isVideo){
            if (LandmarkEngineWaist.getInstance().hasObject(2)) {
                LandmarkEngineWaist.getInstance().updateObjectAdjustPoints(mVertices, mTextureVertices, 0, 2);

                ((Buffer) mVertexBuffer).clear();
                mVertexBuffer.put(mVertices);
                ((Buffer) mVertexBuffer).position(0);
                ((Buffer) mTextureBuffer).clear();
                mTextureBuffer.put(mTextureVertices);
                ((Buffer) mTextureBuffer).position(0);

                updateCartesianVertices();
                ((Buffer) mIndexBuffer).clear();
                mIndexBuffer.put(WaistImageIndices);
                ((Buffer) mIndexBuffer).position(0);
                mIndexLength = mIndexBuffer.capacity();

                setInteger(mEnableReshapeHandle, 1);

            } else {
                ((Buffer) mIndexBuffer).clear();
                mIndexBuffer.put(TextureRotationUtil.Indices);
                ((Buffer) mIndexBuffer).position(0);
                mIndexLength = 6;

                setInteger(mEnableReshapeHandle, 0);
            }
        } else {
            if(LandmarkEngineWaist.getInstance().hasObject(0)) {
                LandmarkEngineWaist.getInstance().updateObjectAdjustPoints(mVertices, mTextureVertices, 0, 0);

                ((Buffer) mVertexBuffer).clear();
                mVertexBuffer.put(mVertices);
                ((Buffer) mVertexBuffer).position(0);
                ((Buffer) mTextureBuffer).clear();
                mTextureBuffer.put(mTextureVertices);
                ((Buffer) mTextureBuffer).position(0);

                updateCartesianVertices();
                ((Buffer) mIndexBuffer).clear();
                mIndexBuffer.put(WaistImageIndices);
                ((Buffer) mIndexBuffer).position(0);
                mIndexLength = mIndexBuffer.capacity();

                setInteger(mEnableReshapeHandle, 1);

            } else {
                ((Buffer) mIndexBuffer).clear();
                mIndexBuffer.put(TextureRotationUtil.Indices);
                ((Buffer) mIndexBuffer).position(0);
                mIndexLength = 6;

                setInteger(mEnableReshapeHandle, 0);
            }
        }
    }

    private void updateCartesianVertices() {
        // Converts each texture coordinate into pixels; for a 720x1280 output, a point at (0.5,
        // 0.25) becomes (360, 320).
        for (int index = 0; index < pointCounts; index++) {
            mCartesianVertices[index * 2] = mTextureVertices[index * 2] * mOutputWidth;
            mCartesianVertices[index * 2 + 1] = mTextureVertices[index * 2 + 1] * mOutputHeight;
        }

        ((Buffer) mCartesianBuffer).clear();
        mCartesianBuffer.put(mCartesianVertices);
        ((Buffer) mCartesianBuffer).position(0);
    }

    /**
     * Sets each mirror uniform to isMirrorX XOR isMirrX (and likewise for Y). It writes only when
     * the requested value differs from the one given on the previous call; with isMirrorX true,
     * mirror(true, ...) writes 0 and mirror(false, ...) writes 1.
     */
    public void mirror(boolean isMirrX, boolean isMirrY) {
        if (needMirrorX != isMirrX) {
            if (isMirrX) {
                setInteger(mirrorXUniform, isMirrorX ? 0 : 1);
            } else {
                setInteger(mirrorXUniform, isMirrorX ? 1 : 0);
            }
        }
        needMirrorX = isMirrX;
        if (needMirrorY != isMirrY) {
            if (isMirrY) {
                setInteger(mirrorYUniform, isMirrorY ? 0 : 1);
            } else {
                setInteger(mirrorYUniform, isMirrorY ? 1 : 0);
            }
        }
        needMirrorY = isMirrY;
    }

    @Override
    public void mirrorX(boolean isMirrX) {
        // Writes the uniform only on change and without mirror's XOR, so a call here overrides the
        // value last written by mirror.
        if (isMirrorX == isMirrX) {
            return;
        }
        isMirrorX = isMirrX;
        setInteger(mirrorXUniform, isMirrorX ? 1 : 0);
    }

    @Override
    public void mirrorY(boolean isMirrY) {
        if (isMirrorY == isMirrY) {
            return;
        }
        isMirrorY = isMirrY;
        setInteger(mirrorYUniform, isMirrorY ? 1 : 0);
    }

    /**
     * The shader halves this value, so 0 leaves the waist untouched and 1 moves points 3 and 5
     * halfway toward point 4; values outside 0..1 are not clamped.
     */
    public void setWaistValue(float value){
        setFloat(waistValueLocation,value);
    }
}
