/*
 * Warps a bitmap by moving the vertices of a regular mesh laid over it, then redraws the bitmap
 * through that mesh. setVertsData must run first: it sizes the grid from the bitmap and puts every
 * vertex at its undistorted position. Each warp method pushes interior vertices near one, two or
 * three start points along their drag vectors, with a push that fades to zero at a given radius.
 * getBitmap then draws the source through the displaced mesh into a new bitmap. The vertex array
 * is shared state, so successive warps add up until setVertsData is called again.
 */
package com.melmeno.scannerpro.idphoto.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.Log;

/**
 * Holds one mesh at a time. The bitmap given to the warp and draw calls should have the size used
 * in setVertsData, because the vertex coordinates were laid out for that size.
 */
public class SmallFaceKit {

	// 网格顶点坐标，每个点用x,y两个float表示，直接使用位图的坐标
    private float[] verts;

    //原始数据
    private float[] orig;

    //网格信息
    private int WIDTH;
    /**
     * WIDTH and HEIGHT count mesh cells across and down, and COUNT counts vertices,
     * (WIDTH+1)*(HEIGHT+1). verts stores two floats per vertex in row-major order, so vertex (x,
     * y) sits at float index (y*(WIDTH+1)+x)*2.
     */
    private int HEIGHT;
    private int COUNT;

    //平均像素
    private static final  int  AVG_MESH_PIXELS   =  10; //网格的大小


    /**
     * Must be called before any warp or draw call, because verts is null until then. Calling it
     * again discards all warping done so far.
     */
    public void setVertsData(Bitmap bmp) {
        initData(bmp);
        initVerts(bmp);
    }

    /**
     * Renders the current mesh without the null or recycled check that the other public getters
     * make.
     */
    public Bitmap getAllFaceBeautyBitmap(Bitmap src){
        return getBitmap(src);
    }

    private void initData(Bitmap bmp) {
        // Integer division: a 105 x 58 bitmap gives WIDTH 10 and HEIGHT 5, so COUNT is 11 * 6 = 66
        // vertices and each array holds 132 floats.
        WIDTH = bmp.getWidth() / AVG_MESH_PIXELS;
        HEIGHT = bmp.getHeight() / AVG_MESH_PIXELS;
        COUNT = (WIDTH + 1) * (HEIGHT + 1);
        verts = new float[COUNT * 2];
        //乘2表示一个点用两个变量存储
        orig = new float[COUNT * 2];
    }

    private void initVerts(Bitmap bmp) {
        float bmpWidth = (float) bmp.getWidth();
        float bmpHeight = (float) bmp.getHeight();
        int index = 0;
        for (int y = 0; y <= HEIGHT; ++y) {
            float fy = bmpHeight * y / HEIGHT;
            for (int x = 0; x <= WIDTH; ++x) {
                // Dividing by the cell count, rather than multiplying by AVG_MESH_PIXELS, spreads
                // the remainder over the cells, so the last column and row land exactly on the
                // bitmap edge. For width 105 the columns step by 10.5 px.
                float fx = bmpWidth * x / WIDTH;
                verts[index * 2 + 0] = orig[index * 2 + 0] = fx;
                verts[index * 2 + 1] = orig[index * 2 + 1] = fy;
                index += 1;
            }
        }
    }

    /**
     * Applies one drag to the shared mesh with warpNormal and renders the result. Returns null
     * without touching the mesh when the bitmap is null or recycled. Its steps are the same as
     * getSmallFaceBitmap.
     */
    public Bitmap getJawFaceBitmap(Bitmap bmp,int TARGET_RADIS,float pre_x,float pre_y,float cur_x,float cur_y)
    {
        if(bmp == null || bmp.isRecycled()){
            return null;
        }
        warpNormal(bmp, TARGET_RADIS, pre_x, pre_y, cur_x, cur_y);
        return getBitmap(bmp);
    }

    public Bitmap getSmallFaceBitmap(Bitmap bmp,int TARGET_RADIS,float pre_x,float pre_y,float cur_x,float cur_y)
    {
        if(bmp == null || bmp.isRecycled()){
            return null;
        }
        warpNormal(bmp, TARGET_RADIS, pre_x, pre_y, cur_x, cur_y);
        return getBitmap(bmp);
    }

