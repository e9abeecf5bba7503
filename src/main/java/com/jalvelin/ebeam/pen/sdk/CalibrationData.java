/*
 * Maps pen coordinates to screen coordinates through a perspective transform built from four raw
 * pen corners and four matching screen corners. setCalibration copies in new corners, moves the
 * screen corners inward by offset and rebuilds the transform. mapPoint and mapPointRotated then
 * apply that transform before flipping or swapping axes by rotation. The transform field starts
 * unset, so mapping before the first setCalibration or refresh has nothing to apply. The
 * constructor only reads the stored flag into fromFile and fills both corner arrays with zero
 * points.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.content.Context;
import android.graphics.PointF;

class CalibrationData {
	Context context = null;
	final String prefsName = "PNFCalibData4Cal";
	boolean fromFile = false;
	boolean ready = false;
	boolean northAmericanLocale = false;
	PerspectiveTransform transform;

	public PointF[] rawPoints = null;
	int offset = 0;
	PointF[] screenPoints = null;

	CalibrationData(Context ctx) {
		context = ctx;
		// Read once here from the stored preferences flag; nothing shown updates it later.
		fromFile = isCalibrationStored();
		rawPoints = new PointF[4];
		screenPoints = new PointF[4];
		for (int i = 0; i < 4; i++) {
			rawPoints[i] = new PointF();
			screenPoints[i] = new PointF();
		}
	}

	PointF transformPoint(float x, float y, int rotation, boolean isRawMode) {
		return mapPoint(x, y, rotation, isRawMode);
	}

	PointF transformPointRotated(float x, float y, int rotation) {
		return mapPointRotated(x, y, rotation);
	}

	/**
	 * Raw mode returns the transformed point as is. Otherwise rotations 1 and 4 mirror y within
	 * the span screenPoints[2].y minus screenPoints[1].y, and every other rotation mirrors x
	 * within screenPoints[1].x minus screenPoints[0].x. For example, with corner x values 10 and
	 * 810, a transformed x of 100 becomes 800 - 100 = 700.
	 */
	PointF mapPoint(float xDotPen, float yDotPen, int rotation, boolean isRawMode) {
		PointF dotPenPoint = new PointF(xDotPen, yDotPen);
		PointF dotScreenPoint = new PointF(0, 0);
		PointF pointToShow = new PointF(0, 0); // point to put into drawing
		// function;
		transform.transform(dotPenPoint, dotScreenPoint);
		if (isRawMode) {
			pointToShow.x = dotScreenPoint.x;
			pointToShow.y = dotScreenPoint.y;
		} else {

			switch (rotation) {
				case 0: {
					pointToShow.x = (screenPoints[1].x - screenPoints[0].x) - dotScreenPoint.x;
					pointToShow.y = dotScreenPoint.y;
					break;
				}
				case 2: {
					pointToShow.x = (screenPoints[1].x - screenPoints[0].x) - dotScreenPoint.x;
					pointToShow.y = dotScreenPoint.y;
					break;
				}
				case 1: {
					pointToShow.x = dotScreenPoint.x;
					pointToShow.y = (screenPoints[2].y - screenPoints[1].y) - dotScreenPoint.y;
					break;
				}
				case 4: {
					pointToShow.x = dotScreenPoint.x;
					pointToShow.y = (screenPoints[2].y - screenPoints[1].y) - dotScreenPoint.y;
					break;
				}
				default: {
					pointToShow.x = (screenPoints[1].x - screenPoints[0].x) - dotScreenPoint.x;
					pointToShow.y = dotScreenPoint.y;
				}
			}
		}
		return pointToShow;
	}

	/**
	 * Rotation 0 and any unlisted value pass the point through, and 4 mirrors both axes. Rotations
	 * 2 and 3 swap the axes and mirror one of them, using the same width and height spans as
	 * mapPoint.
	 */
	PointF mapPointRotated(float xDotPen, float yDotPen, int rotation) {
		PointF dotPenPoint = new PointF(xDotPen, yDotPen);
		PointF dotScreenPoint = new PointF(0, 0);
		PointF pointToShow = new PointF(0, 0); // point to put into drawing
												// function;
		transform.transform(dotPenPoint, dotScreenPoint);

		switch (rotation) {
			case 0: {
				pointToShow.x = dotScreenPoint.x;
				pointToShow.y = dotScreenPoint.y;
				break;
			}
			case 4: {
				pointToShow.x = (screenPoints[1].x - screenPoints[0].x) - dotScreenPoint.x;
				pointToShow.y = (screenPoints[2].y - screenPoints[1].y) - dotScreenPoint.y;
				break;
			}
			case 2: {
				pointToShow.x = dotScreenPoint.y;
				pointToShow.y = (screenPoints[1].x - screenPoints[0].x) - dotScreenPoint.x;
				break;
			}
			case 3: {
				pointToShow.x = (screenPoints[2].y - screenPoints[1].y) - dotScreenPoint.y;
				pointToShow.y = dotScreenPoint.x;
				break;
			}
			default: {
				pointToShow.x = dotScreenPoint.x;
				pointToShow.y = dotScreenPoint.y;
			}
		}

		return pointToShow;
	}

	void refresh() {
		rebuildTransform();
	}

	void rebuildTransform() {

		// Corners are passed in the order 0, 1, 3, 2 for both the raw and the screen set, so the
		// two quads line up corner for corner.
		transform = PerspectiveTransform.fromQuads(
				rawPoints[0].x, rawPoints[0].y, rawPoints[1].x, rawPoints[1].y,
				rawPoints[3].x, rawPoints[3].y, rawPoints[2].x, rawPoints[2].y,
				screenPoints[0].x, screenPoints[0].y, screenPoints[1].x,
				screenPoints[1].y, screenPoints[3].x, screenPoints[3].y,
				screenPoints[2].x, screenPoints[2].y);
	}

	boolean isCalibrationStored() {
		// Reads the "isFile" flag from private preferences, which is false when it was never
		// written.
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
				.getBoolean("isFile", false);
	}

	/**
	 * Both arrays need at least four entries, and a null array leaves its stored corners
	 * unchanged. Each screen corner moves offset pixels inward: corner 0 by (+,+), 1 by (-,+), 2
	 * by (-,-) and 3 by (+,-). With offset 20, corner 1 at (800, 0) becomes (780, 20). The
	 * transform is rebuilt even when both arrays are null.
	 */
	public void setCalibration(PointF[] newScreenPoints, int newOffset, PointF[] newRawPoints) {
		offset = newOffset;
		int offsetX = 0;
		int offsetY = 0;
		for (int i = 0; i < rawPoints.length; i++) {

			if (newRawPoints != null) rawPoints[i].set(newRawPoints[i].x, newRawPoints[i].y);
			if (newScreenPoints != null) {

				switch (i) {
					case 0: {
						offsetX = offset;
						break;
					}
					case 3: {
						offsetX = offset;
						break;
					}
					case 1: {
						offsetX = -offset;
						break;
					}
					case 2: {
						offsetX = -offset;
						break;
					}
				}

				switch (i) {
					case 0: {
						offsetY = offset;
						break;
					}
					case 1: {
						offsetY = offset;
						break;
					}
					case 2: {
						offsetY = -offset;
						break;
					}
					case 3: {
						offsetY = -offset;
						break;
					}
				}

				screenPoints[i].set(newScreenPoints[i].x + offsetX, newScreenPoints[i].y + offsetY);
			}
		}
		refresh();
	}
}
