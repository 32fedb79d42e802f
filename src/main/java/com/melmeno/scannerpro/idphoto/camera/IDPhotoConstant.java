/*
 * Holds the preset background colours as hex colour strings and the width-to-height ratios of the
 * supported ID photo sizes. The mask view divides a frame width by one of these ratios to get the
 * frame height.
 */
package com.melmeno.scannerpro.idphoto.camera;

public class IDPhotoConstant {

    public static final String COLOR_BG_WHITE = "#FFFFFF";
    public static final String COLOR_BG_BLUE = "#408ED9";
    public static final String COLOR_BG_RED = "#FD0000";

    /**
     * 照片尺寸（宽高比）
     * 以后，所有的照片尺寸添加，都在此添加，不要在其他地方进行添加
     */
    public static final float ID_PHOTO_SIZE_1 = 25f / 35;           //1寸
    public static final float ID_PHOTO_SIZE_1_BIG = 0.68727916F;    //1寸大
    public static final float ID_PHOTO_SIZE_1_SMALL = 0.68700266F;  //1寸小
    public static final float ID_PHOTO_SIZE_2 = 0.7132988F;         //2寸
    public static final float ID_PHOTO_SIZE_2_BIG = 0.6608F;        //2寸大
    public static final float ID_PHOTO_SIZE_2_SMALL = 49f / 63;     //2寸小
    public static final float ID_PHOTO_SIZE_3 = 0.6542339F;         //3寸
    public static final float ID_PHOTO_SIZE_4 = 0.74501663F;        //4寸
    /**
     * Each ratio is width over height, so values below 1 give portrait frames. The F suffix on the
     * divisor keeps 8 / 10F from being integer division, which would yield 0 instead of 0.8.
     */
    public static final float ID_PHOTO_SIZE_8_X_10  = 8 / 10F;      //8X10
    public static final float ID_PHOTO_SIZE_15_X_19 = 15 / 19F;     //15X19mm
    public static final float ID_PHOTO_SIZE_25_X_34 = 25 / 34F;     //25X34mm
    public static final float ID_PHOTO_SIZE_25_X_38 = 25 / 38F;     //25X38mm
    public static final float ID_PHOTO_SIZE_26_X_32 = 26 / 32F;     //26X32mm
    public static final float ID_PHOTO_SIZE_26_X_37 = 26 / 37F;     //26X37mm
    public static final float ID_PHOTO_SIZE_30_X_40 = 30 / 40F;     //30X40mm
    public static final float ID_PHOTO_SIZE_32_X_43 = 32 / 43F;     //32X43mm
    public static final float ID_PHOTO_SIZE_41_X_54 = 41 / 54F;     //41X54mm

}
