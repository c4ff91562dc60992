/*
 * Reads the colour pads of a urine test strip from a camera image and turns each pad's colour into
 * a grade index using the native routines declared below. Run(Mat, rects, Indexs) starts from
 * caller-supplied pad rectangles, refines their centres with Adjustposition, and returns a
 * credibility score; the message and error code are kept in fields. Run(Bitmap) finds the pads
 * with NewColorBlobDetector, checks orientation and lighting, and returns a JSON report. Both runs
 * use pad 12 as the white reference for WhiteBalance and the feature vectors, and both store
 * preview bitmaps and feature vectors that the getters read afterwards.
 */
package com.alravik.urinecheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class UrineCheck {
	static {
		try {
			System.loadLibrary("UrineCheck");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grades written only by Run(Mat, ...), one per classified pad, and exposed by GetIndexs.
	 * Run(Bitmap) uses its own local array, so it leaves this field unchanged.
	 */
	private int[] g_Indexs = new int[11];
	private static native int Add();
	private static native int Cal(double test_data[],int index);
	/**
	 * Receives a 22-value feature vector (the layout is built in the Run loops) and the pad
	 * number. It returns that pad's grade; callers treat -1 as a failed classification.
	 */
	private static native int NewCal(double test_data[],int index);
	/**
	 * Takes the mean blue, green and red of pads 0 to 11. Run(Mat, ...) uses the result to decide
	 * grade 7.
	 */
	private static native boolean IsWater(double vb[],double vg[],double vr[]);
	/**
	 * Called once per pixel by PreProcess with that pixel's channel values; it yields the scalar
	 * that PreProcess thresholds.
	 */
	private static native double CalT(double Data[],int index);
	private MsgLogger msgLogger;
	private Scalar g_HSV_Blue   =new Scalar(170,150,100);
	private Scalar g_HSV_Green  =new Scalar(104,167.5,113);
	private Scalar g_HSV_Red    =new Scalar(0,175,160);
	private Scalar g_HSV_Yellow =new Scalar(38.5,170,170);
	
	
	/**
	 * Copy of the captured image with a circle drawn around each sampled pad. In Run(Bitmap) it is
	 * turned back to portrait when the input was portrait.
	 */
	private Bitmap mShowBitmap;
	/**
	 * Copy of the captured image without annotations, taken before the circles are drawn.
	 */
	private Bitmap mBitmap;
	/**
	 * One 22-value feature vector per classified pad from the most recent Run. It is cleared at
	 * the start of each classification pass.
	 */
	private ArrayList<double[]> mPoints = new ArrayList<double[]>();
	private String g_Message = null;
	/**
	 * Status of the last Run(Mat, ...), -1 before any call: 0 OK, 1 pad centre outside image, 2 a
	 * grade of -1, 3 overexposed, 4 pad square not uniform, 5 both 3 and 4, 6 blank-pad square
	 * past the image edge, 7 exception.
	 */
	private int errorCode = -1;
	private Context context;
	/**
	 * Set to true when IsWater reports water during Run(Mat, ...). No code here sets it back to
	 * false.
	 */
	private boolean iswater = false;
	
	/**
	 * Builds a 24-row, two-channel float matrix of fixed (x, y) pairs. Each put writes both
	 * channels of one row.
	 */
	private static Mat GetStandardPoints()
	{
		Mat standarnpoint      			      = new Mat(24,1,CvType.CV_32FC2);
		standarnpoint.put(0,0,new double[]{515,  205});
		standarnpoint.put(1,0,new double[]{667,  345});
		standarnpoint.put(2,0,new double[]{725,  203});
		standarnpoint.put(3,0,new double[]{867,  349});
		standarnpoint.put(4,0,new double[]{923, 207 });
		standarnpoint.put(5,0,new double[]{1065, 351});
		standarnpoint.put(6,0,new double[]{1117, 213});
		standarnpoint.put(7,0,new double[]{1257, 355});
		standarnpoint.put(8,0,new double[]{1305, 213});
		standarnpoint.put(9,0,new double[]{1451, 355});
		standarnpoint.put(10,0,new double[]{1509, 219});
		standarnpoint.put(11,0,new double[]{1645, 355});
		standarnpoint.put(12,0,new double[]{1701, 217});
		standarnpoint.put(13,0,new double[]{1837, 357});
		standarnpoint.put(14,0,new double[]{1883, 221});
		standarnpoint.put(15,0,new double[]{2023, 363});
		standarnpoint.put(16,0,new double[]{2079, 223});
		standarnpoint.put(17,0,new double[]{2215, 363});
		standarnpoint.put(18,0,new double[]{2267, 225});
		standarnpoint.put(19,0,new double[]{2409, 363});
		standarnpoint.put(20,0,new double[]{2457, 229});
		standarnpoint.put(21,0,new double[]{2597, 369});
		standarnpoint.put(22,0,new double[]{379, 213});
		standarnpoint.put(23,0,new double[]{487, 333});
		return standarnpoint;
	}
	/**
	 * Maps every pixel through CalT into a 16-bit matrix and tracks the maximum. It then writes
	 * 255 where the value is at least P times that maximum and 0 elsewhere. Example: with Max 200
	 * and P 0.8, pixels whose value is 160 or more become 255.
	 */
	private static Mat PreProcess(Mat IMG,int index,double P)
	{
		Mat TMat = new Mat(IMG.width(), IMG.height(), CvType.CV_16UC1);
		Mat Result = new Mat(IMG.width(), IMG.height(), CvType.CV_8UC1);
		
		double[] data        = new double[3];
		double   Min         = Double.MAX_VALUE;
		double   Max         = Double.MIN_VALUE;
		// The outer loop runs over columns and the inner loop over rows, and get and put take
		// (row, column), hence the (h, w) order.
		for (int w = 0; w < IMG.width(); w++)
		{
			for (int h = 0; h < IMG.height(); h++)
			{
				IMG.get(h, w, data);
				double T = CalT(data,index);
				TMat.put(h, w, new double[] {T});
				if (Min > T) Min = T;
				if (Max < T) Max = T;
				
			}
		}
		double[] value = new double[3];
		for(int w = 0;w<TMat.width();w++)
		{
			for(int h = 0;h<TMat.height();h++)
			{
				TMat.get(h,w,value);
				if(value[0]>=P*Max)
					Result.put(h,w,new double[]{255});
				else
					Result.put(h,w,new double[]{0});
			}
		}
		return Result;
	}
	/**
	 * Samples a box around each point, 0.1·H wide and H/3 tall, centred horizontally and
	 * vertically on the point. It returns the absolute difference of the two boxes' mean Lab
	 * lightness. Example: with H = 300, each box is 30×100 and starts 15 px left of and 50 px
	 * above its point.
	 */
	private double CalDif(Point left,Point right,double TestPaperHeight,Mat Image)
    {

          Rect rectleft          = new  Rect();
          rectleft.x             = (int) (left.x - 0.05 *TestPaperHeight);
          rectleft.y             = (int) (left.y - TestPaperHeight/6);
          rectleft.width         = (int) (0.1*TestPaperHeight);
          rectleft.height        = (int) (TestPaperHeight/3);
          Rect rectright         = new  Rect();
          rectright.x            = (int) (right.x - 0.05*TestPaperHeight);
          rectright.y            = (int) (right.y - TestPaperHeight/6);
          rectright.width        = (int) (0.1*TestPaperHeight);
          rectright.height       = (int) (TestPaperHeight/3);
		  // submat throws if a box leaves the image. Run(Bitmap) catches that and returns null.
		  Mat RoiImg1 = Image.submat(rectleft);

		  Mat rectLab            = new Mat();
		  Imgproc.cvtColor(RoiImg1,
			    rectLab, Imgproc.COLOR_BGR2Lab);
		  Scalar scalar1         = Core.mean(rectLab);
          
          Mat RoiImg2 = Image.submat(rectright);

          Mat rectLab2            = new Mat();
  		  Imgproc.cvtColor(RoiImg2,
  			    rectLab2, Imgproc.COLOR_BGR2Lab);
  		  Scalar scalar2         = Core.mean(rectLab2);
  		  // val[0] is L, which 8-bit Lab stores scaled to 0–255, so Run(Bitmap)'s limit of 60 is
  		  // on that scale.
  		  return Math.abs(scalar1.val[0] - scalar2.val[0]);       
    }
 
	/**
	 * Needs at least 15 rectangles: rects[2] to rects[14] give the 13 pad centres, rect 14 (pad
	 * 12) is the white reference, and rects[0].width sets the pad scale. Indexs must hold at least
	 * 11 entries. It returns 100, 50, 25 or 0 and records g_Message and errorCode.
	 */
	public int Run(Mat Img, ArrayList<Rect> rects, int[] Indexs) {
		try {
			// Works on a clone so the caller's Mat is never changed. The input is expected in
			// RGBA, as the conversion on the next lines requires.
			Mat TestImg_RGBA = Img.clone();

			Mat TestImg_BGR = new Mat(TestImg_RGBA.width(),
					TestImg_RGBA.height(), CvType.CV_8UC3);
			Imgproc.cvtColor(TestImg_RGBA, TestImg_BGR, Imgproc.COLOR_RGBA2BGR);
			Point[] positions=new Point[13];
			for (int i = 0; i < 13; i++) {
				// The offset of 2 skips the first two rectangles, so positions[i] is the centre of
				// rects[i + 2].
				double x = rects.get(i + 2).x + 0.5 * rects.get(i + 2).width;
				double y = rects.get(i + 2).y + 0.5 * rects.get(i + 2).height;
				positions[i] = new Point(x, y);
				Log.d("Tag","positions"  + Integer.toString(i)+ positions[i].toString());
			}
			// Adjustposition moves the points in place and returns the same array, so positions
			// and newPosition refer to the same Point objects.
			Point[] newPosition       = Adjustposition(TestImg_RGBA, positions, rects.get(0).width);
			Log.d("Tag", "Adjustposition");
			Scalar[] avg_scalars  = new Scalar[13];
			Scalar[] Hsv_scalars  = new Scalar[13];
			Scalar[] Lab_scalars  = new Scalar[13];
			Scalar[] Luv_scalars  = new Scalar[13];
			// Side of the square sampled at each pad centre. Example: rects[0].width = 200 gives a
			// 50×50 square, and the circles drawn later have radius 50.
			double   Rectsize     = 0.25*rects.get(0).width;
			Log.d("Tag","Rectsize" + Double.toString(Rectsize));
			Rect whiterect        = new Rect((int)(newPosition[12].x - 0.5 * Rectsize),
										     (int)(newPosition[12].y - 0.5 * Rectsize),
											 (int)(Rectsize),
											 (int)(Rectsize));
			Log.d("Tag","whiterect" + whiterect.toString());
			// 防止空白块区域超出图像边界导致 submat 出错
			if ((whiterect.x + whiterect.width<TestImg_BGR.width())&&(whiterect.y + whiterect.height<TestImg_BGR.height()))
			{
			// Returns a new image scaled so that the blank pad's square averages to grey;
			// TestImg_BGR itself is not changed.
			Mat WhiteBalancedImage = WhiteBalance(TestImg_BGR, whiterect);
			Log.d("Tag", "WhiteBalance");
			// The preview is taken from the image before white balance, so the bitmaps show the
			// camera colours.
			Mat showImage = TestImg_BGR.clone();
			Imgproc.cvtColor(showImage, showImage, Imgproc.COLOR_BGR2RGB);
		    mBitmap = Bitmap.createBitmap(showImage.width(),
					showImage.height(), Bitmap.Config.ARGB_8888);
			// mBitmap is filled here, before the circles are drawn, which keeps it free of
			// annotations.
			Utils.matToBitmap(showImage, mBitmap);

			for (int i = 0; i < 13; i++) {
				Imgproc.circle(showImage,newPosition[i],(int) Rectsize, new Scalar(255,0,0), 3);
				Log.d("Tag", "DrawShowImage" + Integer.toString(i));
			}

			mShowBitmap = Bitmap.createBitmap(showImage.width(),
					showImage.height(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(showImage, mShowBitmap);

			int OutExposureCount = 0;
			int PositionOut      = 0;
			for (int i = 0; i < 13; i++) {
				// Only a centre outside the image ends the run with code 1. A centre just inside
				// whose square crosses the edge makes submat throw, and the run then ends in the
				// catch with code 7.
				if (newPosition[i].x<0||newPosition[i].y<0||newPosition[i].x>TestImg_RGBA.width()||newPosition[i].y>TestImg_RGBA.height())
					{
					 g_Message = "测试块" + Integer.toString(i+1)+ "位置溢出";
					 Log.d("Tag","测试块" + Integer.toString(i+1) + "位置溢出");
					 errorCode = 1;
					 return 0;
					}
				Rect rect   = new Rect((int) (newPosition[i].x - 0.5 * Rectsize),
						                                    (int) (newPosition[i].y - 0.5 * Rectsize),
														    (int) (Rectsize),
														    (int) (Rectsize));
				Log.d("Tag", "rect" + Integer.toString(i)+ rect.toString());
				Mat RoiImg = WhiteBalancedImage.submat(rect);
				avg_scalars[i] = Core.mean(RoiImg);
				MatOfDouble mean = new MatOfDouble();
				MatOfDouble dev = new MatOfDouble();
				// Only the standard deviation is used; dev.toArray()[0] is the spread of the blue
				// channel inside the square.
				Core.meanStdDev(RoiImg, mean, dev);
				Mat rectLab = new Mat();
				Imgproc.cvtColor(RoiImg, rectLab, Imgproc.COLOR_BGR2Lab);
				Lab_scalars[i] = Core.mean(rectLab);

				Mat rectLuv = new Mat();
				Imgproc.cvtColor(RoiImg, rectLuv, Imgproc.COLOR_BGR2Luv);
				Luv_scalars[i] = Core.mean(rectLuv);

				Mat rectHsv = new Mat();
				Imgproc.cvtColor(RoiImg, rectHsv, Imgproc.COLOR_BGR2HSV_FULL);
				Hsv_scalars[i] = Core.mean(rectHsv);

				// Lab L at or above 245 on the 0–255 scale counts the pad as washed out. Two or
				// more such pads mark the image as overexposed.
				if(Lab_scalars[i].val[0]>=245) OutExposureCount+=1;
				// A blue spread of 12.5 or more means the square is not one even colour. A single
				// such pad is enough to flag the positioning.
				if(dev.toArray()[0]>=12.5) PositionOut +=1;
				RoiImg.release();
				rectLab.release();
				rectLuv.release();
				rectHsv.release();
			}
			WhiteBalancedImage.release();
            int    Credible= 100;
			boolean isindexerror=false;
			mPoints.clear();
			// Only pads 0–10 are graded here. Pad 11's colour still feeds IsWater, and pad 12 is
			// the reference appended to every vector.
			for (int i = 0; i < 11; i++) {
				// Layout: 0–2 mean B, G, R; 3–5 mean H, S, V (full-range hue); 6–8 Lab; 9–10 Luv u
				// and v (L left out). Indices 11–21 repeat the same values for the blank pad 12.
				double[] point = new double[22];
				point[0] = avg_scalars[i].val[0];
				point[1] = avg_scalars[i].val[1];
				point[2] = avg_scalars[i].val[2];

				point[3] = Hsv_scalars[i].val[0];
				point[4] = Hsv_scalars[i].val[1];
				point[5] = Hsv_scalars[i].val[2];

				point[6] = Lab_scalars[i].val[0];
				point[7] = Lab_scalars[i].val[1];
				point[8] = Lab_scalars[i].val[2];

				point[9] = Luv_scalars[i].val[1];
				point[10] = Luv_scalars[i].val[2];
				
				point[11] = avg_scalars[12].val[0];
				point[12] = avg_scalars[12].val[1];
				point[13] = avg_scalars[12].val[2];

				point[14] = Hsv_scalars[12].val[0];
				point[15] = Hsv_scalars[12].val[1];
				point[16] = Hsv_scalars[12].val[2];

				point[17] = Lab_scalars[12].val[0];
				point[18] = Lab_scalars[12].val[1];
				point[19] = Lab_scalars[12].val[2];

				point[20] = Luv_scalars[12].val[1];
				point[21] = Luv_scalars[12].val[2];
				
				mPoints.add(point);
				g_Indexs[i] = NewCal(point,i);
				Log.d("Tag","g_Indexs" + Integer.toString(i)+":"+Integer.toString(g_Indexs[i]));
				if(g_Indexs[i] == -1)
				{
					isindexerror = true;
				}
			}
			double[] vb = new  double[12];
			double[] vg = new  double[12];
			double[] vr = new  double[12];
			for (int i = 0; i < 12; i++) {
				vb[i] = avg_scalars[i].val[0];
				vg[i] = avg_scalars[i].val[1];
				vr[i] = avg_scalars[i].val[2];
			}
			// Water forces grade 7 to 1. Otherwise a grade of 0–2 is raised to 3 and higher grades
			// are kept; for example, 2 becomes 3 and 5 stays 5.
			if(IsWater(vb,vg,vr))
			{
				g_Indexs[7] = 1;
				iswater     = true;
			}else
			{
				if(g_Indexs[7]<=2)
				{
					g_Indexs[7] = 3;
				}
			}
			// Copies all 11 grades into the caller's array even when the result is later marked as
			// not credible.
			for (int i = 0; i < g_Indexs.length; i++) {
				Indexs[i] = g_Indexs[i];
			}
			g_Message = "OK";
			errorCode = 0;
			// Later checks overwrite earlier ones, so the last condition that matches sets the
			// message and code. Example: three overexposed pads and one uneven square give 50,
			// then 25 with code 5. A grade of -1 anywhere then overrides everything with 0 and
			// code 2.
			if ((OutExposureCount >= 2)|| (PositionOut >= 1)) {
				Credible = 50;
                if (OutExposureCount >= 2) 
                {
                	Log.d("Tag", "图像过曝");
                	g_Message = "图像过曝";
                	errorCode = 3;
                }
                if (PositionOut >= 1) 
                {
                	Log.d("Tag", "定位掉沟里");
                	g_Message = "定位掉沟里";
                	errorCode = 4;
                }
			}
			if ((OutExposureCount >= 2) && (PositionOut >= 1)) {
                        Credible = 25;
                      	g_Message = "图像过曝且定位掉沟里";
                        Log.d("Tag", "图像过曝且定位掉沟里");  
                        errorCode = 5;
   			} 
			if(isindexerror)
			{
				Log.d("Tag", "index中有-1");
				g_Message = "index中有-1";
				errorCode = 2;
				Credible  = 0;
			}
			return Credible;
			}else
			{   g_Message  = "空白快位置溢出";
				errorCode   = 6;
				Log.d("Tag","空白快位置溢出");
				return 0;
			}
		} catch (Exception e) 
		{g_Message  = "未知错误退出";
		errorCode   = 7;
		Log.d("Tag","未知错误退出");
		return 0;
		}
	}

	public String GetMessage()
	{
		return g_Message;
	}
	public int getErrorCode() {
		return errorCode;
	}
	/**
	 * Always reports status "0", whatever the grades are. indexs must hold at least 11 entries.
	 * The items appear in a fixed order that reads array slots 0, 3, 9, 8, 6, 4, 2, 1, 10, 7, 5. A
	 * grade outside an item's cases, such as -1, still writes "index" but leaves out "result".
	 */
	public JSONObject GetJSONOResult(int[]indexs) throws JSONException
	{
	   JSONObject json = new JSONObject();
		json.put("status", "0");
		json.put("message", "OK");

		JSONArray jsondatas = new JSONArray();

		JSONObject data1 = new JSONObject();
		data1.put("id", "9");
		data1.put("name", "Vitamin C");
		data1.put("cname", "抗坏血酸(维生素c)");
		data1.put("index", indexs[0]);
		switch (indexs[0]) {
		case 0:
			data1.put("result", "-(0)");
			break;
		case 1:
			data1.put("result", "±(0.6)");
			break;
		case 2:
			data1.put("result", "+(1.4)");
			break;
		case 3:
			data1.put("result", "++(2.8)");
			break;
		case 4:
			data1.put("result", "+++(5.6)");
			break;
		default:
			break;
		}
		jsondatas.put(data1);

		JSONObject data2 = new JSONObject();
		data2.put("id", "3");
		data2.put("name", "Urobilinogen");
		data2.put("cname", "尿胆原");
		data2.put("index", indexs[3]);
		switch (indexs[3]) {
		case 0:
			data2.put("result", "正常");
			break;
		case 1:
			data2.put("result", "+(33)");
			break;
		case 2:
			data2.put("result", "++(66)");
			break;
		case 3:
			data2.put("result", "+++(≥131)");
			break;
		default:
			break;
		}
		jsondatas.put(data2);

		JSONObject data3 = new JSONObject();
		data3.put("id", "8");
		data3.put("name", "Bilirubin");
		data3.put("cname", "胆红素");
		data3.put("index", indexs[9]);
		switch (indexs[9]) {
		case 0:
			data3.put("result", "-(0)");
			break;
		case 1:
			data3.put("result", "+(8.6)");
			break;
		case 2:
			data3.put("result", "++(34)");
			break;
		case 3:
			data3.put("result", "+++(100)");
			break;
		default:
			break;
		}
		jsondatas.put(data3);

		JSONObject data4 = new JSONObject();
		data4.put("id", "10");
		data4.put("name", "Ketonebody");
		data4.put("cname", "酮体");
		data4.put("index", indexs[8]);
		switch (indexs[8]) {
		case 0:
			data4.put("result", "-(0)");
			break;
		case 1:
			data4.put("result", "±(0.5)");
			break;
		case 2:
			data4.put("result", "+(1.5)");
			break;
		case 3:
			data4.put("result", "++(4.0)");
			break;
		case 4:
			data4.put("result", "+++(≥8.0)");
			break;
		default:
			break;
		}
		jsondatas.put(data4);

		JSONObject data5 = new JSONObject();
		data5.put("id", "6");
		data5.put("name", "Occultblood");
		data5.put("cname", "潜血");
		data5.put("index", indexs[6]);
		switch (indexs[6]) {
		case 0:
			data5.put("result", "-(0)");
			break;
		case 1:
			data5.put("result", "+(25)");
			break;
		case 2:
			data5.put("result", "++(80)");
			break;
		case 3:
			data5.put("result", "+++(≥200)");
			break;
		case 4:
			data5.put("result", "+ 非溶血");
			break;
		case 5:
			data5.put("result", "++ 非溶血");
		default:
			break;
		}
		jsondatas.put(data5);

		JSONObject data6 = new JSONObject();
		data6.put("id", "4");
		data6.put("name", "Protein");
		data6.put("cname", "蛋白质");
		data6.put("index", indexs[4]);
		switch (indexs[4]) {
		case 0:
			data6.put("result", "-(0)");
			break;
		case 1:
			data6.put("result", "±(0.15)");
			break;
		case 2:
			data6.put("result", "+(0.3)");
			break;
		case 3:
			data6.put("result", "++(1.0)");
			break;
		case 4:
			data6.put("result", "+++(≥3.0)");
			break;
		default:
			break;
		}
		jsondatas.put(data6);

		JSONObject data7 = new JSONObject();
		data7.put("id", "2");
		data7.put("name", "Nitrite");
		data7.put("cname", "亚硝酸盐");
		data7.put("index", indexs[2]);
		switch (indexs[2]) {
		case 0:
			data7.put("result", "阴性");
			break;
		case 1:
			data7.put("result", "阳性(+)");
			break;
		default:
			break;
		}
		jsondatas.put(data7);

		JSONObject data8 = new JSONObject();
		data8.put("id", "1");
		data8.put("name", "Leukocyte");
		data8.put("cname", "白细胞");
		data8.put("index", indexs[1]);
		switch (indexs[1]) {
		case 0:
			data8.put("result", "-(0)");
			break;
		case 1:
			data8.put("result", "±(15)");
			break;
		case 2:
			data8.put("result", "+(70)");
			break;
		case 3:
			data8.put("result", "++(125)");
			break;
		case 4:
			data8.put("result", "+++(500)");
			break;
		default:
			break;
		}
		jsondatas.put(data8);

		JSONObject data9 = new JSONObject();
		data9.put("id", "11");
		data9.put("name", "Glucose");
		data9.put("cname", "葡萄糖");
		data9.put("index", indexs[10]);
		switch (indexs[10]) {
		case 0:
			data9.put("result", "-(0)");
			break;
		case 1:
			data9.put("result", "±(2.8)");
			break;
		case 2:
			data9.put("result", "+(5.6)");
			break;
		case 3:
			data9.put("result", "++(14)");
			break;
		case 4:
			data9.put("result", "+++(28)");
			break;
		case 5:
			data9.put("result", "++++(≥55)");
			break;
		default:
			break;
		}
		jsondatas.put(data9);

		JSONObject data10 = new JSONObject();
		data10.put("id", "7");
		data10.put("name", "Proportion");
		data10.put("cname", "比重");
		data10.put("index", indexs[7]);
		// Grades 0–6 step the value by 0.005 from 1.000; for example, grade 3 gives "1.015".
		switch (indexs[7]) {
		case 0:
			data10.put("result", "1.000");
			break;
		case 1:
			data10.put("result", "1.005");
			break;
		case 2:
			data10.put("result", "1.010");
			break;
		case 3:
			data10.put("result", "1.015");
			break;
		case 4:
			data10.put("result", "1.020");
			break;
		case 5:
			data10.put("result", "1.025");
			break;
		case 6:
			data10.put("result", "1.030");
			break;
		default:
			break;
		}
		jsondatas.put(data10);

		JSONObject data11 = new JSONObject();
		data11.put("id", "5");
		data11.put("name", "PH");
		data11.put("cname", "酸碱度");
		data11.put("index", indexs[5]);
		switch (indexs[5]) {
		case 0:
			data11.put("result", "5");
			break;
		case 1:
			data11.put("result", "6");
			break;
		case 2:
			data11.put("result", "7");
			break;
		case 3:
			data11.put("result", "8");
			break;
		case 4:
			data11.put("result", "9");
			break;
		default:
			break;
		}
		jsondatas.put(data11);
		json.put("data", jsondatas);
		return json;
	}
	/**
	 * Returns the field itself rather than a copy, so changes made by the caller show up in later
	 * reads.
	 */
	public int[]GetIndexs()
	{
		return g_Indexs;
	}
	/**
	 * Only stores the context. The MsgLogger created here receives the feature vectors of each
	 * Run(Bitmap) that reaches classification.
	 */
	public UrineCheck(Context context) {
		this.context = context;
		msgLogger = new MsgLogger();
	}

	public UrineCheck() {
		msgLogger = new MsgLogger();
	}

	/**
	 * Returns JSON whose "status" is 1 (pads not found or a centre outside the image), 6 (strip
	 * reversed), 3 (uneven lighting), 4 (overexposed), 5 (positioning), 2 (a grade of -1, data
	 * still included) or 0 (OK). It returns null on any exception, so callers must check for null.
	 */
	public JSONObject Run(Bitmap TestImg) {
		try{
			Mat TempImage = new Mat(TestImg.getWidth(), TestImg.getHeight(),CvType.CV_8UC4);
			Mat TestImg_RGBA;
			boolean isRotated = false;
			Utils.bitmapToMat(TestImg, TempImage);
			// A portrait image is turned to landscape so the detector always sees a horizontal
			// strip. isRotated is kept so the preview can be turned back.
			if (TempImage.height() > TempImage.width()) {
				TestImg_RGBA=RotateImage(TempImage, 270);
				isRotated = true;
			} else {
				TestImg_RGBA=TempImage.clone();
			}
			TempImage.release();

			Mat TestImg_BGR = new Mat(TestImg_RGBA.width(),
					TestImg_RGBA.height(), CvType.CV_8UC3);
			Imgproc.cvtColor(TestImg_RGBA, TestImg_BGR, Imgproc.COLOR_RGBA2BGR);

			NewColorBlobDetector mDetector= new NewColorBlobDetector();

			if (!mDetector.process(TestImg_RGBA))// 未能定位颜色块
			{
				JSONObject json = new JSONObject();
				json.put("status", "1");
				json.put("message", "未能识别彩色定位块");
				return json;
			}
			if (!mDetector.IsLeftRightOK)// 左右颠倒了
			{
				JSONObject json = new JSONObject();
				json.put("status", "6");
				json.put("message", "试纸条左右颠倒，请调转试纸重新拍照");
				return json;
			}
			//现在判断左右两边光线的强度不一
			double ChaZhi = 0;
			// Compares the lightness of three left/right pairs of detector points, so the detector
			// must provide at least three points on each side. Example: differences of 50, 70 and
			// 75 average to 65, which exceeds 60 and is rejected.
			for(int i = 0;i<3;i++)
			{
				double diff =CalDif(mDetector.LeftColorCenterPoint.get(i),mDetector.RightColorCenterPoint.get(i),mDetector.TestPaperHeight,TestImg_BGR);
				ChaZhi+=diff;
			}
			ChaZhi = ChaZhi/3.0;
			if(ChaZhi>60)
			{
				JSONObject json = new JSONObject();
				json.put("status", "3");
				json.put("message", "左右两边光照强度差别较大");
				return json;
			}
			// 色块大小 定位
			Scalar[] avg_scalars   = new Scalar[13];
			Scalar[] Hsv_scalars   = new Scalar[13];
			Scalar[] Lab_scalars   = new Scalar[13];
			Scalar[] Luv_scalars   = new Scalar[13];
			// The sampling square is a quarter of the strip height, for example 40 px for a strip
			// 160 px tall.
			double   Rectsize      = 0.25*mDetector.TestPaperHeight;
			// The detector's positions must hold at least 13 points, with index 12 being the blank
			// pad.
			Point[] PositionPoint  = mDetector.mPositions;
			Rect     whiterect     = new Rect((int) (PositionPoint[12].x - 0.5 * Rectsize),
							                    (int) (PositionPoint[12].y - 0.5 * Rectsize),
											    (int) (Rectsize),
											    (int) (Rectsize));
			if ((whiterect.x + whiterect.width<TestImg_BGR.width())&&(whiterect.y + whiterect.height<TestImg_BGR.height()))
			{
				Mat WhiteBalancedImage = WhiteBalance(TestImg_BGR, whiterect);
				Mat showImage          = TestImg_BGR.clone();
				Imgproc.cvtColor(showImage, showImage, Imgproc.COLOR_BGR2RGB);
				mBitmap                = Bitmap.createBitmap(showImage.width(),showImage.height(),Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(showImage, mBitmap);
				for (int i = 0; i < 13; i++)
				{
					Imgproc.circle(showImage,PositionPoint[i], (int) Rectsize, new Scalar(255, 0, 0), 3);
				}
				// Only the annotated preview is turned back; mBitmap was saved earlier and stays
				// landscape.
				if(isRotated)
				showImage = RotateImage(showImage, 90);
				mShowBitmap = Bitmap.createBitmap(showImage.width(),showImage.height(),Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(showImage, mShowBitmap);
				int OutExposureCount = 0;
				int PositionOut      = 0;
				for (int i = 0; i < 13; i++) 
				{
					if (PositionPoint[i].x<0||PositionPoint[i].y<0||PositionPoint[i].x>TestImg_RGBA.width()||PositionPoint[i].y>TestImg_RGBA.height())
					{
						JSONObject json = new JSONObject();
						json.put("status", "1");
						json.put("message", "未能识别彩色定位块");
						return json;
					}
					Rect rect   = new Rect((int) (PositionPoint[i].x - 0.5 * Rectsize),
							(int) (PositionPoint[i].y - 0.5 * Rectsize),
							(int) (Rectsize),
							(int) (Rectsize));

					Mat RoiImg = WhiteBalancedImage.submat(rect);
					avg_scalars[i] = Core.mean(RoiImg);
					MatOfDouble mean = new MatOfDouble();
					MatOfDouble dev = new MatOfDouble();
					Core.meanStdDev(RoiImg, mean, dev);
					Mat rectLab = new Mat();
					Imgproc.cvtColor(RoiImg, rectLab, Imgproc.COLOR_BGR2Lab);
					Lab_scalars[i] = Core.mean(rectLab);

					Mat rectLuv      = new Mat();
					Imgproc.cvtColor(RoiImg, rectLuv, Imgproc.COLOR_BGR2Luv);
					Luv_scalars[i]   = Core.mean(rectLuv);

					Mat rectHsv = new Mat();
					Imgproc.cvtColor(RoiImg, rectHsv, Imgproc.COLOR_BGR2HSV_FULL);
					Hsv_scalars[i] = Core.mean(rectHsv);

					if(Lab_scalars[i].val[0]>=245) OutExposureCount+=1;
					if(dev.toArray()[0]>=12.5) PositionOut +=1;
					RoiImg.release();
					rectLab.release();
					rectLuv.release();
					rectHsv.release();
				}
				WhiteBalancedImage.release();
				// Unlike Run(Mat, ...), overexposure and positioning here are hard failures: the
				// method returns before any pad is graded.
				if(OutExposureCount>= 2)//图像过曝
				{
					JSONObject json = new JSONObject();
					json.put("status", "4");
					json.put("message", "图像过曝，建议将试纸放到浅颜色的地方进行拍摄");
					return json;
				}
				if(PositionOut>=1)//定位掉沟里
				{
					JSONObject json = new JSONObject();
					json.put("status", "5");
					json.put("message", "定位出现偏差，1、检查定位块上是否有残留尿液，2、检查拍摄图像是否对焦不准");
					return json;
				}
				// This local array of 12 hides the field of the same name, so this run grades pads
				// 0–11 and leaves the field and GetIndexs unchanged.
				int[]g_Indexs = new int[12];
				boolean isindexerror = false;
				mPoints.clear();
				for (int i = 0; i < 12; i++) {
					double[] point = new double[22];
					point[0] = avg_scalars[i].val[0];
					point[1] = avg_scalars[i].val[1];
					point[2] = avg_scalars[i].val[2];

					point[3] = Hsv_scalars[i].val[0];
					point[4] = Hsv_scalars[i].val[1];
					point[5] = Hsv_scalars[i].val[2];

					point[6] = Lab_scalars[i].val[0];
					point[7] = Lab_scalars[i].val[1];
					point[8] = Lab_scalars[i].val[2];

					point[9] = Luv_scalars[i].val[1];
					point[10] = Luv_scalars[i].val[2];
					
					point[11] = avg_scalars[12].val[0];
					point[12] = avg_scalars[12].val[1];
					point[13] = avg_scalars[12].val[2];

					point[14] = Hsv_scalars[12].val[0];
					point[15] = Hsv_scalars[12].val[1];
					point[16] = Hsv_scalars[12].val[2];

					point[17] = Lab_scalars[12].val[0];
					point[18] = Lab_scalars[12].val[1];
					point[19] = Lab_scalars[12].val[2];

					point[20] = Luv_scalars[12].val[1];
					point[21] = Luv_scalars[12].val[2];

					mPoints.add(point);
					g_Indexs[i] = NewCal(point,i);
					if(g_Indexs[i] == -1)
					{
						isindexerror = true;
					}
				}
				// Only pads that reached this point are logged; runs rejected earlier save
				// nothing.
				msgLogger.saveData(mPoints);
				double[] vb = new double[12];
				double[] vg = new double[12];
				double[] vr = new double[12];
				for (int i = 0; i < 12; i++) {
					vb[i] = avg_scalars[i].val[0];
					vg[i] = avg_scalars[i].val[1];
					vr[i] = avg_scalars[i].val[2];
				}

				// Counts how many of pads 0–10 have a grade above 0. Example: seven positive pads
				// make ycount 7, which forces slot 0 to 2 and reports "+(1.4)".
				int ycount = 0;
				for (int i = 0; i < 11; i++) {
					if(g_Indexs[i]>0)
					{
						ycount+=1;
					}
				}
				// 阳性项过多时将第0项置为2
				if(ycount>=7) 
				{
					g_Indexs[0] = 2;
				}
				JSONObject json = new JSONObject();
				// Status 2 still goes on to build and return the full data array.
				if(isindexerror)
				{
					json.put("status", "2");
					json.put("message", "结果中有index=-1的情况，图像对比度差，相机过曝导致图像泛白等原因造成");
				}else
				{
					json.put("status", "0");
					json.put("message", "OK");
				}
					// Uses the same slot order and wording as GetJSONOResult. Slot 11 is graded
					// but not reported.
					JSONArray jsondatas = new JSONArray();
			
					JSONObject data1 = new JSONObject();
					data1.put("id", "9");
					data1.put("name", "Vitamin C");
					data1.put("cname", "抗坏血酸(维生素c)");
					data1.put("index", g_Indexs[0]);
					switch (g_Indexs[0]) {
					case 0:
						data1.put("result", "-(0)");
						break;
					case 1:
						data1.put("result", "±(0.6)");
						break;
					case 2:
						data1.put("result", "+(1.4)");
						break;
					case 3:
						data1.put("result", "++(2.8)");
						break;
					case 4:
						data1.put("result", "+++(5.6)");
						break;
					default:
						break;
					}
					jsondatas.put(data1);

					JSONObject data2 = new JSONObject();
					data2.put("id", "3");
					data2.put("name", "Urobilinogen");
					data2.put("cname", "尿胆原");
					data2.put("index", g_Indexs[3]);
					switch (g_Indexs[3]) {
					case 0:
						data2.put("result", "正常");
						break;
					case 1:
						data2.put("result", "+(33)");
						break;
					case 2:
						data2.put("result", "++(66)");
						break;
					case 3:
						data2.put("result", "+++(≥131)");
						break;
					default:
						break;
					}
					jsondatas.put(data2);
			
					JSONObject data3 = new JSONObject();
					data3.put("id", "8");
					data3.put("name", "Bilirubin");
					data3.put("cname", "胆红素");
					data3.put("index", g_Indexs[9]);
					switch (g_Indexs[9]) {
					case 0:
						data3.put("result", "-(0)");
						break;
					case 1:
						data3.put("result", "+(8.6)");
						break;
					case 2:
						data3.put("result", "++(34)");
						break;
					case 3:
						data3.put("result", "+++(100)");
						break;
					default:
						break;
					}
					jsondatas.put(data3);
			
					JSONObject data4 = new JSONObject();
					data4.put("id", "10");
					data4.put("name", "Ketonebody");
					data4.put("cname", "酮体");
					data4.put("index", g_Indexs[8]);
					switch (g_Indexs[8]) {
					case 0:
						data4.put("result", "-(0)");
						break;
					case 1:
						data4.put("result", "±(0.5)");
						break;
					case 2:
						data4.put("result", "+(1.5)");
						break;
					case 3:
						data4.put("result", "++(4.0)");
						break;
					case 4:
						data4.put("result", "+++(≥8.0)");
						break;
					default:
						break;
					}
					jsondatas.put(data4);
			
					JSONObject data5 = new JSONObject();
					data5.put("id", "6");
					data5.put("name", "Occultblood");
					data5.put("cname", "潜血");
					data5.put("index", g_Indexs[6]);
					switch (g_Indexs[6]) {
					case 0:
						data5.put("result", "-(0)");
						break;
					case 1:
						data5.put("result", "+(25)");
						break;
					case 2:
						data5.put("result", "++(80)");
						break;
					case 3:
						data5.put("result", "+++(≥200)");
						break;
					case 4:
						data5.put("result", "+ 非溶血");
						break;
					case 5:
						data5.put("result", "++ 非溶血");
					default:
						break;
					}
					jsondatas.put(data5);
			
					JSONObject data6 = new JSONObject();
					data6.put("id", "4");
					data6.put("name", "Protein");
					data6.put("cname", "蛋白质");
					data6.put("index", g_Indexs[4]);
					switch (g_Indexs[4]) {
					case 0:
						data6.put("result", "-(0)");
						break;
					case 1:
						data6.put("result", "±(0.15)");
						break;
					case 2:
						data6.put("result", "+(0.3)");
						break;
					case 3:
						data6.put("result", "++(1.0)");
						break;
					case 4:
						data6.put("result", "+++(≥3.0)");
						break;
					default:
						break;
					}
					jsondatas.put(data6);
			
					JSONObject data7 = new JSONObject();
					data7.put("id", "2");
					data7.put("name", "Nitrite");
					data7.put("cname", "亚硝酸盐");
					data7.put("index", g_Indexs[2]);
					switch (g_Indexs[2]) {
					case 0:
						data7.put("result", "阴性");
						break;
					case 1:
						data7.put("result", "阳性(+)");
						break;
					default:
						break;
					}
					jsondatas.put(data7);
			
					JSONObject data8 = new JSONObject();
					data8.put("id", "1");
					data8.put("name", "Leukocyte");
					data8.put("cname", "白细胞");
					data8.put("index", g_Indexs[1]);
					switch (g_Indexs[1]) {
					case 0:
						data8.put("result", "-(0)");
						break;
					case 1:
						data8.put("result", "±(15)");
						break;
					case 2:
						data8.put("result", "+(70)");
						break;
					case 3:
						data8.put("result", "++(125)");
						break;
					case 4:
						data8.put("result", "+++(500)");
						break;
					default:
						break;
					}
					jsondatas.put(data8);
			
					JSONObject data9 = new JSONObject();
					data9.put("id", "11");
					data9.put("name", "Glucose");
					data9.put("cname", "葡萄糖");
					data9.put("index", g_Indexs[10]);
					switch (g_Indexs[10]) {
					case 0:
						data9.put("result", "-(0)");
						break;
					case 1:
						data9.put("result", "±(2.8)");
						break;
					case 2:
						data9.put("result", "+(5.6)");
						break;
					case 3:
						data9.put("result", "++(14)");
						break;
					case 4:
						data9.put("result", "+++(28)");
						break;
					case 5:
						data9.put("result", "++++(≥55)");
						break;
					default:
						break;
					}
					jsondatas.put(data9);
			
					JSONObject data10 = new JSONObject();
					data10.put("id", "7");
					data10.put("name", "Proportion");
					data10.put("cname", "比重");
					data10.put("index", g_Indexs[7]);
					switch (g_Indexs[7]) {
					case 0:
						data10.put("result", "1.000");
						break;
					case 1:
						data10.put("result", "1.005");
						break;
					case 2:
						data10.put("result", "1.010");
						break;
					case 3:
						data10.put("result", "1.015");
						break;
					case 4:
						data10.put("result", "1.020");
						break;
					case 5:
						data10.put("result", "1.025");
						break;
					case 6:
						data10.put("result", "1.030");
						break;
					default:
						break;
					}
					jsondatas.put(data10);
			
					JSONObject data11 = new JSONObject();
					data11.put("id", "5");
					data11.put("name", "PH");
					data11.put("cname", "酸碱度");
					data11.put("index", g_Indexs[5]);
					switch (g_Indexs[5]) {
					case 0:
						data11.put("result", "5");
						break;
					case 1:
						data11.put("result", "6");
						break;
					case 2:
						data11.put("result", "7");
						break;
					case 3:
						data11.put("result", "8");
						break;
					case 4:
						data11.put("result", "9");
						break;
					default:
						break;
					}
					jsondatas.put(data11);
					json.put("data", jsondatas);
				return json;
			}
			else
			{
				JSONObject json = new JSONObject();
				json.put("status", "1");
				json.put("message", "未能识别彩色定位块");
				return json;
			}
		}catch(Exception e)
		{
			// Discards the exception, so a JSON-building error and a failed image operation look
			// the same to the caller.
			return null;
		}
	}

	/**
	 * Returns null until a Run gets past the blank-pad bounds check, and after that the bitmap
	 * from the latest run that did.
	 */
	public Bitmap getPositionImage() {
		return mShowBitmap;
	}

	public Bitmap getImage() {
		return mBitmap;
	}

	private List<double[]> getPoints() {
		return mPoints;
	}

	/**
	 * Scales each channel so that the mean of the reference square becomes the grey average of its
	 * three channel means. Example: means B=100, G=150, R=200 average to 150, giving scales 1.5,
	 * 1.0 and 0.75. convertScaleAbs saturates the result to 0–255.
	 */
	private Mat WhiteBalance(Mat InputImg,Rect rect)
	{
		Mat copyImage = InputImg.clone();
		Mat RoiImg = copyImage.submat(rect);
		Scalar average = Core.mean(RoiImg);
		double[] scales = new double[3];
		scales[0] = (average.val[0] + average.val[1] + average.val[2]) / 3
					/ average.val[0];
		scales[1] = (average.val[0] + average.val[1] + average.val[2]) / 3
					/ average.val[1];
		scales[2] = (average.val[0] + average.val[1] + average.val[2]) / 3
					/ average.val[2];
		List<Mat> channels = new ArrayList<Mat>();
		// Works on the clone's split channels and merges them back, so the input image stays
		// untouched.
		Core.split(copyImage, channels);
		Core.convertScaleAbs(channels.get(0), channels.get(0)
				, scales[0], 0);
		Core.convertScaleAbs(channels.get(1), channels.get(1)
				, scales[1], 0);
		Core.convertScaleAbs(channels.get(2), channels.get(2)
				, scales[2], 0);
		Core.merge(channels, copyImage);
		return copyImage;
	}
	/**
	 * Places pad centres along the line from rect_z's centre to rect_y's centre, with positions
	 * measured in units of a length l = 92. P is the ratio of the two rectangles' long sides.
	 * index picks the starting offset X0; an unlisted index leaves X0 at 0, so the first pad lands
	 * on rect_z's centre.
	 */
	private static List<Point> GetPositions(RotatedRect rect_z,RotatedRect rect_y,int index,boolean isleftrightok)
	{   
		double X0 = 0;
		double X11= 0;
		double l  = 92;
		double P  = (Math.max(rect_z.size.width,rect_z.size.height)/Math.max(rect_y.size.width,rect_y.size.height));
		List<Point> points      = new ArrayList<Point>();
		if(isleftrightok)
		{
			switch(index)
			{
			case 0: X0 = 8.25;
	    		    X11= l-6.75;
    		        break;
    	    case 1: X0 = 6.75;
    	    		X11= l-8.25;
    	    		break;
    	    case 2: X0 = 5.25;
    	    		X11= l-9.75;
    	    		break;
    	    case 3: X0 = 10;
    	    		X11= 4;
                    break;
    		}
			for(int i = 0;i<12;i++)
	    	{
	    		// PP runs from P at X0 = 0 to 1 at X0 = l and stretches only x. Example: P = 1.1
	    		// and X0 = 8.25 give PP ≈ 1.091.
	    		double PP =  P+(1-P)*X0/l;
	    		Point pointi = new Point();
	    		pointi.x = rect_z.center.x+(rect_y.center.x-rect_z.center.x)*X0*PP/l;
	    		pointi.y = rect_z.center.y+(rect_y.center.y-rect_z.center.y)*X0/l;
	    		points.add(pointi);
	    		// Pads are 7 units apart. Example: index 0 places twelve pads at 8.25, 15.25, …,
	    		// 85.25 out of 92.
	    		X0 = X0+7;
	    	}
		}else
		{
			switch(index)
			{
			// In the reversed branch the offset counts down by 7 for 11 pads, and the twelfth pad
			// sits at X11. Example: index 0 goes from 76 down to 6, then places the last pad at
			// 69.
			case 0: X0 = l-16;
	    		    X11= l-10-13;
    		        break;
    	    case 1: X0 = l-14;
    	    		X11= l-8-13;
    	    		break;
    	    case 2: X0 = l-12;
    	    		X11= l-6-13;
    	    		break;
    	    case 3: X0 = l-10;
    	    		X11= l-4;
                    break;
    		}
			for(int i = 0;i<11;i++)
	    	{
	    		Point pointi = new Point();
	    		pointi.x = rect_z.center.x+(rect_y.center.x-rect_z.center.x)*X0/l;
	    		pointi.y = rect_z.center.y+(rect_y.center.y-rect_z.center.y)*X0/l;
	    		points.add(pointi);
	    		X0 = X0-7;
	    	}
			Point point11 = new Point();
			point11.x = rect_z.center.x+(rect_y.center.x-rect_z.center.x)*X11/l;
			point11.y = rect_z.center.y+(rect_y.center.y-rect_z.center.y)*X11/l;
	    	points.add(point11);
		}
		return points;
		
	}
	/**
	 * Places 11 pads 7 units apart from X0, plus a twelfth at X11, along the line between the two
	 * centres. The total length L depends on index_z − index_y. Example: index_z 0 and index_y 1
	 * give L = 85, so the first pad lies 6.25/85 ≈ 7.4% of the way. Differences outside −3…2 keep
	 * L at 85.
	 */
	private static List<Point> GetPositions_New(RotatedRect rect_z,RotatedRect rect_y,int index_z,int index_y)
	{   
		double X0 = 0;
		double X11= 0;
		double L  = 85;
		List<Point> points      = new ArrayList<Point>();
		switch(index_z)
		{
		case 0: X0 = 6.25;
    		    X11= 85-4.75;
		        break;
	    case 1: X0 = 4.75;
	    		X11= 85-6.25;
	    		break;
	    case 2: X0 = 3.25;
	    		X11= 85-7.75;
	    		break;
		}
		switch(index_z - index_y)
		{
		case 1: L = 82;break;
		case 2: L = 80.5;break;
		case 0: L = 83.5;break;
		case -1: L = 85;
				break;
		case -2: L  = 86.5;
				break;
		case -3: L  = 88;
		 		break;
		}
		for(int i = 0;i<11;i++)
    	{
    		Point pointi = new Point();
    		pointi.x = rect_z.center.x+(rect_y.center.x-rect_z.center.x)*X0/L;
    		pointi.y = rect_z.center.y+(rect_y.center.y-rect_z.center.y)*X0/L;
    		points.add(pointi);
    		X0 = X0+7;
    	}
		Point point11 = new Point();
		point11.x = rect_z.center.x+(rect_y.center.x-rect_z.center.x)*X11/L;
		point11.y = rect_z.center.y+(rect_y.center.y-rect_z.center.y)*X11/L;
    	points.add(point11);
		return points;
		
	}
	/**
	 * Computes the mean HSV of the rectangle by dividing the per-channel sums by its pixel count.
	 * Example: a 10×10 rectangle divides each sum by 100.
	 */
	private Scalar GetHSVScalar(Mat TestImg_BGRA,Rect rect)
	{
		Mat rectMat = TestImg_BGRA.submat(rect);
	
		Mat rectHsv = new Mat();
		Imgproc.cvtColor(rectMat, rectHsv, Imgproc.COLOR_RGB2HSV_FULL);
		
		Scalar rectHSvscalar = Core.sumElems(rectHsv);
		int pointCount = rect.width * rect.height;
		for(int i = 0 ; i < rectHSvscalar.val.length; i++) {
			rectHSvscalar.val[i] /= pointCount;
		}
		
		return rectHSvscalar;
		
	}
	/**
	 * Converts a single 8-bit HSV pixel with full-range hue back to colour. Asking for four output
	 * channels makes the returned Scalar carry an alpha value as well.
	 */
	private Scalar convertScalarHsv2Rgba(Scalar hsvColor) {
		Mat pointMatRgba = new Mat();
		Mat pointMatHsv = new Mat(1, 1, CvType.CV_8UC3, hsvColor);
		Imgproc.cvtColor(pointMatHsv, pointMatRgba, Imgproc.COLOR_HSV2RGB_FULL, 4);
		
		return new Scalar(pointMatRgba.get(0, 0));
	}
	/**
	 * 270 is a transpose followed by a flip about the x-axis (counter-clockwise quarter turn), and
	 * 90 is a transpose followed by a horizontal flip (clockwise quarter turn), so the two undo
	 * each other. 0 returns src itself, not a copy. Any other angle returns an empty Mat.
	 */
	private static Mat RotateImage(Mat src,int angle)
	{
		Mat dst = new Mat();
		if (angle == 270) {
			Core.flip(src.t(), dst, 0);
			} else if (angle == 180) {
			Core.flip(src, dst, -1);
			} else if (angle == 90) {
			  Core.flip(src.t(), dst, 1);
			} else if (angle == 0) {
			  dst = src;
			}
		return dst;
	}
	/**
	 * Reads properties from a file in the app's private storage. Any failure prints the stack
	 * trace and returns null; the stream is closed either way.
	 */
	private static Properties loadConfig(Context context, String file) {
		Properties properties = new Properties();
		try (FileInputStream s = context.openFileInput(file)) {
			properties.load(s);

			return properties;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Overwrites the private file with the properties and returns false instead of throwing on
	 * failure.
	 */
	private static boolean saveConfig(Context context, String file,

	Properties properties) {
		try (FileOutputStream s = context.openFileOutput(file,
					Context.MODE_PRIVATE)) {
			properties.store(s, "");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Snaps pads 0, 4 and 7 onto nearby square blobs, then shifts every other point by a share of
	 * the nearest snapped pad's offset. The points in the passed array are changed in place, and
	 * the same array is returned. rectsize is the expected pad side and is compared as passed,
	 * while the search runs on the reduced image.
	 */
	private static Point[] Adjustposition(Mat image,Point[] PositionPoint,double rectsize)
	{
	    int pyrDownTimes = 0;
	    // Each pyrDown halves both sides. Example: a 2500 px wide image is reduced twice to about
	    // 625 px, and every point is divided by 4 to match.
	    if (image.width()>1000) pyrDownTimes =1;
	    if (image.width()>2000) pyrDownTimes =2;
	    if (image.width()>4000) pyrDownTimes =3;
        Mat TempImage = image.clone();
        for(int i = 0;i<pyrDownTimes;i++)
        {
      	  Imgproc.pyrDown(TempImage,TempImage);
        }
        if(pyrDownTimes == 1)
        {
      	  for(int i = 0;i<PositionPoint.length;i++)
      	  {
      		  PositionPoint[i].x = PositionPoint[i].x/2;
      		  PositionPoint[i].y = PositionPoint[i].y/2;
      	  }
      	  
        }else if(pyrDownTimes == 2)
        {
      	  for(int i = 0;i<PositionPoint.length;i++)
      	  {
      		  PositionPoint[i].x = PositionPoint[i].x/4;
      		  PositionPoint[i].y = PositionPoint[i].y/4;
      	  }
      	  
        }else if(pyrDownTimes == 3)
        {
      	  for(int i = 0;i<PositionPoint.length;i++)
      	  {
      		  PositionPoint[i].x = PositionPoint[i].x/8;
      		  PositionPoint[i].y = PositionPoint[i].y/8;
      	  }
        }
      // The median filter smooths sensor noise so that the colour range mask below forms solid
      // regions.
      Imgproc.medianBlur(TempImage,TempImage,5);
      Mat mHierarchy =new Mat();
      List<Integer> ChangeIndexs           = new ArrayList<Integer>();
      List<double[]> ChangeDistances       = new ArrayList<double[]>();
	    double maxAp         = 1.0/13;
	    double minAp         = maxAp/20;
	      // Only indices 0, 4 and 7 are used as anchors; the bound of length − 1 keeps the last
	      // point out of the loop.
	      for(int i = 0;i<PositionPoint.length-1;i++)
	      {
	    	  if((i!=0)&&(i!=4)&&(i!=7)) continue;
	    	  Mat floodimage = TempImage.clone();
	    	  // get takes (row, column), so y comes first; pixel holds one value per channel of
	    	  // the reduced RGBA image.
	    	  double[] pixel = floodimage.get((int)PositionPoint[i].y,(int)PositionPoint[i].x);
	    	  // The mask takes pixels within ±10 of the centre pixel in each colour channel; alpha
	    	  // may be anything.
	    	  Scalar mLowerBound = new Scalar(pixel[0]-10,pixel[1]-10,pixel[2]-10,0);
	    	  Scalar mUpperBound = new Scalar(pixel[0]+10,pixel[1]+10,pixel[2]+10,255);
	    	  Mat   mMask = new Mat();
	    	  Core.inRange(floodimage, mLowerBound, mUpperBound, mMask);
	    	  Size kernelSize = new Size(3,3);
	    	  Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, kernelSize);
	    	  // Five erosions followed by ten dilations and five more erosions first remove small
	    	  // specks and then close small holes, leaving the mask's large shapes about their
	    	  // original size.
	    	  for(int t = 0;t<5;t++)
	    	  {
	    	    Imgproc.erode(mMask, mMask, kernel);
	    	  }
	    	  for(int t = 0;t<10;t++)
	    	  {
	    	    Imgproc.dilate(mMask, mMask, kernel);
	    	  }
	    	  for(int t = 0;t<5;t++)
	    	  {
	    	    Imgproc.erode(mMask, mMask, kernel);
	    	  }
	    	  List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
	    	  Imgproc.findContours(mMask, contours, mHierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
	    	  Iterator<MatOfPoint> each = contours.iterator();
	    	  // A candidate must beat this value, so the blob with the lowest aspect ratio that
	    	  // passes every test wins.
	    	  double bestHcw = 10000.0;
	    	  Point bestPosition = new Point();
	    	  boolean isGetGoodPosition = false;
	    	  // Accepted blobs have an aspect ratio between 0.85 and 1.5, that is, roughly square.
	    	  double  MaxHcW            = 1.5;
	    	  double  MinHcW            = 0.85;
	    	  while (each.hasNext()) {
	    			MatOfPoint contour = each.next();
	                MatOfPoint2f  contourf = new MatOfPoint2f(contour.toArray());
	    			RotatedRect rrect      = Imgproc.minAreaRect(contourf);
	    			double area            = Imgproc.contourArea(contour);
	    			// Blob area as a fraction of the reduced image, kept between 1/260 and 1/13.
	    			// Example: a 1000×750 reduced image accepts areas of about 2,885 to 57,692
	    			// pixels.
	    			double Ap              = (area/(TempImage.width()*TempImage.height()));
	                double HcW             = 0;
	                boolean measureDist    = false;
	    			// The angle test picks which side of the rotated box runs horizontally. The
	    			// point must lie within half that side horizontally and within a quarter of
	    			// the other side vertically of the blob's centre.
	    			if (Math.abs(rrect.angle)<45) {
	    				HcW = rrect.size.height / rrect.size.width;
	    				if((Math.abs(PositionPoint[i].x-rrect.center.x)<0.5*rrect.size.width)&&(Math.abs(PositionPoint[i].y-rrect.center.y)<0.25*rrect.size.height)) 
	    					measureDist = true;
	    			} else {
	    				HcW = rrect.size.width / rrect.size.height;
	    				if((Math.abs(PositionPoint[i].x-rrect.center.x)<0.5*rrect.size.height)&&(Math.abs(PositionPoint[i].y-rrect.center.y)<0.25*rrect.size.width)) 
	    					measureDist = true;
	    			}
	    			boolean issizeok = false;
	    			if((rrect.size.width<=1.5*rectsize)&&(rrect.size.width>=0.5*rectsize)&&(rrect.size.height<=1.5*rectsize)&&(rrect.size.height>=0.5*rectsize))
	    			{
	    				issizeok = true;
	    			}
	    			if((issizeok==true)&&(HcW < MaxHcW)&&(HcW > MinHcW) && (Ap<maxAp)&&(Ap>minAp)&&(measureDist)&&(HcW<bestHcw))
	    			{  
	    				bestHcw = HcW;
	    				bestPosition = rrect.center;
	    				isGetGoodPosition = true;
	    			}
	    		}
	    	  if(isGetGoodPosition)
		    	{
		    		double[] changedistance = new double[2];
		    		changedistance[0]       = bestPosition.x - PositionPoint[i].x;
		    		changedistance[1]       = bestPosition.y - PositionPoint[i].y;
		    		// The anchor takes the blob centre itself, and its shift is recorded for the
		    		// spread below.
		    		PositionPoint[i]        = bestPosition;	    		
		    		ChangeIndexs.add(i);
		    		ChangeDistances.add(changedistance);
		    	}
	      }
	      // 未被校正的点按与最近校正点的距离反比平移
	      if(ChangeIndexs.size()>=1)
	      {
	    	  // Each point uses the anchor nearest in index order and takes 1/distance of that
	    	  // anchor's shift; ties keep the earlier anchor. Example: point 5 takes all of anchor
	    	  // 4's shift, point 2 takes half of anchor 0's shift, and point 12 takes a fifth of
	    	  // anchor 7's shift.
	    	  for(int i = 0;i<PositionPoint.length;i++)
	    	  {
	    		  double mindis = Double.MAX_VALUE;
	    		  int    minindex = 0;
	    		  for(int j = 0;j<ChangeIndexs.size();j++)
	    		  {
	    			 double dis = Math.abs(i - ChangeIndexs.get(j));
	    			 if(dis<mindis)
	    			 {
	    				 mindis   = dis;
	    				 minindex = j;
	    			 }
	    		  }
	    		  // A distance of zero is an anchor that has already moved, so it is skipped.
	    		  if(mindis!=0)
	    		  {
	    			  PositionPoint[i].x += (1/mindis)*ChangeDistances.get(minindex)[0];
	    			  PositionPoint[i].y += (1/mindis)*ChangeDistances.get(minindex)[1];
	    		  }
	    	  }  
	      }
	      // Multiplies by the same power of two used on the way down, returning the points to
	      // full-image coordinates.
	      if(pyrDownTimes == 1)
	      {
	    	  for(int i = 0;i<PositionPoint.length;i++)
	    	  {
	    		  PositionPoint[i].x = PositionPoint[i].x*2;
	    		  PositionPoint[i].y = PositionPoint[i].y*2;
	    	  }
	    	  return PositionPoint;
	      }else if(pyrDownTimes == 2)
	      {
	    	  for(int i = 0;i<PositionPoint.length;i++)
	    	  {
	    		  PositionPoint[i].x = PositionPoint[i].x*4;
	    		  PositionPoint[i].y = PositionPoint[i].y*4;
	    	  }
	    	  return PositionPoint;
	      }else if(pyrDownTimes == 3)
	      {
	    	  for(int i = 0;i<PositionPoint.length;i++)
	    	  {
	    		  PositionPoint[i].x = PositionPoint[i].x*8;
	    		  PositionPoint[i].y = PositionPoint[i].y*8;
	    	  }
	    	  return PositionPoint;
	      }else
	      {
	    	  return PositionPoint; 
	      }
	}
}
