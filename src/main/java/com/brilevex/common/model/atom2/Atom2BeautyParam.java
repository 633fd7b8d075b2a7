/*
 * Persistent beauty and filter settings in the Atom2BeautyParameter table: a list of 8 face-beauty
 * sliders, a list of 51 filter sliders, and the selected positions. The constructor and each
 * getter call initList, which builds any list that is still null, so callers never see a null
 * list. isDefaultFaceBeauty compares each face slider's current value with its default, and
 * reSetFaceBeauty puts the face sliders back to the starting values.
 */
package com.brilevex.common.model.atom2;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;

@Table("Atom2BeautyParameter")
public class Atom2BeautyParam extends BaseModel {

    private ArrayList<Beauty> faceBeautyList;
    private ArrayList<Beauty> filterList;

    //美颜
    public int faceBeautyPosition = 0;
    public int trackPosition = 0;
    // 滤镜
    public int filterPosition = 0;
    //是否对比
    public boolean isComparisonBeauty ;



    /**
     * Face sliders at indices 0-5 start at default and current 30, those at 6 and 7 at 0; filter
     * entries keep the Beauty defaults of 100 for current and default, 0 min and 100 max.
     */
    private void initList() {
        if (faceBeautyList == null) {
            faceBeautyList = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Beauty beauty = new Beauty();
                if (i == 6 || i == 7) {
                    beauty.setDefaultProgress(0);
                    beauty.setCurrentProgress(0);
                } else {
                    beauty.setDefaultProgress(30);
                    beauty.setCurrentProgress(30);
                }
                faceBeautyList.add(beauty);
            }
        }
        if (filterList == null) {
            filterList = new ArrayList<>();
            // The bound 50 + 1 gives 51 entries, indices 0 to 50.
            for (int i = 0; i < 50 + 1; i++) {
                Beauty beauty = new Beauty();
                filterList.add(beauty);
            }
        }
    }


    public Atom2BeautyParam() {
        initList();
    }

    public ArrayList<Beauty> getFaceBeautyList() {
        if (faceBeautyList == null) {
            initList();
        }
        return faceBeautyList;
    }

    public ArrayList<Beauty> getFilterList() {
        if (filterList == null) {
            initList();
        }
        return filterList;
    }

    /*判断美颜是否为默认值*/
    public boolean isDefaultFaceBeauty() {
        if (faceBeautyList == null) initList();
        boolean isSame = true;
        for (Beauty beauty : faceBeautyList) {
            // For example, slider 2 moved to 45 while its default is 30 makes the result false; an
            // empty list returns true.
            if (beauty.getDefaultProgress() != beauty.getCurrentProgress()) {
                isSame = false;
                break;
            }
        }
        return isSame;
    }

    public void reSetFaceBeauty() {
        faceBeautyPosition = 0;
        // A missing or empty list is rebuilt with the same values as initList.
        if (faceBeautyList == null || faceBeautyList.size() == 0) {
            faceBeautyList = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Beauty beauty = new Beauty();
                if (i == 6 || i == 7) {
                    beauty.setDefaultProgress(0);
                    beauty.setCurrentProgress(0);
                } else {
                    beauty.setDefaultProgress(30);
                    beauty.setCurrentProgress(30);
                }
                faceBeautyList.add(beauty);
            }
        } else {
            // In an existing list only indices 6 and 7 have their default reset too; the others
            // get current 30 but keep their stored default, and any index past 7 is also set to
            // 30.
            for (int i = 0; i < faceBeautyList.size(); i++) {
                Beauty beauty = faceBeautyList.get(i);
                if (i == 6 || i == 7) {
                    beauty.setDefaultProgress(0);
                    beauty.setCurrentProgress(0);
                } else {
                    beauty.setCurrentProgress(30);
                }
            }
        }
    }


    @Override
    public String toString() {
        return "BeautyParameter{" +
                "faceBeautyPosition=" + faceBeautyPosition +
                ", trackPosition=" + trackPosition +
                ", filterPosition=" + filterPosition +
                '}';
    }

    /**
     * Non-static inner class, so each slider keeps a reference to its enclosing parameter object;
     * values start at 100 on a 0 to 100 range until changed.
     */
    public class Beauty implements Serializable {
        private int currentProgress = 100;
        private int maxProgress = 100;
        private int minProgress = 0;
        private int defaultProgress = 100;

        public int getCurrentProgress() {
            return currentProgress;
        }

        public void setCurrentProgress(int currentProgress) {
            this.currentProgress = currentProgress;
        }

        public int getMaxProgress() {
            return maxProgress;
        }

        public void setMaxProgress(int maxProgress) {
            this.maxProgress = maxProgress;
        }

        public int getMinProgress() {
            return minProgress;
        }

        public void setMinProgress(int minProgress) {
            this.minProgress = minProgress;
        }

        public int getDefaultProgress() {
            return defaultProgress;
        }

        public void setDefaultProgress(int defaultProgress) {
            this.defaultProgress = defaultProgress;
        }
    }
}