    /**
     * Applies the left and right drags in a single pass through warpSmallFace, then renders the
     * result.
     */
    public Bitmap getSmallFaceLeftAndRightBitmap(Bitmap bmp,int L_TARGET_RADIS,float pre_xl,float pre_yl,float cur_xl,float cur_yl,int R_TARGET_RADIS,float pre_xr,float pre_yr,float cur_xr,float cur_yr) {

        if(bmp == null || bmp.isRecycled()){
            return null;
        }
        warpSmallFace(bmp, L_TARGET_RADIS, pre_xl, pre_yl, cur_xl, cur_yl, R_TARGET_RADIS, pre_xr, pre_yr, cur_xr, cur_yr);
        return getBitmap(bmp);
    }

    /**
     * Applies three drags through warpMiniFace. Each radius argument bounds its region, and each
     * drag vector sets the direction of the push.
     */
    public Bitmap getMiniFaceBitmap(Bitmap bmp,int L_TARGET_RADIS,float pre_xl,float pre_yl,float cur_xl,float cur_yl,int R_TARGET_RADIS,float pre_xr,float pre_yr,float cur_xr,float cur_yr,int MID_TARGET_RADIS,float pre_xm,float pre_ym,float cur_xm,float cur_ym){
        if(bmp == null || bmp.isRecycled()){
            return null;
        }
        warpMiniFace(bmp, L_TARGET_RADIS, pre_xl, pre_yl, cur_xl, cur_yl, R_TARGET_RADIS, pre_xr, pre_yr, cur_xr, cur_yr, MID_TARGET_RADIS, pre_xm, pre_ym, cur_xm, cur_ym);
        return getBitmap(bmp);
    }


    /**
     * Returns a new ARGB_8888 bitmap of the source size. drawBitmapMesh maps each source cell onto
     * the quad formed by its four displaced vertices, so verts must hold (WIDTH+1)*(HEIGHT+1)
     * points, as setVertsData builds them.
     */
    private Bitmap getBitmap(Bitmap bmp){
        //按网格绘制变形后的图
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The draw filter turns on antialiasing and bitmap filtering, so stretched cells are
        // smoothed instead of showing hard pixel steps.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmapMesh(bmp, WIDTH, HEIGHT, verts, 0, null, 0, paint);
        return bitmap;
    }

    /**
     * Distance is measured from the drag's start point to the vertex's current position. A region
     * already moved by earlier calls is therefore selected by where it lies now, not where it
     * began.
     */
    public void warpNormal(Bitmap bmp, int TARGET_RADIS,float MOVE_X,float MOVE_Y,float cur_x,float cur_y) {
        //拖动的方向向量
        float DX = cur_x - MOVE_X;
        float DY = cur_y - MOVE_Y;
        // RADIS is the drag length. It only enters the falloff denominator; the region radius is
        // TARGET_RADIS.
        float RADIS = (float) Math.sqrt(DX * DX + DY * DY);
        Log.d("SSQQLL", "计算拖动距离:"+RADIS);

        //拖动距离太短时强制放大
        if(RADIS<(2*TARGET_RADIS)){
            // A drag shorter than twice the radius is replaced by 2.5 times the radius. With
            // TARGET_RADIS 20, any drag under 40 px uses 50.
            RADIS = TARGET_RADIS *  (float)2.5;
        }
        // The region test compares squared distances, so no square root is needed per vertex.
        int TARGET_RADIS_POW = TARGET_RADIS * TARGET_RADIS;
        float currentDistance = 0;

        int index = 0;
        for (int y = 0; y <= HEIGHT; ++y) {
            for (int x = 0; x <= WIDTH; ++x) {
                //边缘上的网格点保持不动
                if (y >= 1 && y <= HEIGHT - 1 && x >= 1 && x <= WIDTH - 1) {
                    float dx = verts[index * 2 + 0] - MOVE_X;
                    float dy = verts[index * 2 + 1] - MOVE_Y;
                    currentDistance = dx * dx + dy * dy;

                    //只移动影响半径内的点
                    if (currentDistance < TARGET_RADIS_POW)
                    {
                        float diff = TARGET_RADIS_POW - currentDistance;
                        float denominator = diff + RADIS * RADIS;
                        // scale = k*diff^2/(diff+RADIS^2)^2 is largest at the start point and
                        // falls to zero at the radius. Example with TARGET_RADIS 20 and a 60 px
                        // drag along x: a vertex on the start point has diff 400 and denominator
                        // 4000, so scale is 0.65*160000/16000000 = 0.0065 and the vertex moves
                        // 0.39 px. A vertex 19 px away has diff 39 and moves about 0.005 px.
                        double scale = CHANGE_SPEED_NORMAL * diff * diff / (denominator * denominator);
                        verts[index * 2 + 0] += DX * scale;
                        verts[index * 2 + 1] += scale * DY;

                        // Clamping keeps the displaced vertex within the bounds of the output
                        // bitmap.
                        if (verts[index * 2 + 0] < 0) {
                            verts[index * 2 + 0] = 0;
                        }
                        if (verts[index * 2 + 0] > bmp.getWidth())
                        {
                            verts[index * 2 + 0] = bmp.getWidth();
                        }
                        if (verts[index * 2 + 1] < 0)
                        {
                            verts[index * 2 + 1] = 0;
                        }
                        if (verts[index * 2 + 1] > bmp.getHeight())
                        {
                            verts[index * 2 + 1] = bmp.getHeight();
                        }
                    }
                }
                // index advances for every vertex, border ones included, so it stays aligned with
                // the row-major layout.
                index += 1;
            }
        }
    }

