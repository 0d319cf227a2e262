/*
 * Shows one image taken from a serializable map of values and opens a detail web page when the
 * image is tapped. newInstance stores the map in the fragment arguments, and onCreate reads it
 * back. onCreateView inflates the view, prepares the shared image loader and starts loading from
 * the "resource" or "Photo" entries. The click handler turns the "JumpJSON" entry into an address
 * for openWebView, and attaching fails unless the host implements OnFragmentInteractionListener.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.activity.WebViewActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeTopImageFragment extends Fragment {

  private OnFragmentInteractionListener listener;
  private ImageLoader imageLoader;
  private ImageView imageView;
  private HashMap<String, Object> data;

  /**
   * Creates a new instance of this fragment showing the given data.
   *
   * @param param1 the data shown by this fragment.
   */
  public static LifeTopImageFragment newInstance(HashMap<String, Object> param1) {
    LifeTopImageFragment fragment = new LifeTopImageFragment();
    Bundle args = new Bundle();
    // The map is stored under the key "data", which onCreate reads back, so its values must be
    // serializable too for the arguments to be saved.
    args.putSerializable("data", param1);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // onCreateView reads data without a null check, so it relies on arguments having been set
      // through newInstance.
      data = (HashMap<String, Object>) getArguments().getSerializable("data");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_life_top_image, container, false);
    imageView = (ImageView) view.findViewById(R.id.image);

    imageLoader = ImageLoader.getInstance();
    // ImageLoader is a process-wide singleton and has to be initialised before loadImage calls
    // displayImage.
    imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

    //加载图片
    if (data.get("resource") != null) {
      loadImage("drawable://" + data.get("resource"));
    }
    if (data.get("Photo") != null) {
      loadImage(data.get("Photo").toString());
    }
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //点击进入资讯详情页面
        Object jsonObject = data.get("JumpJSON");
        String JSONUrl = "";
        if (jsonObject != null){
          try {
            JSONUrl = jsonObject.toString();
            // A value starting with "http", which also covers "https", is used as the address
            // unchanged.
            if (JSONUrl.startsWith("http")||JSONUrl.startsWith("https")){
              //处理JSON中直接为URL的情况。
            }else {
              // Any other value must be JSON text whose "id" field becomes the address, e.g.
              // {"id":"abc"} opens "abc"; invalid JSON or a missing id throws JSONException, which
              // is printed, and nothing is opened.
              JSONObject aJSONObject = new JSONObject(JSONUrl);
              JSONUrl = aJSONObject.getString("id");
            }
            openWebView(JSONUrl);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    });

    return view;
  }

  private void openWebView(String url) {

    Intent intent = new Intent(getActivity(), WebViewActivity.class);
    intent.putExtra("URL"
        , url);
    intent.putExtra("title", "资讯详情");
    startActivity(intent);
  }

  @Override
  public void onDestroy() {
    if (imageLoader != null) {
      // Clearing the caches of the loader singleton affects every other user of ImageLoader in the
      // process, not only this fragment.
      imageLoader.clearDiskCache();
      imageLoader.clearMemoryCache();
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    HashMap<String, Object> data1 = (HashMap<String, Object>) getArguments()
        .getSerializable("data");

  }


  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

  }

  public void loadImage(String url) {

    // Before onCreateView has set the view and the loader, this call does nothing.
    if (imageView != null && imageLoader != null)
      imageLoader
          .displayImage(url,
              imageView,
              Util.options,
              new SimpleImageLoadingListener() {


                @Override
                public void onLoadingComplete(String imageUri,
                              View view, Bitmap loadedImage) {
                  // Once loading succeeds, the decoded bitmap is set directly on the fragment's
                  // image view.
                  imageView.setImageBitmap(loadedImage);
                }
              });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnFragmentInteractionListener) {
      listener = (OnFragmentInteractionListener) context;
    } else {
      // Attaching to a host that does not implement the interface fails immediately with this
      // exception.
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment.
   */
  public interface OnFragmentInteractionListener {

  }
}
