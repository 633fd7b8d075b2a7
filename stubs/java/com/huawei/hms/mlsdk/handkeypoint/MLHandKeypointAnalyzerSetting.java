// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the hand keypoint analyzer's setting.
package com.huawei.hms.mlsdk.handkeypoint;

public class MLHandKeypointAnalyzerSetting {
    private final int sceneType;
    private final int maxHandResults;

    public MLHandKeypointAnalyzerSetting(int sceneType, int maxHandResults) {
        this.sceneType = sceneType;
        this.maxHandResults = maxHandResults;
    }

    public int getSceneType() {
        return sceneType;
    }

    public int getMaxHandResults() {
        return maxHandResults;
    }
}
