/*
 * Builds and applies 3x3 projective matrices that map points between quadrilaterals. computeMatrix
 * maps the unit square's corners (0,0), (1,0), (1,1) and (0,1) onto quad points 0 to 3;
 * fromQuadInverse inverts that map, and fromQuads composes it with a forward map to go straight
 * from one quad to another. transform applies the matrix with a homogeneous divide. The nine
 * entries are public, and invert and multiply change them in place.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.graphics.PointF;

final class PerspectiveTransform implements Cloneable {

	// matrix
	public double m00, m01, m02;
	public double m10, m11, m12;
	public double m20, m21, m22;

	// data
	public PointF destPoint;
	public PointF sourcePoint;
	private final double epsilon = 1e-10;

	public PerspectiveTransform() {
		// Matrix used for transforms
		m00 = m11 = m22 = 1.0;
		m01 = m02 = m10 = m12 = m20 = m21 = 0.0;
		// Init the transform
		sourcePoint = destPoint = null;
	}

	/**
	 * Overwrites the matrix with its adjugate without dividing by the determinant; transform
	 * divides by w, so that scale cancels and the result still acts as the inverse.
	 */
	private final void invert() {

		double adjoint00 = m11 * m22 - m12 * m21;
		double adjoint01 = m12 * m20 - m10 * m22;
		double adjoint02 = m10 * m21 - m11 * m20;

		double adjoint10 = m02 * m21 - m01 * m22;
		double adjoint11 = m00 * m22 - m02 * m20;
		double adjoint12 = m01 * m20 - m00 * m21;

		double adjoint20 = m01 * m12 - m02 * m11;
		double adjoint21 = m02 * m10 - m00 * m12;
		double adjoint22 = m00 * m11 - m01 * m10;

		m00 = adjoint00;
		m01 = adjoint10;
		m02 = adjoint20;
		m10 = adjoint01;
		m11 = adjoint11;
		m12 = adjoint21;
		m20 = adjoint02;
		m21 = adjoint12;
		m22 = adjoint22;

	}

	/**
	 * When dx3 and dy3 are both zero the quad is a parallelogram and the map is affine. For (0,0),
	 * (2,0), (2,3), (0,3) this gives m00 = 2, m11 = 3, m22 = 1 and zero elsewhere, so (0.5,0.5)
	 * maps to (1,1.5).
	 */
	private static final void computeMatrix(double x0, double y0, double x1, double y1, double x2,
			double y2, double x3, double y3, PerspectiveTransform m) {

		double dx3 = x0 - x1 + x2 - x3;
		double dy3 = y0 - y1 + y2 - y3;

		m.m22 = 1.0;

		if ((dx3 == 0.0) && (dy3 == 0.0)) {
			m.m00 = x1 - x0;
			m.m01 = x2 - x1;
			m.m02 = x0;
			m.m10 = y1 - y0;
			m.m11 = y2 - y1;
			m.m12 = y0;
			m.m20 = 0;
			m.m21 = 0;
		} else {
			// m20 and m21 are chosen so that (1,0) and (0,1) land on points 1 and 3 after dividing
			// by w. If points 1, 2 and 3 are collinear the denominator is zero and the entries
			// become infinite or NaN.
			double dx1 = x1 - x2;
			double dy1 = y1 - y2;
			double dx2 = x3 - x2;
			double dy2 = y3 - y2;

			double invdet = 1.0 / (dx1 * dy2 - dx2 * dy1);
			m.m20 = (dx3 * dy2 - dx2 * dy3) * invdet;
			m.m21 = (dx1 * dy3 - dx3 * dy1) * invdet;
			m.m00 = x1 - x0 + m.m20 * x1;
			m.m01 = x3 - x0 + m.m21 * x3;
			m.m02 = x0;
			m.m10 = y1 - y0 + m.m20 * y1;
			m.m11 = y3 - y0 + m.m21 * y3;
			m.m12 = y0;
		}
	}

	public static PerspectiveTransform fromQuad(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3) {
		PerspectiveTransform t = new PerspectiveTransform();
		computeMatrix(x0, y0, x1, y1, x2, y2, x3, y3, t);
		return t;
	}

	public static PerspectiveTransform fromQuadInverse(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3) {
		PerspectiveTransform t = new PerspectiveTransform();
		computeMatrix(x0, y0, x1, y1, x2, y2, x3, y3, t);
		t.invert();
		return t;
	}

	/**
	 * Source point k maps to destination point k, through the unit square in between.
	 */
	public static PerspectiveTransform fromQuads(double sx0, double sy0, double sx1, double sy1,
			double sx2, double sy2, double sx3, double sy3, double dx0, double dy0, double dx1,
			double dy1, double dx2, double dy2, double dx3, double dy3) {

		// source to square
		PerspectiveTransform sourceToSquare = PerspectiveTransform.fromQuadInverse(sx0, sy0, sx1,
				sy1, sx2, sy2, sx3, sy3);
		// square to destination
		PerspectiveTransform squareToDestination = PerspectiveTransform.fromQuad(dx0, dy0, dx1, dy1,
				dx2, dy2, dx3, dy3);
		// source to destination
		sourceToSquare.multiply(squareToDestination);
		return sourceToSquare;
	}

	/**
	 * Replaces this matrix with t times this one, so the result applies this transform first and t
	 * second; fromQuads depends on that order.
	 */
	public void multiply(PerspectiveTransform t) {

		double d00 = m00 * t.m00 + m10 * t.m01 + m20 * t.m02;
		double d10 = m00 * t.m10 + m10 * t.m11 + m20 * t.m12;
		double d20 = m00 * t.m20 + m10 * t.m21 + m20 * t.m22;
		double d01 = m01 * t.m00 + m11 * t.m01 + m21 * t.m02;
		double d11 = m01 * t.m10 + m11 * t.m11 + m21 * t.m12;
		double d21 = m01 * t.m20 + m11 * t.m21 + m21 * t.m22;
		double d02 = m02 * t.m00 + m12 * t.m01 + m22 * t.m02;
		double d12 = m02 * t.m10 + m12 * t.m11 + m22 * t.m12;
		double d22 = m02 * t.m20 + m12 * t.m21 + m22 * t.m22;

		m00 = d00;
		m10 = d10;
		m20 = d20;
		m01 = d01;
		m11 = d11;
		m21 = d21;
		m02 = d02;
		m12 = d12;
		m22 = d22;
	}

	/**
	 * Transforms srcPoint by the current matrix into dstPoint (created when null) and returns it.
	 */
	public PointF transform(PointF srcPoint, PointF dstPoint) {

		if (dstPoint == null) {
			dstPoint = new PointF();
		}

		float sx = srcPoint.x;
		float sy = srcPoint.y;

		// w is the homogeneous coordinate and is 1 for the affine case of computeMatrix; a point
		// where w is 0 yields infinite or NaN coordinates.
		float w = (float) (m20 * sx + m21 * sy + m22);

		dstPoint.set((float) (m00 * sx + m01 * sy + m02) / w,
				(float) (m10 * sx + m11 * sy + m12) / w);

		return dstPoint;
	}

	@Override
	public String toString() {

		StringBuffer strBuffer = new StringBuffer();

		strBuffer.append("Perspective transform matrix\n");
		strBuffer.append(m00);
		strBuffer.append("\t");
		strBuffer.append(m01);
		strBuffer.append("\t");
		strBuffer.append(m02);
		strBuffer.append("\n");
		strBuffer.append(m10);
		strBuffer.append("\t");
		strBuffer.append(m11);
		strBuffer.append("\t");
		strBuffer.append(m12);
		strBuffer.append("\n");
		strBuffer.append(m20);
		strBuffer.append("\t");
		strBuffer.append(m21);
		strBuffer.append("\t");
		strBuffer.append(m22);
		strBuffer.append("\n");

		return new String(strBuffer);
	}

	// Clones this transform
	@Override
	public Object clone() {
		// Object.clone copies the nine doubles but shares the destPoint and sourcePoint
		// references.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This should never happen
			throw new InternalError();
		}
	}

	// Check for equality
	@Override
	public boolean equals(Object obj) {

		// Uses exact double equality on all nine entries, so matrices that differ only by rounding
		// or by an overall scale are unequal.
		if (!(obj instanceof PerspectiveTransform)) {
			return false;
		}
		PerspectiveTransform t = (PerspectiveTransform) obj;

		return ((m00 == t.m00) && (m10 == t.m10) && (m20 == t.m20) && (m01 == t.m01)
				&& (m11 == t.m11) && (m21 == t.m21) && (m02 == t.m02) && (m12 == t.m12) && (m22 == t.m22));
	}
}
