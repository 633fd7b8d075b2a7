/*
 * Declares an empty class with no fields or methods.
 */
package com.brilevex.snoppam1.utils;

public class VideoThumbLoader {
}
