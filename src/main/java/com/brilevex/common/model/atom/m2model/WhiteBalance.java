package com.brilevex.common.model.atom.m2model;

import java.io.Serializable;

/**
 * A white balance preset of the camera: its index in the supported list and its parameter value.
 */
public class WhiteBalance implements Serializable {
    private static final long serialVersionUID = 1L;
    private int type;
    private String value;

    public WhiteBalance(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
