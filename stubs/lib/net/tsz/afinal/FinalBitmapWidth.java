// Replacement for the app's FinalBitmap variant: shows a URL image scaled to windowWidth, keeping its aspect ratio.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class FinalBitmapWidth extends FinalBitmap {
    public static int windowWidth;

    protected FinalBitmapWidth(Context context) {
        super(context);
    }

    public static FinalBitmapWidth create(Context context) {
        return new FinalBitmapWidth(context);
    }

    @Override
    public void display(final ImageView imageView, String uri) {
        loader.loadImage(uri, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                lp.width = windowWidth;
                lp.height = windowWidth * bitmap.getHeight() / bitmap.getWidth();
                imageView.setLayoutParams(lp);
                imageView.setImageBitmap(bitmap);
            }
        });
    }
}
