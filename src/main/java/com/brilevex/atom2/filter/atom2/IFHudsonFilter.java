package com.brilevex.atom2.filter.atom2;

import android.content.Context;

import com.brilevex.atom2.R;

/**
 * The "Hudson" look as a lookup table (R.drawable.if_hudson).
 */
public class IFHudsonFilter extends IFImageLookupFilter {
    public IFHudsonFilter(Context context) {
        super(context, R.drawable.if_hudson);
    }
}
