/*
 * Stand-in for OpenCV's Android Utils, whose real class needs OpenCV's Android-only native
 * library. It has just the two calls that UrineCheck makes and converts pixels in plain Java
 * through Bitmap.getPixels and Bitmap.setPixels.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Fills mat as CV_8UC4 RGBA, of the bitmap's height x width. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            data[4 * i] = (byte) (argb >> 16);
            data[4 * i + 1] = (byte) (argb >> 8);
            data[4 * i + 2] = (byte) argb;
            data[4 * i + 3] = (byte) (argb >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /** Copies a CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat into a bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        // Unlike OpenCV's Utils, which also takes a one-channel CV_8UC1 mat, this stub throws for
        // it.
        if (mat.depth() != CvType.CV_8U || (channels != 3 && channels != 4)
                || bmp.getWidth() != width || bmp.getHeight() != height) {
            throw new IllegalArgumentException("matToBitmap takes an 8-bit RGB or RGBA mat of the bitmap's size");
        }
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int at = i * channels;
            int alpha = channels == 4 ? data[at + 3] & 0xff : 0xff;
            pixels[i] = (alpha << 24) | ((data[at] & 0xff) << 16) | ((data[at + 1] & 0xff) << 8) | (data[at + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
