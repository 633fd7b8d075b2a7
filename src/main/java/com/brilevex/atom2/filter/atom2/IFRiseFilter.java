package com.brilevex.atom2.filter.atom2;

import android.content.Context;

import com.brilevex.atom2.R;

/**
 * The "Rise" look as a lookup table (R.drawable.if_rise).
 */
public class IFRiseFilter extends IFImageLookupFilter {
    public IFRiseFilter(Context context) {
        super(context, R.drawable.if_rise);
    }
}
