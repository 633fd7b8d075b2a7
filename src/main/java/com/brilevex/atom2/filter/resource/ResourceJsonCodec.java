package com.brilevex.atom2.filter.resource;

import com.brilevex.atom2.filter.stickers.bean.DynamicSticker;
import com.brilevex.atom2.filter.stickers.bean.DynamicStickerData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a sticker pack's description, the file "json" in its folder:
 * {"stickerList": [{"type": "static" (follows the face) or "frame" (whole picture),
 * "stickerName", "frames", "duration" (ms per frame), "width", "height",
 * "centerIndexList" (face points it sits on), "offsetX", "offsetY", "baseScale",
 * "stickerLooping"}]}. Frame i of a sticker is &lt;stickerName&gt;/&lt;stickerName&gt;_&lt;i, three digits&gt;.png.
 */
public class ResourceJsonCodec {

    private ResourceJsonCodec() {
    }

    public static DynamicSticker decodeStickerData(String folderPath) throws IOException, JSONException {
        JSONObject root = new JSONObject(readText(new File(folderPath, "json")));
        DynamicSticker sticker = new DynamicSticker();
        sticker.unzipPath = folderPath;
        JSONArray list = root.getJSONArray("stickerList");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            DynamicStickerData data = new DynamicStickerData();
            data.type = item.optString("type", DynamicStickerData.TYPE_STATIC);
            data.stickerName = item.getString("stickerName");
            data.frames = item.optInt("frames", 1);
            data.duration = item.optInt("duration", 100);
            data.width = item.optInt("width");
            data.height = item.optInt("height");
            JSONArray centre = item.optJSONArray("centerIndexList");
            data.centerIndexList = new int[centre == null ? 0 : centre.length()];
            for (int j = 0; j < data.centerIndexList.length; j++) {
                data.centerIndexList[j] = centre.getInt(j);
            }
            data.offsetX = (float) item.optDouble("offsetX", 0);
            data.offsetY = (float) item.optDouble("offsetY", 0);
            data.baseScale = (float) item.optDouble("baseScale", 1);
            data.stickerLooping = item.optBoolean("stickerLooping", true);
            sticker.dataList.add(data);
        }
        return sticker;
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
