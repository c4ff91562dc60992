/*
 * Finds a test strip and its reading pads inside a fixed region of an RGBA camera frame using
 * OpenCV. It fills caller lists with pad rectangles and writes a status, plus the white block's
 * mean colour, into a Scalar. InitMat copies the region and allocates the static working Mats and
 * byte buffers. LocationProc then copies the frame in, crops and optionally white-balances the
 * region, thresholds its HSV saturation, and takes the leftmost and rightmost contours as the two
 * end markers. Hue checks on those markers decide whether the strip lies reversed; twelve pads are
 * then spaced along the line between marker centres, and a white block is placed beside one
 * marker. If the hue checks fail, the ColorDetector singleton is tried instead; all state is
 * static and shared, and after ReleaseMat, InitMat must run again.
 */
package com.alravik.urinecheck;

import android.os.Environment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Holds only static members, so every caller shares one set of working Mats sized by the most
 * recent InitMat that allocated them.
 */
public final class ImageLocationProc
{	
	/**
	 * Share of a sub-region's pixels that must fall inside a hue band for IsMarkRgn to accept it.
	 */
	private final static double AREA_RATIO = 0.485;
	/**
	 * One erosion followed by three dilations, with OpenCV's default 3x3 kernel because the kernel
	 * Mat passed is empty.
	 */
	private final static int ERODE_TIME_VALUE = 1;
	private final static int DILATE_TIME_VALUE = 3;
	/**
	 * An anchor of (-1, -1) tells OpenCV to use the kernel centre.
	 */
	private final static Point ANCHOR_POINT_VALUE = new Point(-1, -1);
	private final static Scalar RED = new Scalar(255, 0, 0, 255);
    private final static Scalar GREEN = new Scalar(0, 255, 0, 255);
    /**
     * Number of reading pads laid out between the two markers.
     */
    private final static int COUNT = 12;
    /**
     * Slope limit for the marker-to-marker line; 0.17633 is the tangent of 10 degrees, so any
     * strip tilted more than about 10 degrees is rejected with status -3.
     */
    private final static double ATAN10 = 0.17633;
    
    /**
     * Hue bands on OpenCV's 8-bit hue scale (0 to 179) for B, G and Y, which IsMarkRgn counts
     * within at fixed fractions of each marker rectangle.
     */
    private final static int H_B_MIN_VALUE = 98;
    private final static int H_B_MAX_VALUE = 126;
    private final static int H_G_MIN_VALUE = 36;
    private final static int H_G_MAX_VALUE = 77;
    private final static int H_Y_MIN_VALUE = 22;
    private final static int H_Y_MAX_VALUE = 35;
    /**
     * Largest allowed gap between the mean V (brightness) of the two markers; a bigger gap gives
     * status -4.
     */
    private final static int V_MAX_DIFF_VALUE = 60;
    /**
     * Histogram settings: channel 0 with 255 bins over [0, 255), so each bin is exactly one unit
     * wide and a bin index equals the pixel value, for values 0 to 254.
     */
    private final static MatOfInt CHANNELS = new MatOfInt(new int[]{0});
    private final static MatOfInt HIST_SIZE = new MatOfInt(new int[]{255});
    private final static MatOfFloat RANGES = new MatOfFloat(new float[]{0,255}); 
    
    /**
     * If the most frequent saturation value in the region is above this, AutoWhitebalance is
     * applied before the main analysis.
     */
    private final static int AUTO_WHITE_BALANCE_THRESHOLD_VALUE = 60;

	/**
	 * Contours keyed by the feature GetContoursGf selects; a TreeMap keeps keys ascending, and a
	 * later contour with an equal key replaces an earlier one.
	 */
	private static TreeMap<Integer, Pair<MatOfPoint, ContourGf>> treeMap = new TreeMap<Integer, Pair<MatOfPoint, ContourGf>>();
	 // gf:GeometricalFeature
    public enum GF_FLAG
    {
		/**
		 * Selects which geometric value GetContoursGf uses as the map key; LocationProc0 passes
		 * LeftTopX so the map iterates from left to right.
		 */
		Perimeter,
		Area,
        CenterX,
        CenterY,
        LeftTopX,
        LeftTopY, 
        RightBottomX,
        RightBottomY,
    }
    
	/**
	 * _hsv is taken before white balance and used only to decide whether to balance; hsv is taken
	 * afterwards and drives detection.
	 */
	private static Mat hsv = null;
	private static Mat _hsv = null;
	
	/**
	 * Three-channel crop of the region; AutoWhitebalance edits it in place and white block colours
	 * are averaged from it.
	 */
	private static Mat src = null;
	/**
	 * Full-frame copy of the input; the region outline and pad circles are drawn on it, and it is
	 * the Mat LocationProc returns.
	 */
	private static Mat srcArgb = null;
    /**
     * Scratch target for the region flipped on both axes, before its bytes move into the caller's
     * rotRoiImage.
     */
    private static Mat rotRoiSrcArgb = null;

	/**
	 * Per-channel scratch planes that AutoWhitebalance scales and merges back.
	 */
	private static Mat r = null;
	private static Mat g = null;
	private static Mat b = null;

    private static String curDirPath = "";
    /**
     * Copied field by field in InitMat, so later edits to the caller's Rect do not move the
     * region.
     */
    private static  Rect roi = new Rect();
    
	/**
	 * Binary saturation mask of the region; contours are found on it.
	 */
	private static Mat roiS = null;
    /**
     * Byte buffers that carry pixels between Mats via get and put; each is sized to one Mat's
     * total pixels times its channel count.
     */
    private static byte[] roiImageBuff = null;
    private static byte[] srcArgbImageBuff = null;
    private static byte[] rotRoiSrcArgbImageBuff = null;
    /**
     * Gap between pads as a fraction of the left marker width; LocationProc0 sets it to 0.085 or
     * 0.3 depending on orientation.
     */
    private static double widthRatio = 0.33;
    private static Mat hist = null;
    /**
     * One-element list reused for calcHist and cleared right after each use.
     */
    private static List<Mat> calHistImages = new LinkedList<>();
    
