/*
 * Drives UrineCheck through both entry points on strips drawn by Strips. Photos go through photo()
 * into Run(Bitmap), whose JSON carries a "status" string and a "data" array that grades() puts
 * back into pad order. Camera frames first pass through locatedRects, which brackets LocationProc
 * with InitMat and ReleaseMat. They then go through Run(Mat, rects, indexs), which fills indexs
 * and returns a credibility. The failure statuses and error codes come from spoiled strips.
 */
package com.alravik.urinecheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrineCheckTest {

    /** The pad that each entry of the JSON's "data" reports, in its order. */
    private static final int[] PAD_OF_ENTRY = {0, 3, 9, 8, 6, 4, 2, 1, 10, 7, 5};
    /**
     * Drawn grade of each of the 12 pads, each within its pad's CHART row. Pad 11's grade 1 is
     * drawn but never reported.
     */
    private static final int[] GRADES = {0, 2, 1, 0, 3, 2, 0, 4, 0, 0, 5, 1};
    /** The grades of pads 0..10, the ones that are reported. */
    private static final int[] REPORTED = Arrays.copyOf(GRADES, 11);
    private static final Scalar BLACK = new Scalar(0, 0, 0, 255);

    private UrineCheck urineCheck;

    @Before
    public void setUp() {
        nu.pattern.OpenCV.loadLocally();
        urineCheck = new UrineCheck(RuntimeEnvironment.getApplication());
    }

    private static Bitmap photo(Mat rgba) {
        // matToBitmap here takes only a mat of exactly the bitmap's size, so the bitmap is made to
        // the mat's width and height.
        Bitmap bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, bitmap);
        return bitmap;
    }

    /**
     * Entry i of "data" lands at pad PAD_OF_ENTRY[i]: entry 1, for one, fills grades[3]. All
     * eleven entries are read, so a shorter array throws JSONException.
     */
    private static int[] grades(JSONObject json) throws Exception {
        JSONArray data = json.getJSONArray("data");
        int[] grades = new int[11];
        for (int i = 0; i < PAD_OF_ENTRY.length; i++) {
            grades[PAD_OF_ENTRY[i]] = data.getJSONObject(i).getInt("index");
        }
        return grades;
    }

    private String status(Mat rgba) throws Exception {
        return urineCheck.Run(photo(rgba)).getString("status");
    }

    /**
     * Paints over the pad's 60 px square from its left edge plus fromX: 0 covers the whole pad, 30
     * only its right half. Returns the same strip, so calls can nest.
     */
    private static Mat withPad(Mat strip, int pad, Scalar colour, int fromX) {
        int centre = Strips.padCentreX(pad);
        Imgproc.rectangle(strip, new Point(centre - 30 + fromX, Strips.TOP), new Point(centre + 29, Strips.BOTTOM), colour, -1);
        return strip;
    }

    @Test
    public void gradesAnUprightPhotoAndLogsIt() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "DataAcquition/shootPicture.txt");
        // Counting lines first lets the check below pass whether or not earlier runs left lines in
        // the log.
        int linesBefore = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;

        JSONObject json = urineCheck.Run(photo(Strips.strip(GRADES)));

        assertEquals("0", json.getString("status"));
        assertArrayEquals(REPORTED, grades(json));
        assertEquals(1400, urineCheck.getImage().getWidth());
        assertEquals(600, urineCheck.getImage().getHeight());
        assertEquals(1400, urineCheck.getPositionImage().getWidth());
        assertEquals(600, urineCheck.getPositionImage().getHeight());
        assertEquals(linesBefore + 1, Files.readAllLines(log.toPath()).size());
    }

    @Test
    public void gradesAPortraitPhotoAlike() throws Exception {
        Mat portrait = new Mat();
        // Turned a quarter, the photo is 600 wide and 1400 tall, and the position image keeps that
        // shape.
        Core.rotate(Strips.strip(GRADES), portrait, Core.ROTATE_90_CLOCKWISE);

        JSONObject json = urineCheck.Run(photo(portrait));

        assertEquals("0", json.getString("status"));
        assertArrayEquals(REPORTED, grades(json));
        assertEquals(600, urineCheck.getPositionImage().getWidth());
        assertEquals(1400, urineCheck.getPositionImage().getHeight());
    }

    @Test
    public void sevenPositivePadsSetVitaminCToTwo() throws Exception {
        JSONObject json = urineCheck.Run(photo(Strips.strip(4, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0)));

        assertEquals("0", json.getString("status"));
        // Pads 1 to 7 are drawn at grade 1. With those seven positive, pad 0 is reported as 2
        // although it is drawn at 4.
        assertArrayEquals(new int[] {2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0}, grades(json));
    }

    @Test
    public void gradesAPhotoWithABlueMarkNearItsRightEdge() throws Exception {
        Mat photo = Strips.strip(GRADES);
        // A 15x60 blue block at x 1380, the same size and colour as a marker bar but apart from
        // the strip.
        Imgproc.rectangle(photo, new Point(1380, 100), new Point(1394, 159), new Scalar(0, 0, 255, 255), -1);

        JSONObject json = urineCheck.Run(photo(photo));

        assertEquals("0", json.getString("status"));
        assertArrayEquals(REPORTED, grades(json));
    }

    @Test
    public void findsPadsThatSitOffTheirExpectedPlaces() throws Exception {
        // Cropped close to the strip, so that its pads are large enough to be searched.
        Mat photo = Strips.strip(GRADES).submat(150, 450, 0, 1400).clone();
        // Spans all twelve pad squares in the cropped photo: x 178, width 984, rows 120 to 179.
        Rect pads = new Rect(Strips.padCentreX(0) - 30, Strips.TOP - 150, Strips.padCentreX(11) - Strips.padCentreX(0) + 60, 60);
        Mat padsImage = photo.submat(pads).clone();
        photo.submat(pads).setTo(new Scalar(255, 255, 255, 255));
        // Pastes the pads 26 px right of where the bars place them, after their old place was
        // whitened.
        padsImage.copyTo(photo.submat(new Rect(pads.x + 26, pads.y, pads.width, pads.height)));

        JSONObject json = urineCheck.Run(photo(photo));

        assertEquals("0", json.getString("status"));
        assertArrayEquals(REPORTED, grades(json));
    }

    @Test
    public void rejectsPhotosItCannotGrade() throws Exception {
        Mat upsideDown = Strips.strip(GRADES);
        Core.flip(upsideDown, upsideDown, -1);
        // With whole photos, an upside-down strip gives "6", a blank page "1" and a black pad "2".
        assertEquals("6", status(upsideDown));
        assertEquals("1", status(new Mat(600, 1400, CvType.CV_8UC4, new Scalar(255, 255, 255, 255))));
        assertEquals("2", status(withPad(Strips.strip(GRADES), 4, BLACK, 0)));
    }

    @Test
    public void rejectsPoorPhotos() throws Exception {
        Mat unevenLight = Strips.strip(GRADES);
        Mat rightHalf = unevenLight.submat(new Rect(700, 0, 700, 600));
        // Darkens the RGB of the right half to 30 percent, keeping alpha, so the light falls off
        // across the strip.
        Core.multiply(rightHalf, new Scalar(0.3, 0.3, 0.3, 1), rightHalf);
        assertEquals("3", status(unevenLight));

        Scalar white = new Scalar(255, 255, 255, 255);
        assertEquals("4", status(withPad(withPad(Strips.strip(GRADES), 2, white, 0), 9, white, 0)));

        // Only the right half of pad 4 is black; the left half keeps its chart colour.
        assertEquals("5", status(withPad(Strips.strip(GRADES), 4, BLACK, 30)));
    }

    private static ArrayList<Rect> locatedRects(Mat frame) {
        // A 200-row box centred vertically: y 200 on a 600-row frame, and y 50 on the 300-row
        // crop, which holds the strip at rows 120 to 179.
        Rect roi = new Rect(50, frame.rows() / 2 - 100, 1300, 200);
        ImageLocationProc.InitMat(frame.rows(), frame.cols(), roi);
        Scalar code = new Scalar(0, 0, 0, 0);
        ArrayList<Rect> rects = new ArrayList<>();
        // Only rects is used; the box-relative list and the turned image are thrown away.
        ImageLocationProc.LocationProc(frame, false, code, rects, new ArrayList<>(), new Mat(roi.height, roi.width, CvType.CV_8UC4));
        ImageLocationProc.ReleaseMat();
        assertEquals(0, code.val[3], 0);
        return rects;
    }

    private int runOnFrame(Mat frame, int[] indexs) {
        return urineCheck.Run(frame, locatedRects(frame), indexs);
    }

    @Test
    public void gradesACameraFrameFromTheLocatedRects() {
        int[] indexs = new int[11];

        assertEquals(100, runOnFrame(Strips.strip(GRADES), indexs));

        assertEquals("OK", urineCheck.GetMessage());
        assertEquals(0, urineCheck.getErrorCode());
        assertArrayEquals(REPORTED, indexs);
    }

    @Test
    public void movesSampleSquaresThatMissThePadsOntoThem() {
        // A frame cropped close to the strip, so that its pads are large enough to be searched.
        Mat frame = Strips.strip(GRADES).submat(150, 450, 0, 1400).clone();
        ArrayList<Rect> rects = locatedRects(frame);
        // 12 px to the right, the last pad's square runs off its pad unless it is moved back.
        for (int i = 2; i < rects.size(); i++) {
            // Moves only x and leaves widths as they are, so each pad square now starts 12 px
            // right of where the locator put it.
            rects.get(i).x += 12;
        }
        int[] indexs = new int[11];

        assertEquals(100, urineCheck.Run(frame, rects, indexs));

        assertArrayEquals(REPORTED, indexs);
    }

    @Test
    public void setsSpecificGravityByWhetherTheStripIsWater() {
        int[] indexs = new int[11];
        assertEquals(100, runOnFrame(Strips.strip(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), indexs));
        assertEquals(1, indexs[7]);

        assertEquals(100, runOnFrame(Strips.strip(0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0), indexs));
        assertEquals(4, indexs[8]);
        // With all pads at grade 0, indexs[7] is 1; the same strip with pad 8 at grade 4 gives 3,
        // though pad 7 is drawn at grade 0 both times.
        assertEquals(3, indexs[7]);
    }

    @Test
    public void givesNoCredibilityToAPadOffTheChart() {
        assertEquals(0, runOnFrame(withPad(Strips.strip(GRADES), 4, BLACK, 0), new int[11]));
        // Error code 2, the same as status "2" for this strip in the whole-photo path.
        assertEquals(2, urineCheck.getErrorCode());
    }

    @Test
    public void mapsGradesToResultTexts() throws Exception {
        // Grades are given per pad, but the data entries come back in PAD_OF_ENTRY order, which
        // expected follows.
        JSONArray data = urineCheck.GetJSONOResult(new int[] {1, 4, 1, 0, 2, 3, 5, 6, 2, 3, 9}).getJSONArray("data");

        String[] expected = {"±(0.6)", "正常", "+++(100)", "+(1.5)", "++ 非溶血", "+(0.3)", "阳性(+)", "+++(500)", null, "1.030", "8"};
        for (int i = 0; i < expected.length; i++) {
            JSONObject entry = data.getJSONObject(i);
            if (expected[i] == null) {
                // Entry 8 reports pad 10, given grade 9 here though its chart row holds six
                // grades; the entry comes back without a result.
                assertFalse(entry.has("result"));
            } else {
                assertEquals(expected[i], entry.getString("result"));
            }
        }
    }
}
