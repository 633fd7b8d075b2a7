package com.brilevex.atom2.customview.photoview;

/**
 * 监听旋转手势
 * Listens for the rotation gesture.
 */
interface OnRotateListener {
    /**
     * focusX and focusY are the centre point of the rotation gesture.
     */
    void onRotate(float rotationDegrees, float focusX, float focusY);//中心点x y
}
