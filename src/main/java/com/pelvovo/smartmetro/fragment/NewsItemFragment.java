/*
 * Displays news rows in a vertical RecyclerView, using a fixed list of maps built in code. A host
 * creates it through newInstance, which stores a map in the arguments Bundle that onCreate reads
 * back. onCreateView calls setupRecyclerView, which builds the rows, adds the keys the adapter
 * reads, and hands the list and the shared image loader to LifeNewsListAdapter. onAttach requires
 * the host context to implement the nested listener interface, and onDestroy empties both image
 * caches of the loader.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvovo.smartmetro.Adapter.LifeNewsListAdapter;
import com.pelvovo.smartmetro.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NewsItemFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewsItemFragment extends Fragment {

    /**
     * Host context held between onAttach and onDetach, and null outside that window.
     */
    private OnFragmentInteractionListener listener;
    private HashMap<String, Object> mNewsData;
    /**
     * ImageLoader.getInstance returns the library's process-wide singleton, so the caches cleared
     * in onDestroy are the same ones every other user of the loader relies on.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Android recreates fragments through this no-argument constructor, so state must travel
     * through the arguments Bundle rather than through constructor parameters.
     */
    public NewsItemFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NewsItemFragment.
     */
    public static NewsItemFragment newInstance(HashMap<String, Object> data) {
        NewsItemFragment fragment = new NewsItemFragment();
        Bundle args = new Bundle();
        // The map goes in as a Serializable under the key "data". onCreate must read it back under
        // the same key, and every value stored in the map must itself be serializable for the
        // Bundle to be saved.
        args.putSerializable("data",data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was made with the constructor instead of
        // newInstance, and mNewsData then stays null.
        if (getArguments() != null) {
            mNewsData = (HashMap) getArguments().getSerializable("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_news_item, container, false);

        // This runs on every view creation, so the row list is rebuilt each time the fragment's
        // view is recreated.
        setupRecyclerView(rootView);


        return rootView;
    }

    public void setupRecyclerView(View rootView){


        // buildNewsList returns twenty rows. The loop below copies title into Name and time into
        // PublishTime and sets Id to the row's index, leaving the original keys in place. For
        // example, the second row ends with Id 1, and it is the only row that also carries Type 2
        // and a text entry.
        ArrayList<HashMap<String, Object>> newsList =buildNewsList();
        for (int i = 0; i < newsList.size(); i++) { // the rows read "Name", "PublishTime" and "Id"
            newsList.get(i).put("Name", newsList.get(i).get("title"));
            newsList.get(i).put("PublishTime", newsList.get(i).get("time"));
            newsList.get(i).put("Id", i);
        }

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_news_list);
        // The adapter receives this same list, so the keys added above must already be present
        // before it binds any row.
        LifeNewsListAdapter adapter = new LifeNewsListAdapter(newsList,imageLoader);
        // LinearLayoutManager lays rows out vertically by default. getContext is non-null here
        // because onCreateView only runs while the fragment is attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onDestroy() {
        // Runs once per fragment instance, after any adapters built in onCreateView have used this
        // object. The disk cache is cleared before the memory cache.
        this.imageLoader.clearDiskCache();
        this.imageLoader.clearMemoryCache();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check runs on every attach, so a host that lacks the interface fails as soon as the
        // fragment is added.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference after detach keeps the fragment from holding on to the host after
        // it leaves.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * The list and each row are anonymous subclasses filled by instance initializer blocks.
     * Because they are created in an instance method, they keep a reference to this fragment.
     * Every row holds title, time and count as strings, and count is display text such as 2,018
     * rather than a number.
     */
    private ArrayList<HashMap<String, Object>> buildNewsList(){

        return new ArrayList<HashMap<String, Object>>() {{

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            // This is the only row with Type and text keys; the other nineteen hold just title,
            // time and count.
            add(new HashMap<String, Object>() {{
                put("title","上海地铁商业要赶超香港？这或许才是地铁商业的正确 发展姿势！");
                put("Type",2);
                put("text","在DT财经“2017上海城市大数据活跃报告”发布活动上，戴德梁行董事、华东区 策略发展顾问部主管林志远表示，上海地铁的商业发展");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});

            add(new HashMap<String, Object>() {{
                put("title","间隔更短！宁波轨道交通即将迈 入“4”时代");
                put("time","02/20 11:20");
                put("count","2,018");
            }});
        }};


    }
}
