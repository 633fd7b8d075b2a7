/*
 * Maps a file name to a command byte by the first of eight fixed tags it contains, tested in the
 * order below, so a name holding two tags gets the earlier one's value; a name with no tag gives
 * 0.
 */
package com.brilevex.kylin.utils;

public class KylinUtils {

    public static byte getCmdFromName(String fileName) {
        if (fileName.contains("KY01")) {
            return 1;
        }
        if (fileName.contains("KY02")) {
            return 2;
        }
        if (fileName.contains("KY03")) {
            return 3;
        }
        if (fileName.contains("KY04")) {
            return 4;
        }
        if (fileName.contains("KY07")) {
            return 7;
        }
        if (fileName.contains("KY15")) {
            return 15;
        }
        if (fileName.contains("KY0A")) {
            return 10;
        }
        if (fileName.contains("KY0B")) {
            return 11;
        }
        return 0;
    }
}
