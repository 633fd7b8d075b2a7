package com.brilevex.atom2.filter.stickers.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack: the folder it lies in and its stickers.
 */
public class DynamicSticker {
    public String unzipPath;
    public List<DynamicStickerData> dataList = new ArrayList<>();
}
