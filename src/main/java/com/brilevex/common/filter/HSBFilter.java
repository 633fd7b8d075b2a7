/*
 * Applies a 4x4 color matrix to images by keeping a row-major float[4][4] in mMatrix, flattening
 * it to 16 floats and handing it to the inherited color-matrix filter. The constructor and reset
 * start from identity, and adjustBrigness swaps in a uniform diagonal scale before pushing it
 * again. Private helpers build luminance-weighted saturation, axis rotation and shear matrices and
 * chain them through matrixMult, and huerotatemat composes those to turn colors about the grey
 * axis. Each flattening also writes the matrix to the Android log under the tag HSB.
 */
package com.brilevex.common.filter;

import android.util.Log;

import com.brilevex.atom2.filter.GPUImageColorMatrixFilter;

public class HSBFilter extends GPUImageColorMatrixFilter {

    private float brigness;//明亮值
    private float saturation;//饱和值
    private float hue;//色相角度

    /**
     * Luminance weights for red, green and blue; 0.3 + 0.59 + 0.11 = 1.0, so a grey input (v, v,
     * v) weighs to exactly v.
     */
    private static final float GLUM = 0.59F;
    private static final float RLUM = 0.3F;
    private static final float BLUM = 0.11F;

    /**
     * Row-major color matrix that is currently pushed to the parent; adjustBrigness replaces it
     * rather than editing it in place.
     */
    private float[][] mMatrix;

    /**
     * Float value of pi, used by huerotatemat to turn degrees into radians.
     */
    private static final float M_PI = 3.1415927F;

    /**
     * Starts from identity and assigns the flattened 16 floats straight to the inherited
     * mColorMatrix field, without going through setColorMatrix.
     */
    public HSBFilter() {
        this.mMatrix = new float[4][4];
        identmat(mMatrix);
        this.mColorMatrix = convertToMatrix(mMatrix);
    }
    @Override
    public void onInit() {
        super.onInit();
    }

    /**
     * After adjustBrigness the matrix is purely diagonal, so setting the diagonal back to 1 yields
     * identity; any other entries are left as they are.
     */
    public void reset() {
        identmat(mMatrix);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    /**
     * Passes the value to the parent first, then swaps mMatrix for a diagonal scale; for 1.2 the
     * diagonal becomes 1.2, 1.2, 1.2, 1, and since the old matrix is dropped, repeated calls do
     * not compound.
     */
    @Override
    public void adjustBrigness(float brigness) {
        super.adjustBrigness(brigness);
        this.brigness = brigness;
        mMatrix = cScaleMatrix(mMatrix, brigness, brigness, brigness);
        setColorMatrix(convertToMatrix(mMatrix));
    }

    /**
     * Flattens row by row, so entry [i][j] of a 4x4 input lands at index 4*i + j of the 16-float
     * result, and logs the values as a bracketed list.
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
        // Drops the trailing comma before closing the bracket; with an empty outer array the
        // buffer holds only "[", which is removed, leaving "]".
        String result = sb.substring(0, sb.length() - 1)+"]";
        Log.i("HSB", "matrix:"+result);
        return array;
    }

    /**
     * Computes tempMat[i][j] as row i of B times column j of A, the product B·A, so a call
     * matrixMult(step, current) returns current·step. Both inputs need at least 4x4 entries and
     * neither is written to.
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
     * Column j mixes channels by (1 - s) times the luminance weights plus s on the diagonal, so
     * each column sums to 1. With s = 1 this is identity; with s = 0 every column is 0.3, 0.59,
     * 0.11, a single grey value. The result is composed onto mat.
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
	 * Rotation in the second and third coordinates from a given sine rs and cosine rc, composed
	 * onto mat; rs = rc = 0.7071 is a 45-degree turn.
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
     * Rotation in the first and third coordinates from sine rs and cosine rc, composed onto mat.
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
     * Rotation in the first two coordinates, leaving the third fixed, composed onto mat.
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
     * Shear with dx and dy in the third column of the first two rows, composed onto mat.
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
     * Writes 1 on the diagonal only, so it yields identity only on a zeroed array such as a new
     * float[4][4].
     */
    private void identmat(float[][] mat){
        mat[0][0] = 1.0F;
        mat[1][1] = 1.0F;
        mat[2][2] = 1.0F;
        mat[3][3] = 1.0F;
    }

    /**
     * Rotates colors by rot degrees around the grey axis: two rotations bring (1, 1, 1) onto the z
     * axis, a shear makes the luminance vector vertical so brightness is kept, the z rotation
     * turns the hue, and the shear and rotations are then undone in reverse order before composing
     * onto mat.
     */
    private float[][] huerotatemat(float[][] mat,float rot){
        float rs, rc;
        float[][] temp = new float[4][4];

        identmat(temp);

        float xrs = 1.0f / (float) Math.sqrt(2.0);
        temp = xrotatemat(temp, xrs, xrs);

        float sqrt3 = (float) Math.sqrt(3.0);
        float yrs = -1.0f / sqrt3;
        float yrc = (float) Math.sqrt(2.0) / sqrt3;
        temp = yrotatemat(temp, yrs, yrc);

        // Pushes the luminance weights (0.3, 0.59, 0.11) as a row vector through temp; dividing by
        // dz gives the shear that lines that vector up with the z axis.
        float dx = temp[0][0] * RLUM + temp[1][0] * GLUM + temp[2][0] * BLUM + temp[3][0];
        float dy = temp[0][1] * RLUM + temp[1][1] * GLUM + temp[2][1] * BLUM + temp[3][1];
        float dz = temp[0][2] * RLUM + temp[1][2] * GLUM + temp[2][2] * BLUM + temp[3][2];

        dx /= dz;
        dy /= dz;

        temp = zshearmat(temp, dx, dy);
        // rot = 90 gives rad ≈ 1.5708, so rc ≈ 0 and rs = 1; rot = 0 gives rc = 1 and rs = 0, and
        // the later inverse steps cancel the earlier ones.
        double rad = M_PI * rot / 180.0;
        rc = (float) Math.cos(rad);rs = (float) Math.sin(rad);
        temp = zrotatemat(temp, rs, rc);

        // Inverse steps in reverse order: negated shear, then the y and x rotations with their
        // sines negated and cosines kept.
        temp = zshearmat(temp, -dx, -dy);
        temp = yrotatemat(temp, -yrs, yrc);
        temp = xrotatemat(temp, -xrs, xrs);

        return matrixMult(temp, mat);
    }


}
