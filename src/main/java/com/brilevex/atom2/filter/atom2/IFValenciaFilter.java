package com.brilevex.atom2.filter.atom2;

import android.content.Context;

import com.brilevex.atom2.R;

/**
 * The "Valencia" look as a lookup table (R.drawable.if_valencia).
 */
public class IFValenciaFilter extends IFImageLookupFilter {
    public IFValenciaFilter(Context context) {
        super(context, R.drawable.if_valencia);
    }
}
