/*
 * Checks ImageLocationProc on synthetic 1400x600 strips: upright, turned 180 degrees, under a new
 * box after ReleaseMat, with no strip, and with recoloured outer bars that force a fallback. setUp
 * and tearDown bracket every test with InitMat and ReleaseMat, and locate reads the status from
 * whiteBlockAvgRgb's fourth channel. Of the fifteen rects, entries 0 and 1 stand for the left and
 * right bar groups, and entries 2 to 14 for pads 0 to 11 and then the white pad.
 */
package com.alravik.urinecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLocationProcTest {

    /**
     * Rows 200 to 399 and columns 50 to 1349, enclosing every shape Strips draws in rows 270 to
     * 329.
     */
    private static final Rect ROI = new Rect(50, 200, 1300, 200);

    private final Scalar whiteBlockAvgRgb = new Scalar(0, 0, 0, 0);
    private final ArrayList<Rect> rects = new ArrayList<>();
    private final ArrayList<Rect> roiRects = new ArrayList<>();
    private Mat rotRoiImage;

    @Before
    public void setUp() {
        nu.pattern.OpenCV.loadLocally();
        ImageLocationProc.InitMat(600, 1400, ROI);
        rotRoiImage = new Mat(ROI.height, ROI.width, CvType.CV_8UC4);
    }

    @After
    public void tearDown() {
        ImageLocationProc.ReleaseMat();
    }

    private int locate(Mat frame) {
        ImageLocationProc.LocationProc(frame, true, whiteBlockAvgRgb, rects, roiRects, rotRoiImage);
        return (int) whiteBlockAvgRgb.val[3];
    }

    /**
     * offsetX and offsetY carry box-relative rects into frame coordinates. A centre passes if it
     * is within 30 px of the pad's centre column and between TOP and BOTTOM. Pad 12 is the white
     * square at 1300, not padCentreX(12), which would give 1216.
     */
    private static void assertOnPad(Rect rect, int pad, int offsetX, int offsetY) {
        double x = rect.x + rect.width / 2.0 + offsetX;
        double y = rect.y + rect.height / 2.0 + offsetY;
        int centreX = pad == 12 ? Strips.X0 + 1200 : Strips.padCentreX(pad);
        assertTrue("rect " + rect + " off pad " + pad, Math.abs(x - centreX) < 30 && y >= Strips.TOP && y <= Strips.BOTTOM);
    }

    @Test
    public void locatesAnUprightStripInACameraFrame() {
        assertEquals(0, locate(Strips.strip(0, 1, 0, 2, 0, 3, 0, 4, 0, 1, 0, 2)));

        for (int i = 0; i < 3; i++) {
            assertEquals(230, whiteBlockAvgRgb.val[i], 3);
        }
        assertEquals(15, rects.size());
        // The left bars span x 100 to 150 and the right ones 1195 to 1263, so each rect must cover
        // its group of bars.
        assertTrue(rects.get(0).x < Strips.X0 + 10 && rects.get(0).x + rects.get(0).width > Strips.X0 + 40);
        assertTrue(rects.get(1).x < Strips.X0 + 1105 && rects.get(1).x + rects.get(1).width > Strips.X0 + 1155);
        for (int i = 2; i < 15; i++) {
            assertOnPad(rects.get(i), i - 2, 0, 0);
            assertOnPad(roiRects.get(i), i - 2, ROI.x, ROI.y);
        }
    }

    @Test
    public void turnsAnUpsideDownStripUpright() {
        Mat upright = Strips.strip(0, 1, 0, 2, 0, 3, 0, 4, 0, 1, 0, 2);
        Mat frame = upright.clone();
        Core.flip(frame, frame, -1);

        assertEquals(0, locate(frame));

        // A zero norm means the box was turned back pixel for pixel onto the upright strip.
        assertEquals(0, Core.norm(rotRoiImage, upright.submat(ROI)), 0);
        assertEquals(15, roiRects.size());
        for (int i = 2; i < 15; i++) {
            assertOnPad(roiRects.get(i), i - 2, ROI.x, ROI.y);
        }
    }

    @Test
    public void takesANewRegionOfInterestAfterReleaseMat() {
        Rect roi = new Rect(60, 150, 1290, 300);
        ImageLocationProc.ReleaseMat();
        ImageLocationProc.InitMat(600, 1400, roi);
        // Zeros rather than an uninitialised Mat, so that a zero norm below proves LocationProc
        // wrote the whole image.
        rotRoiImage = Mat.zeros(roi.height, roi.width, CvType.CV_8UC4);
        Mat frame = Strips.strip(0, 1, 0, 2, 0, 3, 0, 4, 0, 1, 0, 2);

        assertEquals(0, locate(frame));

        assertEquals(0, Core.norm(rotRoiImage, frame.submat(roi)), 0);
        for (int i = 2; i < 15; i++) {
            assertOnPad(roiRects.get(i), i - 2, roi.x, roi.y);
        }
    }

    @Test
    public void answersMinusTwoForAFrameWithoutAStrip() {
        assertEquals(-2, locate(new Mat(600, 1400, CvType.CV_8UC4, new Scalar(255, 255, 255, 255))));
    }

    @Test
    public void fallsBackToTheColorDetectorWhenTheMarkerHuesFail() {
        // Grade-0 pads, with the outer bars redrawn as (64, 0, 255) so that the marker-bar search
        // fails and the located rects come from the fallback.
        Mat frame = Strips.strip(Strips.padColours(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new Scalar(64, 0, 255, 255));

        assertEquals(0, locate(frame));

        assertEquals(15, rects.size());
        for (int i = 0; i < 2; i++) {
            Rect placeholder = rects.get(i);
            // The bar-group entries come back as squares at the origin rather than on the bars.
            assertEquals(0, placeholder.x);
            assertEquals(0, placeholder.y);
            assertEquals(placeholder.width, placeholder.height);
        }
        for (int i = 2; i < 15; i++) {
            assertOnPad(rects.get(i), i - 2, 0, 0);
        }
    }

    @Test
    public void fallsBackOnAnUpsideDownStripWithTheFrameAndRegionRectsApart() {
        Mat frame = Strips.strip(Strips.padColours(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), new Scalar(64, 0, 255, 255));
        Core.flip(frame, frame, -1);

        assertEquals(0, locate(frame));

        // The white average is taken from the frame as shot, at rects[14].
        Scalar whiteBlockOnFrame = Core.mean(frame.submat(rects.get(14)));
        for (int i = 0; i < 3; i++) {
            assertEquals(whiteBlockOnFrame.val[i], whiteBlockAvgRgb.val[i], 1);
        }
        for (int i = 2; i < 15; i++) {
            assertOnPad(roiRects.get(i), i - 2, ROI.x, ROI.y);
            Rect mirrored = rects.get(i);
            // Turning a rect 180 degrees in the 1400x600 frame makes x 1400 - x - width and y 600
            // - y - height. Frame rect i then lands on upright pad 13 - i, so the frame rects run
            // across the strip as shot while roiRects follow the upright order.
            Rect onFrame = new Rect(1400 - mirrored.x - mirrored.width, 600 - mirrored.y - mirrored.height, mirrored.width, mirrored.height);
            assertOnPad(onFrame, i == 14 ? 12 : 13 - i, 0, 0);
        }
    }
}
