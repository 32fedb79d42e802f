/*
 * Stand-in for cn.hzw.doodle.DoodleParams of the modified Doodle library (can't be had): the options the app sets
 * before opening DoodleActivity. The picture itself comes from BitmapAnnotationUtil, not from a path.
 */
package cn.hzw.doodle;

import android.os.Parcel;
import android.os.Parcelable;

public class DoodleParams implements Parcelable {

    public boolean mIsFullScreen = true;
    public float mPaintUnitSize = 5;
    public int mPaintColor;
    public boolean mSupportScaleItem = true;

    public DoodleParams() {
    }

    protected DoodleParams(Parcel in) {
        mIsFullScreen = in.readInt() != 0;
        mPaintUnitSize = in.readFloat();
        mPaintColor = in.readInt();
        mSupportScaleItem = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIsFullScreen ? 1 : 0);
        dest.writeFloat(mPaintUnitSize);
        dest.writeInt(mPaintColor);
        dest.writeInt(mSupportScaleItem ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DoodleParams> CREATOR = new Creator<DoodleParams>() {
        @Override
        public DoodleParams createFromParcel(Parcel in) {
            return new DoodleParams(in);
        }

        @Override
        public DoodleParams[] newArray(int size) {
            return new DoodleParams[size];
        }
    };
}
