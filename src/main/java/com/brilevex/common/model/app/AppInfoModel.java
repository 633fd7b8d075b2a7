/*
 * Stored model for the AppModel table holding a version number; instances come only from create(),
 * which runs the private constructor and then init().
 */
package com.brilevex.common.model.app;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("AppModel")
public class AppInfoModel extends BaseModel {

    public int version;

    private AppInfoModel() {
        super();
    }

    /**
     * 创建一个对象
     *
     * @return a AppInfoModel object
     */
    public static AppInfoModel create() {
        return new AppInfoModel().init();
    }

    /**
     * Sets version to 0 and returns this, so create() can chain it onto the constructor.
     */
    private AppInfoModel init() {
        version = 0;
        return this;
    }
}
