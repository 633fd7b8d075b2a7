/*
 * Warps a full-frame texture so that one band of the image, bounded by keypoints from getLegs(),
 * is drawn over a longer or shorter stretch of the screen. The frame is split into three bands
 * over eight vertices. At 0/180° the bands are horizontal rows, and at 90/270° they are vertical
 * columns. setValue, setValue_90 or setImageValue rebuild the bands' screen positions and texture
 * coordinates, then copy them into the vertex, texture and index buffers that onInit creates, so
 * onInit must run first. formatStretch picks setValue or setValue_90 from the current rotation,
 * and onDraw(int) draws the result with glDrawElements into the filter's framebuffer.
 */
package com.brilevex.atom2.filter.makeup;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.helper.SimplePoseInfo;
import com.brilevex.atom2.helper.SimplePoseInfoVideo;

import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * for human body leg stretching
 */
public class AtomStretchFilter2D extends AtomGPUImageFilter {

    /**
     * Vertex shader: positions pass through customMatrix. A texture coordinate is mirrored to 1 -
     * x or 1 - y when mirrorX or mirrorY is positive, so mirroring happens per vertex without
     * touching the buffers.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "uniform mat4 customMatrix;\n" +
            "uniform int mirrorX;\n" +
            "uniform int mirrorY;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = customMatrix * position;\n" +
            "    highp vec2 temp = inputTextureCoordinate.xy;\n" +
            "    if(mirrorX > 0){\n" +
            "        temp.x = 1.0 - inputTextureCoordinate.x;\n" +
            "    }\n" +
            "    if(mirrorY > 0){\n" +
            "        temp.y = 1.0 - inputTextureCoordinate.y;\n" +
            "    }\n" +
            "    textureCoordinate = temp.xy;" +
            "}";
    /**
     * Fragment shader copies the sampled texel unchanged. All warping comes from where the
     * vertices sit compared with the texture coordinates they carry.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
            "}";

    private static final String TAG = "AtomStretchFilter2D";

    private float temp;
    /**
     * Index list read by onDraw(int). Each setter replaces it with a new direct buffer holding
     * Indices or Indices_90.
     */
    protected ShortBuffer mIndexBuffer;
    /**
     * Count passed to glDrawElements. Both index arrays hold 18 entries, which is six triangles.
     */
    protected int mIndexLength;

    /**
     * flipY starts true and is never changed in this class, so every setter uploads texture
     * coordinates with v replaced by 1 - v.
     */
    private boolean isMirrorX = false, isMirrorY = false, flipX = false, flipY = true;
    /**
     * Uniform locations looked up in onInit and used by setInteger when the mirror state changes.
     */
    private int mirrorXUniform, mirrorYUniform;

    /**
     * Scratch array reused by formatSpos. After the first setter call, sPos refers to this same
     * array.
     */
    private float[] tempSpos;
    /**
     * Eight vertices of x, y, z in four rows of two. temp is still 0 when this initializer runs,
     * so the rows sit at y = -1, -0.8, 0 and 1, matching formatSpos(-0.8f, 0f, 0).
     */
    private float[] sPos = new float[]{-1.f, -1.f, 0.f, 1.f, -1.f, 0.f,
            -1.f, -1.f + 0.2f - temp, 0.f, 1.f, -1.f + 0.2f - temp, 0.f,
            -1f, 0.f + temp, 0.f, 1f, 0.f + temp, 0.f,
            -1.f, 1f, 0.f, 1f, 1f, 0f,
    };
    /**
     * Scratch array reused by formatCoord. After the first setter call, sCoord refers to this same
     * array.
     */
    private float[] tempCoord;
    /**
     * stretchTop and stretchBottom are keypoint positions as fractions of the output size, rounded
     * to two decimals. stretchY1 and stretchY2 are the same positions in clip space, from -1 to 1.
     */
    private float stretchY1, stretchY2, stretchTop, stretchBottom;
    //腿部伸缩缩放尺寸
    private float stretchScale;
    /**
     * Keypoints from the pose singletons. Only entries 0, 1, 4 and 5 are read, so an array shorter
     * than six throws ArrayIndexOutOfBoundsException.
     */
    private PointF[] legsPointF;

