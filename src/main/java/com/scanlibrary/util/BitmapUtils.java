/*
 * Collects static bitmap helpers for a scanning flow: decoding from content URIs and files,
 * capping pixel counts with a uniform matrix scale, rotating, recycling, saving to a path or the
 * gallery, Base64 round trips, reading EXIF rotation, tiling a watermark, and centering one or two
 * images on a white 1470×2079 page bitmap. Most transforms build a new bitmap with
 * Bitmap.createBitmap and a Matrix, which can hand back the source itself. So callers compare the
 * result with the input by reference and recycle the input only when they differ. One static
 * bitmap reference is shared through a getter and setter.
 */
package com.scanlibrary.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class BitmapUtils {

    /**
     * Fraction of the page width each card takes in the two-card layout, and in the one-card
     * layout for two of the ratios: 1470 × this float gives 665 px.
     */
    private final static float ID_CARD_A4_SCALE_RATE = 0.45238096F; //身份证正反面在A4纸上的占比

    /**
     * Gives a card width of 1470 × 5 / 10.5 = 700 px in drawSingleBitmapToA4.
     */
    private final static float NORMAL_A4_SCALE_RATE = 5.0F / 10.5F; //单面在A4纸上的占比

    private final static float PASSPORT_A4_SCALE_RATE = 0.45238096F; //护照在A4纸上的占比

    /**
     * Corner radius for the rounding step, as a share of the card's own width: a 1000 px wide card
     * gets a radius of 36 px.
     */
    private final static float ID_CARD_CORNOR_RADIO_SCALE = 0.036F; //圆角半径占证件照宽度的比例

    /**
     * Watermark text size as a share of the bitmap width: a 1000 px wide bitmap gets 30 px text.
     */
    private final static float WATERMARK_TEXT_SIZE_RATE = 0.03F; //水印文字大小占图片宽度的比例

    /**
     * Passed to Canvas.rotate, so the text rows tilt 30 degrees counterclockwise around the canvas
     * origin.
     */
    private final static int WATERMARK_DEGREE = -30;

    private final static float A4_WIDTH_HEIGHT_RATE = 210.0F / 297.0F; //A4纸的宽高比

    /**
     * Page size used by every A4 layout method here; 1470 / 2079 is about 0.707, the same shape as
     * 210 × 297.
     */
    public static final int A4_DEFAULT_BITMAP_WIDTH = 1470; //px //A4纸的默认宽度
    public static final int A4_DEFAULT_BITMAP_HEIGHT = 2079; //A4纸的默认高度

    /**
     * Process-wide holder reached only through the getter and setter at the end of the class; it
     * keeps a reference and makes no copy.
     */
    private static Bitmap bitmapSelectedFromCertificate;

    public static Uri getBitmapUri(Bitmap bitmap) {
        File takePhotoTempFile = JPGUtil.imgTransformJpgTemp(bitmap,
                "temp_file_scan_" + System.currentTimeMillis());
        return Uri.fromFile(takePhotoTempFile);
    }

    /**
     * Any IOException from opening the URI propagates to the caller. The descriptor is closed in
     * the finally block right after decoding, before any scaling, so it is released even if
     * decoding throws. With compress set, the image is capped by scaleByMatrix. The full-size
     * decode is recycled only when a new bitmap came back, so the returned bitmap is never a
     * recycled one.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri,
                                          boolean compress) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        AssetFileDescriptor assetFileDescriptor =
                context.getContentResolver().openAssetFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor =
                assetFileDescriptor.getFileDescriptor();
        Bitmap bitmap;
        try {
            bitmap =
                    BitmapFactory.decodeFileDescriptor(fileDescriptor,
                            null, options);
        } finally {
            assetFileDescriptor.close();
        }
        if (compress) {
            Bitmap scaleBitmap = BitmapUtils.scaleByMatrix(bitmap);
            if (bitmap != scaleBitmap) {
                BitmapUtils.recycleBitmap(bitmap);
            }
            return scaleBitmap;
        } else {
            return bitmap;
        }

    }

    /**
     * An exception while decoding returns null. A null decode result also flows through
     * scaleByMatrix, whose catch returns it unchanged, so the method yields null in that case too.
     */
    public static Bitmap getBitmapFromFile(File file, boolean compress) {
        Bitmap bitmap = null;
        try {
            String filePath = file.getAbsolutePath();
            //注意要填绝对路径
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            return bitmap;
        }

        if (compress) {
            Bitmap scaleBitmap = BitmapUtils.scaleByMatrix(bitmap);
            if (bitmap != scaleBitmap) {
                BitmapUtils.recycleBitmap(bitmap);
            }
            return scaleBitmap;
        } else {
            return bitmap;
        }
    }

    /**
     * The width always becomes 1470 px while the aspect ratio is kept, so the height may still
     * exceed 2079. The decoded original is recycled once a distinct scaled copy exists.
     */
    public static Bitmap getBitmapFromFileAndResizeToA4(File file) {
        String filePath = file.getAbsolutePath();
        //注意要填绝对路径
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        Bitmap scaleBitmap = BitmapUtils.adjustBitmapA4Width(bitmap);
        if (bitmap != scaleBitmap) {
            BitmapUtils.recycleBitmap(bitmap);
        }
        return scaleBitmap;
    }


    //Bitmap Rotate
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        if (bitmap == null) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        //旋转后的图片
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth,
                bitmapHeight, matrix, false);
        // An angle of 0 on an immutable bitmap can return the same object. In that case the input
        // must survive; otherwise the input is recycled, and callers must not use it after this
        // call.
        if (rotatedBitmap.equals(bitmap)) {
            return rotatedBitmap;
        } else {
            BitmapUtils.recycleBitmap(bitmap);
            return rotatedBitmap;
        }
    }

    //把图片width画到A4(210*297)上，有可能高画不下去
    public static Bitmap adjustBitmapA4Width(Bitmap bitmap) {
        // The scale factor is 1470 / width, applied to both axes: 3000×4000 becomes 1470×1960. Any
        // exception, including a null input, leaves the input returned as it came in.
        try {
            float scaleRate = (float) A4_DEFAULT_BITMAP_WIDTH / bitmap.getWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(scaleRate, scaleRate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } catch (Exception e) {

        }
        return bitmap;
    }


    //把图片总像素数限制在 3056130 以内
    public static Bitmap scaleByMatrix(Bitmap bitmap) {
        // Scaling both sides by s scales the area by s², so s = sqrt(target / area). Example:
        // 4000×3000 = 12,000,000 px gives s ≈ 0.5047, about 2019×1514. Images at or under the
        // budget come back as the same object, and the input is never recycled here.
        try {
            final int targetSpace = 3056130;
            if (bitmap.getWidth() * bitmap.getHeight() <= targetSpace) {
                return bitmap;
            }
            Log.d("SSQQLL-->", "压缩前图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight());
            // The double cast keeps the width × height product from being formed in int inside the
            // ratio.
            float scaleRate = (float) Math.sqrt(targetSpace / ((double) bitmap.getWidth() * bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.setScale(scaleRate, scaleRate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            Log.d("SSQQLL-->", "压缩后图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight() + "  scaleRate = " + scaleRate);

        } catch (Exception e) {
            Log.e("SSQQLL-->", "scaleByMatrix error" + e.toString());
        }

        return bitmap;
    }

    //scaleByExcelSize把图片总像素数限制在 2560 x 1440 以内
    public static Bitmap scaleByExcelSize(Bitmap bitmap) {
        // Same square-root scaling with a budget of 3,686,400 px: 3840×2160 gives s ≈ 0.667 and
        // lands on 2560×1440.
        try {
            final int targetSpace = 2560 * 1440;
            if (bitmap.getWidth() * bitmap.getHeight() <= targetSpace) {
                return bitmap;
            }
            Log.d("SSQQLL-->", "压缩前图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight());
            float scaleRate = (float) Math.sqrt(targetSpace / ((double) bitmap.getWidth() * bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.setScale(scaleRate, scaleRate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            Log.d("SSQQLL-->", "压缩后图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight() + "  scaleRate = " + scaleRate);
        } catch (Exception e) {
            Log.e("SSQQLL-->", "scaleByMatrix error" + e.toString());
        }

        return bitmap;
    }

    //scaleByOcrSize把图片总像素数限制在 1920 x 1080 以内
    public static Bitmap scaleByOcrSize(Bitmap bitmap) {
        // Budget of 2,073,600 px: a 4000×3000 image gives s ≈ 0.4157, about 1663×1247. A null
        // input is caught and comes back as null.
        try {
            final int targetSpace = 1920 * 1080;
            if (bitmap.getWidth() * bitmap.getHeight() <= targetSpace) {
                return bitmap;
            }
            Log.d("SSQQLL-->", "压缩前图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight());
            float scaleRate = (float) Math.sqrt(targetSpace / ((double) bitmap.getWidth() * bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.setScale(scaleRate, scaleRate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            Log.d("SSQQLL-->", "压缩后图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight() + "  scaleRate = " + scaleRate);

        } catch (Exception e) {
            Log.e("SSQQLL-->", "scaleByMatrix error" + e.toString());
        }

        return bitmap;
    }

    //scaleByIDPhotoSize把图片总像素数限制在 1920 x 1080 以内
    public static Bitmap scaleByIDPhotoSize(Bitmap bitmap) {
        try {
            final int targetSpace = 1920 * 1080;
            if (bitmap.getWidth() * bitmap.getHeight() <= targetSpace) {
                return bitmap;
            }
            Log.d("SSQQLL-->", "压缩前图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight());
            float scaleRate = (float) Math.sqrt(targetSpace / ((double) bitmap.getWidth() * bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.setScale(scaleRate, scaleRate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            Log.d("SSQQLL-->", "压缩后图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight() + "  scaleRate = " + scaleRate);

        } catch (Exception e) {
            Log.e("SSQQLL-->", "scaleByMatrix error" + e.toString());
        }

        return bitmap;
    }

    //scaleByTranslateImageSize把图片总像素数限制在 1920 x 1080 以内
    public static Bitmap scaleByTranslateImageSize(Bitmap bitmap) {
        try {
            final int targetSpace = 1920 * 1080;
            if (bitmap.getWidth() * bitmap.getHeight() <= targetSpace) {
                return bitmap;
            }
            Log.d("SSQQLL-->", "压缩前图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight());
            float scaleRate = (float) Math.sqrt(targetSpace / ((double) bitmap.getWidth() * bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.setScale(scaleRate, scaleRate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            Log.d("SSQQLL-->", "压缩后图片的大小" + bitmap.getByteCount() / 1024 / 1024 + "M" + "宽度为" + bitmap.getWidth() + "高度为" + bitmap.getHeight() + "  scaleRate = " + scaleRate);

        } catch (Exception e) {
            Log.e("SSQQLL-->", "scaleByMatrix error" + e.toString());
        }

        return bitmap;
    }

    /**
     * Expects the view to hold a BitmapDrawable. The bitmap is recycled only if it is not already
     * recycled, and then a garbage collection is requested.
     */
    public static void recycleBitmap(ImageView iv) {
        if (iv == null) {
            return;
        }
        if ((iv.getDrawable() == null)) {
            return;
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable) iv.getDrawable();
        iv.setImageDrawable(null);//需要先把ImageView中的图片drawable设置为null ，否则会报错
        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }
            }
        }
    }

    /**
     * Null and already-recycled entries are skipped. The list itself is not cleared, so it still
     * holds the recycled bitmaps, and garbage collection is requested once after the loop.
     */
    public static void recycleBitmap(List<Bitmap> bitmapList) {
        if (bitmapList == null) {
            return;
        }
        if (bitmapList.isEmpty()) {
            return;
        }
        for (Bitmap bitmap : bitmapList) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();//回收图片所占的内存
            }
        }
        System.gc();//提醒系统及时回收
    }

    /**
     * Null and already-recycled inputs are no-ops, so calling this twice on the same bitmap does
     * nothing the second time.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
        System.gc();
    }

    /**
     * Returns a new mutable ARGB_8888 bitmap, which Canvas-based methods such as setWaterMark can
     * draw on. Null, recycled or failing inputs return null.
     */
    public static Bitmap copyBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        if (bitmap.isRecycled()) {
            return null;
        }
        try {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * fileName is used as a full path. An existing file is deleted and recreated, so the result
     * always replaces it. A missing parent directory makes createNewFile throw IOException, which
     * returns false. The JPEG is written at quality 100, and the stream is closed in the finally
     * block on every path.
     */
    public static boolean saveBitmapToLocal(String fileName, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            // 把位图输出到指定的文件中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            return false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Uniform scale by ratio: 0.5 turns 800×600 into 400×300. A ratio of 1 can return the input
     * itself.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float ratio) {
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    //把图片width画到100
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        float scaleRate = 100.0F / bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scaleRate, scaleRate);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    //把图片width画到targetWidth
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth) {
        float scaleRate = (float) targetWidth / bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scaleRate, scaleRate);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    //把图片width画到480
    //先把原始的bitmap copy，然后再对copy做scale
    public static Bitmap scaleBitmapBy480P(Bitmap originalBitmap) {
        // A 960×720 source gives a scale of 0.5 and a 480×360 result.
        float scaleRate = 480.0F / originalBitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scaleRate, scaleRate);
        // Scaling a copy leaves the caller's bitmap untouched and never recycles it. Only the
        // intermediate copy is recycled, and only when the scaled result is a different object.
        Bitmap copyBitmap = copyBitmap(originalBitmap);
        Bitmap scaleBitmap = Bitmap.createBitmap(copyBitmap, 0, 0,
                originalBitmap.getWidth(), originalBitmap.getHeight(), matrix,
                true);
        if (!(copyBitmap == scaleBitmap)) {
            recycleBitmap(copyBitmap);
        }

        return scaleBitmap;
    }

    public static int degreeTakePhoto;

    //读取本地图片的旋转角度
    public static int readPictureDegree(InputStream inputStream) {
        // ExifInterface's InputStream constructor exists only from API 24, so older devices always
        // report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(inputStream);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees. Normal, missing, flipped and
            // transposed orientations, as well as read errors, all leave 0, so the result can go
            // straight into rotateBitmap.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    //读取本地图片的旋转角度
    public static int readPicDegree(String path) {
        int degree = 0;
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的旋转信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    //Bitmap获取可用的输入流
    public static InputStream getInputStreamFromBitmap(Bitmap bitmap) {
        // The whole image is re-encoded as JPEG at quality 100 into memory, and the stream reads
        // those bytes from the start. The result is a lossy copy, not the original file bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    //从原图根据Top和Left截取到targetWidth x targetHeight
    public static Bitmap createBitmapByCanvas(Bitmap sourceBitmap,
                                              int startAtLeft, int startAtTop,
                                              int targetWidth, int targetHeight) {
        // The new ARGB_8888 bitmap starts fully transparent. Source pixels are copied 1:1, so left
        // 100, top 50, 300×200 copies source region (100,50)–(400,250). Any part of that rectangle
        // outside the source stays transparent.
        Bitmap newBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Rect srcRect = new Rect(startAtLeft, startAtTop,
                startAtLeft + targetWidth, startAtTop + targetHeight);
        Rect dstRect = new Rect(0, 0, targetWidth, targetHeight);
        canvas.drawBitmap(sourceBitmap, srcRect, dstRect, null);
        return newBitmap;
    }

    /* 将Bitmap转换成Base64编码的String */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so stringToBitmap recovers the same
        // pixels. Base64.DEFAULT inserts line breaks, which decoding with DEFAULT accepts.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] bitmapBytes = baos.toByteArray();
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }

    /* 将Base64编码的String转换成Bitmap */
    public static Bitmap stringToBitmap(String string) {
        try {
            // Malformed Base64 throws and is caught. Bytes that do not decode as an image make
            // decodeByteArray return null, so both cases end in null.
            byte[] bitmapArray = Base64.decode(string, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean saveBitmapToGallery(Context context, Bitmap bitmap, String filename) {

        // From Android Q the image goes through MediaStore into the DCIM/ relative path with no
        // file path involved. The result is whatever compress reports, and any exception returns
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean saved = false;
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");

                Uri insertUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (insertUri != null) {
                    OutputStream os = context.getContentResolver().openOutputStream(insertUri);
                    if (os != null) {
                        try {
                            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                            os.flush();
                        } finally {
                            os.close();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return saved;
        } else {
            // Before Q the file is written straight into the external DCIM folder, replacing any
            // file of the same name. The media-scan broadcast is sent only after a successful
            // write, so the gallery learns of the new file.
            String filePath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + filename;
            File destin = new File(filePath);
            if (destin.exists()) {
                destin.delete();
            }
            try {
                FileOutputStream out = new FileOutputStream(destin);
                try {
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        out.flush();
                    } else {
                        return false;
                    }
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Log.e("IOException", "IOException:" + e.getMessage().toString());
                e.printStackTrace();
                return false;
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destin)));
            return true;
        }
    }

    public static boolean setWaterMark(Bitmap bitmap, String content) {

        // Draws onto the given bitmap in place, so it must be mutable. Canvas throws on an
        // immutable bitmap, the catch turns that into false, and copyBitmap can supply a mutable
        // copy.
        if (bitmap == null) {
            return false;
        }

        if (TextUtils.isEmpty(content)) {
            return false;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int x = bitmapWidth, y = bitmapHeight;

        try {
            //初始化画布，直接绘制到bitmap上
            Canvas canvas = new Canvas(
                    bitmap);
            // The grid spans 1.3 times each dimension, with columns starting at −x, so the tilted
            // rows reach further across the bitmap than the untilted size alone would.
            x = (int) (1.3F * x);
            y = (int) (1.3F * y);
            // 初始化画笔
            Paint paint = new Paint();
            //设置颜色
            paint.setColor(Color.parseColor("#50ADADAD"));
            //防止边缘的锯齿
            paint.setAntiAlias(true);
            //文字大小
            paint.setTextSize(WATERMARK_TEXT_SIZE_RATE * bitmapWidth);
            //canvas库保存
            canvas.save();
            //画布倾斜   -30 为倾斜角度
            canvas.rotate(WATERMARK_DEGREE);

            //每段文字的长度
            float textLength = paint.measureText(content);
            //行间距
            for (int i = 0, b = 0; i <= y; i += y / 15 + 50, b++) {
                //列间距，奇数行错开一段文字的长度
                for (float j = -x + (b % 2) * textLength; j < x; j +=
                        2 * textLength) {
                    canvas.drawText(content, j, i, paint);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }


    //这个方法用来生成A4纸上，两个证件照
    public static Bitmap drawDoubleIDCardBitmapToA4(Bitmap topBitmap, Bitmap bottomBitmap,
                                                    final float cardPhysialRatio) {
        if (topBitmap == null) {
            return null;
        }
        if (bottomBitmap == null) {
            return null;
        }

        boolean isIDCard = (cardPhysialRatio == 0.63529414F ||
                cardPhysialRatio == 0.6345476F ||
                cardPhysialRatio == 0.6360424F);

        if (isIDCard) {
            if (!topBitmap.isRecycled()) {
                Bitmap roundCornerTopBitmap = BitmapFillet.fillet(topBitmap, (int) (ID_CARD_CORNOR_RADIO_SCALE * topBitmap.getWidth()), 15);
                if (roundCornerTopBitmap != topBitmap) {
                    topBitmap = roundCornerTopBitmap;
                }
            }

            if (!bottomBitmap.isRecycled()) {
                Bitmap roundCornerBottomBitmap = BitmapFillet.fillet(bottomBitmap, (int) (ID_CARD_CORNOR_RADIO_SCALE * bottomBitmap.getWidth()), 15);
                if (roundCornerBottomBitmap != bottomBitmap) {
                    bottomBitmap = roundCornerBottomBitmap;
                }
            }
        }

        final int a4Width = A4_DEFAULT_BITMAP_WIDTH;
        final int a4Height = A4_DEFAULT_BITMAP_HEIGHT;
        try {
            Bitmap a4Bitmap = Bitmap.createBitmap(a4Width,
                    a4Height, Bitmap.Config.ARGB_8888);
            a4Bitmap.eraseColor(Color.WHITE);
            Rect topSrcRect = new Rect(0, 0, topBitmap.getWidth(),
                    topBitmap.getHeight());
            // Both cards use the same width of 665 px, centered horizontally at x 402–1067. Each
            // card's height follows its own aspect ratio.
            int topCardViewWidth = (int) (a4Width * ID_CARD_A4_SCALE_RATE);
            //根据跟topBitmap的宽高比计算出来要放在a4纸上的card的高
            int topCardViewHeight = (int) ((float) topBitmap.getHeight() * topCardViewWidth / topBitmap.getWidth());
            //根据跟bottomBitmap的宽高比计算出来要放在a4纸上的card的高
            int bottomCardViewHeight =
                    (int) ((float) bottomBitmap.getHeight() * topCardViewWidth /
                            bottomBitmap.getWidth());

            //大矩形包小矩形的Padding
            int outPadding = (a4Height - topCardViewHeight -
                    bottomCardViewHeight) / 3;

            Rect topDstRect = new Rect((a4Width - topCardViewWidth) / 2,
                    outPadding, (a4Width - topCardViewWidth) / 2 + topCardViewWidth, outPadding + topCardViewHeight);

            Canvas a4Canvas = new Canvas(a4Bitmap);
            a4Canvas.drawBitmap(topBitmap, topSrcRect, topDstRect, null);

            Rect bottomSrcRect = new Rect(0, 0, bottomBitmap.getWidth(),
                    bottomBitmap.getHeight());

            Rect bottomDstRect = new Rect((a4Width - topCardViewWidth) / 2,
                    2 * outPadding + topCardViewHeight, (a4Width - topCardViewWidth) / 2 + topCardViewWidth, 2 * outPadding + topCardViewHeight + bottomCardViewHeight);
            a4Canvas.drawBitmap(bottomBitmap, bottomSrcRect, bottomDstRect, null);

            // A failure while allocating or drawing returns null rather than a partial page.
            return a4Bitmap;
        } catch (Exception e) {
            return null;
        }
    }


    //这个方法用来生成A4纸上，一个证件照
    public static Bitmap drawSingleBitmapToA4(Bitmap iDCardBitmap, final float cardPhysialRatio) {
        // A null input returns null. Corner rounding uses the same exact-match rule as the
        // two-card layout.
        if (iDCardBitmap == null) {
            return null;
        }
        boolean isIDCard = (cardPhysialRatio == 0.63529414F ||
                cardPhysialRatio == 0.6345476F ||
                cardPhysialRatio == 0.6360424F);
        if (isIDCard) {
            if (!iDCardBitmap.isRecycled()) {
                Bitmap roundCornerBottomBitmap = BitmapFillet.fillet(iDCardBitmap, (int) (ID_CARD_CORNOR_RADIO_SCALE * iDCardBitmap.getWidth()), 15);
                if (roundCornerBottomBitmap != iDCardBitmap) {
                    iDCardBitmap = roundCornerBottomBitmap;
                }
            }
        }

        //默认情况下证件在A4中的比例
        float targetPortionScale = 0.5F;
        // The width share defaults to 0.5 (735 px). Two of the ratios use 665 px and one uses 700
        // px, all matched by exact float equality.
        if (cardPhysialRatio == 0.6360424F || cardPhysialRatio == 0.704F) {
            targetPortionScale = ID_CARD_A4_SCALE_RATE;
        } else if (cardPhysialRatio == 0.70469797F) {
            targetPortionScale = NORMAL_A4_SCALE_RATE;
        }

        final int a4Width = A4_DEFAULT_BITMAP_WIDTH;
        final int a4Height = A4_DEFAULT_BITMAP_HEIGHT;
        try {
            Bitmap a4Bitmap = Bitmap.createBitmap(a4Width,
                    a4Height, Bitmap.Config.ARGB_8888);
            a4Bitmap.eraseColor(Color.WHITE);
            Rect targetSrcRect = new Rect(0, 0, iDCardBitmap.getWidth(),
                    iDCardBitmap.getHeight());
            int targetCardViewWidth = (int) (a4Width * targetPortionScale);
            int targetCardViewHeight = (int) ((float) iDCardBitmap.getHeight() * targetCardViewWidth / iDCardBitmap.getWidth());

            //大矩形包小矩形的Padding
            int outPaddingVertical = (a4Height - targetCardViewHeight) / 2;
            int padddingHorizontal = (a4Width - targetCardViewWidth) / 2;

            Rect targetDstRect = new Rect(padddingHorizontal,
                    outPaddingVertical, padddingHorizontal + targetCardViewWidth, outPaddingVertical + targetCardViewHeight);

            Canvas a4Canvas = new Canvas(a4Bitmap);
            a4Canvas.drawBitmap(iDCardBitmap, targetSrcRect, targetDstRect, null);

            return a4Bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap drawScanedBitmapToA4(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            int targetScanedWidth;

            //关键是要获取到新的targetScanedWidth
            if (bitmap.getWidth() > A4_DEFAULT_BITMAP_WIDTH && bitmap.getHeight() > A4_DEFAULT_BITMAP_HEIGHT) {
                float widthScale = (float) A4_DEFAULT_BITMAP_WIDTH / bitmap.getWidth();
                float heightScale = (float) A4_DEFAULT_BITMAP_HEIGHT / bitmap.getHeight();
                if (heightScale > widthScale) {
                    targetScanedWidth = (int) (bitmap.getWidth() * widthScale);
                } else {
                    targetScanedWidth = (int) (bitmap.getWidth() * heightScale);
                }
            } else if (bitmap.getWidth() > A4_DEFAULT_BITMAP_WIDTH && bitmap.getHeight() <= A4_DEFAULT_BITMAP_HEIGHT) {
                targetScanedWidth = A4_DEFAULT_BITMAP_WIDTH;
            } else if (bitmap.getWidth() <= A4_DEFAULT_BITMAP_WIDTH && bitmap.getHeight() > A4_DEFAULT_BITMAP_HEIGHT) {
                targetScanedWidth = (int) ((float) bitmap.getWidth() * A4_DEFAULT_BITMAP_HEIGHT / bitmap.getHeight());
            } else if (bitmap.getWidth() < A4_DEFAULT_BITMAP_WIDTH && bitmap.getHeight() < A4_DEFAULT_BITMAP_HEIGHT) {
                //小图按比例放大到A4能放下的最大尺寸
                float widthScale = (float) A4_DEFAULT_BITMAP_WIDTH / bitmap.getWidth();
                float heightScale = (float) A4_DEFAULT_BITMAP_HEIGHT / bitmap.getHeight();
                if (heightScale > widthScale) {
                    targetScanedWidth = (int) (bitmap.getWidth() * widthScale);
                } else {
                    targetScanedWidth = (int) (bitmap.getWidth() * heightScale);
                }
            } else {
                // Reached when one side equals its page limit and neither exceeds it; the width is
                // set to 1470.
                targetScanedWidth = A4_DEFAULT_BITMAP_WIDTH;
            }

            Bitmap a4Bitmap = Bitmap.createBitmap(A4_DEFAULT_BITMAP_WIDTH,
                    A4_DEFAULT_BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
            a4Bitmap.eraseColor(Color.WHITE);

            Rect targetSrcRect = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());

            // The height is derived from the chosen width and the source's aspect ratio, and the
            // result is centered on both axes over white.
            int targetCardViewHeight = (int) ((float) bitmap.getHeight() * targetScanedWidth / bitmap.getWidth());

            //大矩形包小矩形的Padding
            int outPaddingVertical = (A4_DEFAULT_BITMAP_HEIGHT - targetCardViewHeight) / 2;
            int padddingHorizontal = (A4_DEFAULT_BITMAP_WIDTH - targetScanedWidth) / 2;

            Rect targetDstRect = new Rect(padddingHorizontal,
                    outPaddingVertical, padddingHorizontal + targetScanedWidth, outPaddingVertical + targetCardViewHeight);

            Canvas a4Canvas = new Canvas(a4Bitmap);
            a4Canvas.drawBitmap(bitmap, targetSrcRect, targetDstRect, null);

            return a4Bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the shared reference as stored, which may be null or recycled if another caller
     * recycled it.
     */
    public static Bitmap getBitmapSelectedFromCertificate() {
        return bitmapSelectedFromCertificate;
    }

    /**
     * Stores the caller's bitmap by reference, replacing any previous one without recycling it.
     */
    public static void setBitmapSelectedFromCertificate(Bitmap bitmap) {
        bitmapSelectedFromCertificate = bitmap;
    }

}
