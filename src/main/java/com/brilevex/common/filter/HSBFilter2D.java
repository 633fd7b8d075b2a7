/*
 * Drives a 2D color-matrix filter from a row-major float[4][4] held in mMatrix, which is flattened
 * to 16 floats and passed to the inherited filter. A brightness can be given at construction or
 * later through adjustBrigness; either way mMatrix becomes a diagonal scale and is pushed with
 * setColorMatrix, while reset puts the diagonal back to 1. The private helpers build saturation,
 * rotation and shear matrices and chain them with matrixMult, with huerotatemat combining them
 * into a hue turn about the grey axis. Every flattening is logged under the tag HSB.
 */
package com.brilevex.common.filter;

import android.util.Log;

import com.brilevex.atom2.filter.GPUImageColorMatrixFilter2D;

public class HSBFilter2D extends GPUImageColorMatrixFilter2D {

    private float brigness;//明亮值
    private float saturation;//饱和值
    private float hue;//色相角度

    /**
     * The three weights sum to 1.0, so luminance of pure white stays 1.
     */
    private static final float GLUM = 0.59F;
    private static final float RLUM = 0.3F;
    private static final float BLUM = 0.11F;

    /**
     * Current row-major color matrix; the brightness paths assign a new array to it.
     */
    private float[][] mMatrix;

    /**
     * Float pi for the degree-to-radian step in huerotatemat.
     */
    private static final float M_PI = 3.1415927F;

    /**
     * Builds identity and stores its flat form directly in the inherited mColorMatrix field rather
     * than through setColorMatrix.
     */
    public HSBFilter2D() {
        this.mMatrix = new float[4][4];
        identmat(mMatrix);
        this.mColorMatrix = convertToMatrix(mMatrix);
    }