    /**
     * Allocates each buffer only while it is null, so a new region size takes effect only after
     * ReleaseMat; hist alone is replaced on every call.
     */
    public static void InitMat(int rows, int cols, Rect rectRoi)
    {
        // The frame passed to LocationProc later must match these rows and cols with four
        // channels, because its bytes are copied in whole.
        if(srcArgb == null)
        {
            srcArgb = new Mat(rows, cols, CvType.CV_8UC4);
        }

        roi.x = rectRoi.x;
        roi.y = rectRoi.y;
        roi.width = rectRoi.width;
        roi.height = rectRoi.height;

		if (hsv == null)
        {
			hsv = new Mat(roi.height, roi.width, CvType.CV_8UC3);
        }
        
        if(_hsv == null)
        {
            _hsv = new Mat(roi.height, roi.width, CvType.CV_8UC3);
        }
        
        if (src == null)
        {
			src = new Mat(roi.height, roi.width, CvType.CV_8UC3);
		}

        if (roiS == null)
        {
			roiS = new Mat(roi.height, roi.width, CvType.CV_8UC1);
		}

        if (r == null)
        {
			r = new Mat(roi.height, roi.width, CvType.CV_8UC1);
		}

        if (g == null)
        {
			g = new Mat(roi.height, roi.width, CvType.CV_8UC1);
		}

        if (b == null)
        {
			b = new Mat(roi.height, roi.width, CvType.CV_8UC1);
		}

        if(rotRoiSrcArgb == null)
        {
            rotRoiSrcArgb = new Mat(roi.height, roi.width, CvType.CV_8UC4);
        }
        if (roiImageBuff == null)
        {
			// One byte per pixel, holding the single-channel S plane.
			roiImageBuff = new byte[(int)(roiS.total())];
		}

        if(rotRoiSrcArgbImageBuff == null)
        {
            // Four bytes per pixel for the four-channel flipped region.
            rotRoiSrcArgbImageBuff = new byte[(int)(rotRoiSrcArgb.total()) * 4];
        }

        if (srcArgbImageBuff == null)
        {
			srcArgbImageBuff = new byte[(int)(srcArgb.total()) * 4];
		}

        // The histogram has 255 bins over the range 0 to 255, matching HIST_SIZE and RANGES.
        hist = new Mat(255, 1, CvType.CV_32FC1);

        // Stores the device's external storage path.
        curDirPath = Environment.getExternalStorageDirectory().getPath();
    }
	
	
	/**
	 * Frees every working Mat, drops the byte buffers and empties the contour map; InitMat must be
	 * called again before LocationProc.
	 */
	public static void ReleaseMat()
    {
		if (hsv != null)
        {
			hsv.release();
			hsv = null;
        }
        
        if (_hsv != null)
        {
            _hsv.release();
            _hsv = null;
        }
        
        if (src != null)
        {
			src.release();
			src = null;
        }

        if (srcArgb != null)
        {
            srcArgb.release();
            srcArgb = null;
        }

        if (rotRoiSrcArgb != null)
        {
            rotRoiSrcArgb.release();
            rotRoiSrcArgb = null;
        }
        // Setting these to null lets the next InitMat size them for a new region.
        roiImageBuff = null;
        srcArgbImageBuff = null;
        rotRoiSrcArgbImageBuff = null;

        if (roiS != null)
        {
			roiS.release();
			roiS = null;
        }

        if(hist != null)
        {
            hist.release();
            hist = null;
        }

        if (r != null)
        {
			r.release();
			r = null;
        }

        if (g != null)
        {
			g.release();
			g = null;
        }

        if (b != null)
        {
			b.release();
			b = null;
        }
        treeMap.clear();
	}
	
	/**
	 * A null list is ignored; the list itself is not cleared.
	 */
	private static void ReleaseMatList(List<Mat> mats)
    {
		if (mats != null)
		{
			for (int i = 0; i < mats.size(); i++)
            {
				mats.get(i).release();
            }
        }
    }
	
	/**
	 * Releases the split channels and each contour Mat held in the map; the map keeps its entries
	 * until the next clear.
	 */
	private static void ReleaseObj(List<Mat> mats, TreeMap<Integer, Pair<MatOfPoint, ContourGf>> treeMap)
    {
		ReleaseMatList(mats); 
		for(Integer offset : treeMap.keySet())
        {
			treeMap.get(offset).first.release();
        }
    }
	
