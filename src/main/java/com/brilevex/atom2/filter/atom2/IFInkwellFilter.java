package com.brilevex.atom2.filter.atom2;

import android.content.Context;

import com.brilevex.atom2.R;

/**
 * The "Inkwell" look as a lookup table (R.drawable.if_inkwell).
 */
public class IFInkwellFilter extends IFImageLookupFilter {
    public IFInkwellFilter(Context context) {
        super(context, R.drawable.if_inkwell);
    }
}
