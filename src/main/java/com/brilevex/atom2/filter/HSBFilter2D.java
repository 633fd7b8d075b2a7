/*
 * Uses the same 2D-array colour-matrix builder as the matrix filter, but feeds the inherited 2D
 * colour-matrix filter. The no-argument constructor starts from identity, and the float
 * constructor starts from a uniform RGB scale of that factor. reset and adjustBrigness rebuild
 * mMatrix and then flatten it into setColorMatrix. The private helpers produce saturation,
 * rotation, shear and hue-rotation matrices, which are composed through matrixMult.
 * convertToMatrix logs every matrix it flattens.
 */
package com.brilevex.atom2.filter;

import android.util.Log;

public class HSBFilter2D extends GPUImageColorMatrixFilter2D {

    /**
     * Multiplied by degrees in huerotatemat to get radians.
     */
    private static final float M_PI = 3.1415927F;
    /**
     * Weights of 0.3, 0.59 and 0.11, adding up to 1.0. Used by saturateMatrix, and repeated as
     * literals in huerotatemat.
     */
    private static final float RLUM = 0.3f;
    private static final float GLUM = 0.59f;
    private static final float BLUM = 0.11f;

    private float hue;
    private float brigness;
    private float saturation;
    /**
     * Every value stored here is diagonal: the initial zeros, or a cScaleMatrix result.
     */
    private float[][] mMatrix = new float[4][4];

    public HSBFilter2D() {
        identmat(mMatrix);
        // Assigns the inherited field directly, while the float constructor calls setColorMatrix.
        mColorMatrix = convertToMatrix(mMatrix);
    }

