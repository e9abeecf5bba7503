/*
 * Round-trips a PenDataClass through a Parcel with a distinct value in every field, so a field
 * that writeToParcel and CREATOR handle in a different order, or skip, shows up as a mismatch.
 */
package com.jalvelin.ebeam.pen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PenDataClassTest {

	@Test
	public void comesBackWholeFromAParcel() {
		PenDataClass data = new PenDataClass();
		data.PenStatus = 2;
		data.Pen_RawX = 1.5f;
		data.Pen_RawY = 2.5f;
		data.Pen_Temperature = 3;
		data.Pen_Pressure = 4;
		data.Pen_Alive = 5;
		data.Pen_Ir = 6;
		data.Pen_Us = 7;
		data.Pen_Station_Battery = 8.5f;
		data.Pen_Battery = 9.5f;
		data.MakerPenStatus = 81;
		data.bRight = false;
		data.penIndex = 12;
		Parcel parcel = Parcel.obtain();
		data.writeToParcel(parcel, 0);
		// Rewinds to the start, since writing leaves the position at the end.
		parcel.setDataPosition(0);
		PenDataClass back = PenDataClass.CREATOR.createFromParcel(parcel);
		assertEquals(2, back.PenStatus);
		assertEquals(1.5f, back.Pen_RawX, 0f);
		assertEquals(2.5f, back.Pen_RawY, 0f);
		assertEquals(3, back.Pen_Temperature);
		assertEquals(4, back.Pen_Pressure);
		assertEquals(5, back.Pen_Alive);
		assertEquals(6, back.Pen_Ir);
		assertEquals(7, back.Pen_Us);
		assertEquals(8.5f, back.Pen_Station_Battery, 0f);
		assertEquals(9.5f, back.Pen_Battery, 0f);
		assertEquals(81, back.MakerPenStatus);
		assertFalse(back.bRight);
		assertEquals(12, back.penIndex);
		// Reading must consume exactly the bytes written, with none left over.
		assertEquals(parcel.dataSize(), parcel.dataPosition());
	}
}
