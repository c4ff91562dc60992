/*
 * Locates a colored calibration strip in an RGB camera frame and derives thirteen sampling
 * positions along it. Process copies the input, rotates portrait frames, and calls FindColorBlob
 * for each reference color. That method thresholds the frame in full-range HSV, keeps elongated
 * blobs of plausible size and passes each to IsBlobIsTrue. IsBlobIsTrue looks for two bars beside
 * the blob that are darker in the first channel, writes their centers and end points into
 * out-parameters, and confirms the hues through CheckColor. Blobs in the left and right halves set
 * BeginPoint and EndPoint, which GetPositions interpolates and IsLeftRightOK tests for
 * orientation. Results live in instance fields cleared by ResetMemVar, while the HSV bounds and
 * color radius are static and shared by every instance.
 */
package com.alravik.urinecheck;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * All detection output is kept in mutable fields, and scratch Mats are reused from call to call,
 * so Process must run before the position, center and height fields are read.
 */
public final class ColorDetector {

	/**
	 * Holds the blue, red and green centers, in that order, of the most recently accepted blob
	 * lying wholly in the left half; IsLeftRightOK reads entries 0 and 2.
	 */
	public List<Point> LeftColorCenterPoint = new ArrayList<Point>();
	/**
	 * Same three centers for the latest accepted blob lying wholly in the right half.
	 */
	public List<Point> RightColorCenterPoint = new ArrayList<Point>();
	/**
	 * Filled by GetPositions with thirteen interpolated points during Process; the last one is the
	 * point checked against the image border.
	 */
	public List<Point> mPositions = new ArrayList<Point>();

	/**
	 * Working copy of the frame, replaced by the rotated image when taller than wide, so every
	 * coordinate stored here refers to it rather than to the caller's Mat.
	 */
	private Mat src = new Mat();
	// Lower and Upper bounds for range checking in HSV color space
	private static Scalar mLowerBound = new Scalar(0);
	private static Scalar mUpperBound = new Scalar(0);
	
	// Color radius for range checking in HSV color space
	private static Scalar mColorRadius = new Scalar(25, 50, 50, 0);
	// blue in HSV color space
	private static final Scalar Blue = new Scalar(170, 150,
			100);
	private static final Scalar Green = new Scalar(104, 167.5, 113);
	private static final Scalar Red = new Scalar(0, 175, 160);
	private static final Scalar Yellow = new Scalar(38.5 , 170,170);
	// 是否找到左边点,是否找到右边点
	private boolean isLeftPointFind = false, isRightPointFind = false;
	
	/**
	 * Mean of the long sides of all accepted boxes on both sides, computed in Process; zero until
	 * then.
	 */
	public double  TestPaperHeight = 0;
	// 开始点和结束点坐标
	private Point BeginPoint = new Point(), EndPoint = new Point();

	/**
	 * Unlike the center lists these accumulate every accepted box of the current Process call;
	 * their sizes feed the empty checks in GetPositions and the TestPaperHeight average.
	 */
	private List<RotatedRect> LeftColorBoxList = new ArrayList<RotatedRect>(),
			RightColorBoxList = new ArrayList<RotatedRect>();

	/**
	 * Called first in Process so nothing from the previous frame survives; begin and end
	 * coordinates are zeroed in place on whatever Point objects the fields currently reference.
	 */
	private void ResetMemVar() {
		LeftColorCenterPoint.clear();
		RightColorCenterPoint.clear();
		mPositions.clear();
		LeftColorBoxList.clear();
		RightColorBoxList.clear();

		m_images.clear();

		isLeftPointFind = false;
		isRightPointFind = false;
		TestPaperHeight = 0;
		BeginPoint.x = 0;
		BeginPoint.y = 0;
		EndPoint.x = 0;
		EndPoint.y = 0;
	}

	public void SetColorRadius(Scalar radius) {
		mColorRadius = radius;
	}

	/**
	 * Computes hue bounds as the color's hue plus or minus the radius, wrapping around 255. Red
	 * (hue 0) with radius 30 gives minH 225 and maxH 30, so the lower bound exceeds the upper and
	 * FindColorBlob searches two ranges; yellow (38.5) gives 8.5 to 68.5. A difference of exactly
	 * zero falls into the wrap branch and becomes 255.
	 */
	public void SetHsvColor(Scalar hsvColor) {

		double minH = (hsvColor.val[0] - mColorRadius.val[0]) > 0 ? hsvColor.val[0]
				- mColorRadius.val[0]
				: 255 + (hsvColor.val[0] - mColorRadius.val[0]);
		double maxH = (hsvColor.val[0] + mColorRadius.val[0]) <= 255 ? hsvColor.val[0]
				+ mColorRadius.val[0]
				: (hsvColor.val[0] + mColorRadius.val[0] - 255);

		mLowerBound.val[0] = minH;
		mUpperBound.val[0] = maxH;

		// Saturation and value limits ignore the given color: any pixel with saturation at least
		// 50 and hue in range qualifies, whatever its brightness.
		mLowerBound.val[1] = 50;
		mUpperBound.val[1] = 255;

		mLowerBound.val[2] = 0;
		mUpperBound.val[2] = 255;

		mLowerBound.val[3] = 0;
		mUpperBound.val[3] = 255;
	}

	/**
	 * Scratch images reused across calls; each holds only the result of the latest call that
	 * writes it.
	 */
	private Mat m_Hsvimage = new Mat();
	private Mat m_MaskImage = new Mat();
	private Mat m_MaskImage1 = new Mat();
	private Mat m_MaskImage2 = new Mat();
	private Mat m_adaptive = new Mat();
	private Mat m_mMask = new Mat();
	private Mat m_blue_hsv = new Mat();
	private Mat m_green_hsv = new Mat();
	private Mat m_blue_hsv1 = new Mat();
	private Mat m_red_hsv1 = new Mat();
	private Mat m_green_hsv1 = new Mat();
	/**
	 * An anchor of (-1, -1) makes OpenCV use the kernel center.
	 */
	private static Point ptAnchor = new Point(-1, -1);
	/**
	 * Only the hue radius of 30 is read; the other components have no effect.
	 */
	private static final Scalar colorRadius = new Scalar(30, 60,
			120, 200); // for find color
	
