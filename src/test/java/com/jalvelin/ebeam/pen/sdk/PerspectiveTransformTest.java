/*
 * Checks PerspectiveTransform.fromQuads, which takes the four source corners as eight numbers
 * followed by the four target corners.
 */
package com.jalvelin.ebeam.pen.sdk;

import static com.jalvelin.ebeam.pen.sdk.EBeamSPControllerTest.assertPoint;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerspectiveTransformTest {

	static PointF map(PerspectiveTransform t, float x, float y) {
		return t.transform(new PointF(x, y), null);
	}

	@Test
	public void fromQuadsMapsFourCornersOntoFourCorners() {
		PerspectiveTransform t = PerspectiveTransform.fromQuads(100, 100, 900, 150, 950, 800, 50, 700,
				0, 0, 1920, 0, 1920, 1080, 0, 1080);
		assertPoint(0, 0, map(t, 100, 100));
		assertPoint(1920, 0, map(t, 900, 150));
		assertPoint(1920, 1080, map(t, 950, 800));
		assertPoint(0, 1080, map(t, 50, 700));
	}

	@Test
	public void parallelogramsMapAffinely() {
		PerspectiveTransform t = PerspectiveTransform.fromQuads(0, 0, 2, 0, 3, 1, 1, 1,
				0, 0, 4, 0, 4, 2, 0, 2);
		// A parallelogram mapped onto a 4 by 2 rectangle; its centre (1.5, 0.5) goes to the
		// rectangle's centre (2, 1), as an affine map keeps midpoints.
		assertPoint(4, 2, map(t, 3, 1));
		assertPoint(0, 2, map(t, 1, 1));
		assertPoint(2, 1, map(t, 1.5f, 0.5f));
	}
}
