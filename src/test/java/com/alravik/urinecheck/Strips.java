/*
 * Draws synthetic strips as RGBA Mats in (R, G, B, A) order. Each is a white 1400x600 image with
 * three bars on the left, twelve pad squares coloured from CHART by grade, four bars on the right
 * and a grey white-pad square, every shape in rows TOP to BOTTOM. Tests use X0, TOP, BOTTOM and
 * padCentreX to know where each pad lies.
 */
package com.alravik.urinecheck;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Draws the test strip of shared/strip-layout.md on a white 1400x600 RGBA image. */
final class Strips {

    /** The reference chart, (R,G,B) of each grade of each pad, as the native library holds it. */
    static final int[][][] CHART = {
        {{40, 120, 170}, {90, 150, 150}, {150, 175, 120}, {195, 195, 100}, {225, 215, 90}},
        {{235, 225, 190}, {215, 200, 190}, {190, 165, 185}, {165, 125, 175}, {135, 90, 160}},
        {{245, 240, 225}, {240, 160, 185}},
        {{245, 205, 175}, {240, 170, 160}, {230, 140, 150}, {215, 110, 135}},
        {{225, 230, 110}, {200, 220, 110}, {165, 205, 120}, {125, 185, 130}, {80, 160, 140}},
        {{235, 130, 60}, {225, 180, 60}, {175, 190, 70}, {100, 165, 100}, {50, 120, 140}},
        {{230, 200, 80}, {180, 190, 90}, {120, 165, 90}, {60, 120, 80}, {215, 210, 130}, {190, 205, 150}},
        {{20, 70, 100}, {40, 90, 95}, {65, 110, 85}, {95, 125, 70}, {125, 140, 60}, {150, 150, 55}, {175, 160, 50}},
        {{240, 215, 185}, {235, 180, 175}, {210, 130, 150}, {170, 80, 120}, {130, 45, 90}},
        {{240, 230, 200}, {225, 205, 185}, {210, 180, 170}, {190, 150, 150}},
        {{110, 195, 210}, {120, 190, 160}, {135, 170, 110}, {140, 140, 80}, {140, 110, 60}, {125, 80, 45}},
        {{245, 245, 240}, {240, 235, 180}, {235, 220, 120}, {215, 175, 80}},
    };

    /**
     * Left edge of the first bar; every x in the layout is an offset from it.
     */
    static final int X0 = 100;
    static final int TOP = 270;
    /**
     * Inclusive, because Imgproc.rectangle fills both corner rows, so each shape is 60 rows tall.
     */
    static final int BOTTOM = 329;

    private Strips() {
    }

    /** Chart colour of each pad's grade, scaled by 230/255 as the white pad is 230. */
    static Scalar[] padColours(int... grades) {
        // grades needs twelve entries, each below its pad's chart length. Pad 2, for one, has only
        // grades 0 and 1, and a larger value throws ArrayIndexOutOfBoundsException.
        Scalar[] colours = new Scalar[12];
        for (int i = 0; i < 12; i++) {
            int[] rgb = CHART[i][grades[i]];
            // Integer arithmetic truncates: 40 * 230 / 255 is 36, and 255 maps to exactly 230.
            colours[i] = new Scalar(rgb[0] * 230 / 255, rgb[1] * 230 / 255, rgb[2] * 230 / 255, 255);
        }
        return colours;
    }

    static Mat strip(int... grades) {
        return strip(padColours(grades), new Scalar(0, 0, 255, 255));
    }

    static Mat strip(Scalar[] pads, Scalar blueBars) {
        Mat image = new Mat(600, 1400, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        bar(image, 0, blueBars);
        bar(image, 18, new Scalar(255, 0, 0, 255));
        bar(image, 36, new Scalar(0, 255, 0, 255));
        for (int i = 0; i < 12; i++) {
            square(image, padCentreX(i), pads[i]);
        }
        // The right group starts at x 1195, clear of pad 11's square, which ends at 1161.
        bar(image, 1095, new Scalar(255, 255, 0, 255));
        bar(image, 1113, blueBars);
        bar(image, 1131, new Scalar(255, 0, 0, 255));
        bar(image, 1149, new Scalar(0, 255, 0, 255));
        square(image, X0 + 1200, new Scalar(230, 230, 230, 255));
        return image;
    }

    static int padCentreX(int pad) {
        // Pad 0 centres at 208 and pad 11 at 1132; at 84 px apart, the 60 px squares leave 24 px
        // gaps.
        return X0 + 108 + 84 * pad;
    }

    private static void bar(Mat image, int offset, Scalar colour) {
        // Filled (thickness -1) from offset to offset + 14, so each bar is 15 px wide.
        Imgproc.rectangle(image, new Point(X0 + offset, TOP), new Point(X0 + offset + 14, BOTTOM), colour, -1);
    }

    private static void square(Mat image, int centreX, Scalar colour) {
        Imgproc.rectangle(image, new Point(centreX - 30, TOP), new Point(centreX + 29, BOTTOM), colour, -1);
    }
}
