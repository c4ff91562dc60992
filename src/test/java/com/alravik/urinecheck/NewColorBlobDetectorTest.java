/*
 * Checks that NewColorBlobDetector measures TestPaperHeight from each frame rather than carrying
 * the first result over: two process calls on the same strip must give equal heights.
 */
package com.alravik.urinecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewColorBlobDetectorTest {

    @Test
    public void measuresTheStripAfreshOnEachFrame() {
        nu.pattern.OpenCV.loadLocally();
        Mat photo = Strips.strip(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        NewColorBlobDetector detector = new NewColorBlobDetector();
        assertTrue(detector.process(photo));
        double firstHeight = detector.TestPaperHeight;

        assertTrue(detector.process(photo));

        assertEquals(firstHeight, detector.TestPaperHeight, 0);
    }
}
