/*
 * Shows images from URLs in ImageViews, checking the in-memory MyApplication.bitmapCache first and
 * using the Universal Image Loader singleton on a miss. Each display path looks up the cache by
 * URL and sets a hit directly on the view. On a miss it starts a load whose completion listener
 * stores the bitmap in the cache and sets it on the view. The paths differ only in what happens on
 * failure: nothing extra, a load of a second URL, or the bank placeholder icon. loadImage, load
 * and the two-argument displayImage all end in displayCachedOrLoad with the default options.
 */
package com.pelvovo.smartmetro.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;

public class ImageLoaderHelper {

    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    private Context context;

    /**
     * Every construction calls init on the shared ImageLoader with a default configuration; the
     * display options are taken from Util.options.
     */
    public ImageLoaderHelper(Context context) {
        this.displayOptions = Util.options;
        this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        imageLoader.init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(context));
        this.context = context;
    }

    /**
     * This getter and getLoader return the same shared loader.
     */
    public com.nostra13.universalimageloader.core.ImageLoader getImageLoader() {
        return imageLoader;
    }

    public com.nostra13.universalimageloader.core.ImageLoader getLoader() {
        return imageLoader;
    }

    public void loadImage(ImageView imageView, String url) {
        displayImage(imageView, url);
    }

    public void load(ImageView imageView, String url) {
        displayImage(imageView, url);
    }

    public void displayImage(ImageView imageView, String url, String fallbackUrl) {
        displayImageWithFallback(imageView, url, fallbackUrl);
    }

    /**
     * 显示图片 {@link #displayCachedOrLoad(ImageView, String, com.nostra13.universalimageloader.core.DisplayImageOptions)}
     * @param imageView
     * @param url
     */
    public void displayImage(ImageView imageView,String url) {
        displayCachedOrLoad(imageView, url, displayOptions);
    }

    /**
     * 显示图片，地址为空或加载失败时显示备用地址的图片
     * @param imageView
     * @param url
     * @param fallbackUrl
     */
    public void displayImageWithFallback(final ImageView imageView, final String url, final String fallbackUrl) {
        // An empty or null url skips straight to the fallback URL, which then goes through the
        // cache-or-load path.
        if (TextUtils.isEmpty(url)) {
            displayImage(imageView, fallbackUrl);
        } else {
            final Bitmap bitmap = MyApplication.bitmapCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // The cache entry is keyed by the primary url argument, not by the imageUri the
                // listener receives.
                imageLoader.displayImage(url, imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        MyApplication.bitmapCache.put(url, loadedImage);
                        imageView.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                        // The fallback is shown through displayCachedOrLoad, which has no failure
                        // handling of its own, so a failing fallback ends there instead of
                        // looping.
                        displayImage(imageView, fallbackUrl);
                        super.onLoadingFailed(imageUri, view, failReason);
                    }
                });
            }
        }
    }

    /**
     * 显示银行图标 {@link #displayImageWithOptions(ImageView, String, com.nostra13.universalimageloader.core.DisplayImageOptions)}
     * @param imageView
     * @param id
     */
    public void displayBankIcon(ImageView imageView, String id) {
        // The icon URL is the fixed icon folder plus the id and ".png", so each id maps to exactly
        // one cache entry.
        String url = "https://oss.transit-cdn.example/app/bankicons/" + id + ".png";
        displayImageWithOptions(imageView, url, displayOptions);
    }

    /**
     * 显示图片 如非缓存，后台载入图片，加载完成显示
     * @param imageView
     * @param url
     * @param displayOption
     */
    public void displayImageWithOptions(final ImageView imageView, String url, com.nostra13.universalimageloader.core.DisplayImageOptions displayOption) {
        final Bitmap bitmap = MyApplication.bitmapCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageLoader.displayImage(url, imageView, displayOption, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // An empty url completes with no bitmap, which there is nothing to cache.
                    if (loadedImage != null) MyApplication.bitmapCache.put(url, loadedImage);
                    imageView.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    // A failed bank icon shows the placeholder logo drawn over the placeholder
                    // background.
                    Log.e("loadbankfailed", imageUri);
                    imageView.setImageResource(R.mipmap.ico_bank_logo);
                    imageView.setBackground(ContextCompat.getDrawable(context, R.mipmap.bg_bank_logo));
                    super.onLoadingFailed(imageUri, view, failReason);
                }
            });
        }
    }

    /**
     * check if a image is cached in memory.
     * @param url
     * @return
     */
    public boolean isImageCached(String url) {
        // Looks only at the app's in-memory cache, not at the image loader's own caches.
        return MyApplication.bitmapCache.get(url) != null;
    }

    /**
     * 显示已经缓存的图片，如无姐下载完成后显示
     * @param imageView
     * @param url
     * @param displayOption
     */
    public void displayCachedOrLoad(final ImageView imageView, final String url, com.nostra13.universalimageloader.core.DisplayImageOptions displayOption) {
        final Bitmap bitmap = MyApplication.bitmapCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Unlike the methods above, there is no onLoadingFailed override here, so that case gets
            // only the SimpleImageLoadingListener default.
            imageLoader.displayImage(url, imageView, displayOption, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // An empty url completes with no bitmap, which there is nothing to cache.
                    if (loadedImage != null) MyApplication.bitmapCache.put(url, loadedImage);
                    imageView.setImageBitmap(loadedImage);
                }
            });
        }
    }
}