	/**
	 * Fallback locator that runs the ColorDetector singleton on the cropped region. On success
	 * with at least one position, it rebuilds rects in frame coordinates and roiRects in region
	 * coordinates, using the same layout as LocationProc0: two marker slots, the pads, then the
	 * white block last. A status of -1 from Process means the image is reversed, so rotRoiImage
	 * and the positions are mirrored. It returns false and leaves both lists untouched when
	 * Process fails or finds nothing.
	 */
	private static boolean CallColorDetectorMethod(Mat srcRgba, Mat roiSrcRgb, Rect roi, boolean isRetDrewImg, ArrayList<Rect> rects, ArrayList<Rect> roiRects, Mat rotRoiImage)
    {
        ColorDetector colorDetector = Singleton.GetInstance();
		Scalar status = new Scalar(0);
		boolean bSuccess = colorDetector.Process(roiSrcRgb, status);
        if(bSuccess)
        {
            if(colorDetector.mPositions.size() > 0)
            {
                // Keeps the positions as detected, before any mirroring, for the frame-coordinate
                // rects and the drawing.
                List<Point> backedPoints = new ArrayList<Point>();
                for(int j=0; j<colorDetector.mPositions.size(); j++)
                {
                    backedPoints.add(colorDetector.mPositions.get(j).clone());
                }

                // 图片颠倒: 翻转图像并将检测点做中心对称变换，白色块点保持在最后
                if((int)status.val[0] == -1)
                {
                    // Flips the region image on both axes in place, turning it 180 degrees.
                    Core.flip(rotRoiImage, rotRoiImage, -1);
                    List<Point> cpyPoints = new ArrayList<Point>();
                    for(int j=0; j<colorDetector.mPositions.size(); j++)
                    {
                        cpyPoints.add(colorDetector.mPositions.get(j).clone());
                    }
                    // The last position is the white block; it is taken off so the pads alone can
                    // be reversed.
                    cpyPoints.remove(cpyPoints.size()-1);

                    int lstIndex = colorDetector.mPositions.size() - 1;
                    Point wbPt = colorDetector.mPositions.get(lstIndex).clone();

                    int width = roiSrcRgb.width();
                    int height = roiSrcRgb.height();

                    // Maps pad j to the mirror of pad count-j, which both rotates each point 180
                    // degrees and reverses the order. For example, with width 400, pad x values
                    // 50, 150 and 250 become 150, 250 and 350, and a white block at 350 moves to
                    // 50.
                    for(int j=0, count = cpyPoints.size() - 1; j<=count; j++)
                    {
                        colorDetector.mPositions.get(j).x = width - cpyPoints.get(count - j).x ;
                        colorDetector.mPositions.get(j).y = height - cpyPoints.get(count - j).y;
                    }
                    colorDetector.mPositions.get(lstIndex).x = width - wbPt.x;
                    colorDetector.mPositions.get(lstIndex).y = height - wbPt.y;
                }

                // Both lists are rebuilt from scratch, so stale entries from an earlier call
                // cannot remain.
                rects.clear();
                roiRects.clear();

                Rect rect = null;
                // Two placeholder squares at the origin fill the marker slots, so the pads start
                // at index 2 as they do in LocationProc0.
                for(int j=0; j<2; j++)
                {
                    rect = new Rect(0, 0, (int)colorDetector.TestPaperHeight, (int)colorDetector.TestPaperHeight);
                    rects.add(rect);
                    roiRects.add(rect.clone());
                }

                // Each pad square has half-side 30% of TestPaperHeight; for a height of 50, the
                // radius is 15 and the side 30.
                int radius = (int)(colorDetector.TestPaperHeight * 0.3);
                int rectWid = radius << 1;//radius*2

                // roiRects take the possibly mirrored positions, while rects index backedPoints
                // with rects.size() - 2, which is 0 on the first pass and then follows the loop
                // one to one.
                for(Point p : colorDetector.mPositions)
                {
                    rect = new Rect((int)p.x - radius, (int)p.y - radius, rectWid, rectWid);
                    roiRects.add(rect);

                    // rects is on the frame as it came, so it takes the point as detected.
                    Point framePt = backedPoints.get(rects.size() - 2);
                    int offSetX = (int)framePt.x + roi.x;
                    int offSetY = (int)framePt.y + roi.y;
                    rect = new Rect(offSetX - radius, offSetY - radius, rectWid, rectWid);
                    rects.add(rect);
                }

                // Circles are drawn at the unmirrored positions on the frame, skipping the last
                // one, which is the white block.
                if(isRetDrewImg)
                {
                    for(int j=0; j<backedPoints.size()-1; j++)
                    {
                        Point p = backedPoints.get(j);
                        int offSetX = (int)p.x + roi.x;
                        int offSetY = (int)p.y + roi.y;
                        Imgproc.circle(srcRgba, new Point(offSetX, offSetY), radius, RED, 3);
                    }
                }

                return true;
            }
        }
		return false;
    }


    /**
     * Compares mean brightness of two regions and releases both; a difference over
     * V_MAX_DIFF_VALUE counts as too much contrast.
     */
    private static boolean IsInIntensityDiffR(Mat m1, Mat m2)
	{
		// Both inputs are single-channel V sub-images, so val[0] is the whole mean.
		Scalar i1 = Core.mean(m1);
		Scalar i2 = Core.mean(m2);

        // Releasing here frees the submat headers, so callers must not use m1 or m2 afterwards.
        m1.release();
        m2.release();

		// For example, means of 200 and 130 differ by 70, which is over 60, so the pair is
		// rejected.
		if (Math.abs(i1.val[0] - i2.val[0]) > V_MAX_DIFF_VALUE) return false;

		return true;
	}
	
	public static double GetJudgedValue(Mat image)
	{
		Random seed = new Random(System.currentTimeMillis());
		
		return (seed.nextDouble()*0.48+0.50);
	}
	
	/**
	 * Gray-world balance: each channel is scaled so its mean equals the average of the three
	 * channel means. For example, means of 120, 100 and 80 give a target of 100 and gains of
	 * 0.833, 1.0 and 1.25, and convertScaleAbs clamps the results to 0 to 255.
	 */
	private static void AutoWhitebalance(Mat src)
	{
		Scalar avgRgb = Core.mean(src);

		double scale = (avgRgb.val[0] + avgRgb.val[1] + avgRgb.val[2]) / 3.00;
		
		Core.extractChannel(src, r, 0);
		Core.extractChannel(src, g, 1);
		Core.extractChannel(src, b, 2);

        Core.convertScaleAbs(r, r, scale / avgRgb.val[0], 0.00);
        Core.convertScaleAbs(g, g, scale / avgRgb.val[1], 0.00);
        Core.convertScaleAbs(b, b, scale / avgRgb.val[2], 0.00);

		List<Mat> mv = new ArrayList<Mat>(src.channels());
		mv.add(r);
		mv.add(g);
		mv.add(b);
		
		// Merging back into src makes the later HSV conversion and white block averages use the
		// balanced pixels; r, g and b must already be region-sized from InitMat.
		Core.merge(mv, src);
	}
	
	/**
	 * Public entry point. It runs the contour-based locator and, only when that ends with status
	 * -6, retries with the ColorDetector fallback on the same region. The returned Mat is the
	 * shared srcArgb buffer, so the next call overwrites it.
	 */
	public static Mat LocationProc(Mat image, boolean isRetDrewImg, Scalar whiteBlockAvgRgb, ArrayList<Rect> rects, ArrayList<Rect> roiRects, Mat rotRoiImage)
	{
        Mat resultImageRgba = LocationProc0(image, isRetDrewImg, whiteBlockAvgRgb, rects, roiRects, rotRoiImage);
		// The status code sits in the fourth slot of whiteBlockAvgRgb; 0 means success and
		// negative values name the failed step.
		int status = (int)(whiteBlockAvgRgb.val[3]);
		if(status == -6)
        {
			// Resets rotRoiImage to the unflipped region from the raw input; the fallback flips it
			// itself if it finds the strip reversed.
			image.submat(roi).copyTo(rotRoiImage);
			//处理角度颠倒的图片
			boolean bSuccess = CallColorDetectorMethod(srcArgb, src, roi, isRetDrewImg, rects, roiRects, rotRoiImage);
			if(bSuccess)
			{
				//calculate Rgb for white block area
				Rect whiteBlockRect = rects.get(rects.size() - 1).clone();
				// The last rect is the white block in frame coordinates; subtracting the region
				// origin indexes it in src.
				whiteBlockRect.x -= roi.x;
				whiteBlockRect.y -= roi.y;
				Mat whiteBlockImg = src.submat(whiteBlockRect);
				Scalar avgRgb = Core.mean(whiteBlockImg);
				whiteBlockAvgRgb.val[0] = avgRgb.val[0];
				whiteBlockAvgRgb.val[1] = avgRgb.val[1];
				whiteBlockAvgRgb.val[2] = avgRgb.val[2];
				// Success clears the status to 0; if the fallback also fails, the status stays -6.
				whiteBlockAvgRgb.val[3] = 0.00;
				whiteBlockImg.release();
            }

        }
		
		return resultImageRgba;
    }
	
