/*
 * Converts legacy Camera.Area focus regions, whose coordinates run from -1000 to 1000, into
 * camera2 MeteringRectangles in sensor pixels. The public method maps each area's edges to
 * fractions of the sensor rectangle, then scales and clamps them through the private helper, and
 * keeps each area's weight.
 */
package com.brilevex.snoppam1.model;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.params.MeteringRectangle;

import java.util.List;

public class FocusModel {
    public MeteringRectangle[] legacyAreasToMeteringRectangles(List<Camera.Area> areas, Rect mSensorSize) {
        MeteringRectangle[] rectangles = null;
        // An empty list leaves rectangles null, so callers get null rather than an empty array.
        if (areas.size() > 0) {
            rectangles = new MeteringRectangle[areas.size()];
            for (int i = 0; i < areas.size(); i++) {
                Camera.Area area = areas.get(i);
                // 相机的坐标系统是2000x2000的，每个Camera.Area需要转换为原生的像素坐标
                double uCompX = (area.rect.left + 1000) / 2000.0;
                double uCompY = (area.rect.top + 1000) / 2000.0;
                double uCompW = (area.rect.right + 1000) / 2000.0;
                double uCompH = (area.rect.bottom + 1000) / 2000.0;
                // 如果区域超过原生区域大小，就进行约束
                int x = mSensorSize.left + toIntConstrained(mSensorSize.width() * uCompX, 0, mSensorSize.width() - 1);
                int y = mSensorSize.top + toIntConstrained(mSensorSize.height() * uCompY, 0, mSensorSize.height() - 1);
                int xNew = mSensorSize.left + toIntConstrained(mSensorSize.width() * uCompW, 0, mSensorSize.width() - 1);
                int yNew = mSensorSize.top + toIntConstrained(mSensorSize.height() * uCompH, 0, mSensorSize.height() - 1);
                // uCompW and uCompH are right and bottom edges, so sizes come from subtraction.
                // Example: sensor 0,0 to 4000x3000 and area -500,-500,500,500 give x 1000, y 750,
                // xNew 3000, yNew 2250, so the rectangle is 2000x1500.
                rectangles[i] = new MeteringRectangle(x, y, xNew - x, yNew - y, area.weight);
            }
        }
        return rectangles;
    }

    /**
     * Clamps d into [min, max] and then truncates toward zero, so 1000.7 becomes 1000.
     */
    private int toIntConstrained(double d, int min, int max) {
        return (int) Math.min(Math.max(d, min), max);
    }

}