    /**
     * Texture coordinates for the eight vertices of sPos, with v rows at 1, 0.9, 0.5 and 0. So,
     * before any flip, image v 0.9 to 0.5 fills screen y -0.8 to 0.
     */
    private float[] sCoord = new float[]{0.f, 1.f, 1.f, 1.f,
            0.f, 0.9f, 1.f, 0.9f,
            0.0f, 0.5f, 1.0f, 0.5f,
            0.0f, 0.f, 1.f, 0.f
    };
    /**
     * Triangles for the row layout. Each pair of rows (vertices 0-1-2-3, 2-3-4-5, 4-5-6-7) forms
     * one quad of two triangles.
     */
    public short[] Indices = new short[]{0, 1, 2, 2, 1, 3, 2, 3, 4, 4, 3, 5, 4, 5, 6, 6, 5, 7};
    /**
     * Triangles for the column layout that formatSpos builds at 90 or 270 degrees. Vertices
     * 0-1-2-3 bound the left column, 1-4-3-6 the middle one and 4-5-6-7 the right one.
     */
    public short[] Indices_90 = new short[]{0, 1, 2, 2, 1, 3, 1, 4, 3, 3, 4, 6, 4, 5, 6, 6, 5, 7};
    /**
     * Holds the v-flipped copy of sCoord. It is allocated once with sCoord's length, which is 16.
     */
    private float[] sCoord_flipY;

    /**
     * Default constructor uses the mirroring pass-through shaders above.
     */
    public AtomStretchFilter2D() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public AtomStretchFilter2D(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /**
     * Must run before any setter or draw method, since it creates mGLCubeBuffer, mGLTextureBuffer
     * and mIndexBuffer, which those methods write into or read.
     */
    @Override
    public void onInit() {
        super.onInit();
        mirrorXUniform = GLES20.glGetUniformLocation(getProgram(), "mirrorX");
        mirrorYUniform = GLES20.glGetUniformLocation(getProgram(), "mirrorY");

        // isMirrorX and isMirrorY start false, so these calls return before setInteger. They still
        // reach the superclass mirror methods.
        mirrorX(false);
        mirrorY(false);

        // Four bytes per float in a direct, native-order buffer, as glVertexAttribPointer needs
        // for client-side arrays.
        mGLCubeBuffer = ByteBuffer.allocateDirect(sPos.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) mGLCubeBuffer.put(sPos)).position(0);
        mGLTextureBuffer = ByteBuffer.allocateDirect(sCoord.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // The position is left at the end here. Every draw method rewinds it to 0 before use.
        mGLTextureBuffer.put(sCoord);

        // Starts with the row layout. setValue_90 later swaps in Indices_90.
        mIndexBuffer = createShortBuffer(Indices);
        mIndexLength = Indices.length;
    }

    /**
     * Renders into the filter's framebuffer from caller buffers with two floats per vertex,
     * instead of the internal three-float mesh. Drawing is left to onDrawFrame and the hooks
     * around it, and the result is whatever unBindFrameBuffer returns.
     */
    @Override
    public int onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        bindFrameBuffer();
        runPendingOnDrawTasks();

        // An uninitialized filter binds and unbinds the framebuffer without drawing.
        if (!mIsInitialized) {
            return unBindFrameBuffer();
        }

        ((Buffer) vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        // A textureId of -1 keeps whatever texture is already bound to unit 0.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGLUtils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            OpenGLUtils.checkGlError("glBindTexture");
            GLES20.glUniform1i(mGLUniformTexture, 0);
            OpenGLUtils.checkGlError("glUniform1i");
        }

        onDrawArraysPre();
        onDrawFrameBegin();
        onDrawFrame();
        onDrawFrameAfter();
        OpenGLUtils.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        OpenGLUtils.checkGlError("glBindTexture");

        return unBindFrameBuffer();
    }

