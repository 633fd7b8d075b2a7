/*
 * Serializable holder that pairs a FaceKeyPoint array with one FaceInfo in public fields; the
 * constructor stores both references as given, and toString prints the array element by element.
 */
package com.brilevex.common.utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 人脸框 封装类
 */

public class FaceLandMarkResult implements Serializable {
   public FaceKeyPoint[] keyPoints;
   public FaceInfo faceInfo;


   public FaceLandMarkResult() {

   }

   public FaceLandMarkResult(FaceKeyPoint[] keyPoints, FaceInfo faceInfo) {
      this.keyPoints = keyPoints;
      this.faceInfo = faceInfo;
   }

   @Override
   public String toString() {
      return "FaceLandMarkResult{" +
         "keyPoints=" + Arrays.toString(keyPoints) +
         ", faceInfo=" + faceInfo +
         '}';
   }
}
