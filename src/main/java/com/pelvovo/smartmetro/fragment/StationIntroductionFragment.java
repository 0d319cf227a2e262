/*
 * Shows a station's map in a resizable image view inside this fragment's inflated layout. The host
 * context must implement OnFragmentInteractionListener or attaching throws, and the listener
 * reference is dropped on detach. loadMap and getMapHeight rely on onCreateView having run, since
 * both views are assigned only there. loadMap shows a bitmap already held in
 * MyApplication.bitmapCache and otherwise hands the URL to MyApplication.imageLoader.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.customview.ResizableImageView;

/**
 * 站点介绍
 */
public class StationIntroductionFragment extends Fragment{
    private OnFragmentInteractionListener listener;
    private View rootView;

    private ResizableImageView mapImage;

    public static StationIntroductionFragment newInstance(){
        StationIntroductionFragment instance = new StationIntroductionFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_station_introduction,container,false);
        mapImage = (ResizableImageView) rootView.findViewById(R.id.iv_station_Map);
        return rootView;
    }

    public void loadMap(String url) {
        showMap(url);
    }

    /**
     * Measured height of the whole root layout, not just the image; it stays 0 until a measure
     * pass has run.
     */
    public int getMapHeight() {
        return rootView.getMeasuredHeight();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void showMap(String url) {
        // Does nothing while the fragment has no context, so a call before attach or after detach
        // is dropped.
        if (getContext() != null) {
            Bitmap bitmap = MyApplication.bitmapCache.getBitmap(url);
            // A cached bitmap is set directly, so the loader is only asked for maps not yet in the
            // cache.
            if (bitmap != null) {
                mapImage.setImageBitmap(bitmap);
            } else {
                MyApplication.imageLoader.displayImage(mapImage, url);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Declares no methods; onAttach uses it only to check the host's type.
     */
    public interface OnFragmentInteractionListener {
    }
}
