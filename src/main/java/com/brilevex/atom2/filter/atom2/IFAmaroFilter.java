package com.brilevex.atom2.filter.atom2;

import android.content.Context;

import com.brilevex.atom2.R;

/**
 * The "Amaro" look as a lookup table (R.drawable.if_amaro).
 */
public class IFAmaroFilter extends IFImageLookupFilter {
    public IFAmaroFilter(Context context) {
        super(context, R.drawable.if_amaro);
    }
}
