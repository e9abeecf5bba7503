/*
 * Checks that CalibrationData.setCalibration moves the screen quad inward by the offset, and that
 * transformPoint then maps a raw corner onto the moved corner.
 */
package com.jalvelin.ebeam.pen.sdk;

import static com.jalvelin.ebeam.pen.sdk.EBeamSPControllerTest.assertPoint;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalibrationDataTest {

	@Test
	public void setCalibrationMovesEachScreenCornerInwardByTheOffset() {
		CalibrationData data = new CalibrationData(RuntimeEnvironment.getApplication());
		PointF[] screen = {new PointF(0, 0), new PointF(1000, 0), new PointF(1000, 800), new PointF(0, 800)};
		PointF[] raw = {new PointF(10, 10), new PointF(90, 10), new PointF(90, 70), new PointF(10, 70)};
		// With offset 20, (0, 0) goes to (20, 20) and (1000, 800) to (980, 780); each corner moves
		// toward the inside.
		data.setCalibration(screen, 20, raw);
		assertPoint(20, 20, data.screenPoints[0]);
		assertPoint(980, 20, data.screenPoints[1]);
		assertPoint(980, 780, data.screenPoints[2]);
		assertPoint(20, 780, data.screenPoints[3]);
		// Raw corner 2, (90, 70), lands on the moved screen corner 2, not on (1000, 800).
		assertPoint(980, 780, data.transformPoint(90, 70, 0, true));
	}
}
