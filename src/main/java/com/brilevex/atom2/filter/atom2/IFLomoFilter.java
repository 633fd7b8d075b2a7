package com.brilevex.atom2.filter.atom2;

import android.content.Context;

import com.brilevex.atom2.R;

/**
 * The "Lomo" look as a lookup table (R.drawable.if_lomo).
 */
public class IFLomoFilter extends IFImageLookupFilter {
    public IFLomoFilter(Context context) {
        super(context, R.drawable.if_lomo);
    }
}
