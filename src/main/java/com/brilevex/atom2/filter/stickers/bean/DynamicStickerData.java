package com.brilevex.atom2.filter.stickers.bean;

/**
 * One sticker of a pack (see ResourceJsonCodec for the fields).
 */
public class DynamicStickerData {
    public static final String TYPE_STATIC = "static";
    public static final String TYPE_FRAME = "frame";

    public String type;
    public String stickerName;
    public int frames;
    public int duration;
    public int width;
    public int height;
    public int[] centerIndexList;
    public float offsetX;
    public float offsetY;
    public float baseScale;
    public boolean stickerLooping;
}