    /**
     * Applies two independent drags, each with its own radius and its own short-drag fallback, to
     * every interior vertex in turn. The right pass measures distance from the vertex as the left
     * pass already moved it, so overlapping regions combine.
     */
    public void warpSmallFace(Bitmap bmp, int LEFT_TARGET_RADIS,float MOVE_X_LEFT,float MOVE_Y_LEFT,float cur_x_left,float cur_y_left,int RIGHT_TARGET_RADIS,float MOVE_X_RIGHT,float MOVE_Y_RIGHT,float cur_x_right,float cur_y_right) {
        //左右脸颊容错处理
        float DX_LEFT = cur_x_left - MOVE_X_LEFT;
        float DY_LEFT = cur_y_left - MOVE_Y_LEFT;
        float RADIS_LEFT = (float) Math.sqrt(DX_LEFT * DX_LEFT + DY_LEFT * DY_LEFT);
        if(RADIS_LEFT<(2*LEFT_TARGET_RADIS)){
            RADIS_LEFT = LEFT_TARGET_RADIS *  (float) 2.5;
        }
        int LEFT_TARGET_RADIS_POW = LEFT_TARGET_RADIS * LEFT_TARGET_RADIS;

        float DX_RIGHT = cur_x_right - MOVE_X_RIGHT;
        float DY_RIGHT = cur_y_right - MOVE_Y_RIGHT;
        float RADIS_RIGHT = (float) Math.sqrt(DX_RIGHT * DX_RIGHT + DY_RIGHT * DY_RIGHT);
        if(RADIS_RIGHT<(2*RIGHT_TARGET_RADIS)){
            RADIS_RIGHT = RIGHT_TARGET_RADIS *  (float)2.5;
        }
        int RIGHT_TARGET_RADIS_POW = RIGHT_TARGET_RADIS * RIGHT_TARGET_RADIS;

        float currentDistance = 0;
        int index = 0;

        for (int y = 0; y <= HEIGHT; ++y) {
            for (int x = 0; x <= WIDTH; ++x) {

                // Border rows and columns are skipped, so the image edges stay fixed.
                if (y >= 1 && y <= HEIGHT - 1 && x >= 1 && x <= WIDTH - 1) {

                    float dx = verts[index * 2 + 0] - MOVE_X_LEFT;
                    float dy = verts[index * 2 + 1] - MOVE_Y_LEFT;
                    currentDistance = dx * dx + dy * dy;

                    if (currentDistance < LEFT_TARGET_RADIS_POW)
                    {
                        float diff = LEFT_TARGET_RADIS_POW - currentDistance;
                        float denominator = diff + RADIS_LEFT * RADIS_LEFT;
                        double scale = diff * CHANGE_SPEED_NORMAL * diff / (denominator * denominator);
                        verts[index * 2 + 0] += DX_LEFT * scale;
                        verts[index * 2 + 1] += scale * DY_LEFT;

                        if (verts[index * 2 + 0] < 0) {
                            verts[index * 2 + 0] = 0;
                        }
                        if (verts[index * 2 + 0] > bmp.getWidth())
                        {
                            verts[index * 2 + 0] = bmp.getWidth();
                        }
                        if (verts[index * 2 + 1] < 0)
                        {
                            verts[index * 2 + 1] = 0;
                        }
                        if (verts[index * 2 + 1] > bmp.getHeight())
                        {
                            verts[index * 2 + 1] = bmp.getHeight();
                        }
                    }

                    // This uses the vertex position just updated by the left pass. Swapping the
                    // order of the two passes would change the result wherever the circles
                    // overlap.
                    dx = verts[index * 2 + 0] - MOVE_X_RIGHT;
                    dy = verts[index * 2 + 1] - MOVE_Y_RIGHT;
                    currentDistance = dx * dx + dy * dy;

                    if (currentDistance < RIGHT_TARGET_RADIS_POW)
                    {
                        float diff = RIGHT_TARGET_RADIS_POW - currentDistance;
                        float denominator = diff + RADIS_RIGHT * RADIS_RIGHT;
                        double scale = CHANGE_SPEED_NORMAL * diff * diff / (denominator * denominator);
                        verts[index * 2 + 0] += DX_RIGHT * scale;
                        verts[index * 2 + 1] += scale * DY_RIGHT;

                        if (verts[index * 2 + 0] < 0)
                        {
                            verts[index * 2 + 0] = 0;
                        }
                        if (verts[index * 2 + 0] > bmp.getWidth())
                        {
                            verts[index * 2 + 0] = bmp.getWidth();
                        }
                        if (verts[index * 2 + 1] < 0)
                        {
                            verts[index * 2 + 1] = 0;
                        }
                        if (verts[index * 2 + 1] > bmp.getHeight())
                        {
                            verts[index * 2 + 1] = bmp.getHeight();
                        }
                    }

                }

                index += 1;
            }
        }

    }