	/*
	whiteBlockAvgRgb.val[3] = 0.00;//正确返回
	whiteBlockAvgRgb.val[3] = -1.00;//HSV通道数 异常
    whiteBlockAvgRgb.val[3] = -2.00;//找不到轮廓
    whiteBlockAvgRgb.val[3] = -3.00;//似乎不是 水平放置
    whiteBlockAvgRgb.val[3] = -4.00;//亮度反差过大
    whiteBlockAvgRgb.val[3] = -5.00;//找不到白色块
    whiteBlockAvgRgb.val[3] = -6.00;//H分量 区域检测 出问题
    */
	
	private static Mat LocationProc0(Mat image, boolean isRetDrewImg, Scalar whiteBlockAvgRgb, ArrayList<Rect> rects, ArrayList<Rect> roiRects, Mat rotRoiImage)
    {
        // Records whether the strip was judged reversed, which chooses how roiRects are mirrored.
        boolean bIsRot = false;

        // Only rects is cleared here; roiRects are rebuilt only on full success, so on any failure
        // they keep the previous call's contents.
        rects.clear();

        // The whole input frame is copied byte for byte, so its size and channel count must match
        // srcArgb.
        image.get(0, 0, srcArgbImageBuff);
        srcArgb.put(0, 0, srcArgbImageBuff);

        Mat _s = null;
        // This empty Mat is used three ways in order: as the no-mask argument for the histogram,
        // as OpenCV's default 3x3 kernel for erode and dilate, and finally as the hierarchy output
        // of findContours, which is why it is released straight after.
        Mat kernel = new Mat();

        Mat roiSrcArgb = srcArgb.submat(roi);
        // Drops alpha, giving the three-channel region crop that all further analysis uses.
        Imgproc.cvtColor(roiSrcArgb, src, Imgproc.COLOR_BGRA2BGR);
        roiSrcArgb.release();

        // This first HSV pass exists only to inspect saturation before deciding on white balance.
        Imgproc.cvtColor(src, _hsv, Imgproc.COLOR_RGB2HSV);
        List<Mat> _mv = new ArrayList<>(_hsv.channels());
        Core.split(_hsv, _mv);
        _s = _mv.get(1);
        
        if(IsNeedAutoWb(_s, kernel))
        {
            AutoWhitebalance(src);
        }
        ReleaseMatList(_mv);
        // Not a copy: srcCpy is srcArgb itself, so drawing marks the shared frame buffer that
        // every path returns.
        Mat srcCpy = srcArgb;

        if(isRetDrewImg)
        {
            Imgproc.rectangle(srcCpy, new Point(roi.x, roi.y), new Point(roi.x + roi.width, roi.y + roi.height), GREEN, 3);
        }

        Mat h = null;
        Mat s = null;
        Mat v = null;

        Rect whiteBlockRect = null;
        // The second HSV conversion reflects any white balance just applied.
        Imgproc.cvtColor(src, hsv, Imgproc.COLOR_RGB2HSV);

        List<Mat> mv = new ArrayList<>(hsv.channels());
        Core.split(hsv, mv);
        
        // Fewer than three planes leaves h, s and v unavailable, so the method stops with status
        // -1.
        if (mv.size() > 2)
        {
			h = mv.get(0);
			s = mv.get(1);
			v = mv.get(2);
        }
        else  //mistake s,v channel
        {
            whiteBlockAvgRgb.val[3] = -1.00;
            ReleaseObj(mv, treeMap);
            return srcCpy;
		}


        // S is copied into roiS through the byte buffer, so thresholding roiS leaves the s plane
        // unchanged.
        s.get(0, 0, roiImageBuff);
        roiS.put(0, 0, roiImageBuff);
		
		//二值化S + ERODE + DILATE
        Imgproc.threshold(roiS, roiS, 128, 255, Imgproc.THRESH_OTSU);
		
        // Erosion removes specks, and the heavier dilation regrows and joins the blobs that
        // remain.
        Imgproc.erode(roiS, roiS, kernel, ANCHOR_POINT_VALUE, ERODE_TIME_VALUE);
        Imgproc.dilate(roiS, roiS, kernel, ANCHOR_POINT_VALUE, DILATE_TIME_VALUE);

        List<MatOfPoint> Contours = new ArrayList<MatOfPoint>();
        // The offset shifts contour points by the region origin, so every contour and bounding
        // rect is in frame coordinates.
        Imgproc.findContours(roiS, Contours, kernel, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE, new Point(roi.x, roi.y));
        kernel.release();
        
        // The map is shared, so it is emptied before each fill; the LeftTopX key orders it from
        // left to right.
        treeMap.clear();
        GetContoursGf(Contours, treeMap, GF_FLAG.LeftTopX);
        
        // At least two contours are needed for a marker pair; otherwise status -2.
        if (treeMap.size() >= 2)
        {
            List<Pair<MatOfPoint, ContourGf>> sortContours = new ArrayList<>();

            for(Integer key : treeMap.keySet())
			{
                sortContours.add(treeMap.get(key));//已经按照X坐标轴从左到右排序
            }

            // 找出轮廓对是否合乎要求

            Pair<MatOfPoint, ContourGf> pLeftContour = sortContours.get(0);
            // Only the leftmost and rightmost contours are used; any contours between them are
            // ignored.
            Pair<MatOfPoint, ContourGf> pRightContour = sortContours.get(sortContours.size() - 1);
			
            Mat hCpy = h;
            // Bounding rects are in frame coordinates; the roiRect versions below subtract the
            // origin so they can index h and v, which are region-sized.
            Rect rectLeft = Imgproc.boundingRect(pLeftContour.first);
            Rect rectRight = Imgproc.boundingRect(pRightContour.first);

            Rect roiRectLeft = new Rect(rectLeft.x - roi.x, rectLeft.y - roi.y, rectLeft.width, rectLeft.height);
            Rect roiRectRight = new Rect(rectRight.x - roi.x, rectRight.y - roi.y, rectRight.width, rectRight.height);

            Mat vLeft = v.submat(roiRectLeft);
            Mat vRight = v.submat(roiRectRight);

            //异常处理:判断一下左右两块平均亮度的反差
            if (IsInIntensityDiffR(vLeft, vRight) == false)
            {
                // Status -4 when the markers differ too much in brightness.
                whiteBlockAvgRgb.val[3] = -4.00;
                ReleaseObj(mv, treeMap);
                return srcCpy;
            }

            // Each marker must stay at least 5 pixels inside the region on the sides checked here;
            // for example, with roi.x 100, a left marker at x 103 fails because 103 < 105, giving
            // status -5.
            if (rectLeft.x < (roi.x + 5)
                    || rectLeft.y < (roi.y + 5)
                    || (rectLeft.y + rectLeft.height) >(roi.y + roi.height - 5))
            {
                whiteBlockAvgRgb.val[3] = -5.00;
                ReleaseObj(mv, treeMap);
                return srcCpy;
            }

            if (rectRight.y < (roi.y + 5)
                    || (rectRight.x + rectRight.width) > (roi.x + roi.width - 5)
                    || (rectRight.y + rectRight.height) > (roi.y + roi.height - 5)
                    )
            {
                whiteBlockAvgRgb.val[3] = -5.00;
                ReleaseObj(mv, treeMap);
                return srcCpy;
            }

            // 左侧轮廓面积较大时，试纸条是倒置的
            if (pLeftContour.second.getContourArea() >= pRightContour.second.getContourArea())
            {
                // The larger left contour marks the reversed orientation, which uses a narrower
                // pad gap.
                widthRatio = 0.085;

                // Checks that G hue covers enough of the left 24% of the left marker; any failed
                // band check in this branch gives status -6.
                double hLeftGRatio = 0.24;
                Rect hLeftGRoi = new Rect(roiRectLeft.x, roiRectLeft.y, (int)(roiRectLeft.width*hLeftGRatio), roiRectLeft.height);
                Mat hSubLeftGImg = hCpy.submat(hLeftGRoi);
                boolean bLeftGMarkRgn = IsMarkRgn(hSubLeftGImg, H_G_MIN_VALUE, H_G_MAX_VALUE, AREA_RATIO);
                hSubLeftGImg.release();
                if (bLeftGMarkRgn == false)
                {
                    whiteBlockAvgRgb.val[3] = -6.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }

                // Y band in the rightmost part of the left marker; for a width of 100, this strip
                // starts at x offset 72 and is 27 pixels wide.
                double hLeftYRatio = 0.725;
                Rect hLeftYRoi = new Rect(roiRectLeft.x + (int)(roiRectLeft.width * hLeftYRatio), roiRectLeft.y, (int)(roiRectLeft.width * (1 - hLeftYRatio)), roiRectLeft.height);
                Mat hSubLeftYImg = hCpy.submat(hLeftYRoi);
                boolean bLeftYMarkRgn = IsMarkRgn(hSubLeftYImg, H_Y_MIN_VALUE, H_Y_MAX_VALUE, AREA_RATIO);
                hSubLeftYImg.release();
                if (bLeftYMarkRgn == false)
                {
                    whiteBlockAvgRgb.val[3] = -6.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }

                // G band in the left 29% of the right marker.
                double hRightGRatio = 0.29;
                Rect hRightGRoi = new Rect(roiRectRight.x, roiRectRight.y, (int)(roiRectRight.width*hRightGRatio), roiRectRight.height);
                Mat hSubRightGImg = hCpy.submat(hRightGRoi);
                boolean bRightGMarkRgn = IsMarkRgn(hSubRightGImg, H_G_MIN_VALUE, H_G_MAX_VALUE, AREA_RATIO);
                hSubRightGImg.release();
                if (bRightGMarkRgn == false)
                {
                    whiteBlockAvgRgb.val[3] = -6.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }

                // B band in the right part of the right marker, starting 71% across.
                double hRightBRatio = 0.71;
                Rect hRightBRoi = new Rect(roiRectRight.x + (int)(roiRectRight.width * hRightBRatio), roiRectRight.y, (int)(roiRectRight.width * (1 - hRightBRatio)), roiRectRight.height);
                Mat hSubRightBImg = hCpy.submat(hRightBRoi);
                boolean bRightBMarkRgn = IsMarkRgn(hSubRightBImg, H_B_MIN_VALUE, H_B_MAX_VALUE, AREA_RATIO);
                hSubRightBImg.release();
                if (bRightBMarkRgn == false)
                {
                    whiteBlockAvgRgb.val[3] = -6.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }

                // white_block rectangle left side outside of surrounding rectangle
                int wid = (int)(rectLeft.width * 0.4);
                // The white block is sized to 40% of the marker's width and 70% of its height, and
                // sits 10 pixels to the left of the left marker.
                int hei = (int)(rectLeft.height * 0.7);
                // In region coordinates; for example, rectLeft.x 300, width 100 and roi.x 100 give
                // wid 40 and a left edge of 300 - 40 - 10 - 100 = 150.
                int wbRectLeft = rectLeft.x - wid - 10 - roi.x;
                // A block that would start at or past the region's left edge, or that is under 10
                // pixels tall, gives status -5.
                if (wbRectLeft <= 0 || hei < 10)
                {
                    whiteBlockAvgRgb.val[3] = -5.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }
			
                // Starting 20% down the marker, the block spans 20% to 90% of the marker's height.
                whiteBlockRect = new Rect(wbRectLeft, (int)(rectLeft.y + rectLeft.height * 0.2) - roi.y, wid, hei);
				//计算白色块区域RGB平均值
                Mat whiteBlockRectImg = src.submat(whiteBlockRect);
                // Averaged from src, so the colour includes any white balance correction.
                Scalar AvgRgb = Core.mean(whiteBlockRectImg);
                whiteBlockRectImg.release();

                whiteBlockAvgRgb.val[0] = AvgRgb.val[0];
                whiteBlockAvgRgb.val[1] = AvgRgb.val[1];
                whiteBlockAvgRgb.val[2] = AvgRgb.val[2];
                whiteBlockAvgRgb.val[3] = 0.00;

                // Takes the region from the raw input, not the balanced crop, flips it on both
                // axes, and copies its bytes into rotRoiImage, which must be region-sized with
                // four channels.
                Mat subSrcArgb = image.submat(roi);
                Core.flip(subSrcArgb, rotRoiSrcArgb, -1);
                rotRoiSrcArgb.get(0, 0, rotRoiSrcArgbImageBuff);

                rotRoiImage.put(0, 0, rotRoiSrcArgbImageBuff);
                subSrcArgb.release();
                bIsRot = true;
            }
            else
            {
                // Normal orientation uses a wider pad gap.
                widthRatio = 0.3;

                // B band in the left 27.5% of the left marker; any failed band check in this
                // branch gives status -6.
                double hLeftBRatio = 0.275;
                Rect hLeftBRoi = new Rect(roiRectLeft.x, roiRectLeft.y, (int)(roiRectLeft.width*hLeftBRatio), roiRectLeft.height);
                Mat hSubLeftBImg = hCpy.submat(hLeftBRoi);
                boolean bLeftBMarkRgn = IsMarkRgn(hSubLeftBImg, H_B_MIN_VALUE, H_B_MAX_VALUE, AREA_RATIO);
                hSubLeftBImg.release();
                if (bLeftBMarkRgn == false)
                {
                    whiteBlockAvgRgb.val[3] = -6.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }

                // G band in the rightmost 27.5% of the left marker.
                double hLeftGRatio = 0.725;
                Rect hLeftGRoi = new Rect(roiRectLeft.x + (int)(roiRectLeft.width * hLeftGRatio), roiRectLeft.y, (int)(roiRectLeft.width * (1 - hLeftGRatio)), roiRectLeft.height);
                Mat hSubLeftGImg = hCpy.submat(hLeftGRoi);
                boolean bLeftGMarkRgn = IsMarkRgn(hSubLeftGImg, H_G_MIN_VALUE, H_G_MAX_VALUE, AREA_RATIO);
                hSubLeftGImg.release();
                if (bLeftGMarkRgn == false)
                {
                    whiteBlockAvgRgb.val[3] = -6.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }

                // Y band in the left 22.5% of the right marker.
                double hRightYRatio = 0.225;
                Rect hRightYRoi = new Rect(roiRectRight.x, roiRectRight.y, (int)(roiRectRight.width*hRightYRatio), roiRectRight.height);
                Mat hSubRightYImg = hCpy.submat(hRightYRoi);
                boolean bRightYMarkRgn = IsMarkRgn(hSubRightYImg, H_Y_MIN_VALUE, H_Y_MAX_VALUE, AREA_RATIO);
                hSubRightYImg.release();
                if (bRightYMarkRgn == false)
                {
                    whiteBlockAvgRgb.val[3] = -6.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }

                // G band in the rightmost 25% of the right marker.
                double hRightGRatio = 0.75;
                Rect hRightGRoi = new Rect(roiRectRight.x + (int)(roiRectRight.width * hRightGRatio), roiRectRight.y, (int)(roiRectRight.width * (1 - hRightGRatio)), roiRectRight.height);
                Mat hSubRightGImg = hCpy.submat(hRightGRoi);
                boolean bRightGMarkRgn = IsMarkRgn(hSubRightGImg, H_G_MIN_VALUE, H_G_MAX_VALUE, AREA_RATIO);
                hSubRightGImg.release();
                if (bRightGMarkRgn == false)
                {
                    whiteBlockAvgRgb.val[3] = -6.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }

                // white_block rectangle right side outside of surrounding rectangle
                int wbRectLeft = rectRight.x + rectRight.width + 10;
                // The block width is 40% of the right marker's width, and it sits 10 pixels right
                // of the marker; its vertical span matches the reversed case.
                int wbRectRight = (int)(wbRectLeft + rectRight.width * 0.4);//wid
                whiteBlockRect = new Rect(wbRectLeft - roi.x, (int)(rectRight.y + rectRight.height * 0.2) - roi.y, wbRectRight - wbRectLeft, (int)(rectRight.height * 0.7));
                // Only the right edge and the height are checked; a block running past the region
                // or under 10 pixels tall gives status -5.
                if (whiteBlockRect.x + whiteBlockRect.width > src.width() || whiteBlockRect.height < 10)
                {
                    whiteBlockAvgRgb.val[3] = -5.00;
                    ReleaseObj(mv, treeMap);
                    return srcCpy;
                }

				//计算白色块区域RGB平均值
                Mat whiteBlockRectImg = src.submat(whiteBlockRect);
                Scalar AvgRgb = Core.mean(whiteBlockRectImg);
                whiteBlockRectImg.release();

                whiteBlockAvgRgb.val[0] = AvgRgb.val[0];
                whiteBlockAvgRgb.val[1] = AvgRgb.val[1];
                whiteBlockAvgRgb.val[2] = AvgRgb.val[2];
                whiteBlockAvgRgb.val[3] = 0.00;

                Mat subSrcArgb = image.submat(roi);
                // Copies the region unflipped into rotRoiImage.
                subSrcArgb.get(0, 0, rotRoiSrcArgbImageBuff);

                rotRoiImage.put(0, 0, rotRoiSrcArgbImageBuff);
                subSrcArgb.release();
                bIsRot = false;
            }

            // These are bounding-box centres in frame coordinates, set in GetContoursGf.
            Point firstPt = pLeftContour.second.getContourCenter();
            Point secondPt = pRightContour.second.getContourCenter();

            //计算两个矩形中心点连线的斜率
            double k = (secondPt.y - firstPt.y) / (secondPt.x - firstPt.x);

            //计算两个矩形间的距离（水平方向）
            int p2pDis = (int)(pRightContour.second.getLeftTop().x - pLeftContour.second.getRightBottom().x);

            //计算检测区间大概的宽度 ＝ （两个矩形间的距离 － 13个间隔的宽度）／12
            int rgnSpace = (int)(rectLeft.width * widthRatio);
            // Worked example: a left marker width of 100 with widthRatio 0.3 gives a gap of 30 and
            // 390 for 13 gaps. A marker spacing of 1000 then gives (1000 - 390) / 12 = 50 per pad
            // after integer division, a step of 80, and an inner square of (int)21.25 = 21.
            int totalRgnSpace = rgnSpace * 13;
            int rgnWidth = (p2pDis - totalRgnSpace) / COUNT;
            int step = rgnSpace + rgnWidth;

            int innerRectWidth = (int)(rgnWidth * 0.425);
            // Pads are laid out only when the marker line is within about 10 degrees of
            // horizontal.
            if (Math.abs(k) < ATAN10)
            {
                // Indices 0 and 1 hold the markers, 2 to 13 the pads, and 14 the white block.
                rects.add(rectLeft);
                rects.add(rectRight);

                for (int i = 1; i <= COUNT; i++)
                {
                    Point pos = new Point();
                    // Pad i lies i steps along the marker line from the left marker centre, backed
                    // off by part of the square size to get its top-left corner. For example,
                    // firstPt.x 200, step 80 and inner 21 give pad 1 an x of (int)270.55 = 270.
                    pos.x = firstPt.x + (step * i - innerRectWidth * 0.45);
                    pos.y = firstPt.y + (step * i * k - innerRectWidth * 0.5);

                    Rect innerRect = new Rect((int)pos.x, (int)pos.y, innerRectWidth, innerRectWidth);
                    rects.add(innerRect);

                    if (isRetDrewImg)
                    {
                        // The circle centre is the square's centre computed with shifts, and its
                        // radius is a quarter of the pad width; for example, 50 gives 12.
                        int circleX = ((innerRect.x << 1) + innerRect.width) >> 1;
                        int circleY = ((innerRect.y << 1) + innerRect.height) >> 1;
                        Imgproc.circle(srcCpy, new Point(circleX, circleY), rgnWidth >> 2, RED, 3);
                    }
                }

                // Converts the white block back to frame coordinates so it matches the other
                // rects.
                whiteBlockRect.x += roi.x;
                whiteBlockRect.y += roi.y;
                rects.add(whiteBlockRect);

                roiRects.clear();
                if(bIsRot)
                {
                    // 翻转后的ROI图像中，矩形坐标做中心对称变换，检测块顺序反转
                    int tx = roi.x + roi.width;
                    // For a region turned 180 degrees, a frame rect's new left edge is the
                    // region's right edge minus the rect's right edge. For example, roi.x 100 with
                    // width 800 and a rect at x 300, width 100, gives 900 - 400 = 500.
                    int ty = roi.y + roi.height;
                    int newX = 0;
                    int newY = 0;

                    Rect rect = null;
                    // Markers are added in swapped order and pads in reverse, so roiRects keep the
                    // same layout in the flipped image: left marker, right marker, pads left to
                    // right, white block last.
                    for (int i=1; i>=0; i--)
                    {
                        newX = tx - (rects.get(i).x + rects.get(i).width);
                        newY = ty - (rects.get(i).y + rects.get(i).height);

                        rect = new Rect(newX, newY, rects.get(i).width, rects.get(i).height);
                        roiRects.add(rect);
                    }

                    for (int i=rects.size()-2; i>=2; i--)
                    {
                        newX = tx - (rects.get(i).x + rects.get(i).width);
                        newY = ty - (rects.get(i).y + rects.get(i).height);

                        rect = new Rect(newX, newY, rects.get(i).width, rects.get(i).height);
                        roiRects.add(rect);
                    }

                    int endIndex = rects.size() - 1;
                    newX = tx - (rects.get(endIndex).x + rects.get(endIndex).width);
                    newY = ty - (rects.get(endIndex).y + rects.get(endIndex).height);

                    rect = new Rect(newX, newY, rects.get(endIndex).width, rects.get(endIndex).height);
                    roiRects.add(rect);
                }
                else
                {
                    // Unflipped case: each rect just drops the region origin.
                    for (int i = 0; i < rects.size(); i++)
                    {
                        int newX = rects.get(i).x - roi.x;
                        int newY = rects.get(i).y - roi.y;

                        Rect rect = new Rect(newX, newY, rects.get(i).width, rects.get(i).height);
                        roiRects.add(rect);
                    }
                }

                // Already 0 from the white block step; set again before the success return.
                whiteBlockAvgRgb.val[3] = 0.00;
                ReleaseObj(mv, treeMap);
                return srcCpy;
            }
            // Status -3 for too much tilt; the white block mean and rotRoiImage have already been
            // written by this point.
            whiteBlockAvgRgb.val[3] = -3.00;
            ReleaseObj(mv, treeMap);
            return srcCpy;
        }

        // Status -2 when fewer than two contours were found.
        whiteBlockAvgRgb.val[3] = -2.00;
        ReleaseObj(mv, treeMap);
        return srcCpy;
	}
	
