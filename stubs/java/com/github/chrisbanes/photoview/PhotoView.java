/*
 * Stands in for PhotoView 2.x's com.github.chrisbanes.photoview.PhotoView (served by no registry
 * here): the same zoomable ImageView from PhotoView 1.2.4 on Maven Central (uk.co.senab.photoview),
 * under the package name the app imports.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