    public HSBFilter2D(float brigness) {
        identmat(mMatrix);
        this.brigness = brigness;
        // A factor of 1.0 gives identity. A factor of 2.0 gives diagonal (2, 2, 2, 1), leaving the
        // last slot at 1.
        mMatrix = cScaleMatrix(mMatrix, brigness, brigness, brigness);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    public void reset() {
        // Sets the diagonal of the current array. That yields identity because any earlier scale
        // was diagonal too.
        identmat(mMatrix);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    /**
     * adjust brigness
     *
     * @param brigness >< 1 Factor, 1.0 Original
     */
    @Override
    public void adjustBrigness(float brigness) {
        this.brigness = brigness;
        // Each call overwrites the previous scale rather than multiplying into it. Unlike the
        // other filter, super.adjustBrigness is not called here.
        mMatrix = cScaleMatrix(mMatrix, brigness, brigness, brigness);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    /**
     * Counts the total elements first, then copies row by row. For a 4x4 input, [i][j] goes to
     * index 4*i + j.
     */
    public float[] convertToMatrix(float[][] m) {
        int size = 0;
        for (float[] ints : m) {
            size += ints.length;
        }
        float[] matrix = new float[size];
        int n = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (float[] ints1 : m) {
            for (float anInt1 : ints1) {
                matrix[n++] = anInt1;
                sb.append(anInt1).append(",");
            }
        }
        // substring removes the final comma. With zero elements the buffer holds only "[", and the
        // log shows "]".
        String str = sb.substring(0, sb.length() - 1) + "]";
        Log.i("HSB", "matrix:" + str);
        return matrix;
    }

    /**
     * The loop forms B·A, not A·B: mx[i][j] sums B[i][k]*A[k][j] over k from 0 to 3. The result is
     * copied into a fresh array, so neither input is modified. Inputs smaller than 4x4 throw.
     */
    public float[][] matrixMult(float[][] A, float[][] B) {
        float[][] mxResult = new float[4][4];
        float[][] mx = new float[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                mx[i][j] = B[i][0] * A[0][j] + B[i][1] * A[1][j] + B[i][2] * A[2][j] + B[i][3] * A[3][j];
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                mxResult[i][j] = mx[i][j];
            }
        }
        return mxResult;
    }

    private float[][] cScaleMatrix(float[][] mat, float rscale, float gscale, float bscale) {
        float[][] mxScale = new float[][]{
                new float[]{rscale, 0, 0, 0},
                new float[]{0, gscale, 0, 0},
                new float[]{0, 0, bscale, 0},
                new float[]{0, 0, 0, 1},
        };
        return mxScale;
    }

    private float[][] saturateMatrix(float[][] mat, float sval) {
        float[][] mxSaturate = new float[4][4];
        // (1 - sval) times each weight. For sval = 0.5, r = 0.15, g = 0.295 and b = 0.055, so the
        // [0][0] entry is 0.65.
        float r = (1 - sval) * RLUM;
        float g = (1 - sval) * GLUM;
        float b = (1 - sval) * BLUM;
        mxSaturate[0][0] = sval + r;
        mxSaturate[0][1] = r;
        mxSaturate[0][2] = r;
        mxSaturate[0][3] = 0;
        mxSaturate[1][0] = g;
        mxSaturate[1][1] = sval + g;
        mxSaturate[1][2] = g;
        mxSaturate[1][3] = 0;
        mxSaturate[2][0] = b;
        mxSaturate[2][1] = b;
        mxSaturate[2][2] = b + sval;
        mxSaturate[2][3] = 0;
        mxSaturate[3][0] = 0;
        mxSaturate[3][1] = 0;
        mxSaturate[3][2] = 0;
        mxSaturate[3][3] = 1f;
        return matrixMult(mxSaturate, mat);
    }

    /**
     * The sine goes to [1][2] and its negative to [2][1], turning the index-1 and index-2
     * components.
     */
    private float[][] xrotatemat(float[][] mat, float rs, float rc) {
        float[][] mxXrot = new float[][]{
                new float[]{1, 0, 0, 0},
                new float[]{0, rc, rs, 0},
                new float[]{0, -rs, rc, 0},
                new float[]{0, 0, 0, 1}
        };
        return matrixMult(mxXrot, mat);
    }

    /**
     * The negative sine goes to [0][2] and the sine to [2][0], turning the index-0 and index-2
     * components.
     */
    private float[][] yrotatemat(float[][] mat, float rs, float rc) {
        float[][] mxYrot = new float[][]{
                new float[]{rc, 0, -rs, 0},
                new float[]{0, 1, 0, 0},
                new float[]{rs, 0, rc, 0},
                new float[]{0, 0, 0, 1}
        };
        return matrixMult(mxYrot, mat);
    }

    private float[][] zrotatemat(float[][] mat, float rs, float rc) {
        float[][] mxZrot = new float[][]{
                new float[]{rc, rs, 0, 0},
                new float[]{-rs, rc, 0, 0},
                new float[]{0, 0, 1, 0},
                new float[]{0, 0, 0, 1}
        };
        return matrixMult(mxZrot, mat);
    }

    /**
     * dx and dy fill [0][2] and [1][2].
     */
    private float[][] zshearmat(float[][] mat, float dx, float dy) {
        float[][] mxZshear = new float[][]{
                new float[]{1, 0, dx, 0},
                new float[]{0, 1, dy, 0},
                new float[]{0, 0, 1, 0},
                new float[]{0, 0, 0, 1}
        };
        return matrixMult(mxZshear, mat);
    }

    /**
     * Only sets the four diagonal entries to 1, leaving the rest as they are.
     */
    private void identmat(float[][] m) {
        m[0][0] = 1f;
        m[1][1] = 1f;
        m[2][2] = 1f;
        m[3][3] = 1f;
    }

    private float[][] huerotatemat(float[][] mat, float hue) {
        float h = hue;
        float[][] mxHueRotate = new float[4][4];
        identmat(mxHueRotate);
        float mag = 0, lx = 0, ly = 0, lz = 0, xrs = 0, xrc = 0, yrs = 0, yrc = 0, zsx = 0, zsy = 0, zrs = 0, zrc = 0;
        //rotate the grey vector into positive Z
        mag = (float) Math.sqrt(2.0);
        // Equal sine and cosine of about 0.7071, which is 45 degrees.
        xrs = 1 / mag;
        xrc = 1 / mag;
        xrotatemat(mxHueRotate, xrs, xrc);
        mag = (float) Math.sqrt(3.0);
        // -1/sqrt(3) ≈ -0.5774 and sqrt(2)/sqrt(3) ≈ 0.8165.
        yrs = -1 / mag;
        yrc = (float) Math.sqrt(2.0) / mag;
        yrotatemat(mxHueRotate, yrs, yrc);
        //shear the space to make the luminance plane horizontal
        lx = 0.3f * mxHueRotate[0][0] + 0.59f * mxHueRotate[1][0] + 0.11f * mxHueRotate[2][0] + mxHueRotate[3][0];
        ly = 0.3f * mxHueRotate[0][1] + 0.59f * mxHueRotate[1][1] + 0.11f * mxHueRotate[2][1] + mxHueRotate[3][1];
        lz = 0.3f * mxHueRotate[0][2] + 0.59f * mxHueRotate[1][2] + 0.11f * mxHueRotate[2][2] + mxHueRotate[3][2];
        // If lz is 0, the shear factors become Infinity or NaN.
        zsx = lx / lz;
        zsy = ly / lz;
        zshearmat(mxHueRotate, zsx, zsy);
        //rotate the hue
        double angle = M_PI * h / 180.0;
        zrs = (float) Math.sin(angle);
        zrc = (float) Math.cos(angle);
        zrotatemat(mxHueRotate, zrs, zrc);
        //unshear the space to put the luminance plane back
        zshearmat(mxHueRotate, -zsx, -zsy);
        //rotate the grey vector back into place
        yrotatemat(mxHueRotate, -yrs, yrc);
        xrotatemat(mxHueRotate, -xrs, xrc);
        return matrixMult(mxHueRotate, mat);
    }

}
