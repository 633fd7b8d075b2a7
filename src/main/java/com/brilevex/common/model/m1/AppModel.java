/*
 * Persisted app preferences: an alignment-line flag that defaults to true and a start counter that
 * defaults to 0. The private constructor makes create the only way to build one.
 */
package com.brilevex.common.model.m1;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("AppModel")
public class AppModel extends BaseModel {
    public boolean isAligmentLine = true;
    public int startNum=0;

    public static AppModel create() {
        return new AppModel();
    }

    private AppModel() {
    }

    @Override
    public String toString() {
        return "AppModel{" +
                "isAligmentLine=" + isAligmentLine +
                ", startNum=" + startNum +
                "} " + super.toString();
    }
}
