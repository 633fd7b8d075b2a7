/*
 * An empty subclass of BaseModel that adds no fields or methods.
 */
package com.brilevex.snoppam1.model;

import com.brilevex.common.model.BaseModel;

public class FavoriteModel extends BaseModel {
    //这里是收藏功能的数据访问层
}