    /**
     * Gain k in the falloff scale. warpNormal and warpSmallFace use 0.65, and warpMiniFace uses
     * 0.4.
     */
    private static final double CHANGE_SPEED_NORMAL = 0.65;
    private static final double CHANGE_SPEED_SLOW = 0.5;
    private static final double CHANGE_SPEED_SLOW_SLOW = 0.4;

    /**
     * Processes three drags per vertex in the order left, mid, right. Each is measured from the
     * vertex position that the previous pass left behind.
     */
    public void warpMiniFace(Bitmap bmp,
                             int LEFT_INDEX_RADIS,float LEFT_START_X,float LEFT_START_Y,float LEFT_END_X,float LEFT_END_Y,
                             int RIGHT_INDEX_RADIS,float RIGHT_START_X,float RIGHT_START_Y,float RIGHT_END_X,float RIGHT_END_Y,
                             int MID_INDEX_RADIS,float MID_START_X,float MID_START_Y,float MID_END_X,float MID_END_Y) {
        //通过改变每个网格点的位置来实现变形，依次处理左脸颊、鼻翼、右脸颊

        //左脸颊容错处理
        float DX_LEFT = LEFT_END_X - LEFT_START_X;
        float DY_LEFT = LEFT_END_Y - LEFT_START_Y;
        float RADIS_LEFT = (float) Math.sqrt(DX_LEFT * DX_LEFT + DY_LEFT * DY_LEFT);
        // Unlike the other warps, the falloff term here ignores drag length. It is fixed at 3.5
        // times the radius for left and mid and at 2.75 times for right. With a left radius of 20,
        // RADIS_LEFT is 70, and a vertex on the start point gets scale 0.4*160000/(400+4900)^2 ≈
        // 0.00228.
        RADIS_LEFT = LEFT_INDEX_RADIS * (float)3.5;
        int LEFT_INDEX_RADIS_POW = LEFT_INDEX_RADIS * LEFT_INDEX_RADIS;

        //右脸颊容错处理
        float DX_RIGHT = RIGHT_END_X - RIGHT_START_X;
        float DY_RIGHT = RIGHT_END_Y - RIGHT_START_Y;
        float RADIS_RIGHT = (float) Math.sqrt(DX_RIGHT * DX_RIGHT + DY_RIGHT * DY_RIGHT);
        // The right side uses a smaller multiple than left and mid, which makes the denominator
        // smaller. For the same radius and drag, right-side vertices therefore move further.
        RADIS_RIGHT = RIGHT_INDEX_RADIS * (float)2.75;
        int RIGHT_INDEX_RADIS_POW = RIGHT_INDEX_RADIS * RIGHT_INDEX_RADIS;

        //鼻翼容错处理
        float DX_MID = MID_END_X - MID_START_X;
        float DY_MID = MID_END_Y - MID_START_Y;
        float RADIS_MID = (float) Math.sqrt(DX_MID * DX_MID + DY_MID * DY_MID);
        RADIS_MID = MID_INDEX_RADIS * (float)3.5;
        int MID_INDEX_RADIS_POW = MID_INDEX_RADIS * MID_INDEX_RADIS;

        //越大移动越小
        float currentDistance = 0;
        int index = 0;

        for (int y = 0; y <= HEIGHT; ++y) {
            for (int x = 0; x <= WIDTH; ++x) {
                // Uses the same interior test as the other warps, so border vertices stay fixed.
                if (y >= 1 && (y <= HEIGHT - 1 && x >= 1 && x <= WIDTH - 1)) {

                    float dx = verts[index * 2 + 0] - LEFT_START_X;
                    float dy = verts[index * 2 + 1] - LEFT_START_Y;
                    currentDistance = dx * dx + dy * dy;

                    if (currentDistance < LEFT_INDEX_RADIS_POW)
                    {
                        float diff = LEFT_INDEX_RADIS_POW - currentDistance;
                        float denominator = diff + RADIS_LEFT * RADIS_LEFT;
                        double scale = diff * CHANGE_SPEED_SLOW_SLOW * diff / (denominator * denominator);
                        verts[index * 2 + 0] += DX_LEFT * scale;
                        verts[index * 2 + 1] += scale * DY_LEFT;

                        if (verts[index * 2 + 0] < 0) {
                            verts[index * 2 + 0] = 0;
                        }
                        if (verts[index * 2 + 0] > bmp.getWidth())
                        {
                            verts[index * 2 + 0] = bmp.getWidth();
                        }
                        if (verts[index * 2 + 1] < 0)
                        {
                            verts[index * 2 + 1] = 0;
                        }
                        if (verts[index * 2 + 1] > bmp.getHeight())
                        {
                            verts[index * 2 + 1] = bmp.getHeight();
                        }
                    }

                    // The mid pass runs between the left and right passes, starting from the
                    // position the left pass produced.
                    dx = verts[index * 2 + 0] - MID_START_X;
                    dy = verts[index * 2 + 1] - MID_START_Y;
                    currentDistance = dx * dx + dy * dy;

                    if (currentDistance < MID_INDEX_RADIS_POW)
                    {
                        float diff = MID_INDEX_RADIS_POW - currentDistance;
                        float denominator = diff + RADIS_MID * RADIS_MID;
                        double scale = diff * CHANGE_SPEED_SLOW_SLOW * diff / (denominator * denominator);
                        verts[index * 2 + 0] += DX_MID * scale;
                        verts[index * 2 + 1] += scale * DY_MID;

                        if (verts[index * 2 + 0] < 0)
                        {
                            verts[index * 2 + 0] = 0;
                        }
                        if (verts[index * 2 + 0] > bmp.getWidth())
                        {
                            verts[index * 2 + 0] = bmp.getWidth();
                        }
                        if (verts[index * 2 + 1] < 0)
                        {
                            verts[index * 2 + 1] = 0;
                        }
                        if (verts[index * 2 + 1] > bmp.getHeight())
                        {
                            verts[index * 2 + 1] = bmp.getHeight();
                        }
                    }

                    // The right pass comes last and sees the combined effect of the left and mid
                    // passes on this vertex.
                    dx = verts[index * 2 + 0] - RIGHT_START_X;
                    dy = verts[index * 2 + 1] - RIGHT_START_Y;
                    currentDistance = dx * dx + dy * dy;

                    if (currentDistance < RIGHT_INDEX_RADIS_POW)
                    {
                        float diff = RIGHT_INDEX_RADIS_POW - currentDistance;
                        float denominator = diff + RADIS_RIGHT * RADIS_RIGHT;
                        double scale = CHANGE_SPEED_SLOW_SLOW * diff * diff / (denominator * denominator);
                        verts[index * 2 + 0] += DX_RIGHT * scale;
                        verts[index * 2 + 1] += scale * DY_RIGHT;

                        if (verts[index * 2 + 0] < 0)
                        {
                            verts[index * 2 + 0] = 0;
                        }
                        if (verts[index * 2 + 0] > bmp.getWidth())
                        {
                            verts[index * 2 + 0] = bmp.getWidth();
                        }
                        if (verts[index * 2 + 1] < 0)
                        {
                            verts[index * 2 + 1] = 0;
                        }
                        if (verts[index * 2 + 1] > bmp.getHeight())
                        {
                            verts[index * 2 + 1] = bmp.getHeight();
                        }
                    }

                }

                index += 1;
            }
        }

    }








}