    /**
     * Sets the brightness at construction: for 0.8 the pushed matrix has 0.8, 0.8, 0.8, 1 on its
     * diagonal and zeros elsewhere; the identity built first is discarded by cScaleMatrix.
     */
    public HSBFilter2D(
            float brigness) {
        mMatrix = new float[4][4];
        identmat(mMatrix);
        this.brigness = brigness;
        mMatrix = cScaleMatrix(mMatrix, this.brigness, this.brigness, this.brigness);

        setColorMatrix(convertToMatrix(mMatrix));
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    /**
     * Sets only the diagonal to 1; since the brightness paths leave a purely diagonal matrix, this
     * restores identity after them.
     */
    public void reset() {
        identmat(mMatrix);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    /**
     * Stores the value and pushes a fresh diagonal scale without calling the parent's
     * adjustBrigness; a second call with 1.5 after 1.2 gives 1.5, not 1.8.
     */
    @Override
    public void adjustBrigness(float brigness) {
        this.brigness = brigness;
        mMatrix = cScaleMatrix(mMatrix, brigness, brigness, brigness);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    /**
     * Copies rows in order into one array, so [1][2] of a 4x4 input ends up at index 6, and logs
     * the same values as a comma list.
     */
    public float[] convertToMatrix(float[][] matrix){
        int length = 0;
        for(float[] temp : matrix){
            length += temp.length;
        }
        float[] array = new float[length];
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        int index = 0;
        for(float[] temp : matrix){
            for(float f : temp){
                array[index] = f;
                sb.append(f);
                sb.append(",");
                index++;
            }
        }
        // Removes the final comma and closes the bracket; for an empty outer array only "]" is
        // left.
        String result = sb.substring(0, sb.length() - 1)+"]";
        Log.i("HSB", "matrix:"+result);
        return array;
    }

    /**
     * Each result entry [i][j] is row i of B dotted with column j of A, giving B·A; callers pass
     * (step, current) to get current·step. The inputs are read, never written.
     */
    public float[][] matrixMult(float[][] A, float[][] B){
        float[][] mat = new float[4][4];
        float[][] tempMat = new float[4][4];

        for(int i = 0;i < 4;i++){
            for(int j = 0;j < 4;j++){
                tempMat[i][j] = (B[i][0]*A[0][j] + B[i][1]*A[1][j] + B[i][2]*A[2][j] + B[i][3]*A[3][j]);

            }
        }
        for(int i = 0;i < 4;i++){
            for(int j = 0;j < 4;j++){
                mat[i][j] = tempMat[i][j];
            }
        }

        return mat;
    }

    // Builds a fresh scale matrix; the passed matrix is not combined into it
    private float[][] cScaleMatrix(float[][] mat,float rScale,float gScale,float bScale) {
        float[][] temp =  new float[4][4];
        temp[0][0] = rScale;       temp[0][1] = 0;            temp[0][2] = 0;       temp[0][3] = 0;
        temp[1][0] = 0;            temp[1][1] = gScale;       temp[1][2] = 0;       temp[1][3] = 0;
        temp[2][0] = 0;            temp[2][1] = 0;            temp[2][2] = bScale;  temp[2][3] = 0;
        temp[3][0] = 0;            temp[3][1] = 0;            temp[3][2] = 0;       temp[3][3] = 1;

        return temp;
    }

    /**
     * Diagonal entries are (1 - s) times the row's luminance weight plus s, off-diagonal entries
     * just (1 - s) times that weight, so every column sums to 1. For s = 0.5 row 0 is 0.65, 0.15,
     * 0.15; the matrix is then composed onto mat.
     */
    private float[][] saturateMatrix(float[][] mat,float s){
        float[][] temp =  new float[4][4];
        float oneMinuss = (1.0f-s);
        float oneMinuss_rLum = (oneMinuss * RLUM);
        float oneMinuss_gLum = (oneMinuss * GLUM);
        float oneMinuss_bLum = (oneMinuss * BLUM);

        temp[0][0] = (oneMinuss_rLum+s);       temp[0][1] = (oneMinuss_rLum);       temp[0][2] = (oneMinuss_rLum);       temp[0][3] = 0;
        temp[1][0] = (oneMinuss_gLum);            temp[1][1] = (oneMinuss_gLum+s);       temp[1][2] = (oneMinuss_gLum);       temp[1][3] = 0;
        temp[2][0] = (oneMinuss_bLum);             temp[2][1] = (oneMinuss_bLum);          temp[2][2] = (oneMinuss_bLum+s);  temp[2][3] = 0;
        temp[3][0] = 0;                            temp[3][1] = 0;                       temp[3][2] = 0;                  temp[3][3] = 1;

        return matrixMult(temp, mat);
    }

    /**
     * Rotation leaving the first coordinate fixed, built from sine rs and cosine rc and composed
     * onto mat.
     */
    private float[][] xrotatemat(float[][] mat,float rs,float rc){
        float[][] temp = new float[4][4];

        temp[0][0] = 1.0f;    temp[0][1] = 0.0f;    temp[0][2] = 0.0f;    temp[0][3] = 0.0f;
        temp[1][0] = 0.0f;    temp[1][1] = rc;      temp[1][2] = rs;      temp[1][3] = 0.0f;
        temp[2][0] = 0.0f;    temp[2][1] = -rs;     temp[2][2] = rc;      temp[2][3] = 0.0f;
        temp[3][0] = 0.0f;    temp[3][1] = 0.0f;    temp[3][2] = 0.0f;    temp[3][3] = 1.0f;

        return matrixMult(temp, mat);
    }

    /**
     * Rotation leaving the second coordinate fixed; rs and rc are a sine and cosine pair, composed
     * onto mat.
     */
    private float[][] yrotatemat(float[][] mat,float rs,float rc){
        float[][] temp = new float[4][4];

        temp[0][0] = rc;      temp[0][1] = 0.0f;    temp[0][2] = -rs;     temp[0][3] = 0.0f;
        temp[1][0] = 0.0f;    temp[1][1] = 1.0f;    temp[1][2] = 0.0f;    temp[1][3] = 0.0f;
        temp[2][0] = rs;      temp[2][1] = 0.0f;    temp[2][2] = rc;      temp[2][3] = 0.0f;
        temp[3][0] = 0.0f;    temp[3][1] = 0.0f;    temp[3][2] = 0.0f;    temp[3][3] = 1.0f;

        return matrixMult(temp, mat);
    }
    /**
     * Rotation leaving the third coordinate fixed, composed onto mat.
     */
    private float[][] zrotatemat(float[][] mat,float rs,float rc){
        float[][] temp = new float[4][4];

        temp[0][0] = rc;      temp[0][1] = rs;      temp[0][2] = 0.0f;     temp[0][3] = 0.0f;
        temp[1][0] = -rs;      temp[1][1] = rc;      temp[1][2] = 0.0f;     temp[1][3] = 0.0f;
        temp[2][0] = 0.0f;    temp[2][1] = 0.0f;    temp[2][2] = 1.0f;     temp[2][3] = 0.0f;
        temp[3][0] = 0.0f;    temp[3][1] = 0.0f;    temp[3][2] = 0.0f;     temp[3][3] = 1.0f;

        return matrixMult(temp, mat);
    }

    /**
     * Shear placing dx and dy in the third column of the first two rows, composed onto mat.
     */
    private float[][] zshearmat(float[][] mat,float dx,float dy){
        float[][] temp = new float[4][4];

        temp[0][0] = 1.0f;    temp[0][1] = 0.0f;    temp[0][2] = dx;     temp[0][3] = 0.0f;
        temp[1][0] = 0.0f;    temp[1][1] = 1.0f;    temp[1][2] = dy;     temp[1][3] = 0.0f;
        temp[2][0] = 0.0f;    temp[2][1] = 0.0f;    temp[2][2] = 1.0f;   temp[2][3] = 0.0f;
        temp[3][0] = 0.0f;    temp[3][1] = 0.0f;    temp[3][2] = 0.0f;   temp[3][3] = 1.0f;

        return matrixMult(temp, mat);
    }

    /**
     * Sets only the four diagonal entries, so it gives identity only when the array starts zeroed.
     */
    private void identmat(float[][] mat){
        mat[0][0] = 1.0F;
        mat[1][1] = 1.0F;
        mat[2][2] = 1.0F;
        mat[3][3] = 1.0F;
    }

    /**
     * Turns the grey axis (1, 1, 1) onto z, shears so the luminance weight vector is vertical,
     * rotates about z by rot degrees to shift hue while keeping luminance, then reverses the shear
     * and rotations and composes the result onto mat.
     */
    private float[][] huerotatemat(float[][] mat,float rot){
        float rs, rc;
        float[][] temp = new float[4][4];

        identmat(temp);

        // 1/sqrt(2) ≈ 0.7071 serves as both sine and cosine, a 45-degree turn.
        float xrs = 1.0f / (float) Math.sqrt(2.0);
        temp = xrotatemat(temp, xrs, xrs);

        float sqrt3 = (float) Math.sqrt(3.0);
        // Sine -1/sqrt(3) ≈ -0.577 and cosine sqrt(2)/sqrt(3) ≈ 0.816 finish bringing the grey
        // axis onto z.
        float yrs = -1.0f / sqrt3;
        float yrc = (float) Math.sqrt(2.0) / sqrt3;
        temp = yrotatemat(temp, yrs, yrc);

        // Maps the weight vector (0.3, 0.59, 0.11) through temp as a row vector; dx and dy over dz
        // are the shear offsets.
        float dx = temp[0][0] * RLUM + temp[1][0] * GLUM + temp[2][0] * BLUM + temp[3][0];
        float dy = temp[0][1] * RLUM + temp[1][1] * GLUM + temp[2][1] * BLUM + temp[3][1];
        float dz = temp[0][2] * RLUM + temp[1][2] * GLUM + temp[2][2] * BLUM + temp[3][2];

        dx /= dz;
        dy /= dz;

        temp = zshearmat(temp, dx, dy);
        // rot = 180 gives rad ≈ 3.1416, so rc = -1 and rs ≈ 0.
        double rad = M_PI * rot / 180.0;
        rc = (float) Math.cos(rad);
		rs = (float) Math.sin(rad);
        temp = zrotatemat(temp, rs, rc);

        // Undo in reverse order: negated shear, then y and x rotations with negated sines.
        temp = zshearmat(temp, -dx, -dy);
        temp = yrotatemat(temp, -yrs, yrc);
        temp = xrotatemat(temp, -xrs, xrs);

        return matrixMult(temp, mat);
    }


}
