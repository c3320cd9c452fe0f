package com.norvira.savemysnapsplus;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Photo filters for the editor, applied to the image view with setColorFilter.
 */
public class Filters {

    // luminance weights in every colour channel
    public static ColorFilter grayscale = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0, 0, 0, 1, 0}));

    // each colour channel becomes 255 minus itself; alpha is kept
    public static ColorFilter invert = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0}));

    // the common sepia tone matrix
    public static ColorFilter sepia = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            0.393f, 0.769f, 0.189f, 0, 0,
            0.349f, 0.686f, 0.168f, 0, 0,
            0.272f, 0.534f, 0.131f, 0, 0,
            0, 0, 0, 1, 0}));

}
