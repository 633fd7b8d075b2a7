package com.brilevex.snoppam1.utils.camera2;

/**
 * The camera2 settings a FocusView unites into its requests.
 */
public class AndroidCamera2Settings {
}
