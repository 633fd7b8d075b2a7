package com.brilevex.atom2.camera2;

/**
 * A light-field photo waiting to be processed: the path of its file. Serves atom2 and
 * snoppaeditor.
 */
public class LightFieldPictureInfo {
    private final String path;

    public LightFieldPictureInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
