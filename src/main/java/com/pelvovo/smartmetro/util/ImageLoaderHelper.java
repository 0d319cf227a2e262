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

    private com.a.a.b.c_2 displayOptions;

    private com.a.a.b.d_2 imageLoader;

    private Context context;

    public ImageLoaderHelper(Context context) {
        // Util.options is shared, so every helper uses the same default display options.
        this.displayOptions = Util.options;
        this.imageLoader = com.a.a.b.d_2.a();
        imageLoader.a(com.a.a.b.e_2.a(context));
        this.context = context;
    }

    public com.a.a.b.d_2 getImageLoader() {
        return imageLoader;
    }

    /**
     * 显示图片 {@link #displayCachedOrLoad(ImageView, String, com.a.a.b.c_2)}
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
        // A null or empty url goes straight to fallbackUrl. The fallback goes through
        // displayCachedOrLoad, which sets no fallback of its own.
        if (TextUtils.isEmpty(url)) {
            displayImage(imageView, fallbackUrl);
        } else {
            // A bitmapCache hit sets the image synchronously and skips imageLoader entirely.
            final Bitmap bitmap = MyApplication.bitmapCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageLoader.a(url, imageView, displayOptions, new com.a.a.b.f.c_2() {
                    @Override
                    public void a(String imageUri, View view, Bitmap loadedImage) {
                        // Stored under the url passed in, not imageUri, so later lookups by the
                        // same url hit.
                        MyApplication.bitmapCache.put(url, loadedImage);
                        imageView.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void a(String imageUri, View view, com.a.a.b.a.b_2 failReason) {
                        // Shows fallbackUrl before passing on to the super implementation.
                        displayImage(imageView, fallbackUrl);
                        super.a(imageUri, view, failReason);
                    }
                });
            }
        }
    }

    /**
     * 显示银行图标 {@link #displayImageWithOptions(ImageView, String, com.a.a.b.c_2)}
     * @param imageView
     * @param id
     */
    public void displayBankIcon(ImageView imageView, String id) {
        // The id is concatenated unescaped. A null id produces "null.png".
        String url = "https://oss.transit-cdn.example/app/bankicons/" + id + ".png";
        displayImageWithOptions(imageView, url, displayOptions);
    }

    /**
     * 显示图片 如非缓存，后台载入图片，加载完成显示
     * @param imageView
     * @param url
     * @param displayOption
     */
    public void displayImageWithOptions(final ImageView imageView, String url, com.a.a.b.c_2 displayOption) {
        // Uses the displayOption argument rather than the displayOptions field.
        final Bitmap bitmap = MyApplication.bitmapCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageLoader.a(url, imageView, displayOption, new com.a.a.b.f.c_2() {
                @Override
                public void a(String imageUri, View view, Bitmap loadedImage) {
                    MyApplication.bitmapCache.put(url, loadedImage);
                    imageView.setImageBitmap(loadedImage);
                }

                @Override
                public void a(String imageUri, View view, com.a.a.b.a.b_2 failReason) {
                    Log.e("loadbankfailed", imageUri);
                    // Sets the placeholder icon and background resource in place of the remote
                    // image.
                    imageView.setImageResource(R.mipmap.ico_bank_logo);
                    imageView.setBackground(ContextCompat.getDrawable(context, R.mipmap.bg_bank_logo));
                    super.a(imageUri, view, failReason);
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
        // Checks bitmapCache only.
        return MyApplication.bitmapCache.get(url) != null;
    }

    /**
     * 显示已经缓存的图片，如无姐下载完成后显示
     * @param imageView
     * @param url
     * @param displayOption
     */
    public void displayCachedOrLoad(final ImageView imageView, final String url, com.a.a.b.c_2 displayOption) {
        final Bitmap bitmap = MyApplication.bitmapCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Unlike the methods above, there is no b_2 override here, so that case gets only the
            // c_2 default.
            imageLoader.a(url, imageView, displayOption, new com.a.a.b.f.c_2() {
                @Override
                public void a(String imageUri, View view, Bitmap loadedImage) {
                    MyApplication.bitmapCache.put(url, loadedImage);
                    imageView.setImageBitmap(loadedImage);
                }
            });
        }
    }
}
