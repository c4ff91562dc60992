/*
 * Holds the measurements of one contour: perimeter, area, centroid and the two corners of its
 * bounding rectangle. Each value is a mutable field with getters and setters, and all values
 * default to zero. Point fields can either be replaced or have their coordinates overwritten in
 * place.
 */
package com.alravik.urinecheck;

import org.opencv.core.Point;

public  class  ContourGf { 
    
	// 外观周长
		public int getContourPerimeter() {
			return contourPerimeter;
		}

		public void setContourPerimeter(int contourPerimeter) {
			this.contourPerimeter = contourPerimeter;
		}

	    private int contourPerimeter = 0;
	
	    // 外观面积
		public int getContourArea() {
			return contourArea;
		}

		public void setContourArea(int contourArea) {
			this.contourArea = contourArea;
		}

	    private int contourArea = 0;
	    
	    //质心x,y
	    public Point getContourCenter() {
			return contourCenter;
		}
	
		public void setContourCenter(Point contourCenter) {
			this.contourCenter = contourCenter;
		}
	
		/**
		 * This overwrites the coordinates of the Point already held rather than replacing it. If
		 * that Point came from setContourCenter(Point) or the constructor, the caller's object
		 * changes too.
		 */
		public void setContourCenter(int x,int y) {
			this.contourCenter.x = x;
			this.contourCenter.y = y;
		}
	
		private Point  contourCenter = new Point(0,0);
		
	    //外接矩形
		public Point getLeftTop() {
			return leftTop;
		}
		
	
		public void setLeftTop(Point leftTop) {
			this.leftTop = leftTop;
		}

		/**
		 * Like the centroid setter, this mutates the held Point in place, so any shared reference
		 * sees the new corner.
		 */
		public void setLeftTop(int x, int y) {
			this.leftTop.x = x;
			this.leftTop.y = y;
		}


		private Point  leftTop = new Point(0, 0);


		public Point getRightBottom() {
			return rightBottom;
		}

		public void setRightBottom(Point rightBottom) {

			this.rightBottom = rightBottom;

		}



		public void setRightBottom(int x, int y) {

			this.rightBottom.x = x;

			this.rightBottom.y = y;

		}


		private Point  rightBottom = new Point(0, 0);
		
		
		public ContourGf() {		
		}
		
		/**
		 * The Points are stored by reference. If any of them is null, the matching int setter
		 * throws a NullPointerException.
		 */
		public ContourGf(int contourPerimeter, int contourArea, Point contourCenter, Point leftTop, Point rightBottom) {
			this.contourPerimeter = contourPerimeter;
			this.contourArea = contourArea;
			this.contourCenter = contourCenter;
			this.leftTop = leftTop;
			this.rightBottom = rightBottom;
		}

}
