/*
 * Persists the user's on/off settings switches through the LiteOrm table SettingsParameter, and
 * every field starts false. By their own comments, the unsuffixed recognition, tracking, zoom and
 * gesture fields apply to the rear camera and the _right fields to the front camera.
 */
package com.brilevex.common.model.atom2;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("SettingsParameter")
public class SettingsParameter extends BaseModel {
    private static final long serialVersionUID = 1234567891002L;

    public boolean openProfessionalRegulation;//专业调控开关
    public boolean openGrid;//电子网格开关
    public boolean openSelfileMirror;//自拍镜像开关
    public boolean openWideAngleAgilityTrack;//广角灵敏追踪开关
    public boolean openBeauty;//美颜开关

    public boolean openAiRecognition;//智能识别后置
    public boolean openObjTrack;//物体追踪后置
    public boolean openDynamicZoom;//动态变焦 后置
    public boolean openGestureOperation;//手势操作后置

    public boolean openAiRecognition_right;//智能识别 前置
    public boolean openObjTrack_right;           //物体追踪前置
    public boolean openDynamicZoom_right;//动态变焦前置
    public boolean openGestureOperation_right;//手势操作 前置

    public boolean openAnamorphicLens;//变形镜头
}
