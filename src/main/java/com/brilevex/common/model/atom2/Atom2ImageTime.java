/*
 * Describes one captured media file, image or video, and is stored through the LiteOrm table named
 * ImageTime. Plain getters and setters carry the path, name, a long time value, the picturedegress
 * value and flags for video, DNG and selection. The video length, file size and formatted time are
 * strings that callers set; nothing here computes them. Identity rests on the file path alone, so
 * equals and hashCode agree and two records with the same path count as one in sets and maps.
 */
package com.brilevex.common.model.atom2;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("ImageTime")
public class Atom2ImageTime extends BaseModel {

    /**
     * Fixed serial version, so serialized records stay readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 7981560250800304L;

    private long time;
    private String filePath;
    private String fileName;
    private boolean isLightFiled;
    private boolean isDng;
    private int picturedegress;
    private boolean isVideo;
    /**
     * Selection flag, left out of equals and hashCode, so changing it never changes a record's
     * identity or its hash bucket.
     */
    private boolean isSelect;
    private String videotime;
    private String fileSize;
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

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Only filePath is compared, and time, name and every flag are ignored, so a reloaded record
     * with the same path equals the stored one.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Atom2ImageTime) {
            Atom2ImageTime imageTime = (Atom2ImageTime) o;
            return this.filePath.equals(imageTime.filePath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0; otherwise the path's own hash is used, which matches the
        // path-only equals.
        return filePath == null ? 0 : filePath.hashCode();
    }

    @Override
    public String toString() {
        return "ImageTime{" +
                "time=" + time + "videotime=" + videotime +
                "filePath=" + filePath +
                "fileName=" + fileName +
                "isLightFiled=" + isLightFiled +
                "isDng=" + isDng +
                "picturedegress=" + picturedegress +
                "isVideo=" + isVideo +
                "isSelect=" + isSelect +
                "videotime=" + videotime +
                "fileSize=" + fileSize +
                "formatterTime=" + formatterTime +
                "}";
    }

}
