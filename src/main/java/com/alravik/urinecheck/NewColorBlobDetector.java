/*
 * Finds a four-colour calibration bar near each end of a urine test strip in an RGB image, then
 * works out where the strip's 13 test pads sit. process tries one HSV colour at a time:
 * FindColorBlob masks that hue and keeps bar-shaped blobs, and IsBlobIsTrue checks each one by
 * looking for two neighbouring patches around it. From the patches of a blob left of the image
 * middle and one right of it, GetPositions spaces 13 points between the two ends and
 * Adjustposition moves them onto nearby square regions of uniform colour. The blob lists, end
 * points and patch centres are instance state written during one process call and read later in
 * that call, so the methods must run in that order.
 */
package com.alravik.urinecheck;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class NewColorBlobDetector
{

	/**
	 * Target colours in full-range HSV, where hue runs 0..255 rather than 0..180; setHsvColor
	 * reads only the hue element.
	 */
	private Scalar Blue = new Scalar(170, 150, 100);
	private Scalar Green = new Scalar(104, 167.5, 113);
	private Scalar Red = new Scalar(0, 175, 160);

	private Scalar Yellow = new Scalar(38.5, 170, 170);	
	/**
	 * Written by setHsvColor and read by FindColorBlob's inRange calls; Scalar(0) already has four
	 * elements, so val[3] can be set.
	 */
	private Scalar mLowerBound = new Scalar(0);
	private Scalar mUpperBound = new Scalar(0);
	/**
	 * setHsvColor reads only val[0], the hue half-width, from this radius.
	 */
	private Scalar mColorRadius = new Scalar(25, 50, 50, 0);

	/**
	 * Image coordinates of the strip's left and right ends, set by FindColorBlob from
	 * IsBlobIsTrue's outputs and passed by process to GetPositions.
	 */
	private Point BeginPoint = new Point();
	private Point EndPoint = new Point();


	/**
	 * Set true once a matching blob is found on that side of the image.
	 */
	private boolean isLeftPointFind = false;
	private boolean isRightPointFind = false;

	/**
	 * Accepted blob rectangles for each side; they build up across the colours tried in one
	 * process call and feed both the pad height average and GetPositions.
	 */
	private List<RotatedRect> LeftColorBoxList = new ArrayList<RotatedRect>();
	private List<RotatedRect> RightColorBoxList = new ArrayList<RotatedRect>();
	/**
	 * Holds the latest accepted blob's three points: left patch centre, midpoint, right patch
	 * centre; IsLeftRightOK reads indices 0 and 2.
	 */
	public List<Point> LeftColorCenterPoint = new ArrayList<Point>(3);
	public List<Point> RightColorCenterPoint = new ArrayList<Point>(3);

	/**
	 * Average long side of all accepted blob rectangles, used as the expected pad size in
	 * Adjustposition.
	 */
	public double TestPaperHeight = 0;

	public Point[] mPositions; //尿液检验图中，各色块中心的坐标，共13个点
	public boolean IsLeftRightOK = false; //判断尿液试纸的左右边是否正确  true：表示正确，false，表示左右不对


	private void setColorRadius(Scalar radius)
	{mColorRadius = radius;}

	private void setHsvColor(Scalar hsvColor) //通过输入得HSV颜色来设定颜色阈值
	{	
		// Hue wraps round the 0..255 circle; for Red (hue 0, radius 35) minH becomes 255 - 35 =
		// 220 and maxH 35, so the lower bound ends up above the upper one.
		double minH = (hsvColor.val[0] - mColorRadius.val[0]) > 0 ? (hsvColor.val[0] - mColorRadius.val[0]) : (255 + hsvColor.val[0] - mColorRadius.val[0]);
		double maxH = (hsvColor.val[0] + mColorRadius.val[0]) <= 255 ? (hsvColor.val[0] + mColorRadius.val[0]) : (hsvColor.val[0] + mColorRadius.val[0] - 255);
		mLowerBound.val[0] = minH;
		mUpperBound.val[0] = maxH;

		// Only hue is selective; any saturation of 50 or more and any value pass.
		mLowerBound.val[1] = 50;
		mUpperBound.val[1] = 255;

		mLowerBound.val[2] = 0;
		mUpperBound.val[2] = 255;

		mLowerBound.val[3] = 0;
		mUpperBound.val[3] = 255;
	}

	/**
	 * Scans the whole image for one colour and records qualifying blobs as left or right strip
	 * ends; only the first element of each radius Scalar changes the mask.
	 */
	private void FindColorBlob(int Colorindex, Mat RgbImage)
	{
		Mat Hsvimage = new Mat();
		// The FULL conversion keeps hue in 0..255, matching the target colours and the 255 wrap in
		// setHsvColor.
		Imgproc.cvtColor(RgbImage, Hsvimage, Imgproc.COLOR_RGB2HSV_FULL);

		Mat MaskImage = new Mat();

		// Indices 0..3 pick Yellow, Blue, Red, Green; any other index leaves the last bounds in
		// place.
		switch (Colorindex)
		{
		case 0:
			setColorRadius(new Scalar(30, 60, 120, 200)); //Yellow 颜色阈值
			setHsvColor(Yellow);
			break;

		case 1:
			setColorRadius(new Scalar(35, 60, 120, 200)); //Blue 颜色阈值
			setHsvColor(Blue);
			break;		

		case 2:
			setColorRadius(new Scalar(35, 60, 120, 200)); //Red 颜色阈值
			setHsvColor(Red);
			break;

		case 3:
			setColorRadius(new Scalar(25, 60, 120, 200)); //Green 颜色阈值
			setHsvColor(Green);
			break;
		}


		// Check if color wraps to 0..255
		if (mLowerBound.val[0] < mUpperBound.val[0])
		{
			Core.inRange(Hsvimage, mLowerBound, mUpperBound, MaskImage); // Get mask
		}
		else
		{
			// A wrapped range is split in two: for Red, [0,35] and [220,255] are masked separately
			// and ORed.
			Scalar scalar0 = mLowerBound.clone();
			Scalar scalar1 = mUpperBound.clone();
			scalar0.val[0] = 0;
			scalar1.val[0] = mUpperBound.val[0];
			Mat Mask1 = new Mat();
			Core.inRange(Hsvimage, scalar0, scalar1, Mask1);

			scalar0.val[0] = mLowerBound.val[0];
			scalar1.val[0] = 255;
			Mat Mask2 = new Mat();
			Core.inRange(Hsvimage, scalar0, scalar1, Mask2);
			Core.bitwise_or(Mask1, Mask2, MaskImage);
		}

		/////////////////////////////////////////////////////////
		// 对得到的MaskImage进行形态学研究
		Size kernelSize = new Size(3, 3);
		// Five dilations then five erosions close small gaps and holes in the mask without
		// shifting the blob outline much.
		Mat dilateKernel = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, kernelSize);
		Mat erodeKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, kernelSize);
		for (int i = 0; i < 5; i++)
		{
			Imgproc.dilate(MaskImage, MaskImage, dilateKernel);
		}			
		for (int i = 0; i < 5; i++)
		{
			Imgproc.erode(MaskImage, MaskImage, erodeKernel);
		}		
		//////////////////////////////////////////

		// Find contours
		List<MatOfPoint> Contours = new ArrayList<MatOfPoint>();
		Mat mHierarchy = new Mat();
		Imgproc.findContours(MaskImage, Contours, mHierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		Iterator<MatOfPoint> each = Contours.iterator();//查找所有轮廓，保存在Contours数组中

		// Size limits scale with the image diagonal D: for 640x480, D = 800, maxWidth ≈ 12.4,
		// maxHeight ≈ 41.2, so blob area must fall between about 25.5 and 510 pixels.
		double maxWidth = 1.5*Math.sqrt(MaskImage.width()*MaskImage.width() + MaskImage.height()*MaskImage.height())/97;
		double maxHeight = 5*Math.sqrt(MaskImage.width()*MaskImage.width() + MaskImage.height()*MaskImage.height())/97;
		double maxAp = maxHeight*maxWidth/(MaskImage.height()*MaskImage.width());
		double minAp = maxAp/20;

		double maxHcw = 6.5;
		double minHcw = 2;
		while (each.hasNext())
		{
			MatOfPoint contour = each.next();

			double area = Imgproc.contourArea(contour);
			double Ap = area / (MaskImage.width() * MaskImage.height());

			MatOfPoint2f contourf = new MatOfPoint2f(contour.toArray());
			RotatedRect rotatedRect = Imgproc.minAreaRect(contourf);//找到最小包络矩阵，contourf为输入轮廓的点集合，返回值为一个矩阵
			
			// The angle decides which side counts as the long one, so Hcw is length over width and
			// must lie between 2 and 6.5.
			double Hcw;
			if (Math.abs(rotatedRect.angle) < 45)
			{
				Hcw = rotatedRect.size.height / rotatedRect.size.width;
			}
			else
			{
				Hcw = rotatedRect.size.width / rotatedRect.size.height;
			}

			if (Hcw > minHcw  && Hcw < maxHcw && Ap > minAp && Ap < maxAp)		{
				Point left = new Point();
				Point right = new Point();
				Point bluecenter = new Point();
				Point redcenter = new Point();
				Point greencenter = new Point();

				// left, right and the three centre points are output parameters that IsBlobIsTrue
				// fills only when it returns true.
				boolean iscolorblob = IsBlobIsTrue(rotatedRect,RgbImage,Colorindex,left,right,bluecenter,redcenter,greencenter); //判断当前找到的区域是否是我们要找的

				if (iscolorblob == true)
				{			
					//注意：这里是通过当前找到的色块的区域，预测试纸两端的位置

					if (left.x > 0.5*MaskImage.width())
					{
						// A blob whose left end lies past the image middle is a right-hand end;
						// one whose right end lies before the middle is a left-hand end; a blob
						// across the middle is neither.
						isRightPointFind = true;
						EndPoint=right;

						RightColorCenterPoint.clear();
						RightColorCenterPoint.add(bluecenter);
						RightColorCenterPoint.add(redcenter);
						RightColorCenterPoint.add(greencenter);

						// Box lists only grow here, while the centre point lists are cleared, so
						// the latest blob's centres win.
						RightColorBoxList.add(rotatedRect);
					}
					if (right.x < 0.5*MaskImage.width())
					{
						isLeftPointFind = true;
						BeginPoint=left;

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


	/**
	 * Crops a strip of the image around the candidate blob, thresholds it, and accepts it only if
	 * two similar patches sit side by side; on success it writes image coordinates into left,
	 * right and the three centre points.
	 */
	private boolean IsBlobIsTrue(RotatedRect rect, Mat RgbIMG,int Colorindex, Point left, Point right,Point BlueCenter,Point RedCenter, Point GreenCenter)
	{
		if (rect.size.width < 3 || rect.size.height < 3) return false;//如果找到的矩形宽度或高度小于3，当前区域不是我们要找的

		Rect RoiRect = new Rect();

		//尿液检测图中，取色块周边的图像
		//根据当前色块的中心位置，上下取25%，左右取两倍的色块大小
		//色块的位置从左到右分别是黄、蓝、红、绿
		switch(Colorindex){
		case 0:    //Yellow
			// The window is twice the blob's long side wide and half of it tall, centred on the
			// blob vertically; its left edge sits 0.5, 0.8, 1.1 or 1.4 long sides left of the
			// centre by colour. Example: Blue, long side 40, centre x 300 gives x = 268, width 80,
			// height 20.
			RoiRect.x = ((int)(rect.center.x - 0.5*Math.max(rect.size.width, rect.size.height))>=0)?(int)(rect.center.x - 0.5*Math.max(rect.size.width, rect.size.height)) : 0;
			RoiRect.y = (int)(rect.center.y - 0.25*Math.max(rect.size.width, rect.size.height));
			RoiRect.width = (int)(2 * Math.max(rect.size.width, rect.size.height));
			RoiRect.height = (int)(0.5*Math.max(rect.size.width, rect.size.height));
			break;
		case 1:     //Blue
			RoiRect.x = (int)(rect.center.x - 0.8*Math.max(rect.size.width, rect.size.height)) >= 0?(int)(rect.center.x - 0.8*Math.max(rect.size.width, rect.size.height)):0;
			RoiRect.y = (int)(rect.center.y - 0.25*Math.max(rect.size.width, rect.size.height));
			RoiRect.width = (int)(2 * Math.max(rect.size.width, rect.size.height));
			RoiRect.height = (int)(0.5*Math.max(rect.size.width, rect.size.height));

			break;
		case 2: //Red
			RoiRect.x = (int)(rect.center.x - 1.1*Math.max(rect.size.width, rect.size.height)) >= 0?(int)(rect.center.x - 1.1*Math.max(rect.size.width, rect.size.height)):0;
			RoiRect.y = (int)(rect.center.y - 0.25*Math.max(rect.size.width, rect.size.height));
			RoiRect.width = (int)(2 * Math.max(rect.size.width, rect.size.height));
			RoiRect.height = (int)(0.5*Math.max(rect.size.width, rect.size.height)) ;

			break;

		case 3: //Green
			RoiRect.x = (int)(rect.center.x - 1.4*Math.max(rect.size.width, rect.size.height)) >= 0?(int)(rect.center.x - 1.4*Math.max(rect.size.width, rect.size.height)):0;
			RoiRect.y = (int)(rect.center.y - 0.25*Math.max(rect.size.width, rect.size.height));
			RoiRect.width = (int)(2 * Math.max(rect.size.width, rect.size.height));
			RoiRect.height = (int)(0.5*Math.max(rect.size.width, rect.size.height));
			break;
		}

		// A blob near the right edge gets its ROI cut to the image.
		RoiRect.width = Math.min(RoiRect.width, RgbIMG.width() - RoiRect.x);
		Mat roiImage = RgbIMG.submat(RoiRect);//在RgbIMG中取出RoiRect的区域，保存到roiImage

		List<Mat> images = new ArrayList<Mat>();
		Core.split(roiImage, images);//将该图像的三个通道分别放到images
		Mat adaptive = new Mat();
		// Thresholds channel 0 only; the block size must be odd, so an even ROI width of 80
		// becomes 79, and INV makes pixels darker than the local mean minus 7 white.
		Imgproc.adaptiveThreshold(images.get(0), adaptive, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV,
				roiImage.width()%2==1?roiImage.width():roiImage.width()-1, 7);//使用自适应阈值来对图像进行分割

		//对当前的画面进行形态学腐蚀、膨胀处理
		Size kernelSize = new Size(3, 3);
		Mat dilateKernel = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, kernelSize);
		Mat erodeKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, kernelSize);
		// Erosion before dilation removes specks smaller than the kernel while keeping the patch
		// shapes.
		for (int i = 0; i < 3; i++)
		{
			Imgproc.erode(adaptive, adaptive, erodeKernel);
		}			
		for (int i = 0; i < 3; i++)
		{
			Imgproc.dilate(adaptive, adaptive, dilateKernel);
		}

		// Find external contours
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat mHierarchy = new Mat();
		Imgproc.findContours(adaptive, contours, mHierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);//查找出当前的图像中所有的轮廓

		Iterator<MatOfPoint> each = contours.iterator();
		List<RotatedRect> RotateRects = new ArrayList<RotatedRect>();
		while (each.hasNext())//遍历每一个轮廓，保存轮廓最小包络矩阵
		{
			MatOfPoint contour = each.next();
			MatOfPoint2f contourf = new MatOfPoint2f(contour.toArray());
			RotatedRect rrect = Imgproc.minAreaRect(contourf);
			RotateRects.add(rrect);
		}

		//如果找到的color blob不是3个或者2个，则返回false，表示找到的color blob不符合我们的要求
		if (RotateRects.size() < 2 || RotateRects.size() > 3)
		{
			return false;
		}

		//如果找到的color blob是3个，则只取左边的两个来进行对比
		if (RotateRects.size() == 3)
		{
			// With three contours the one whose centre has the largest x is dropped, keeping the
			// two leftmost.
			double X_Max = -999;
			int index_Max = -1;
			for (int i = 0; i < 3; i++)
			{
				if (RotateRects.get(i).center.x > X_Max)
				{
					X_Max = RotateRects.get(i).center.x;
					index_Max = i;
				}
			}
			RotateRects.remove(index_Max); //移除Color Blob中x值最大的一个
		}

		// The two patches must be separated by more than their average width and less than three
		// times it.
		double distance = Math.abs(RotateRects.get(0).center.x - RotateRects.get(1).center.x);

		double width1;
		double height1;
		// Width here means the short side after allowing for the rectangle's angle, matching the
		// Hcw rule in FindColorBlob.
		if (Math.abs(RotateRects.get(0).angle) < 45)
		{
			width1 = RotateRects.get(0).size.width;
			height1 = RotateRects.get(0).size.height;
		}
		else
		{
			width1 = RotateRects.get(0).size.height;
			height1 = RotateRects.get(0).size.width;
		}

		double width2;
		double height2;
		if (Math.abs(RotateRects.get(1).angle) < 45)
		{
			width2 = RotateRects.get(1).size.width;
			height2 = RotateRects.get(1).size.height;
		}
		else
		{
			width2 = RotateRects.get(1).size.height;
			height2 = RotateRects.get(1).size.width;
		}

		//颜色块中心以及中间的区域距离存在范围
		double mindistance = (width1 + width2) / 2;
		double maxdistance = 3 * (width1 + width2) / 2;

		//颜色块的高度约与检测图像的大小相同
		double hp1 = height1 / (roiImage.height()-3);
		// Each patch must fill more than 85% of the ROI height minus 3, and wp must stay between
		// about 1/1.8 and 1.8.
		double hp2 = height2 / (roiImage.height()-3);

		//框的宽度比例不要超过1.8倍
		double wp = width1 / width2;

		if ((distance > mindistance && distance < maxdistance) && hp1>0.85 && hp2 > 0.85 && wp < 1.8 && wp > 0.555)
		{
			Point[] points_zuo = new Point[4];
			Point[] points_you = new Point[4];
			Point point1, point2, point3, point4;

			// Whichever rectangle lies further left supplies the left end and first centre, so the
			// outputs do not depend on contour order.
			if (RotateRects.get(0).center.x < RotateRects.get(1).center.x)
			{
				RotateRects.get(0).points(points_zuo);  //得到最小包络矩阵的4各定点坐标
				RotateRects.get(1).points(points_you);  //得到最小包络矩阵的4各定点坐标

				//得到左边Blob的左下和左上两个点的中心
				if(Math.abs(RotateRects.get(0).angle) < 45){
					point1 = points_zuo[0];
					point2 = points_zuo[1];
				}else{
					point1 = points_zuo[1];
					point2 = points_zuo[2];
				}
				//得到右边Blob的右上和右下两个点的中心
				if(Math.abs(RotateRects.get(1).angle) < 45){
					point3 = points_you[2];
					point4 = points_you[3];
				}else{
					point3 = points_you[0];
					point4 = points_you[3];
				}

				// Centres are converted from ROI to image coordinates by adding the ROI origin;
				// the int casts drop the fractional part before the offset is added.
				BlueCenter.x= (int)RotateRects.get(0).center.x + RoiRect.x;
				BlueCenter.y = (int)RotateRects.get(0).center.y + RoiRect.y;
				RedCenter.x = (int)(0.5*RotateRects.get(0).center.x + 0.5*RotateRects.get(1).center.x) + RoiRect.x; 
				RedCenter.y = (int)(0.5*RotateRects.get(0).center.y + 0.5*RotateRects.get(1).center.y) + RoiRect.y;
				GreenCenter.x =(int)RotateRects.get(1).center.x + RoiRect.x;
				GreenCenter.y =(int)RotateRects.get(1).center.y + RoiRect.y;
			}
			else//如果样点1在右边，样点2在左边；则需要交换两个样点的位置
			{
				RotateRects.get(0).points(points_you);  //得到最小包络矩阵的4各定点坐标
				RotateRects.get(1).points(points_zuo);

				//得到左边Blob的左下和左上两个点的中心
				if(Math.abs(RotateRects.get(1).angle) < 45){//角度在水平方向
					point1 = points_zuo[0];
					point2 = points_zuo[1];
				}else{
					point1 = points_zuo[1];
					point2 = points_zuo[2];
				}
				//得到右边Blob的右上和右下两个点的中心
				if(Math.abs(RotateRects.get(0).angle) < 45){
					point3 = points_you[2];
					point4 = points_you[3];
				}else{
					point3 = points_you[0];
					point4 = points_you[3];
				}

				BlueCenter.x = (int)RotateRects.get(1).center.x + RoiRect.x;
				BlueCenter.y = (int)RotateRects.get(1).center.y + RoiRect.y;
				RedCenter.x = (int)(0.5*RotateRects.get(0).center.x + 0.5*RotateRects.get(1).center.x) + RoiRect.x; 
				RedCenter.y = (int)(0.5*RotateRects.get(0).center.y + 0.5*RotateRects.get(1).center.y) + RoiRect.y;
				GreenCenter.x = (int)RotateRects.get(0).center.x + RoiRect.x;
				GreenCenter.y = (int)RotateRects.get(0).center.y + RoiRect.y;
			}

			// Each end point is the midpoint of the two corners chosen above from the outer side
			// of that patch.
			left.x =(int)(0.5 * (point1.x + point2.x)) + RoiRect.x;
			left.y = (int)(0.5 * (point1.y + point2.y)) + RoiRect.y;

			right.x = (int)(0.5 * (point3.x + point4.x)) + RoiRect.x;
			right.y = (int)(0.5 * (point3.y + point4.y)) + RoiRect.y;

			return true;
		}
		return false;
	}

	/**
	 * 判断加载到的彩条时，左右是否正确。
	 */
	private boolean IsLeftRightOK(Mat Image,double TestPaperHeight){
		// Samples 3x3 patches at the left and right patch centres of both detected ends and
		// compares their mean hue; the result is true if either end's left patch has the greater
		// hue. Both centre lists must hold three points, or get throws.
		boolean isleftok = false;
		boolean isrightok = false;
		Rect rect_blue = new Rect();
		Rect rect_green = new Rect();
		// Each sample box starts one pixel up and left so it is centred on the point.
		rect_blue.x = (int)(LeftColorCenterPoint.get(0).x-1);
		rect_blue.y = (int)(LeftColorCenterPoint.get(0).y-1);
		rect_blue.width = 3;
		rect_blue.height = 3;
		rect_green.x = (int)(LeftColorCenterPoint.get(2).x-1);
		rect_green.y = (int)(LeftColorCenterPoint.get(2).y-1);
		rect_green.width = 3;
		rect_green.height = 3;

		Mat blue_rgb = Image.submat(rect_blue);//在RgbIMG中取出RoiRect的区域，保存到ROiImage
		Mat green_rgb = Image.submat(rect_green);

		Mat blue_hsv = new Mat();
		Imgproc.cvtColor(blue_rgb,blue_hsv,Imgproc.COLOR_RGB2HSV_FULL);

		Mat green_hsv = new Mat();
		Imgproc.cvtColor(green_rgb,green_hsv,Imgproc.COLOR_RGB2HSV_FULL);

		Scalar blue = Core.mean(blue_hsv);
		Scalar green = Core.mean(green_hsv);
		if(blue.val[0] > green.val[0]){
			isleftok = true;
		}
		else{
			isleftok = false;
		}

		rect_blue.x = (int)(RightColorCenterPoint.get(0).x-1);
		rect_blue.y = (int)(RightColorCenterPoint.get(0).y-1);
		rect_blue.width = 3;
		rect_blue.height = 3;
		rect_green.x = (int)(RightColorCenterPoint.get(2).x-1);
		rect_green.y = (int)(RightColorCenterPoint.get(2).y-1);
		rect_green.width = 3;
		rect_green.height = 3;

		blue_rgb = Image.submat(rect_blue);//在RgbIMG中取出RoiRect的区域，保存到ROiImage
		green_rgb = Image.submat(rect_green);

		Imgproc.cvtColor(blue_rgb,blue_hsv,Imgproc.COLOR_RGB2HSV_FULL);

		Imgproc.cvtColor(green_rgb,green_hsv,Imgproc.COLOR_RGB2HSV_FULL);

		blue = Core.mean(blue_hsv);
		green = Core.mean(green_hsv);
		if(blue.val[0] > green.val[0]){
			isrightok = true;
		}
		else{
			isrightok = false;
		}

		if((isleftok != true) && (isrightok != true))return false;
		else return true;
	}


	//根据传入“左边”，“右边”两个点的位置，按比例来计算各个颜色块在图像中的坐标
	private boolean GetPositions(Point leftposition,Point rightposition,Point[] Positions)
	{
		// Pads sit at 9, 16, ..., 93 units along a 97-unit span from the left point, 7 units
		// apart. Example: left x 100, right x 197 gives pads at 109, 116, and so on.
		double X0 = 9; double X12 = 100; double l =X12 - 3;

		// Either box list being empty makes the caller discard this colour's blobs.
		if (LeftColorBoxList.size() <= 0 )
		{
			return false;
		}
		if (RightColorBoxList.size() <= 0)
		{
			return false;
		}

		//根据找到的Blob，得到左右两边色牌的平均高度
		double leftheight = 0;
		double rightheight = 0;
		for (int i = 0; i < LeftColorBoxList.size(); i++)
		{
			leftheight += Math.max(LeftColorBoxList.get(i).size.height , LeftColorBoxList.get(i).size.width);
		}
		for (int i = 0; i < RightColorBoxList.size(); i++)
		{
			rightheight += Math.max(RightColorBoxList.get(i).size.height , RightColorBoxList.get(i).size.width);
		}

		leftheight = leftheight / LeftColorBoxList.size();
		rightheight = rightheight / RightColorBoxList.size();

		double P = leftheight/rightheight;
		
		// The loop fills all 13 slots; slot 12 is then replaced with the point 100/97 along the
		// span, which lies slightly past the right end.
		for (int i = 0; i <= 12; i++)
		{
			double PP = P + (1-P)*X0/l;
			PP=1; 
			Point pti = new Point();

			pti.x = leftposition.x + (rightposition.x - leftposition.x) * X0*PP / l;
			pti.y = leftposition.y + (rightposition.y - leftposition.y) * X0 / l;

			Positions[i] = pti;
			X0 = X0 + 7;

		}
		Point pt12 = new Point();
		pt12.x = leftposition.x + (rightposition.x - leftposition.x) * X12 / l;
		pt12.y = leftposition.y + (rightposition.y - leftposition.y) * X12 / l;
		Positions[12] = pt12;

		return true;
	}

	/**
	 * Refines predicted pad centres in place on a median-blurred, possibly halved or quartered
	 * copy of the image, and returns the same array scaled back. Points not snapped to a contour
	 * are shifted by the offset of the nearest snapped index divided by the index distance.
	 */
	private static Point[] Adjustposition(Mat image, Point[] PositionPoint,double rectsize)
	{
		int pyrDownTimes = 0;

		// Widths over 2000 halve the image once and over 4000 twice; the points are divided by the
		// same factor so they stay aligned.
		if (image.width() > 2000)//如果图片的宽度大于2000，就只将其缩小一半
		{
			pyrDownTimes = 1;
		}
		if (image.width() > 4000)
		{
			pyrDownTimes = 2;
		}

		Mat TempImage =image.clone();

		for (int i = 0; i < pyrDownTimes;i++ )
		{
			Imgproc.pyrDown(TempImage, TempImage);//使用高斯金字塔进行降采样；将图像大小缩小一半
		}

		//PositionPoint中的位置也要相应的更改
		if (pyrDownTimes == 1)
		{
			for (int i = 0; i < PositionPoint.length; i++ )
			{
				PositionPoint[i].x = PositionPoint[i].x/2;
				PositionPoint[i].y = PositionPoint[i].y/2;
			}
		}
		else if(pyrDownTimes == 2)
		{
			for (int i = 0; i < PositionPoint.length; i++)
			{
				PositionPoint[i].x = PositionPoint[i].x / 4;
				PositionPoint[i].y = PositionPoint[i].y / 4;
			}
		}
		// The median filter smooths noise so a single sampled pixel represents its pad's colour
		// better.
		Imgproc.medianBlur(TempImage, TempImage, 5);//对image的每个通道进行中值滤波，实际上是取其中的5x5的块，找到中间位置的值，作为该块填充的值

		Mat mHierarchy = new Mat();
		List<Integer> ChangeIndexs = new ArrayList<Integer>();
		List<double[]> ChangeDistances = new ArrayList<double[]>();

		double maxAp = 1.0/13;
		double minAp = maxAp / 20.0;

		int i = 0;
		// The last point is not matched to a contour here; it moves only through the spreading
		// step below.
		while (i < PositionPoint.length-1)
		{
			Mat floodimage = TempImage.clone();
			// Mat.get takes row then column, hence y before x.
			double[] pixel = floodimage.get((int)PositionPoint[i].y, (int)PositionPoint[i].x);
			// Pixels within ±10 per colour channel of the colour at the predicted point form the
			// mask; alpha may be anything.
			Scalar mLowerBound = new Scalar(pixel[0] - 10, pixel[1] - 10, pixel[2] - 10, 0);
			Scalar mUpperBound = new Scalar(pixel[0] + 10, pixel[1] + 10, pixel[2] + 10, 255);

			Mat mMask = new Mat();
			Core.inRange(floodimage, mLowerBound, mUpperBound, mMask);//使输入数位于两个标量之间，当位于两个标量之间时，该数赋值为255，否则为0；dis是和src相同大小的图片

			Size kernelSize = new Size(3, 3);
			Mat dilateKernel = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, kernelSize);
			Mat erodeKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, kernelSize);
			// Erode 5, dilate 10, erode 5: an opening then a closing of the colour mask, with the
			// same total shrink and growth.
			for (int t = 0; t < 5; t++)
			{
				Imgproc.erode(mMask, mMask, erodeKernel);//腐蚀
			}	
			for (int t = 0; t < 10; t++)
			{
				Imgproc.dilate(mMask, mMask, dilateKernel);//膨胀
			}		
			for (int t = 0; t < 5; t++)
			{
				Imgproc.erode(mMask, mMask, erodeKernel);
			}	
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();//检测轮廓的矩阵，都是整数

			// RETR_TREE also returns inner contours, so holes inside a region can be candidates
			// too.
			Imgproc.findContours(mMask, contours, mHierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);//找到当前图片中所有的轮廓，并将结果保存在contours中

			Iterator<MatOfPoint> each = contours.iterator();

			double bestHcw = 10000;
			Point bestPosition = new Point();
			boolean isGetGoodPosition = false;

			// Candidates must be roughly square, with a length-to-width ratio between 0.85 and
			// 1.5.
			double MaxHcW = 1.5;
			double MinHcW = 0.85;

			while (each.hasNext())
			{
				MatOfPoint contour = each.next();

				MatOfPoint2f contourf = new MatOfPoint2f(contour.toArray());
				RotatedRect rrect = Imgproc.minAreaRect(contourf);//根据当前找到的轮廓，得到最小的包络矩阵

				//计算面积
				double area = Imgproc.contourArea(contour);
				double Ap = area / (TempImage.width() * TempImage.height());

				boolean measureDist = false;

				double HcW;
				if (Math.abs(rrect.angle) < 45)
				{
					HcW = rrect.size.height / rrect.size.width;
					// The predicted point must lie within half the long side horizontally and a
					// quarter of it vertically of the contour's centre.
					if (Math.abs(PositionPoint[i].x - rrect.center.x) < 0.5 * rrect.size.width && Math.abs(PositionPoint[i].y - rrect.center.y) < 0.25 * rrect.size.height)
					{
						measureDist = true;
					}
				}
				else
				{
					HcW = rrect.size.width / rrect.size.height;
					if (Math.abs(PositionPoint[i].x - rrect.center.x) < 0.5 * rrect.size.height && Math.abs(PositionPoint[i].y - rrect.center.y) < 0.25 * rrect.size.width)
					{
						measureDist = true;
					}
				}

				boolean issizeok = false;
				// Both sides must be within half to one and a half times rectsize, which is not
				// divided by the downsampling factor.
				if ((rrect.size.width <= 1.5*rectsize && rrect.size.width >= 0.5*rectsize) && (rrect.size.height <= 1.5*rectsize && rrect.size.height >= 0.5*rectsize))
				{
					issizeok = true;
				}

				// Among candidates that pass, the smallest ratio wins, giving the most nearly
				// square region.
				if (issizeok && HcW < MaxHcW && HcW > MinHcW && Ap < maxAp && Ap > minAp && measureDist)
				{
					if (HcW < bestHcw)
					{
						bestHcw = HcW;
						bestPosition = rrect.center;
						isGetGoodPosition = true;
					}
				}
			}

			//如果找到的轮廓中心更加合理，就更新
			if (isGetGoodPosition)
			{
				double[] changedistance = new double[2];
				changedistance[0] = bestPosition.x - PositionPoint[i].x; 
				changedistance[1] = bestPosition.y - PositionPoint[i].y; 

				PositionPoint[i] = bestPosition;//更新找到的轮廓中心坐标

				ChangeIndexs.add(i);//保留索引值
				ChangeDistances.add(changedistance);//保留改变的距离
			}
			i++;
		}

		// Spreading runs only when at least two points snapped. Example: snapped indices 3 and 6,
		// index 3 moved by (4, 0): index 1 is distance 2 from it and shifts by (2, 0); index 4 is
		// distance 1 from index 3 and takes its full offset.
		if (ChangeIndexs.size() >= 2)
		{
			for (int i1 = 0; i1 < PositionPoint.length; i1++)
			{
				// Ties go to the earlier entry in ChangeIndexs because the comparison is strict.
				double mindis = Double.MAX_VALUE;
				int minindex = 0;
				for (int j = 0; j < ChangeIndexs.size(); j++)
				{
					double dis =Math.abs(i1 - ChangeIndexs.get(j));
					if ( dis < mindis)
					{
						mindis = dis;
						minindex = j;
					}
				}

				// Snapped points have distance 0 and are skipped, which also avoids division by
				// zero.
				if (mindis != 0)
				{
					PositionPoint[i1].x += 1 / mindis * ChangeDistances.get(minindex)[0];
					PositionPoint[i1].y += 1 / mindis * ChangeDistances.get(minindex)[1];
				}
			}
		}


		// Coordinates are multiplied back to full resolution; any sub-pixel loss from the earlier
		// division and the contour fit stays.
		if (pyrDownTimes == 1)
		{
			for (int i1 = 0; i1 < PositionPoint.length; i1++)
			{
				PositionPoint[i1].x = PositionPoint[i1].x*2;
				PositionPoint[i1].y = PositionPoint[i1].y*2;
			}
			return PositionPoint;
		}
		else if(pyrDownTimes == 2)
		{
			for (int i1 = 0; i1 < PositionPoint.length; i1++)
			{
				PositionPoint[i1].x = PositionPoint[i1].x * 4;
				PositionPoint[i1].y = PositionPoint[i1].y * 4;
			}
			return PositionPoint;
		}

		return PositionPoint;
	}


	/**
	 * Tries colour indices 1 to 3, so Yellow is not used here, and stops at the first colour whose
	 * blobs give a left end and a right end.
	 */
	public boolean process(Mat RgbImage)
	{
		// Resets per-call results; box lists still carry blobs from every colour tried earlier in
		// this same call.
		TestPaperHeight = 0;
		LeftColorBoxList.clear();
		RightColorBoxList.clear();
		for (int i = 1; i < 4; i++)
		{

			FindColorBlob(i, RgbImage);
			// Both flags must be true before positions are computed; one end alone does not
			// suffice.
			if (isLeftPointFind && isRightPointFind)
			{
				Point[] positions = new Point[13];//out-put:13个色板的坐标

				//左边的色块和右边色块的位置由上面的函数已经找到了，这里只需要传入；然后根据比例得到个色块在图片中的位置
				if (GetPositions(BeginPoint, EndPoint, positions))
				{

					// The pad size estimate averages the long side over every accepted box from
					// both sides.
					for (int j = 0; j < LeftColorBoxList.size(); j++)
					{
						TestPaperHeight += Math.max(LeftColorBoxList.get(j).size.width, LeftColorBoxList.get(j).size.height);
					}
					for (int j = 0; j < RightColorBoxList.size(); j++)
					{
						TestPaperHeight += Math.max(RightColorBoxList.get(j).size.width, RightColorBoxList.get(j).size.height);
					}

					TestPaperHeight = TestPaperHeight / (LeftColorBoxList.size() + RightColorBoxList.size());
					// Adjustposition also changes the Point objects inside positions, so
					// mPositions and positions hold the same refined points.
					mPositions=Adjustposition(RgbImage, positions, TestPaperHeight);
					IsLeftRightOK = IsLeftRightOK(RgbImage, TestPaperHeight);

					return true;
				}
				else
				{
					// Clearing the box lists keeps blobs from this colour out of the next colour's
					// pad height average.
					LeftColorBoxList.clear();
					RightColorBoxList.clear();
				}
			}
		}

		// Reached when no colour produced both ends; mPositions and IsLeftRightOK keep their
		// values from before.
		return false;

	}

}
