/*
 * Defines string constants: an intent action and an extra key for a match result, and three
 * strength action names.
 */
package com.brilevex.common.KylinBluetooth;

public class ConstantKy {

    public final static String ACTION_MATCH_SUCCESS = "com.brilevex.bluetooth.le.ky.ACTION_MATCH_SUCCESS";
    public final static String EXTRA_DATA_MATCH_STATE = "extra_data_match_state";



    public final static String STRENGTH_INFO = "action_strength_cmd";
    public final static String STRENGTH_TRUE = "action_strength_true";
    public final static String STRENGTH_FALSE = "action_strength_false";

}
