/*
 * Declares a single callback, onBeauty, that receives a BeautyParameter.
 */
package com.brilevex.atom2.filter.atom2;

public interface IBeautify {
    void onBeauty(BeautyParameter parameter);

}
