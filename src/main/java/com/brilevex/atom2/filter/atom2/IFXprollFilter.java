package com.brilevex.atom2.filter.atom2;

import android.content.Context;

import com.brilevex.atom2.R;

/**
 * The "Xproll" look as a lookup table (R.drawable.if_xproll).
 */
public class IFXprollFilter extends IFImageLookupFilter {
    public IFXprollFilter(Context context) {
        super(context, R.drawable.if_xproll);
    }
}