	/**
	 * Counts pixels whose value lies in [minThreshold, maxThreshold] and accepts when their share
	 * reaches areaRatio. For example, a 20 by 10 region with 100 matching pixels gives 0.5, which
	 * passes 0.485, while 96 gives 0.48 and fails.
	 */
	private static boolean IsMarkRgn(Mat subImg, int minThreshold, int maxThreshold, double areaRatio)
    {
        int height = subImg.height();
        int width = subImg.width();
        double area = width * height;
		
		// One byte per pixel, so a single-channel 8-bit image is expected.
		byte[] pData = new byte[(int) subImg.total()];
		subImg.get(0, 0, pData);

		byte value = 0;
		int count = 0;
        for (int y=0; y<height; y++)
        {
            for (int x=0; x<width; x++)
            {
				// Java bytes are signed, so values above 127 read as negative and fall below every
				// minimum used here; all band limits are under 127, so no in-band pixel is lost.
				value = pData[y*width+x];
				if (value < minThreshold || value > maxThreshold) continue;
				count++;
            }
        }
		
		// An empty region gives 0 / 0.0, which is NaN, and the comparison is then false.
		double ratio = count / area;
		if (ratio >= areaRatio) return true;
		else return false;
    }
	
	/**
	 * Joins the folder and name with a slash and writes through imwrite, which chooses the
	 * encoding from the file extension.
	 */
	private static void SaveImage(String filePath, String imageName, Mat image)
    {
        if (filePath != "")
        {
            String filename = filePath + "/" + imageName;
            Imgcodecs.imwrite(filename, image);
        }
    }

