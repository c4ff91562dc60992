/*
 * Checks that ColorDetector, given an upside-down strip as three-channel RGB, reports status -1
 * and thirteen positions, with the white pad's set two pad spacings left of the first and on the
 * same row.
 */
package com.alravik.urinecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorDetectorTest {

    @Test
    public void putsTheWhitePadLeftOfAnUpsideDownStrip() {
        nu.pattern.OpenCV.loadLocally();
        Mat rgb = new Mat();
        Imgproc.cvtColor(Strips.strip(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), rgb, Imgproc.COLOR_RGBA2RGB);
        Core.flip(rgb, rgb, -1);
        Scalar status = new Scalar(0);
        ColorDetector detector = Singleton.GetInstance();

        assertTrue(detector.Process(rgb, status));

        assertEquals(-1, status.val[0], 0);
        List<Point> positions = detector.mPositions;
        assertEquals(13, positions.size());
        // On the turned 1400-px image the pad squares' centres sit 84 px apart. The white square's
        // centre, near x 99, lies 168 px left of the leftmost pad's centre, near 267.
        double step = positions.get(1).x - positions.get(0).x;
        assertEquals(positions.get(0).x - 2 * step, positions.get(12).x, 1);
        assertEquals(positions.get(0).y, positions.get(12).y, 0);
    }
}
