// Replacement for youth banner 1.4's ImageLoader: makes each page's ImageView and fills it from an item.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public abstract class ImageLoader {

    public void displayImage(Context context, Object path, View view) {
        displayImage(context, path, (ImageView) view);
    }

    public void displayImage(Context context, Object path, ImageView imageView) {
    }

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
