/*
 * Persistent album entry for one media file, stored in the Atom2AlbumItem table: a path, flags for
 * video, selection and DNG, a modification time and a duration kept as text. Identity rests on
 * filePath alone, because equals and hashCode ignore every other field, so two items with the same
 * path match in list lookups and collapse to one entry in hash sets.
 */
package com.brilevex.common.model.atom2;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

@Table("Atom2AlbumItem")
public class Atom2AlbumItem extends BaseModel {

    private String filePath;

    private boolean isVideo;
    private boolean isSelect;

    private boolean isDNG;

    private long lastModifiedTime;
    private String videoDuration;

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    public boolean isDNG() {
        return isDNG;
    }

    public void setDNG(boolean DNG) {
        isDNG = DNG;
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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this == o) {
            return true;
        }
        if (o instanceof Atom2AlbumItem) {
            Atom2AlbumItem otherObj = (Atom2AlbumItem) o;
            // A null path matches no other object, so two separate items with null paths are
            // unequal even though both hash to 0.
            if (this.filePath != null && this.filePath.equals(otherObj.getFilePath())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals: same path gives same hash; a null path gives 0.
        return filePath == null ? 0 : filePath.hashCode();
    }

    @Override
    public String toString() {
        return "AlbumItem{" +
                "filePath='" + filePath + '\'' +
                ", isVideo=" + isVideo +
                ", isSelect=" + isSelect +
                ", isDNG=" + isDNG +
                ", lastModifiedTime=" + lastModifiedTime +
                ", videoDuration='" + videoDuration + '\'' +
                '}';
    }
}
