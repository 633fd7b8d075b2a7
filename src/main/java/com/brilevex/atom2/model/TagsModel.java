/*
 * Carries sticker or animation tag settings as public serializable fields: frame size, base scale,
 * offsets, action, timing, frame counts and an index range.
 */
package com.brilevex.atom2.model;

import java.io.Serializable;

public class TagsModel implements Serializable {
    public int height;
    public int width;
    public float baseScale;//基础比例
    public float offsetX;
    public float offsetY;
    public int action;
    public int duration;
    public int maxCount;
    public int frames;
    public int[] centerIndexList;
    public int startIndex;
    public int endIndex;
    public int stickerName;
    public boolean stickerLooping;
    public boolean isGif;

}
