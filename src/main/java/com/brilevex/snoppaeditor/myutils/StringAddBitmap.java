/*
 * Holds one model entry: a name string, an integer id kept beside it, and two bitmaps, one for the
 * normal state and one for the selected state. It is a plain mutable holder with no checks, so its
 * fields stay null or 0 until they are set.
 */
package com.brilevex.snoppaeditor.myutils;

import android.graphics.Bitmap;

public class StringAddBitmap {
    private String modelName;
    private Bitmap modelIma;
    private Bitmap selectmodelIma;
    private int modelNameID;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Bitmap getModelIma() {
        return modelIma;
    }

    public void setModelIma(Bitmap modelIma) {
        this.modelIma = modelIma;
    }

    public Bitmap getSelectmodelIma() {
        return selectmodelIma;
    }

    public void setSelectmodelIma(Bitmap selectmodelIma) {
        this.selectmodelIma = selectmodelIma;
    }

    public int getModelNameID() {
        return modelNameID;
    }

    public void setModelNameID(int modelNameID) {
        this.modelNameID = modelNameID;
    }
}
