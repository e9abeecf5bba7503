/*
 * Holds one pen sample as produced by the packet parser: position, pen state, pressure,
 * temperature, maker status, button side and pen index. Implements Parcelable so it can be passed
 * through Android Parcels. writeToParcel and the Parcel constructor must read and write the fields
 * in the same order and with the same types, or the values shift.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * 펜 데이터 한 개를 담는 클래스
 *
 * */
public final class PenDataClass implements Parcelable {
    public int PenStatus = 0;                        /** > 펜상태 */
    public float Pen_RawX = 0;                        /** >RawX */
    public float Pen_RawY = 0;                        /** >RawY */
    public int Pen_Temperature = 0;                    /** >Temperature */
    public int Pen_Pressure = 0;                    /** > Pressure */
    public int Pen_Alive = 0;                        /** > Pen Alive */
    public int Pen_Ir = 0;
    public int Pen_Us = 0;
    public float Pen_Station_Battery = 0;
    public float Pen_Battery = 0;
    public int MakerPenStatus = 0;            /** > 펜 상태 정보 $1Byte */
    /**
     * The packet parser sets this only in the maker-status format. In the other formats it keeps
     * its default of true.
     */
    public boolean bRight = true;            /** > Right Button = true , Left Button = false*/
    public int penIndex = 0;

    /**
     * The framework uses this to rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Creator<PenDataClass> CREATOR = new Creator<PenDataClass>() {
        @Override
        public PenDataClass createFromParcel(Parcel in) {
            return new PenDataClass(in);
        }

        @Override
        public PenDataClass[] newArray(int size) {
            return new PenDataClass[size];
        }
    };

    public PenDataClass() {

    }

    protected PenDataClass(Parcel in) {
        PenStatus = in.readInt();
        Pen_RawX = in.readFloat();
        Pen_RawY = in.readFloat();
        Pen_Temperature = in.readInt();
        Pen_Pressure = in.readInt();
        Pen_Alive = in.readInt();
        Pen_Ir = in.readInt();
        Pen_Us = in.readInt();
        Pen_Station_Battery = in.readFloat();
        Pen_Battery = in.readFloat();
        MakerPenStatus = in.readInt();
        // The boolean travels as a single byte, written as 1 or 0, and any non-zero byte reads
        // back as true.
        bRight = in.readByte() != 0;
        penIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PenStatus);
        dest.writeFloat(Pen_RawX);
        dest.writeFloat(Pen_RawY);
        dest.writeInt(Pen_Temperature);
        dest.writeInt(Pen_Pressure);
        dest.writeInt(Pen_Alive);
        dest.writeInt(Pen_Ir);
        dest.writeInt(Pen_Us);
        dest.writeFloat(Pen_Station_Battery);
        dest.writeFloat(Pen_Battery);
        dest.writeInt(MakerPenStatus);
        dest.writeByte((byte) (bRight ? 1 : 0));
        dest.writeInt(penIndex);
    }
}