	/**
	 * Scratch bounds for the two hue segments used when the range wraps.
	 */
	private Scalar scalar0 = new Scalar(0);
	private Scalar scalar1 = new Scalar(0);
	//实现在图像中寻找颜色块,0为黄色,1为蓝色,2为红色,3为绿色;
	public void FindColorBlob(int Colorindex, Mat RgbImage){
		
		// The _FULL code maps hue onto 0–255, the same scale as the reference colors and the 255
		// wrap in SetHsvColor.
		Imgproc.cvtColor(RgbImage, m_Hsvimage, Imgproc.COLOR_RGB2HSV_FULL);// 将原图像转换到hsv空间上
		
		// Any other index leaves the bounds from the previous call in effect, since the default
		// branch changes nothing.
		switch (Colorindex) {
		case 0:
			SetColorRadius(colorRadius); // for find color
			SetHsvColor(Yellow);
			break;
		case 1:
			SetColorRadius(colorRadius); // for find color
			SetHsvColor(Blue);
			break;
		case 2:
			SetColorRadius(colorRadius); // for find color
			SetHsvColor(Red);
			break;
		case 3:
			SetColorRadius(colorRadius); // for find color
			SetHsvColor(Green);
			break;
		default:
			break;
		}
			
		
		// Equal bounds also take the split path.
		if (mLowerBound.val[0] < mUpperBound.val[0]) {

			Core.inRange(m_Hsvimage, mLowerBound, mUpperBound, m_MaskImage);

		} else { // 色调范围越过了边界,分成两段寻找再合并

			// The two segments keep the saturation and value limits and change only hue: for red
			// they are 0–30 and 225–255, and their masks are ORed together.
			scalar0.set(mLowerBound.val);
			scalar1.set(mUpperBound.val);
			
			scalar0.val[0] = 0;
			scalar1.val[0] = mUpperBound.val[0];
			Core.inRange(m_Hsvimage, scalar0, scalar1, m_MaskImage1);

			scalar0.val[0] = mLowerBound.val[0];
			scalar1.val[0] = 255;
			Core.inRange(m_Hsvimage, scalar0, scalar1, m_MaskImage2);

			Core.bitwise_or(m_MaskImage1, m_MaskImage2, m_MaskImage);

		}// end of if else

		// Dilating then eroding three times with the empty kernel, which OpenCV treats as a 3x3
		// rectangle, closes small gaps and holes in the mask before contours are traced.
		Imgproc.dilate(m_MaskImage, m_MaskImage, knl, ptAnchor, 3);

		Imgproc.erode(m_MaskImage, m_MaskImage, knl, ptAnchor, 3);
		List<MatOfPoint> Contours = new ArrayList<MatOfPoint>();
		
		// RETR_EXTERNAL keeps only outer contours, so holes inside a blob do not become
		// candidates.
		Imgproc.findContours(m_MaskImage, Contours, hierarchy,
				Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		int maskWid = m_MaskImage.width();
		int maskHei = m_MaskImage.height();		
		// Size limits scale with the image diagonal. For 640x480 the diagonal is 800, so maxWidth
		// is about 12.4 and maxHeight about 41.2 pixels; maxAp is their product as a fraction of
		// the area, about 0.00166, and minAp is 5% of that, roughly 25 pixels of contour area.
		int nArea2s = maskWid * maskWid + maskHei * maskHei;
		double maxWidth  = 0.01545 * Math.sqrt( nArea2s );
		double maxHeight = 0.0515 * Math.sqrt( nArea2s );	
		int nArea = maskWid * maskHei;
		double maxAp = maxHeight * maxWidth / nArea ; 
		
		double minAp = 0.05 * maxAp;
		// Accepted blobs must be 2 to 6.5 times taller than wide, both limits exclusive.
		double maxHcw =  6.5; // Height/Width
		double minHcw =  2.0; // Height/Width
		
		MatOfPoint2f  mf = null;
		Point left = null ;
		Point right = null ;
		Point bluecenter = null;
		Point redcenter = null;
		Point greencenter = null;
		int length = Contours.size();
		for (int i = 0; i < length; i++) {
			MatOfPoint contour = Contours.get(i);
			double Area = Imgproc.contourArea(contour);
			double Ap = Area/nArea;
			mf = new MatOfPoint2f(contour.toArray());
			RotatedRect rotatedRect = Imgproc.minAreaRect(mf);
			mf.release();
			double Hcw = 0;
			double rotRectWid =    rotatedRect.size.width;
			double rotRectHei =    rotatedRect.size.height;
			// minAreaRect's angle decides which side is vertical: below 45 degrees height over
			// width is used, otherwise the sides are swapped so Hcw measures the upright extent.
			if (Math.abs(rotatedRect.angle) < 45) {				
				Hcw = rotRectHei / rotRectWid;
			} else {			
				Hcw = rotRectWid / rotRectHei;
			}
			
			if( Hcw > minHcw &&  Hcw  < maxHcw ){
				if(   Ap > minAp && Ap < maxAp  ){						
					// New Point objects per candidate are required because accepted ones are
					// stored in the center lists and as BeginPoint or EndPoint; reusing them would
					// alter earlier results.
					left  = new Point() ;
					right = new Point() ;
					bluecenter  = new Point() ;
					redcenter  = new Point() ;
					greencenter  = new Point() ;
					boolean iscolorblob = IsBlobIsTrue( rotatedRect,  RgbImage,  Colorindex,   left, right, bluecenter,  redcenter,  greencenter );				
					if(iscolorblob){
						// A blob counts as right-side only if its left end lies past the middle,
						// and as left-side only if its right end lies before it; a blob straddling
						// the middle sets neither. A later accepted blob on the same side replaces
						// the centers and end point but adds to the box list.
						int xRange = (maskWid>>1);
						
						if (left.x > xRange) {
							isRightPointFind = true;
							EndPoint = right;						
							// Clearing keeps exactly three points, in blue, red, green order.
							RightColorCenterPoint.clear();
							
							RightColorCenterPoint.add(bluecenter);
							RightColorCenterPoint.add(redcenter);
							RightColorCenterPoint.add(greencenter);
							RightColorBoxList.add(rotatedRect);						
						} 
						if( right.x < xRange){
							isLeftPointFind = true;
							BeginPoint = left;
							LeftColorCenterPoint.clear();
							LeftColorCenterPoint.add(bluecenter);
							LeftColorCenterPoint.add(redcenter);
							LeftColorCenterPoint.add(greencenter);
							LeftColorBoxList.add(rotatedRect);
						}
					}					
				}				
			}
		}
	}	
	/**
	 * Samples small windows at the blue (index 0) and green (index 2) centers of both sides and
	 * compares mean hue, returning true when blue's hue exceeds green's on at least one side. Both
	 * center lists must already hold three points, as they do once FindColorBlob has set both side
	 * flags.
	 */
	public boolean IsLeftRightOK(Mat Image,double TestPaperHeight) {
		boolean isleftok  = false;
		boolean isrightok = false;
		Rect rect_blue = new Rect();
		Rect rect_green = new Rect();
		// Left windows are 5x5 centered on the point (x−2 to x+2); the right windows further down
		// are 3x3.
		rect_blue.x = (int) (LeftColorCenterPoint.get(0).x-  2);
		rect_blue.y = (int) (LeftColorCenterPoint.get(0).y-  2);
		rect_blue.width = 5;
		rect_blue.height = 5;
		rect_green.x = (int) (LeftColorCenterPoint.get(2).x- 2);
		rect_green.y = (int) (LeftColorCenterPoint.get(2).y-  2);
		rect_green.width = 5;
		rect_green.height = 5;
		// The rectangles are clamped in place so submat stays inside the image.
		IsRoiInRange(rect_blue,Image );
		IsRoiInRange(rect_green,Image );
		Mat blue_rgb = Image.submat(rect_blue);
		Mat green_rgb = Image.submat(rect_green);
		Imgproc.cvtColor(blue_rgb, m_blue_hsv, Imgproc.COLOR_RGB2HSV_FULL);
		Imgproc.cvtColor(green_rgb, m_green_hsv, Imgproc.COLOR_RGB2HSV_FULL);
		blue_rgb.release();
		green_rgb.release();
		// Core.mean averages each channel over the window; only the hue channel, index 0, is
		// compared.
		Scalar blue = Core.mean(m_blue_hsv);
		Scalar green = Core.mean(m_green_hsv);

		if (blue.val[0] > green.val[0] ) {
			isleftok = true;  
		} else {
			isleftok = false;
		}

		rect_blue.x = (int) (RightColorCenterPoint.get(0).x- 1);    
		rect_blue.y = (int) (RightColorCenterPoint.get(0).y-  1);    
		rect_blue.width = 3;
		rect_blue.height = 3;
		rect_green.x = (int) (RightColorCenterPoint.get(2).x- 1);
		rect_green.y = (int) (RightColorCenterPoint.get(2).y-  1);
		rect_green.width = 3;
		rect_green.height = 3;
		IsRoiInRange(rect_blue,Image );
		IsRoiInRange(rect_green,Image );
		blue_rgb = Image.submat(rect_blue);
		green_rgb = Image.submat(rect_green);
		Imgproc.cvtColor(blue_rgb, m_blue_hsv, Imgproc.COLOR_RGB2HSV_FULL);
		Imgproc.cvtColor(green_rgb, m_green_hsv, Imgproc.COLOR_RGB2HSV_FULL);
		Scalar blue1 = Core.mean(m_blue_hsv);
		Scalar green1 = Core.mean(m_green_hsv);
		blue_rgb.release();
		green_rgb.release();
		if (blue1.val[0] > green1.val[0]) {
			isrightok = true;

		} else {
			isrightok = false;
		}

		if (isleftok || isrightok) {
			  return(true);          
		}         
		else {
			return(false);
		}		
	}
	
	/**
	 * Clamps the rectangle in place to the image. An x at or past the width moves to width−10, a
	 * negative x becomes 0 without shrinking the width, and the width is then cut to fit: with
	 * image width 640, x 638 and width 5 give x 638, width 2. Height is handled the same way.
	 */
	public void IsRoiInRange(Rect rect, Mat src) {
		int width = src.width();
		int height = src.height();
		rect.x = rect.x >= width ? width - 10 : rect.x;
		rect.x = rect.x < 0 ? 0 : rect.x;
		rect.width = rect.x + rect.width > width ? width - rect.x : rect.width;

		rect.y = rect.y >= height ? height - 10 : rect.y;
		rect.y = rect.y < 0 ? 0 : rect.y;
		rect.height = rect.y + rect.height > height ? height - rect.y
				: rect.height;
	}
	/**
	 * Returns true when at least two of the three 3x3 windows have a mean hue within
	 * mColorRadius's hue (30 after FindColorBlob) of the matching reference. Blue and green
	 * compare absolute differences; red accepts hues below 30 or above 225 because its hue wraps.
	 * Example: hues 165, 200 and 110 match blue and green but not red, giving two and returning
	 * true.
	 */
	public boolean CheckColor(Mat Image, Point BlueCenter, Point RedCenter,
			Point GreenCenter) {
		Rect rect_blue = new Rect();
		Rect rect_green = new Rect();
		Rect rect_red = new Rect();
		rect_blue.x = (int) (BlueCenter.x  - 1);
		rect_blue.y = (int) (BlueCenter.y  - 1);
		rect_blue.width = 3;
		rect_blue.height = 3;
		rect_red.x = (int) (RedCenter.x - 1);
		rect_red.y = (int) (RedCenter.y  - 1);
		rect_red.width = 3;
		rect_red.height = 3;
		rect_green.x = (int) (GreenCenter.x - 1 );
		rect_green.y = (int) (GreenCenter.y - 1 );
		rect_green.width = 3;
		rect_green.height = 3;
		IsRoiInRange(rect_blue,Image );
		IsRoiInRange(rect_red,Image );
		IsRoiInRange(rect_green,Image );
		Mat blue_rgb = Image.submat(rect_blue);
		Mat red_rgb = Image.submat(rect_red);
		Mat green_rgb = Image.submat(rect_green);
		Imgproc.cvtColor(blue_rgb, m_blue_hsv1, Imgproc.COLOR_RGB2HSV_FULL);
		Imgproc.cvtColor(red_rgb, m_red_hsv1, Imgproc.COLOR_RGB2HSV_FULL);
		Imgproc.cvtColor(green_rgb, m_green_hsv1, Imgproc.COLOR_RGB2HSV_FULL);
		Scalar blue = Core.mean(m_blue_hsv1);
		Scalar red = Core.mean(m_red_hsv1);
		Scalar green = Core.mean(m_green_hsv1);
		blue_rgb.release();
		red_rgb.release();
		green_rgb.release();
		int goodcolor = 0;
		if (Math.abs(blue.val[0] - Blue.val[0]) < mColorRadius.val[0])
			goodcolor += 1;
		if (Math.abs(green.val[0] - Green.val[0]) < mColorRadius.val[0])
			goodcolor += 1;

		// 红色的色调在0附近或在255附近
		if (red.val[0] < 128 && (red.val[0] - Red.val[0]) < mColorRadius.val[0])
			goodcolor += 1;
		else {
			if ((255 - red.val[0] )< mColorRadius.val[0])
				goodcolor += 1;
		}

		if (goodcolor < 2) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Channel planes from Core.split in IsBlobIsTrue; released after each use and cleared before
	 * the next split.
	 */
	private List<Mat> m_images = new ArrayList<Mat>();  
	// 查找到的Blob是否为正确的Blob
	public boolean IsBlobIsTrue(RotatedRect rect, Mat RgbIMG, int Colorindex,  Point left, Point right,
			Point BlueCenter, Point RedCenter, Point GreenCenter) {
		// 处理rect,根据rect再找红色和蓝色和绿色块

		if (rect.size.width < 2 || rect.size.height < 2)  return false;// 小于2的话不行
		// Verifies a candidate by examining a strip beside it: the ROI is twice the blob's long
		// side wide and half of it tall, shifted left by a per-color multiple of that side. In the
		// ROI's first channel it looks for two bars nearly spanning the ROI height, checks their
		// spacing, height and width ratio, then writes the three centers and both end points into
		// the out-parameters in full-image coordinates before confirming the hues.
		Rect RoiRect = new Rect();
		int rtCtX  = (int)rect.center.x;
		int rtCtY = (int)rect.center.y;
		int rtCtWid = (int)rect.size.width;
		int rtCtHei = (int)rect.size.height;
		// With long side m, x is the center minus 0.5m for yellow, 0.8m for blue, 1.1m for red and
		// 1.4m for green, floored at 0, and y is the center minus m/4. A blue box 10x40 centered
		// at (300, 200) gives x 268, y 190, width 80 and height 20.
		switch (Colorindex) {
		case 0:
			RoiRect.x = (rtCtX - (Math.max(rtCtWid, rtCtHei) >> 1)) >= 0 ? 
					(rtCtX - (Math.max(rtCtWid, rtCtHei)  >> 1)) : 0;
			RoiRect.y = rtCtY - (Math.max(rtCtWid, rtCtHei) >> 2);
			RoiRect.width = Math.max(rtCtWid, rtCtHei)  << 1;
			RoiRect.height =  Math.max(rtCtWid, rtCtHei)  >> 1;
			break;
		case 1:
			RoiRect.x =(int)  (rtCtX - 0.8*Math.max(rtCtWid, rtCtHei))>= 0 ? 
					(int)  (rtCtX - 0.8*Math.max(rtCtWid, rtCtHei)): 0;
			RoiRect.y = rtCtY - (Math.max(rtCtWid, rtCtHei) >> 2);
			RoiRect.width = Math.max(rtCtWid, rtCtHei)  << 1;
			RoiRect.height = Math.max(rtCtWid, rtCtHei) >> 1;
			break;
		case 2:
			RoiRect.x = (int) (rtCtX - 1.1*Math.max(rtCtWid, rtCtHei))>= 0 ? 
					(int) (rtCtX - 1.1*Math.max(rtCtWid, rtCtHei)): 0;
			RoiRect.y = rtCtY - (Math.max(rtCtWid, rtCtHei) >> 2);
			RoiRect.width = Math.max(rtCtWid, rtCtHei) << 1;
			RoiRect.height = Math.max(rtCtWid, rtCtHei) >> 1;
			break;
		case 3:
			RoiRect.x = (int) (rtCtX - 1.4* Math.max(rtCtWid, rtCtHei)) >= 0 ? 
					(int) (rtCtX - 1.4* Math.max(rtCtWid, rtCtHei))  : 0;
			RoiRect.y = rtCtY - (Math.max(rtCtWid, rtCtHei) >> 2);
			RoiRect.width = Math.max(rtCtWid, rtCtHei)  << 1;
			RoiRect.height = Math.max(rtCtWid, rtCtHei) >> 1;
			break;

		default:
			break;
		}
			


		Point RectCenter = new Point();
		RectCenter.x = rtCtX  - RoiRect.x;
		RectCenter.y = rtCtY - RoiRect.y;
		// Clamping is needed because the ROI can run past the right edge, and y can be negative
		// near the top.
		IsRoiInRange(RoiRect, RgbIMG);	
		Mat roiImage = RgbIMG.submat(RoiRect); // roi Rgb image
		
		m_images.clear();
		// For an RGB frame the first plane is red.
		Core.split(roiImage, m_images);
		// 自适应阈值化第一通道的数据
		
		int  blocksize = m_images.get(0).width() >> 1;
		Imgproc.adaptiveThreshold(m_images.get(0), m_adaptive, 255,
				Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV,
				blocksize % 2 == 1 ? blocksize : blocksize - 1,  7);
		// The threshold result lives in m_adaptive, so the planes and the ROI view can be released
		// here.
		for (Mat image : m_images) image.release();
		roiImage.release();
		
		Imgproc.dilate(m_adaptive,m_adaptive,knl, ptAnchor,1);
		Imgproc.erode(m_adaptive,m_adaptive,knl, ptAnchor,1 );

		int adptImgHei = m_adaptive.height();
		int adptImgWid = m_adaptive.width();
		
		// An opening with height/6 iterations of the 3x3 kernel removes foreground narrower than
		// roughly twice that count; a 20-pixel ROI gives 3 iterations and drops features under
		// about 7 pixels wide.
		int times = m_adaptive.height() / 6;
		Imgproc.erode(m_adaptive,m_adaptive,knl, ptAnchor,times );
		Imgproc.dilate(m_adaptive,m_adaptive,knl, ptAnchor,times);

		List<MatOfPoint> Contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(m_adaptive, Contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		List<RotatedRect> RotateRects = new ArrayList<RotatedRect>();
		List<Rect> BoundRects = new ArrayList<Rect>();
		MatOfPoint2f  mf = null;
		Point pts_you[]= null, pts_zuo[]= null;
		Point BeginTop = null,BeginBom = null, EndTop = null, EndBom = null;
		int c = Contours.size();
		
		for( int i =0; i<c;i++ ){
			MatOfPoint contour = Contours.get(i);
			mf = new MatOfPoint2f(contour.toArray());  
			RotatedRect rotatedRect = Imgproc.minAreaRect(mf);			
			mf.release();
			Rect  boundrect = Imgproc.boundingRect( contour );				  
			// Only contours whose bounding box is almost as tall as the ROI (more than height−4)
			// and that keep more than 2 pixels clear of the left and right borders are kept as
			// bars.
			if( boundrect.height > adptImgHei - 4   ){			       
				if( boundrect.x > 2    ){
				       if	(boundrect.x + boundrect.width < adptImgWid - 2   ){					        			
						BoundRects.add( boundrect );	
						RotateRects.add( rotatedRect );		    
				       } 	
				}					
			}				
	    }

		// Exactly two or three bars are accepted.
		if( RotateRects.size() < 2 || RotateRects.size() > 3 ) return false;

		// With three bars, blue drops the leftmost and green the rightmost; for other colors the
		// first two found are used.
		if(RotateRects.size() == 3 ){
			double x_Min = 9999999.0, X_Max = -999.0;
			int index_Min = -1,index_Max = -1;
			for( int i =0; i< 3; i++ ){
				if( RotateRects.get(i).center.x > X_Max  ) {
					X_Max = RotateRects.get(i).center.x ;
					index_Max = i;
				}
				if( RotateRects.get(i).center.x < x_Min  ){
					x_Min = RotateRects.get(i).center.x ;
					index_Min = i;
				}
			}
			if( Colorindex == 1      ) RotateRects.remove(index_Min);
			if( Colorindex == 3      ) RotateRects.remove(index_Max);
		}
		double  width1  = 0;
		double  height1  = 0;
		double  width2  = 0;
		double  height2  = 0;
		// Widths and heights are swapped by the same angle rule as in FindColorBlob so they
		// describe upright bars.
		double  distance  = Math.abs( RotateRects.get(0).center.x - RotateRects.get(1).center.x );
		if(  Math.abs(RotateRects.get(0).angle) < 45.0 ) {
			width1 =  RotateRects.get(0).size.width;
			height1 = RotateRects.get(0).size.height;
		} else {
			width1 =  RotateRects.get(0).size.height;
			height1 = RotateRects.get(0).size.width;
		}
		if(  Math.abs(RotateRects.get(1).angle) < 45.0 ) {
			width2 =  RotateRects.get(1).size.width;
			height2 = RotateRects.get(1).size.height;
		} else {
			width2 =  RotateRects.get(1).size.height;
			height2 = RotateRects.get(1).size.width;
		}
		// Centers must be between half and one and a half times the summed widths apart: widths 6
		// and 8 allow a distance strictly between 7 and 21. Each bar must exceed 85% of the ROI
		// height minus 3, and the width ratio must lie between 0.555 and 1.8.
		double mindistance = (width1 + width2)*0.5;
		double maxdistance = (width1 + width2)*1.5;
		double hp1 =  height1 /(adptImgHei-3);
		double hp2 =  height2 /(adptImgHei-3);
		double  wp =  width1  /width2;
		if( !(distance > mindistance && distance < maxdistance) ) return false;
		if( !(hp1 > 0.85 && hp2 > 0.85) ) return false;		
		if( !(wp < 1.8 && wp > 0.555) ) return false;

		pts_zuo =  new Point[4];
		pts_you = new Point[4];
		BeginTop     = new Point();
		BeginBom  = new Point();
		EndTop  = new Point();
		EndBom  = new Point();
		RotatedRect rotRect0 = RotateRects.get(0);
		RotatedRect rotRect1  = RotateRects.get(1);
		// The bar with the smaller x is the left one. Its center becomes BlueCenter, the other
		// bar's center GreenCenter and their midpoint RedCenter, each truncated to int and shifted
		// by the ROI origin into full-image coordinates. Two corners of each rotated rectangle,
		// chosen by angle, mark the begin and end.
		if (rotRect0.center.x < rotRect1.center.x)  {
		    rotRect0.points(pts_zuo);
			rotRect1.points(pts_you);
			if(  Math.abs(rotRect0.angle) < 45.0 ){				
				BeginTop = pts_zuo[0]; 		BeginBom = pts_zuo[1];	
			} else{
				BeginTop = pts_zuo[1];		BeginBom = pts_zuo[2];	
			}
			if(  Math.abs(rotRect1.angle) < 45.0 ){				
				EndTop = pts_you[2];		EndBom = pts_you[3];	
			}else{
			   EndTop  = pts_you[0];		EndBom  = pts_you[3];	
			}
			BlueCenter.x  = (int) rotRect0.center.x + RoiRect.x;
			BlueCenter.y  = (int) rotRect0.center.y + RoiRect.y;
			RedCenter.x  = ((int) (rotRect0.center.x + rotRect1.center.x) >> 1) + RoiRect.x;
			RedCenter.y  = ((int) (rotRect0.center.y + rotRect1.center.y) >> 1) + RoiRect.y;
			GreenCenter.x  = (int) rotRect1.center.x + RoiRect.x;
			GreenCenter.y  = (int) rotRect1.center.y + RoiRect.y;

		} else {
			// Mirror of the branch above with the two rectangles' roles swapped.
			rotRect1.points(pts_zuo);
			rotRect0.points(pts_you);
			if( Math.abs(rotRect1.angle) < 45.0 ){
				BeginTop  = pts_zuo[0];	BeginBom  = pts_zuo[1];	
			} else {
				BeginTop = pts_zuo[1];		BeginBom  = pts_zuo[2];	
			}
			if( Math.abs(rotRect0.angle) < 45.0 ){
				EndTop = pts_you[2];		EndBom  = pts_you[3];	
			} else{
				EndTop = pts_you[0];		EndBom  = pts_you[3];	
			}
			BlueCenter.x  = (int) rotRect1.center.x + RoiRect.x;
			BlueCenter.y  = (int) rotRect1.center.y + RoiRect.y;
			RedCenter.x  = ((int) (rotRect0.center.x + rotRect1.center.x) >> 1) + RoiRect.x;
			RedCenter.y  = ((int) (rotRect0.center.y + rotRect1.center.y) >> 1) + RoiRect.y;
			GreenCenter.x  = (int) rotRect0.center.x + RoiRect.x;
			GreenCenter.y  = (int) rotRect0.center.y + RoiRect.y;
		}
		// Begin and end points are the midpoints of the chosen corner pairs, which are
		// ROI-relative because the contours came from the ROI, plus the ROI origin.
		left.x  =  ((int) (BeginTop.x + BeginBom.x) >> 1) + RoiRect.x;
		left.y  =  ((int) (BeginTop.y + BeginBom.y) >> 1) + RoiRect.y;
		right.x  = ((int) (EndTop.x + EndBom.x) >> 1) + RoiRect.x;
		right.y  = ((int) (EndTop.y + EndBom.y) >> 1) + RoiRect.y;	

		// Checking with blue and green swapped as well accepts a strip facing either way.
		boolean bLeftRightChecked = CheckColor(RgbIMG, BlueCenter, RedCenter,GreenCenter);
		boolean bRightLeftChecked = CheckColor(RgbIMG, GreenCenter, RedCenter,BlueCenter);
			
		if( bLeftRightChecked == true || bRightLeftChecked == true ) {
			return true;
		}
		else return false;
	}

	//通过寻找左边和右边的端点，来插值计算各个点的位置;
	public boolean GetPositions( Point leftposition, Point rightposition ,List<Point>Positions   ){
		
		// Position i lies (9 + 7i)/97 of the way from the left to the right point, and the
		// thirteenth is then replaced by one at 100/97, just past the right point. With left (100,
		// 200) and right (600, 200), points fall at x 146, 182, and so on, with the last at 615.
		// Points are appended, and set(12) assumes Positions was empty on entry, which Process
		// ensures by clearing it.
		double X0  = 9.0, X12  = 100.0,  l = 97.0,  dx = 0, dy = 0 ;
		int leftSize = LeftColorBoxList.size();
		int rightSize = RightColorBoxList.size();
		
		// Without a box on each side nothing is added and false is returned.
		if(leftSize <= 0) return false;
		if(rightSize <= 0) return false;
		double leftheight = 0,rightheight = 0;
		
		for( int i = 0 ; i <  leftSize;i++ ){
			leftheight += Math.max( LeftColorBoxList.get(i).size.height, LeftColorBoxList.get(i).size.width );
		}

		for( int i = 0 ; i <  rightSize;i++ ){
			rightheight += Math.max( RightColorBoxList.get(i).size.height, RightColorBoxList.get(i).size.width );
		}

		leftheight /=  leftSize;
		rightheight /=  rightSize;
		Point pti = null;
		dx  =   rightposition.x - leftposition.x ;
		dy =  rightposition.y - leftposition.y ;
		for( int i= 0; i <=12;i++ ){
			pti = new Point();
			pti.x = (int)( leftposition.x +  dx *X0 / l );
			pti.y = (int)( leftposition.y +  dy *X0 / l);
			Positions.add( pti  );
			X0  +=   7.0;
		}		
		Point pt12  =  new Point();
		pt12.x = (int)( leftposition.x +  dx *X12 / l );
		pt12.y = (int)( leftposition.y +  dy *X12 / l);
		Positions.set(12,pt12 );
		
		return true;
		
	}

	/**
	 * Flood fill paints white, spreading to 4-connected neighbors up to 3 darker or 1 brighter
	 * than the pixel they are reached from, since no fixed-range flag is passed.
	 */
	private static final Scalar newValue  = new Scalar( 255,255,255);
	private static final Scalar loDiff    = new Scalar( 3,3,3 );
	private static final Scalar upDiff    = new Scalar( 1,1,1) ;
	/**
	 * Equal bounds of 255 make inRange select exactly the pure-white pixels: the filled region
	 * plus any pixel already white.
	 */
	private static final Scalar LowerBound      = new Scalar(255,255,255); 
	private static final Scalar UpperBound      = new Scalar( 255,255,255); 
	private Mat m_median_TempImage = new Mat();
	private Mat m_floodimage = new Mat();
	/**
	 * Empty, so morphology falls back to OpenCV's 3x3 rectangular kernel.
	 */
	private static Mat knl = new Mat();
	private Mat hierarchy = new Mat();
	/**
	 * Snaps each position except the last to the center of a nearly square patch around it, then
	 * spreads the measured shifts to the others. Each point gets a flood fill on a median-blurred
	 * copy, and the white region becomes a cleaned mask. Among its contours, the winner lies near
	 * the point, has sides of 0.5–1.5 rectsize, HcW between 0.85 and 1.5, a bounded area share and
	 * the smallest HcW. The list passed in is modified and returned.
	 */
	public List <Point>  Adjustposition( Mat image, List<Point> PositionPoint,double rectsize   )
	{
		int x,y;	
		Point p, bestPosition;   
		
		List <Integer> ChangeIndexs = new ArrayList<Integer>() ;
		List<List<Double>> ChangeDistances = new ArrayList<List<Double>>();
		// TempImage is the caller's Mat, not a copy; medianBlur writes to m_median_TempImage,
		// leaving the input unchanged.
		Mat TempImage = image;
		Imgproc.medianBlur( TempImage, m_median_TempImage, 5 );
	   
		// minAp is maxAp/64, about 0.0012 of the image area.
		double HcW, avg[], maxAp = 0.077, minAp = 0.015625*maxAp;  
	    MatOfPoint2f mf = null;
	    Rect   comp  = new Rect();	 
	    double[] sample1,sample2,sample3,sample4,sample5;
	    
	    int count,index;    
	     // The loop stops one short of the end, so the last position is never snapped, though the
	     // spreading step below can still shift it.
	     for(int i=0,length = PositionPoint.size()-1; i<length; i++ ){
	    	 
	    	// Each point starts from a fresh blurred copy because floodFill paints the image in
	    	// place.
	    	m_median_TempImage.copyTo( m_floodimage );
	    	int  floodImgWid= m_floodimage.width(),floodImgHei= m_floodimage.height();
	        p = PositionPoint.get(i);
	        x = (int)p.x;	
	        y = (int)p.y;
	       
	        // 点在图像之外时放弃全部位置
	        if( x <= 0 ||  y <=0 ||  x >= floodImgWid - 1 || y >= floodImgHei - 1  ) {
	        	PositionPoint.clear();
	        	return PositionPoint;
	        }
	        	        
	        sample1 = m_floodimage.get(y,x);
	        sample2 = m_floodimage.get(y,x-1);
	        sample3 = m_floodimage.get(y,x+1);
	        sample4 = m_floodimage.get(y+1,x);
	        sample5 = m_floodimage.get(y-1,x);
	        avg= new double[3];
	        avg[0]  = ( sample1[0]+  sample2[0]+  sample3[0]+ sample4[0]+ sample5[0]  )*0.2;
	        avg[1]  = ( sample1[1]+  sample2[1]+  sample3[1]+ sample4[1]+ sample5[1]  )*0.2;
	        avg[2]  = ( sample1[2]+  sample2[2]+  sample3[2]+ sample4[2]+ sample5[2]  )*0.2;	       
	        // The flags value 4 selects 4-connectivity.
	        Imgproc.floodFill( m_floodimage,knl, p,newValue, comp,loDiff , upDiff  , 4 );
	  
			Core.inRange(m_floodimage, LowerBound, UpperBound, m_mMask);		

			// Eroding 5, dilating 10 and eroding 5 again amounts to an opening followed by a
			// closing, cutting thin leaks of the fill and then closing gaps.
			Imgproc.erode( m_mMask, m_mMask, knl, ptAnchor, 5);
			Imgproc.dilate( m_mMask, m_mMask, knl, ptAnchor, 10);
			Imgproc.erode( m_mMask, m_mMask, knl, ptAnchor, 5);
	
			List<MatOfPoint> Contours = new ArrayList<MatOfPoint>();
			Imgproc.findContours(m_mMask, Contours, hierarchy,  Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			double bestHcw = 10000.0;
			bestPosition  = new Point();
			boolean isGetGoodPosition = false ;
			double MaxHcW =1.5,MinHcW =0.85;	
			
			int c = Contours.size();						
			for( int j =0; j<c;j++ ){										
				MatOfPoint contour = Contours.get(j);					
				mf = new MatOfPoint2f(contour.toArray());  
				RotatedRect rotatedRect = Imgproc.minAreaRect(mf);	 	
				mf.release();
				double area = Imgproc.contourArea( contour  );		
				double Ap =  area/( floodImgWid *floodImgHei );
				boolean measureDist = false; 
				
				// For a near-upright box the point must be within half the width horizontally and
				// a quarter of the height vertically; otherwise the sides swap, and the vertical
				// offset must also be under a quarter of the image height.
				if(  Math.abs( rotatedRect.angle) < 45.0 ){
					  HcW =  rotatedRect.size.height / rotatedRect.size.width ;
					if( Math.abs(p.x  - rotatedRect.center.x)  <  ((int)rotatedRect.size.width>>1)  ){
						if( Math.abs(p.y  - rotatedRect.center.y) < ((int)rotatedRect.size.height>>2)  ){
								measureDist = true; 						
						}
					}
				} else {
					  HcW =  rotatedRect.size.width / rotatedRect.size.height ;
					if( Math.abs(p.x  - rotatedRect.center.x)  <  ((int)rotatedRect.size.height>>1)  ){
						if(  Math.abs(p.y  - rotatedRect.center.y) < ((int)rotatedRect.size.width>>1) ){
							if(  Math.abs(p.y  - rotatedRect.center.y) < (floodImgHei>>2) ) { 
								measureDist = true; 	 
							}					
						}
					}
				}
				// Example: rectsize 20 accepts both sides from 10 to 30.
				boolean issizeok = false;
				if( rotatedRect.size.width <= 1.5*rectsize 
					     && rotatedRect.size.width  >= 0.5*rectsize
					     && rotatedRect.size.height <=1.5*rectsize 
		  				&& rotatedRect.size.height >=0.5*rectsize    ){
					issizeok = true;  
				}
				// Among qualifying contours the one with the smallest HcW is kept.
				if( issizeok && HcW < MaxHcW && HcW > MinHcW   && Ap  < maxAp && Ap >minAp	  
					&&  measureDist  &&  HcW  < bestHcw ){				
				    bestHcw = HcW;	
				    bestPosition = new Point(rotatedRect.center.x,rotatedRect.center.y);
				    isGetGoodPosition = true;	
					    			
				}		
			} 	
			
			// The shift from the old to the new position is stored with its index for spreading.
			if( isGetGoodPosition ){	  
				List<Double> changedistance = new ArrayList<Double>(2);
				changedistance.add(0, bestPosition.x - p.x);
				changedistance.add(1, bestPosition.y - p.y);
				PositionPoint.set( i,bestPosition );
				ChangeIndexs.add(i);
				ChangeDistances.add(changedistance);	
			}				
		}	
		
		// With fewer than two snapped points the list is returned as it is.
		count = ChangeIndexs.size();
		if(count < 2)
		   return PositionPoint;
		count = PositionPoint.size();
		// Every position, the last included, takes the shift of the nearest snapped index (the
		// earlier one on ties) divided by the index distance and truncated to int; snapped points
		// have distance zero and stay. If index 3 moved by (6, −2), index 4 moves (6, −2) and
		// index 5 moves (3, −1).
		for(int j =0; j < count; j++){
			index  = 0;	
			double mindis   = 999999999999.0, dis = 0;
			int length1 = ChangeIndexs.size();			
			for( int k = 0;k <  length1;k++   ){	
				dis = Math.abs(j-ChangeIndexs.get(k) );	
				if(  dis < mindis ){
					mindis = dis;
					index = k;
				}
			}
			if(mindis != 0.0)	{
				// The clone is shifted and stored, so the Point object previously in the list is
				// left unchanged.
				p = PositionPoint.get(j).clone();
				p.x += (int)( (1/mindis)*ChangeDistances.get(index).get(0) );
				p.y  +=  (int)( (1/mindis)*ChangeDistances.get(index).get(1) );
				PositionPoint.set(j, p   );
			}				
		}       		 
	    
	    return PositionPoint;
	}

	

	/**
	 * Runs the whole detection on one frame and returns true when positions were found and the
	 * final one has room around it. The caller's status Scalar gets −1 in its first component when
	 * the orientation check fails; otherwise it is not written.
	 */
	public boolean Process(Mat RgbImage, Scalar status) {

		ResetMemVar();
		RgbImage.copyTo(src);       
		
		// Portrait frames are replaced by ImageLocationProc.RotImg's result for −270 degrees about
		// the center, and the search runs on that result.
		if (src.height() > src.width()) {			
			int centerX = src.width() / 2;
			int centerY = src.height() / 2;
			Mat rotSrc = ImageLocationProc.RotImg(src, -270,
					new Point(centerX, centerY));
			rotSrc.copyTo(src);
			rotSrc.release();
		}
		LeftColorBoxList.clear();
		RightColorBoxList.clear();
		
		// Blue, red and green are tried in turn; yellow, index 0, is not. Side flags, center lists
		// and end points carry over between colors, so a left blob found with one color can pair
		// with a right blob found with another. Once both sides are found and GetPositions
		// succeeds, the method returns within that iteration.
		for (int i = 1; i < 4; i++) {			
			FindColorBlob(i, src);
			if( isLeftPointFind && isRightPointFind   ) {
				mPositions.clear();				
				if(  GetPositions( BeginPoint, EndPoint,mPositions )  ){						
					//getTestPaperHeight
					int leftColorBoxListSize = LeftColorBoxList.size();
					int rightColorBoxListSize = RightColorBoxList.size();
					for( int j = 0; j<leftColorBoxListSize; j++  ){
						RotatedRect rotRect = LeftColorBoxList.get(j);
						TestPaperHeight += Math.max(rotRect.size.width, rotRect.size.height);
					}
					for( int j = 0; j<rightColorBoxListSize; j++ ){
						RotatedRect rotRect = RightColorBoxList.get(j);
						TestPaperHeight += Math.max(rotRect.size.width,  rotRect.size.height);  
				    }
					TestPaperHeight =  TestPaperHeight/(leftColorBoxListSize + rightColorBoxListSize );			
					
					// When the orientation check fails, the last position moves two spacings left
					// of the first, at the first's height: first x 146 and second 182 give x 74.
					// If that is under 5 the frame is rejected.
					boolean isok = IsLeftRightOK(src, TestPaperHeight);
					if(  !isok ){					
						if (mPositions.size() >= 13 ) {
							int distance  = (int) (mPositions.get(1 ).x-mPositions.get(0).x);
							int posX   = (int) (mPositions.get(0).x-2*distance );						
							Point endPoint   =   mPositions.get(mPositions.size()-1);	
							if( posX < 5 ) {
								LeftColorBoxList.clear();
								RightColorBoxList.clear();
								return false;
							}
							endPoint.x = posX;
							endPoint.y = mPositions.get(0).y;	
							mPositions.set(mPositions.size()-1, endPoint );							
						}
						status.val[0]  = -1;
					}
					if(mPositions.size()  > 0) {	
						// The last position needs a square margin of 0.325 × TestPaperHeight
						// inside the image, strictly; a height of 42 gives radius 13.
						int radius  = (int) (TestPaperHeight*0.325);     
						Point whiteBlockPos = mPositions.get(mPositions.size()-1);		
						if( whiteBlockPos.x -radius <=0 || whiteBlockPos.y -radius <=0 
								||  whiteBlockPos.x + radius >= src.width() || whiteBlockPos.y + radius >= src.height()  ) {
							LeftColorBoxList.clear();
							RightColorBoxList.clear();
							return false;
						}
					}	
					return true;
				}else {
					LeftColorBoxList.clear();
					RightColorBoxList.clear();
				}
			}
		}
		// Reached when no color produced a matched pair with positions.
		return false;
	}
}
