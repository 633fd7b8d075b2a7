/*
 * Stored entry for one media file in a gallery list: a raw time, path, name, size, formatted time,
 * rotation, video duration, and flags for video, DNG, light field and selection. The getters and
 * setters read and write the fields directly. Equality and hashing both use only filePath, so two
 * entries for the same path count as one in sets and maps even when their selection or other flags
 * differ.
 */
package com.brilevex.common.model.atom.m2model;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("ImageTime")
public class ImageTime extends BaseModel {

    private static final long serialVersionUID = 7981560250800304L;
    /**
     * Raw time value, kept apart from formatterTime; setting one does not update the other.
     */
    private long time;
    //视频时长
    private String videotime;
    private String filePath;
    private String fileName;
    //是否是光场
    private boolean isLightFiled;
    //是否是DNG
    private boolean isDng;
    //角度
    private int picturedegress;
    //是否是视频
    private boolean isVideo;
    //是否选中
    private boolean isSelect;
    //文件大小
    private String fileSize;
    //时间（小时，分，秒）
    private String formatterTime;




    public int getPicturedegress() {
        return picturedegress;
    }

    public void setPicturedegress(int picturedegress) {
        this.picturedegress = picturedegress;
    }

    public boolean isDng() {
        return isDng;
    }

    public void setDng(boolean dng) {
        isDng = dng;
    }

    public String getFormatterTime() {
        return formatterTime;
    }

    public void setFormatterTime(String formatterTime) {
        this.formatterTime = formatterTime;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isLightFiled() {
        return isLightFiled;
    }

    public void setLightFiled(boolean lightFiled) {
        isLightFiled = lightFiled;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getVideotime() {
        return videotime;
    }

    public void setVideotime(String videotime) {
        this.videotime = videotime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Because hashCode depends on filePath, an entry should be removed from any hash collection
     * before this is changed, or it can no longer be found there.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }




    /**
     * Compares only filePath, matching hashCode, and ignores isSelect. Toggling selection
     * therefore leaves an entry equal to itself and findable in a HashSet.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof ImageTime) {
            ImageTime other = (ImageTime) obj;
            return filePath.equals(other.filePath);
        }
        return false;
    }

    /**
     * A null path hashes to 0; otherwise the path's string hash is used, so equal non-null paths
     * give equal hashes.
     */
    @Override
    public int hashCode() {
        return filePath == null ? 0 : filePath.hashCode();
    }

    /**
     * videotime is printed twice, at the start and again before fileSize.
     */
    @Override
    public String toString() {
        return "ImageTime{" +
                "time=" + time +"videotime="+videotime+
                "filePath=" + filePath+"fileName="+fileName+"isLightFiled=" + isLightFiled+"isDng="+isDng+
                "picturedegress="+
                picturedegress+ "isVideo="+isVideo+"isSelect="+isSelect+
                "videotime="+videotime+"fileSize="+fileSize+"formatterTime="+formatterTime+"}";
    }
}