    /**
     * Draws into the currently bound framebuffer, not the filter's own. It sets the viewport to
     * the output size and clears to opaque black first. Returns false without drawing when
     * uninitialized or when textureId is -1, and true otherwise.
     */
    public boolean drawFrame(int textureId, FloatBuffer mGLCubeb, FloatBuffer mGLTextureBufferb) {
        if (!mIsInitialized || textureId == -1) {
            return false;
        }
        GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        // The program is made current before pending tasks run, so any uniforms those tasks set go
        // to this program.
        GLES30.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();

        if (!mIsInitialized) {
            return false;
        }

        ((Buffer) mGLCubeb).position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, mGLCubeb);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        ((Buffer) mGLTextureBufferb).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBufferb);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");

        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGLUtils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            OpenGLUtils.checkGlError("glBindTexture");
            GLES20.glUniform1i(mGLUniformTexture, 0);
            OpenGLUtils.checkGlError("glUniform1i");
        }

        onDrawArraysPre();
        onDrawFrameBegin();
        onDrawFrame();
        onDrawFrameAfter();
        OpenGLUtils.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        OpenGLUtils.checkGlError("glBindTexture");
        return true;
    }

    /**
     * Same as the three-argument drawFrame but fed from the internal mesh: three floats per vertex
     * from mGLCubeBuffer and the coordinates last uploaded by a setter. Drawing is done by
     * onDrawFrame, not through mIndexBuffer.
     */
    public boolean drawFrame(int textureId) {
        if (!mIsInitialized || textureId == -1) {
            return false;
        }
        GLES30.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        GLES30.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();

        if (!mIsInitialized) {
            return false;
        }

        ((Buffer) mGLCubeBuffer).position(0);
        // A size of 3 matches the x, y, z layout of sPos, whose z is always 0.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 3, GLES20.GL_FLOAT, false, 0, mGLCubeBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        ((Buffer) mGLTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");

        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGLUtils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            OpenGLUtils.checkGlError("glBindTexture");
            GLES20.glUniform1i(mGLUniformTexture, 0);
            OpenGLUtils.checkGlError("glUniform1i");
        }

        onDrawArraysPre();
        onDrawFrameBegin();
        onDrawFrame();
        onDrawFrameAfter();
        OpenGLUtils.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        OpenGLUtils.checkGlError("glBindTexture");
        return true;
    }

    /**
     * The path that applies the stretch. It binds the filter's framebuffer and draws the six
     * triangles of mIndexBuffer over the internal mesh, so the three bands land where the last
     * setter placed them.
     */
    @Override
    public int onDraw(int textureId) {
        bindFrameBuffer();
        runPendingOnDrawTasks();

        if (!mIsInitialized) {
            return unBindFrameBuffer();
        }

        ((Buffer) mGLCubeBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 3, GLES20.GL_FLOAT, false, 0, mGLCubeBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        ((Buffer) mGLTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mGLTextureBuffer);
        OpenGLUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glEnableVertexAttribArray");
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            OpenGLUtils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            OpenGLUtils.checkGlError("glBindTexture");
            GLES20.glUniform1i(mGLUniformTexture, 0);
            OpenGLUtils.checkGlError("glUniform1i");
        }

        onDrawArraysPre();
        onDrawFrameBegin();
        // Indices come from a client-side ShortBuffer. mIndexLength must not exceed that buffer's
        // length, or GL reads past its end.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, mIndexLength, GLES30.GL_UNSIGNED_SHORT, mIndexBuffer);
        OpenGLUtils.checkGlError("glDrawElements");
        onDrawFrameAfter();
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        OpenGLUtils.checkGlError("glDisableVertexAttribArray");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        OpenGLUtils.checkGlError("glBindTexture");

        return unBindFrameBuffer();
    }

    public void mirrorYBitmap(boolean isMirrorY) {

    }

    /**
     * Forwards to the superclass every time, but updates the shader uniform only when the value
     * actually changes.
     */
    @Override
    public void mirrorX(boolean isMirrorX) {
        super.mirrorX(isMirrorX);

        if (this.isMirrorX == isMirrorX) {
            return;
        }

        this.isMirrorX = isMirrorX;
        setInteger(mirrorXUniform, isMirrorX ? 1 : 0);
    }

    @Override
    public void mirrorY(boolean isMirrorY) {
        super.mirrorY(isMirrorY);

        if (this.isMirrorY == isMirrorY) {
            return;
        }

        this.isMirrorY = isMirrorY;
        setInteger(mirrorYUniform, isMirrorY ? 1 : 0);

    }


    /**
     * Chooses the mesh layout from rotation. diff comes from NCNNThread, and for type 2 the
     * effective angle is (diff - video degrees) mod 360; for example, video 90 and diff 0 give
     * 270. An effective 0 or 180 goes to setValue, and 90 or 270 goes to setValue_90. Any other
     * type or angle leaves the buffers untouched.
     */
    public void formatStretch(float mStretchScale, int outputWidth, int outputHeight, int type) {
        int diff = NCNNThread.getInstance().getCurrentDegrees();
        if (type == 0) {
            if (diff == 0) {
                setValue(mStretchScale, diff, outputWidth, outputHeight, type);
            } else if (diff == 270) {
                setValue_90(mStretchScale, diff, outputWidth, outputHeight, type);
            } else if (diff == 180) {
                setValue(mStretchScale, diff, outputWidth, outputHeight, type);
            } else if (diff == 90) {
                setValue_90(mStretchScale, diff, outputWidth, outputHeight, type);
            }
        } else if (type == 2) {
            int degrees = SimplePoseInfoVideo.getInstance().getVideoDegrees();
            if (degrees == 0) {
                if (diff == 0) {
                    setValue(mStretchScale, diff, outputWidth, outputHeight, type);
                } else if (diff == 270) {
                    setValue_90(mStretchScale, diff, outputWidth, outputHeight, type);
                } else if (diff == 180) {
                    setValue(mStretchScale, diff, outputWidth, outputHeight, type);
                } else if (diff == 90) {
                    setValue_90(mStretchScale, diff, outputWidth, outputHeight, type);
                }
            } else if (degrees == 90) {
                if (diff == 0) {
                    setValue_90(mStretchScale, 270, outputWidth, outputHeight, type);
                } else if (diff == 270) {
                    setValue(mStretchScale, 180, outputWidth, outputHeight, type);
                } else if (diff == 180) {
                    setValue_90(mStretchScale, 90, outputWidth, outputHeight, type);
                } else if (diff == 90) {
                    setValue(mStretchScale, 0, outputWidth, outputHeight, type);
                }
            } else if (degrees == 180) {
                if (diff == 0) {
                    setValue(mStretchScale, 180, outputWidth, outputHeight, type);
                } else if (diff == 270) {
                    setValue_90(mStretchScale, 90, outputWidth, outputHeight, type);
                } else if (diff == 180) {
                    setValue(mStretchScale, 0, outputWidth, outputHeight, type);
                } else if (diff == 90) {
                    setValue_90(mStretchScale, 270, outputWidth, outputHeight, type);
                }
            } else if (degrees == 270) {
                if (diff == 0) {
                    setValue_90(mStretchScale, 90, outputWidth, outputHeight, type);
                } else if (diff == 270) {
                    setValue(mStretchScale, 0, outputWidth, outputHeight, type);
                } else if (diff == 180) {
                    setValue_90(mStretchScale, 270, outputWidth, outputHeight, type);
                } else if (diff == 90) {
                    setValue(mStretchScale, 180, outputWidth, outputHeight, type);
                }
            }
        }

    }

    /**
     * Rebuilds the row mesh for 0 or 180 degrees. When the pose singleton reports clear, a fixed
     * split is used. Otherwise the keypoints set the band edges and stretchScale pushes one edge
     * further out. The GL buffers are refilled whichever branch ran.
     */
    public void setValue(float mStretchScale, int degrees, int outputWidth, int outputHeight, int type) {
        temp = mStretchScale;
        // Types other than 0 and 2 keep clear true and take the fixed split.
        boolean clear = true;
        if (type == 0) {
            clear = SimplePoseInfo.getInstance().isClearSimplePose();
        } else if (type == 2) {
            clear = SimplePoseInfoVideo.getInstance().isClearSimplePose();
        }
        if (clear) {
            // Fixed split at 0 degrees: image v 0.9 to 0.5 is drawn over screen y -0.8 to 0, the
            // same as the initial mesh. 180 uses the mirrored split. Any other angle keeps the
            // previous mesh.
            if (degrees == 0) {
                sPos = formatSpos(-0.8f, 0f, degrees);
                sCoord = formatCoord(0.9f, 0.5f, degrees);
            } else if (degrees == 180) {
                sPos = formatSpos(0f, 0.8f, degrees);
                sCoord = formatCoord(0.5f, 0.1f, degrees);
            }
        } else {
            stretchScale = mStretchScale;
            if (type == 0) {
                legsPointF = SimplePoseInfo.getInstance().getLegs();
            } else if (type == 2) {
                legsPointF = SimplePoseInfoVideo.getInstance().getLegs();
            }
            // With null keypoints nothing is recomputed, but the previous mesh is still uploaded
            // below.
            if (legsPointF != null) {
                float top = 0, bottom = 0;
                if (degrees == 0) {
                    // At 0 degrees the upper edge is the smaller y of points 0 and 1, and the
                    // lower edge is the larger y of points 4 and 5. At 180 both comparisons
                    // reverse.
                    PointF pointF1 = legsPointF[0].y < legsPointF[1].y ? legsPointF[0] : legsPointF[1];
                    PointF pointF2 = legsPointF[4].y > legsPointF[5].y ? legsPointF[4] : legsPointF[5];
                    top = pointF1.y;
                    bottom = pointF2.y;
                } else if (degrees == 180) {
                    PointF pointF1 = legsPointF[0].y > legsPointF[1].y ? legsPointF[0] : legsPointF[1];
                    PointF pointF2 = legsPointF[4].y < legsPointF[5].y ? legsPointF[4] : legsPointF[5];
                    top = pointF1.y;
                    bottom = pointF2.y;
                }
                // Rounded half-up to two decimals. An outputHeight of 0 makes the float quotient
                // infinite or NaN, which new BigDecimal rejects with NumberFormatException.
                BigDecimal decimalTop = new BigDecimal(top / outputHeight);
                stretchTop = decimalTop.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                BigDecimal decimalBottom = new BigDecimal(bottom / outputHeight);
                stretchBottom = decimalBottom.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                // Both branches yield 1 - 2 * stretchTop, turning a downward fraction into
                // clip-space y. For example, top 300 of height 1000 gives stretchTop 0.30 and
                // stretchY1 0.4.
                if (top > outputHeight / 2) {
                    stretchY1 = 2f * (stretchTop - 0.5f) * (-1);
                } else {
                    stretchY1 = 2f * (0.5f - stretchTop);
                }
                if (bottom > outputHeight / 2) {
                    stretchY2 = 2f * (stretchBottom - 0.5f) * (-1);
                } else {
                    stretchY2 = 2f * (0.5f - stretchBottom);
                }
                // Worked case at 0 degrees: stretchY1 0.4, stretchY2 -0.6 and stretchScale 0.1
                // give rows at -1, -0.7, 0.4 and 1, with v edges at 0.8 and 0.3. The band between
                // the keypoints grows from 1.0 to 1.1 of clip height, while the band below shrinks
                // from 0.4 to 0.3.
                if (degrees == 0) {
                    sPos = formatSpos(stretchY2 - stretchScale, stretchY1, degrees);
                    sCoord = formatCoord(stretchBottom, stretchTop, degrees);
                } else if (degrees == 180) {
                    // At 180 the lower edge stays at stretchY1, and stretchScale raises the upper
                    // edge instead.
                    sPos = formatSpos(stretchY1, stretchY2 + stretchScale, degrees);
                    sCoord = formatCoord(stretchTop, stretchBottom, degrees);
                }
            }
        }
        // Converts each v to 1 - v and leaves u alone; for example, v 0.8 becomes 0.2.
        if (flipY) {
            if (sCoord_flipY == null) {
                sCoord_flipY = new float[sCoord.length];
            }
            for (int i = 0; i < sCoord.length; i += 2) {
                sCoord_flipY[i] = sCoord[i];
                sCoord_flipY[i + 1] = 1f - sCoord[i + 1];
            }
            ((Buffer) mGLTextureBuffer).position(0);
            ((Buffer) mGLTextureBuffer.put(sCoord_flipY)).position(0);
        } else {
            ((Buffer) mGLTextureBuffer).position(0);
            ((Buffer) mGLTextureBuffer.put(sCoord)).position(0);
        }

        ((Buffer) mGLCubeBuffer).position(0);
        ((Buffer) mGLCubeBuffer.put(sPos)).position(0);
        // A new direct buffer is allocated on every call; the row layout needs Indices.
        mIndexBuffer = createShortBuffer(Indices);
        mIndexLength = Indices.length;
    }


    /**
     * Column counterpart of setValue for 90 and 270 degrees. Keypoint x positions divided by
     * outputWidth set the column edges, and Indices_90 replaces the index buffer.
     */
    public void setValue_90(float mStretchScale, int degrees, int outputWidth, int outputHeight, int type) {
        temp = mStretchScale;
        boolean clear = true;
        if (type == 0) {
            clear = SimplePoseInfo.getInstance().isClearSimplePose();
        } else if (type == 2) {
            clear = SimplePoseInfoVideo.getInstance().isClearSimplePose();
        }
        // Fixed split: at 90 degrees, u 0.5 to 0.9 is drawn over clip x 0 to 0.8; at 270, u 0.1 to
        // 0.5 is drawn over -0.8 to 0. Other angles keep the previous mesh.
        if (clear) {
            if (degrees == 90) {
                sPos = formatSpos(0f, 0.8f, degrees);
                sCoord = formatCoord(0.5f, 0.9f, degrees);
            } else if (degrees == 270) {
                sPos = formatSpos(-0.8f, 0f, degrees);
                sCoord = formatCoord(0.1f, 0.5f, degrees);
            }

        } else {
            stretchScale = mStretchScale;
            if (type == 0) {
                legsPointF = SimplePoseInfo.getInstance().getLegs();
            } else if (type == 2) {
                legsPointF = SimplePoseInfoVideo.getInstance().getLegs();
            }
            if (legsPointF != null) {
                float top = 0, bottom = 0;
                // At these angles the measured axis is x. At 90 the near edge is the smaller x of
                // points 0 and 1, and at 270 the comparisons reverse.
                if (degrees == 90) {
                    PointF pointF1 = legsPointF[0].x < legsPointF[1].x ? legsPointF[0] : legsPointF[1];
                    PointF pointF2 = legsPointF[4].x > legsPointF[5].x ? legsPointF[4] : legsPointF[5];
                    top = pointF1.x;
                    bottom = pointF2.x;
                } else if (degrees == 270) {
                    PointF pointF1 = legsPointF[0].x > legsPointF[1].x ? legsPointF[0] : legsPointF[1];
                    PointF pointF2 = legsPointF[4].x < legsPointF[5].x ? legsPointF[4] : legsPointF[5];
                    top = pointF1.x;
                    bottom = pointF2.x;
                }
                BigDecimal decimalTop = new BigDecimal(top / outputWidth);
                stretchTop = decimalTop.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                BigDecimal decimalBottom = new BigDecimal(bottom / outputWidth);
                stretchBottom = decimalBottom.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                // Both branches yield 2 * stretchTop - 1, since x grows rightward in both image
                // and clip space. For example, x 250 of width 1000 gives 0.25 and then -0.5.
                if (top < outputWidth / 2) {
                    stretchY1 = 2f * (stretchTop - 0.5f);
                } else {
                    stretchY1 = 2f * (0.5f - stretchTop) * (-1);
                }
                if (bottom < outputWidth / 2) {
                    stretchY2 = 2f * (stretchBottom - 0.5f);
                } else {
                    stretchY2 = 2f * (0.5f - stretchBottom) * (-1);
                }
                // At 90 the right edge of the middle column moves out by stretchScale; at 270 the
                // left edge moves out instead.
                if (degrees == 90) {
                    sPos = formatSpos(stretchY1, stretchY2 + stretchScale, degrees);
                    sCoord = formatCoord(stretchTop, stretchBottom, degrees);
                } else if (degrees == 270) {
                    sPos = formatSpos(stretchY2 - stretchScale, stretchY1, degrees);
                    sCoord = formatCoord(stretchBottom, stretchTop, degrees);
                }
            }
        }

        // Only v is flipped even in the column layout, so u carries the stretch exactly as
        // computed.
        if (flipY) {
            if (sCoord_flipY == null) {
                sCoord_flipY = new float[sCoord.length];
            }
            for (int i = 0; i < sCoord.length; i += 2) {
                sCoord_flipY[i] = sCoord[i];
                sCoord_flipY[i + 1] = 1f - sCoord[i + 1];
            }
            ((Buffer) mGLTextureBuffer).position(0);
            ((Buffer) mGLTextureBuffer.put(sCoord_flipY)).position(0);
        } else {
            ((Buffer) mGLTextureBuffer).position(0);
            ((Buffer) mGLTextureBuffer.put(sCoord)).position(0);
        }

        ((Buffer) mGLCubeBuffer).position(0);
        ((Buffer) mGLCubeBuffer.put(sPos)).position(0);
        mIndexBuffer = createShortBuffer(Indices_90);
        // Indices and Indices_90 both hold 18 entries, so this count matches the buffer.
        mIndexLength = Indices.length;
    }


    /**
     * Builds the row mesh from SimplePoseInfo alone for any of the four angles. It first rescales
     * keypoints from NCNNThread's default size to mOutputHeight, and for 180 and 270 it measures
     * from the opposite edge. The result always uses the 0-degree layout and Indices.
     */
    public void setImageValue(float mStretchScale, int degrees) {
        temp = mStretchScale;
        Log.d(TAG, "setImageValue: " + SimplePoseInfo.getInstance().isClearSimplePose() + " , " +
                SimplePoseInfo.getInstance().isHasPersonLeg());
        boolean clear = SimplePoseInfo.getInstance().isClearSimplePose();
        // The clear state uses the fixed upright split whatever the angle.
        if (clear) {
            //直立时，无人体腿部信息，腿部截取放大
            sPos = formatSpos(-0.8f, 0f, 0);
            sCoord = formatCoord(0.9f, 0.5f, 0);
        } else {
            stretchScale = mStretchScale;
            legsPointF = SimplePoseInfo.getInstance().getLegs();
            Log.d(TAG, "setImageValue: legsPointF = " + legsPointF);
            // Unlike setValue, null keypoints return before any upload, leaving the GL buffers as
            // they were.
            if (legsPointF == null) {
                return;
            }
            float top = 0, bottom = 0;
            if (degrees == 0) {
                PointF pointF1 = legsPointF[0].y < legsPointF[1].y ? legsPointF[0] : legsPointF[1];
                PointF pointF2 = legsPointF[4].y > legsPointF[5].y ? legsPointF[4] : legsPointF[5];
                top = pointF1.y;
                bottom = pointF2.y;
            } else if (degrees == 180) {
                PointF pointF1 = legsPointF[0].y > legsPointF[1].y ? legsPointF[0] : legsPointF[1];
                PointF pointF2 = legsPointF[4].y < legsPointF[5].y ? legsPointF[4] : legsPointF[5];
                top = pointF1.y;
                bottom = pointF2.y;
            } else if (degrees == 90) {
                PointF pointF1 = legsPointF[0].x < legsPointF[1].x ? legsPointF[0] : legsPointF[1];
                PointF pointF2 = legsPointF[4].x > legsPointF[5].x ? legsPointF[4] : legsPointF[5];
                top = pointF1.x;
                bottom = pointF2.x;
            } else if (degrees == 270) {
                PointF pointF1 = legsPointF[0].x > legsPointF[1].x ? legsPointF[0] : legsPointF[1];
                PointF pointF2 = legsPointF[4].x < legsPointF[5].x ? legsPointF[4] : legsPointF[5];
                top = pointF1.x;
                bottom = pointF2.x;
            }
            // 0 and 180 degrees use the default height as the reference size, and 90 and 270 use
            // the default width.
            int defaultWidth = NCNNThread.getInstance().getDefaultHeight();
            if (degrees == 90 || degrees == 270) {
                defaultWidth = NCNNThread.getInstance().getDefaultWidth();
            }
            // ratios is the default size over the output height, rounded to two decimals. For
            // example, 1280 over 640 gives 2.00, so a keypoint at 600 becomes realTop 300. A ratio
            // that rounds to 0, or an mOutputHeight of 0, yields an infinite or NaN value that new
            // BigDecimal rejects.
            BigDecimal decimal2 = new BigDecimal((float) defaultWidth / mOutputHeight);
            float ratios = decimal2.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            float realTop = top / ratios;
            float realBottom = bottom / ratios;

            Log.d(TAG, "setImageValue: legTop = " + top + " , legBottom = " + bottom + " , mOutputWidth = " + mOutputWidth + " , mOutputHeight = " + mOutputHeight
                    + " , resultTop = " + realTop + " , resultBottom = " + realBottom);

            // For any angle outside the four, top and bottom stay 0 and the unrounded ratio itself
            // becomes the fraction.
            BigDecimal decimalTop = decimal2;
            if (degrees == 0 || degrees == 90) {
                decimalTop = new BigDecimal(realTop / mOutputHeight);
            } else if (degrees == 180 || degrees == 270) {
                // At 180 and 270 the fraction is measured from the far edge. For example, realTop
                // 300 of 640 gives 340/640, which rounds to 0.53.
                decimalTop = new BigDecimal((mOutputHeight - realTop) / mOutputHeight);
            }
            stretchTop = decimalTop.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            BigDecimal decimalBottom = decimal2;
            if (degrees == 0 || degrees == 90) {
                decimalBottom = new BigDecimal(realBottom / mOutputHeight);
            } else if (degrees == 180 || degrees == 270) {
                decimalBottom = new BigDecimal((mOutputHeight - realBottom) / mOutputHeight);
            }
            stretchBottom = decimalBottom.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

            // As in setValue, both branches give 1 - 2 * stretchTop, and likewise 1 - 2 *
            // stretchBottom below.
            if (realTop > mOutputHeight / 2) {
                stretchY1 = 2f * (stretchTop - 0.5f) * (-1);
            } else {
                stretchY1 = 2f * (0.5f - stretchTop);
            }
            if (realBottom > mOutputHeight / 2) {
                stretchY2 = 2f * (stretchBottom - 0.5f) * (-1);
            } else {
                stretchY2 = 2f * (0.5f - stretchBottom);
            }

            Log.d(TAG, "setImageValue: stretchTop = " + stretchTop + " , stretchBottom = " + stretchBottom + " , stretchY1 = " + stretchY1 + " , stretchY2 = " + stretchY2);

            // Always the 0-degree row layout, since the fractions above already account for the
            // angle.
            sPos = formatSpos(stretchY2 - stretchScale, stretchY1, 0);
            sCoord = formatCoord(stretchBottom, stretchTop, 0);
        }

        if (flipY) {
            if (sCoord_flipY == null) {
                sCoord_flipY = new float[sCoord.length];
            }
            for (int i = 0; i < sCoord.length; i += 2) {
                sCoord_flipY[i] = sCoord[i];
                sCoord_flipY[i + 1] = 1f - sCoord[i + 1];
            }
            ((Buffer) mGLTextureBuffer).position(0);
            ((Buffer) mGLTextureBuffer.put(sCoord_flipY)).position(0);
        } else {
            ((Buffer) mGLTextureBuffer).position(0);
            ((Buffer) mGLTextureBuffer.put(sCoord)).position(0);
        }

        ((Buffer) mGLCubeBuffer).position(0);
        ((Buffer) mGLCubeBuffer.put(sPos)).position(0);
        mIndexBuffer = createShortBuffer(Indices);
        mIndexLength = Indices.length;
    }

    /**
     * Copies data into a new direct, native-order buffer at two bytes per short, rewound so GL
     * reads from the first index.
     */
    public static ShortBuffer createShortBuffer(short[] data) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length * 2);
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer buffer = byteBuffer.asShortBuffer();
        buffer.put(data);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Fills and returns the shared 24-float tempSpos: eight vertices of x, y, z with z zeroed. At
     * 0 or 180 it gives rows at y -1, scale, top and 1, and any other angle gives columns at x -1,
     * scale, top and 1. The array is shared, so each call also rewrites any earlier result still
     * held, such as sPos.
     */
    private float[] formatSpos(float scale, float top, int degree) {
        if (tempSpos == null) {
            tempSpos = new float[24];
        }
        int i = 0;
        // Vertices 0-3 are the corners of the left column and 4-7 the corners of the right one.
        // The middle column borrows 1, 3, 4 and 6, matching Indices_90.
        if (degree != 0 && degree != 180) {
            for (i = 0; i <= tempSpos.length - 3; i += 3) {
                tempSpos[i + 2] = 0;
            }
            tempSpos[0] = -1.f;
            tempSpos[1] = -1.f;
            tempSpos[3] = scale;
            tempSpos[4] = -1.f;
            tempSpos[6] = -1;
            tempSpos[7] = 1;
            tempSpos[9] = scale;
            tempSpos[10] = 1;
            tempSpos[12] = top;
            tempSpos[13] = -1f;
            tempSpos[15] = 1;
            tempSpos[16] = -1f;
            tempSpos[18] = top;
            tempSpos[19] = 1;
            tempSpos[21] = 1;
            tempSpos[22] = 1;
        } else {
            for (i = 0; i <= tempSpos.length - 3; i += 3) {
                tempSpos[i + 2] = 0;
            }
            tempSpos[0] = -1.f;
            tempSpos[1] = -1.f;
            tempSpos[3] = 1;
            tempSpos[4] = -1.f;
            tempSpos[6] = -1;
            tempSpos[7] = scale;
            tempSpos[9] = 1;
            tempSpos[10] = scale;
            tempSpos[12] = -1;
            tempSpos[13] = top;
            tempSpos[15] = 1;
            tempSpos[16] = top;
            tempSpos[18] = -1;
            tempSpos[19] = 1;
            tempSpos[21] = 1;
            tempSpos[22] = 1;
        }
        return tempSpos;
    }

    /**
     * Texture counterpart of formatSpos in the shared 16-float tempCoord. At 0 or 180 it gives
     * rows at v 1, bottom, top and 0, and otherwise columns at u 0, bottom, top and 1. Each vertex
     * lines up with the same vertex in formatSpos.
     */
    private float[] formatCoord(float bottom, float top, int degree) {
        if (tempCoord == null) {
            tempCoord = new float[16];
        }
        if (degree == 0 || degree == 180) {
            tempCoord[0] = 0.f;
            tempCoord[1] = 1.f;

            tempCoord[2] = 1.f;
            tempCoord[3] = 1.f;

            tempCoord[4] = 0.f;
            tempCoord[5] = bottom;

            tempCoord[6] = 1.f;
            tempCoord[7] = bottom;

            tempCoord[8] = 0.f;
            tempCoord[9] = top;

            tempCoord[10] = 1;
            tempCoord[11] = top;

            tempCoord[12] = 0;
            tempCoord[13] = 0;

            tempCoord[14] = 1;
            tempCoord[15] = 0;
        } else {
            tempCoord[0] = 0.f;
            tempCoord[1] = 1.f;

            tempCoord[2] = bottom;
            tempCoord[3] = 1.f;

            tempCoord[4] = 0.f;
            tempCoord[5] = 0.f;

            tempCoord[6] = bottom;
            tempCoord[7] = 0.f;

            tempCoord[8] = top;
            tempCoord[9] = 1;

            tempCoord[10] = 1;
            tempCoord[11] = 1;

            tempCoord[12] = top;
            tempCoord[13] = 0;

            tempCoord[14] = 1;
            tempCoord[15] = 0;
        }
        return tempCoord;
    }
}
