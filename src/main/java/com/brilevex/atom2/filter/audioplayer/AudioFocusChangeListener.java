/*
 * Declares one callback, onFocusChange, that receives an integer focus state.
 */
package com.brilevex.atom2.filter.audioplayer;

public interface AudioFocusChangeListener {
    void onFocusChange(int state);
}
