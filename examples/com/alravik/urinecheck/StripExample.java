/*
 * Runs the library on one strip photo in two ways and prints what each gives, writing images under
 * target/example. The decoded bitmap first goes whole through Run(Bitmap), which answers JSON. The
 * same pixels then become an RGBA Mat, a guide box is set with InitMat, and LocationProc reports a
 * status in the fourth channel of whiteBlockAvgRgb before ReleaseMat. Only status 0 leads on to
 * Run(Mat, rects, indexs) and GetJSONOResult.
 */
package com.alravik.urinecheck;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the app's part: reads a photo of a strip as the app would, once as a photo and once as
 * a camera frame. Run: mvn -q test -Dtest=StripExample [-Dphoto=path/to/photo.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StripExample {

    private static final File OUT = new File("target/example");

    @Test
    public void readStrip() throws Exception {
        // Loads OpenCV's native library into the JVM. Every Mat and Imgproc call below needs it,
        // so it has to come first.
        nu.pattern.OpenCV.loadLocally();
        String path = System.getProperty("photo", "examples/sample-strip.png");
        // BitmapFactory.decodeFile answers null for a file it cannot read, and the size lookup on
        // the next line then throws.
        Bitmap photo = BitmapFactory.decodeFile(path);
        OUT.mkdirs();
        System.out.println("Photo: " + path + " (" + photo.getWidth() + "x" + photo.getHeight() + ")");

        // 1. The whole photo.
        UrineCheck urineCheck = new UrineCheck(RuntimeEnvironment.getApplication());
        JSONObject json = urineCheck.Run(photo);
        System.out.println("Run(Bitmap): " + json.toString(2));
        if (urineCheck.getPositionImage() != null) {
            try (FileOutputStream out = new FileOutputStream(new File(OUT, "positions.png"))) {
                urineCheck.getPositionImage().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Pads circled: " + new File(OUT, "positions.png"));
        }
        System.out.println("Data log: " + new File(Environment.getExternalStorageDirectory(), "DataAcquition/shootPicture.txt"));

        // 2. The same picture as a camera frame, with a guide box across its middle.
        Mat frame = new Mat();
        Utils.bitmapToMat(photo, frame);
        // Keeps 1/28 of the width as a margin on each side and takes the middle third of the
        // height: a 1400x600 photo gives x 50, y 200, width 1300, height 200.
        Rect roi = new Rect(frame.cols() / 28, frame.rows() / 3, frame.cols() - 2 * (frame.cols() / 28), frame.rows() / 3);
        ImageLocationProc.InitMat(frame.rows(), frame.cols(), roi);
        Scalar whiteBlockAvgRgb = new Scalar(0, 0, 0, 0);
        ArrayList<Rect> rects = new ArrayList<>();
        ArrayList<Rect> roiRects = new ArrayList<>();
        // Must match the box's size, since it receives the box area turned upright when the strip
        // lies upside down.
        Mat rotRoiImage = new Mat(roi.height, roi.width, CvType.CV_8UC4);
        Mat drawn = ImageLocationProc.LocationProc(frame, true, whiteBlockAvgRgb, rects, roiRects, rotRoiImage);
        int code = (int) whiteBlockAvgRgb.val[3];
        System.out.println("LocationProc code: " + code);
        System.out.println("rects: " + rects);
        Mat drawnBgr = new Mat();
        // imwrite takes BGR order, so the RGBA pixels are reordered and alpha dropped; without
        // this, red and blue would swap in the file.
        Imgproc.cvtColor(drawn, drawnBgr, Imgproc.COLOR_RGBA2BGR);
        Imgcodecs.imwrite(new File(OUT, "frame.png").getPath(), drawnBgr);
        System.out.println("Frame as located: " + new File(OUT, "frame.png"));
        ImageLocationProc.ReleaseMat();

        if (code == 0) {
            int[] indexs = new int[11];
            // An upside-down strip comes back turned in rotRoiImage, with roiRects to match.
            boolean turned = Core.norm(rotRoiImage, frame.submat(roi)) > 0;
            // The turned image goes with roiRects, which are relative to the box; the plain frame
            // goes with rects, which are relative to the whole frame.
            int credibility = turned ? urineCheck.Run(rotRoiImage, roiRects, indexs) : urineCheck.Run(frame, rects, indexs);
            System.out.println("Run(frame): credibility " + credibility + ", message " + urineCheck.GetMessage()
                    + ", code " + urineCheck.getErrorCode() + ", grades " + Arrays.toString(indexs));
            System.out.println("GetJSONOResult: " + urineCheck.GetJSONOResult(indexs).toString(2));
        }
    }
}
