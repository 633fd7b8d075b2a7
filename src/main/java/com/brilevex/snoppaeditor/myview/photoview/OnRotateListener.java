/*
 * Package-private callback interface that hands implementers a rotation amount and two
 * coordinates.
 */
package com.brilevex.snoppaeditor.myview.photoview;

interface OnRotateListener {
    void onRotate(float degree, float px, float py);
}
