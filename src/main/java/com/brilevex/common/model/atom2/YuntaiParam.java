/*
 * Stores two speed positions and six int fields for the rocker axes and key1 and key2 entries,
 * persisted through the LiteOrm table YuntaiParam. Every field starts at 0, since the explicit
 * initializers match Java's default for int fields. toString prints all eight values in
 * declaration order.
 */
package com.brilevex.common.model.atom2;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("YuntaiParam")
public class YuntaiParam extends BaseModel {
    public int rockerSpeedPosition = 0;
    public int zoomFoucingSpeedPosition = 0;

    public int rocker_horizontal;
    public int rocker_vertical;
    public int key1_s;
    public int key1_l;
    public int key2_s;
    public int key2_l;

    @Override
    public String toString() {
        return "YuntaiParam{" +
                "rockerSpeedPosition=" + rockerSpeedPosition +
                ", zoomFoucingSpeedPosition=" + zoomFoucingSpeedPosition +
                ", rocker_horizontal=" + rocker_horizontal +
                ", rocker_vertical=" + rocker_vertical +
                ", key1_s=" + key1_s +
                ", key1_l=" + key1_l +
                ", key2_s=" + key2_s +
                ", key2_l=" + key2_l +
                '}';
    }
}