    /**
     * Rotates around ptCenter by degree and enlarges the canvas to hold the rotated bounds,
     * filling uncovered pixels with white; an empty source returns an empty Mat.
     */
    public static Mat RotImg(Mat src, double degree, Point ptCenter)
    {
        Mat des = new Mat();
        if (!src.empty())
        {
            double arcDegree = (degree / 180) * Math.PI;
            double sinV = Math.abs(Math.sin(arcDegree));
            double cosV = Math.abs(Math.cos(arcDegree));

            int width = src.width();
            int height = src.height();

            Mat rotMat = Imgproc.getRotationMatrix2D(ptCenter, degree, 1);

            //计算旋转后图像的大小
            int newWidth = (int)(height * sinV + width * cosV);
            // The size of the rotated bounding box; for example, a 400 by 200 image at 90 degrees
            // gives 200 by 400.
            int newHeight = (int)(width * sinV + height * cosV);	
			
			double[] aOffX = rotMat.get(0, 2);
			double[] aOffY = rotMat.get(1, 2);
			
            // Shifts the affine translation by half of the size change, in integer division; in
            // the 90-degree example, x moves by (200 - 400) / 2 = -100.
            aOffX[0] += (newWidth - width) / 2;
            aOffY[0] += (newHeight - height) / 2;
			
			
			rotMat.put(0, 2, aOffX);
			rotMat.put(1, 2, aOffY);

            Imgproc.warpAffine(src, des, rotMat, new Size(newWidth, newHeight), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
            return des;
        }
        return des;
    }
	
	/**
	 * For each contour, records its area, closed perimeter, bounding-box centre and corners, then
	 * files it in the map under the value gf selects. Contours with equal keys overwrite one
	 * another, so the map can hold fewer entries than the input list.
	 */
	private static void GetContoursGf(List<MatOfPoint> Contours, TreeMap<Integer, Pair<MatOfPoint, ContourGf>> contourGfList, GF_FLAG gf)
    {
		ContourGf contourGf;
		MatOfPoint pNextContour;
		
		for (int i=0; i<Contours.size(); i++)
		{
			contourGf = new ContourGf();

			pNextContour = Contours.get(i);
			Rect rect = Imgproc.boundingRect(pNextContour);
			
			contourGf.setContourArea((int) Imgproc.contourArea(pNextContour));
			
			// arcLength takes floating-point points, so the contour is converted first and the
			// temporary Mat released.
			MatOfPoint2f mf = new MatOfPoint2f(pNextContour.toArray()); 
			contourGf.setContourPerimeter((int) Imgproc.arcLength(mf, true));
			mf.release();
			
			
			// The centre uses half the width and height by right shift, so odd sizes round down.
			contourGf.setContourCenter(rect.x + (rect.width >> 1), rect.y + (rect.height >> 1));
			contourGf.setLeftTop(rect.x, rect.y);
			contourGf.setRightBottom(rect.x + rect.width, rect.y + rect.height);

            Pair<MatOfPoint, ContourGf> v = new Pair<>();
            v.first = pNextContour;
            v.second = contourGf;

            int key = 0;
			
			switch (gf)
            {
				case Perimeter:
					key = contourGf.getContourPerimeter();
					break;
				case Area:
					key = contourGf.getContourArea();
					break;
				case CenterX:
                    key = (int)contourGf.getContourCenter().x;
					break;
				case CenterY:
                    key = (int)contourGf.getContourCenter().y;
					break;
				case LeftTopX:
                    key = (int)contourGf.getLeftTop().x;
					break;
				case LeftTopY:
                    key = (int)contourGf.getLeftTop().y;
					break;
				case RightBottomX:
                    key = (int)contourGf.getRightBottom().x;
					break;
				case RightBottomY:
                    key = (int)contourGf.getRightBottom().y;
					break;
				
			}

            contourGfList.put(key, v);
        }
	}

    /**
     * Builds a 255-bin histogram of the saturation plane and returns true when its peak bin is
     * above 60. The hist is 255 rows by one column, so maxLoc.y is the bin index, which equals the
     * dominant saturation value. For example, a peak at 40 means no balance, and a peak at 90
     * means balance.
     */
    private static boolean IsNeedAutoWb(Mat s, Mat mask)
    {
        calHistImages.add(s);

        Imgproc.calcHist(calHistImages, CHANNELS, mask, hist, HIST_SIZE, RANGES);
        Core.MinMaxLocResult histMinMaxValue = Core.minMaxLoc(hist);

        calHistImages.clear();

        if(histMinMaxValue.maxLoc.y > AUTO_WHITE_BALANCE_THRESHOLD_VALUE)
            return true;
        return false;
    }

	/**
	 * Returns 0.33 times the image's highest value, plus the histogram peak bin, plus 1; for
	 * example, a maximum of 200 and a peak at 30 give 66 + 30 + 1 = 97.
	 */
	private static double GetThresholdValue(Mat roiSImg, Mat mask)
    {
        double thresholdValue = 0.00;
        calHistImages.add(roiSImg);

		Imgproc.calcHist(calHistImages, CHANNELS, mask, hist, HIST_SIZE, RANGES);
        Core.MinMaxLocResult imgMinMaxValue = Core.minMaxLoc(roiSImg);
		Core.MinMaxLocResult histMinMaxValue = Core.minMaxLoc(hist);
		
		thresholdValue = 0.33 * imgMinMaxValue.maxVal + histMinMaxValue.maxLoc.y + 1.00;

        calHistImages.clear();
		
		return thresholdValue;
    }
}
