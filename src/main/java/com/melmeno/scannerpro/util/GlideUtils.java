/*
 * Wraps Glide to load local images with rounded corners, or remote images by URL.
 */
package com.melmeno.scannerpro.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.scanlibrary.ui.view.GlideRoundTransform;

import java.io.File;

public class GlideUtils {

    /**
     * 加载本地图片, 圆角 radius (dp); 缩略图会被重写, 以修改时间区分缓存
     */
    public static void loadFromFile(Context context, File file, ImageView imageView, int radius) {
        RequestOptions options = new RequestOptions()
                .transform(new GlideRoundTransform(context, radius))
                .signature(new ObjectKey(file == null ? 0L : file.lastModified() + "_" + radius));
        Glide.with(context).load(file).apply(options).into(imageView);
    }

    public static void loadImageUrl(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }
}
