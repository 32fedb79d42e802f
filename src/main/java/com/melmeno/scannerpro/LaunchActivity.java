/*
 * Runs a first-launch guide: a ViewPager of five full-screen images with a row of indicator dots,
 * where the dot for the current page is filled and a start button appears only on the last page.
 * Pressing start stores the IS_SHOWED_USER_GUIDE flag in shared preferences and opens
 * MainActivity. On later launches onCreate sees that flag and forwards to MainActivity at once,
 * though the guide views are still built first. Every launch also looks up a server record for
 * this device's ID and creates one when none is returned.
 */
package com.melmeno.scannerpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scanlibrary.util.SharedPreferencesUtil;
import com.melmeno.scannerpro.adapter.GuidePageAdapter;
import com.melmeno.scannerpro.data.bmob.UserByDeviceID;
import com.melmeno.scannerpro.util.APIUtils;
import com.melmeno.scannerpro.util.DeviceIDUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LaunchActivity extends Activity implements ViewPager.OnPageChangeListener {
    /**
     * Drawable IDs of the guide pages, in display order; its length fixes the page count, which
     * both the dot loop and the last-page test in onPageSelected rely on.
     */
    private int[] imageIdArray;// 图片资源的数组
    /**
     * Filled by initViewPager with one ImageView per entry of imageIdArray and handed to
     * GuidePageAdapter; initPoint sizes the dot array from it, so it must be filled first.
     */
    private List<View> viewList;// 图片资源的集合
    private ViewPager vp;// 导航滑动的控件
    private TextView btnStart;
    private ImageView iv_point; // 存放小圆点
    private LinearLayout vg;   // 存放多个小圆点,即是iv_point的父容器
    /**
     * One dot per page, indexed like the pages, so onPageSelected can address a dot directly by
     * the selected position.
     */
    private ImageView[] ivPointArray;   // 将小圆点集合定义成数组
    // * 指定资源
    {
        imageIdArray = new int[]{R.drawable.guide_1, R.drawable.guide_5, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4};
        // * 初始化集合
        viewList = new ArrayList<View>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        initView();     // 初始化【跳过/开始】控件并设置监听事件
        initViewPager();    // * 初始化ViewPager
        // Has to come after initViewPager, because it creates one dot per entry of viewList; with
        // the order swapped no dots would be made and onPageSelected would index an empty array.
        initPoint();        // * 初始化底部小点
        // Runs on every launch, before the guide check, so the device lookup happens whether or
        // not the guide is skipped.
        uploadBmobDceviceUser();
        // The flag defaults to false, so a fresh install shows the guide; once the start button
        // has been pressed it reads true and this activity finishes right after starting
        // MainActivity.
        if (SharedPreferencesUtil.getBoolean(this, "IS_SHOWED_USER_GUIDE", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Builds the device ID and a timestamp in yyyy-MM-dd_HH:mm:ss form, then asks the server for a
     * record matching the ID. A record is saved only when the callback receives null, so a device
     * that already has one is not written again. The country sent is always the fixed string
     * China.
     */
    private void uploadBmobDceviceUser(){
        String uniqueDeviceID = DeviceIDUtil.getUniqueDeviceID(LaunchActivity.this);
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String currentTime = formatter.format(currentDate);

        final String country = "China";
        Log.d("LaunchActivity", "uploadBmobDceviceUser, country = " + country + " uniqueDeviceID = " + uniqueDeviceID + " currentTime:" + currentTime);

        APIUtils.getBmobDeviceInfo(
                uniqueDeviceID, this, new APIUtils.OnGetUserDeviceListener() {
                    @Override
                    public void onGetUserDevice(UserByDeviceID userByDeviceID) {
                        if (null == userByDeviceID) { //表示为新用户
                            Log.d("LaunchActivity", "onGetUserDevice,  " + country + " uniqueDeviceID = " + uniqueDeviceID + " currentTime:" + currentTime);
                            APIUtils.saveDeviceInfoToServer(
                                    uniqueDeviceID, currentTime, country
                            );
                        }
                    }
                }
        );

    }

    private void initView() {
        btnStart = (TextView) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferencesUtil.putBoolean(LaunchActivity.this,"IS_SHOWED_USER_GUIDE", true);
                Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Hidden from the start because the first page shown is page 0; onPageSelected reveals it
        // on the last page.
        btnStart.setVisibility(View.GONE);
    }

    // 初始化底部小点
    private void initPoint() {
        vg = (LinearLayout) findViewById(R.id.guide_ll_point);
        ivPointArray = new ImageView[viewList.size()];

        // 循环取得小点图片
        for (int i = 0; i < viewList.size(); i++) {
            // * 设置小点的属性
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            // Each dot is 20 by 20 pixels with 10 pixels on either side, so neighbouring dots sit
            // 20 pixels apart.
            layoutParams.leftMargin = 10; // 设置点点点view的左边距
            layoutParams.rightMargin = 10; // 设置点点点view的右边距
            // 实例化一个ImageView
            iv_point = new ImageView(this);
            iv_point.setLayoutParams(layoutParams);//设置一个ImageView的尺寸
            ivPointArray[i] = iv_point;//将创建的ImageView添加到数组中
            // * 设置默认图片
            if (i == 0) {
                // Page 0 is shown first, so only its dot starts filled.
                iv_point.setBackgroundResource(R.drawable.shape_circle_full_guide);//设置导航小圆点
            } else {
                iv_point.setBackgroundResource(R.drawable.shape_circle_empty_guide);//设置导航小圆点
            }
            // * 把指定的ImageView添加到LinearLayout中
            vg.addView(ivPointArray[i]);
        }
    }

    // 初始化ViewPager
    private void initViewPager() {
        vp = (ViewPager) findViewById(R.id.guide_vp);

        // * 布局参数
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // * 初始化引导页的资源图片
        for (int i = 0, len = imageIdArray.length; i < len; i++) {
            // 实例化ImageView
            ImageView imageView = new ImageView(this);
            // 设置ImageView的布局参数
            imageView.setLayoutParams(mParams);
            // CENTER_CROP scales the image to cover the whole page and trims what overflows,
            // instead of leaving empty bars.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 设置ImageView的图片
            imageView.setImageResource(imageIdArray[i]);
            // 把ImageView添加到集合中
            viewList.add(imageView);
        }

        vp.setAdapter(new GuidePageAdapter(viewList));
        // The activity itself is the listener, so page changes reach onPageSelected to update the
        // dots and the start button.
        vp.setOnPageChangeListener(this);
    }

    /**
     * Left empty; only the page-selected event drives the dots and the button.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    // * 监听导航页面的切换
    @Override
    public void onPageSelected(int position) {
        // Each pass refills the selected dot and empties every other one; e.g. with five pages and
        // position 2, dots 0, 1, 3 and 4 become empty and dot 2 ends filled.
        for (int i = 0, lenth = imageIdArray.length; i < lenth; i++) {
            ivPointArray[position].setBackgroundResource(R.drawable.shape_circle_full_guide);//设置导航小圆点
            // *不同(滑动到当前位置是亮的，其它位置不亮) 则设置为灰色
            if (position != i) {
                ivPointArray[i].setBackgroundResource(R.drawable.shape_circle_empty_guide);//设置导航小圆点
            }
        }
        // 【当底部小点是最后一个亮】则另外设置状态
        if (position == imageIdArray.length - 1) {
            // Position equals length minus one only on the last page, index 4 of 5 here; swiping
            // back from it hides the button again.
            btnStart.setVisibility(View.VISIBLE);
        } else {
            btnStart.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
