/*
 * Shows bike entries from a JSON array, each with a name and two counts that are filled in later.
 * The host passes data to updateBikeList, which rebuilds items with "--" placeholders, refreshes
 * the adapter and starts fetchGpsStatus. fetchGpsStatus requests the counts for all listed BikeIds
 * in one call, writes them back by list position, and reschedules itself every 30 seconds on a
 * Handler until onDestroy removes the pending task. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class StationExportGuideBicycleFragment extends Fragment {

    /**
     * Backing data for adapter; each map holds text1 to text4 for display and BikeId for the count
     * request.
     */
    private ArrayList<HashMap<String, Object>> items;
    private ConstraintLayout emptyLayout;
    /**
     * Created on the first successful count response; refreshTask reruns fetchGpsStatus.
     */
    private Handler handler;
    private Runnable refreshTask;
    private SimpleAdapter adapter;
    private ListView bikeList;
    private OnFragmentInteractionListener listener;


    public static StationExportGuideBicycleFragment newInstance() {
        return new StationExportGuideBicycleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_station_export_guide_bicycle, container, false);

        // items must exist before updateBikeList runs, because that method clears and refills it.
        items = newItemList();
        bikeList = rootView.findViewById(R.id.lv_station_items_detail_bicycle);
        emptyLayout = rootView.findViewById(R.id.layout_sorry_none);

        //暂无绑车点
        TextView content = rootView.findViewById(R.id.textContent);
        content.setText(this.getString(R.string.sorryNoBycicle));

        // The keys text1 to text4 map to the four TextViews of each row; BikeId is stored but not
        // shown.
        adapter = new SimpleAdapter(
                getContext(),
                items,
                R.layout.item_station_detail_export_bicycle,
                new String[]{"text1", "text2", "text3", "text4"},
                new int[]{R.id.text1, R.id.text2, R.id.text3, R.id.text4});

        bikeList.setAdapter(adapter);

        return rootView;
    }

    private ArrayList<HashMap<String, Object>> newItemList() {
        return new ArrayList<HashMap<String, Object>>() {
        };
    }

    public void updateBikeList(JSONArray bikeData) {

        // Returns when the fragment is not attached, since the views from onCreateView are used
        // below.
        if (getContext() == null) {
            return;
        }

        // An empty array shows the placeholder layout, and the list is still cleared.
        if (bikeData.length() < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        items.clear();

        for (int i = 0; i < bikeData.length(); i++) {
            try {
                final JSONObject item = bikeData.getJSONObject(i);
                // An entry missing BikeName or BikeId throws inside the map initializer and is
                // skipped; counts start as "--" until fetchGpsStatus fills them.
                items.add(new HashMap<String, Object>() {
                    {
                        put("text1", "C");
                        put("text2", item.getString("BikeName"));
                        put("BikeId", item.getString("BikeId"));
                        put("text3", "--");
                        put("text4", "--");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
        Util.setListViewHeightBasedOnChildren(bikeList);

        fetchGpsStatus();
    }

    /**
     * Joins every BikeId into one comma-separated parameter. With no items it returns, which also
     * ends the 30 second cycle.
     */
    private void fetchGpsStatus() {
        ArrayList<String> bikeIds = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            bikeIds.add(items.get(i).get("BikeId").toString());
        }

        if (bikeIds.size() == 0) {
            return;
        }
        new HttpRequest(this.getContext(), "https://info-api.example/Api/Bikes/Gps")
                .addParam("BikeIDs", TextUtils.join(",", bikeIds))
                .setCallback(new HttpRequest.RequestCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        JSONArray bikeGps = (JSONArray) data;

                        try {
                            for (int i = 0; i < items.size(); i++) {
                                // Results are matched to items by position, not by id. Items
                                // beyond the response length keep their previous values, and a
                                // count of -1 shows as "--".
                                if (i < bikeGps.length()) {
                                    JSONObject item = bikeGps.getJSONObject(i);
                                    items.get(i).put("text3",
                                            item.getString("VacancyCount").equals("-1") ? "--" : item.getString("VacancyCount"));
                                    items.get(i).put("text4",
                                            item.getString("RealCount").equals("-1") ? "--" : item.getString("RealCount"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (getActivity() != null) {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (handler == null) {
                                                handler = new Handler();
                                                refreshTask = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fetchGpsStatus();
                                                    }
                                                };
                                            }
                                            // Removing the task before posting keeps at most one
                                            // refresh pending, so overlapping responses don't
                                            // stack timers.
                                            handler.removeCallbacks(refreshTask);
                                            handler.postDelayed(refreshTask, 30 * 1000);

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The maps were updated inside the callback, and the adapter is notified
                        // on the UI thread.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int code, String message) {

                    }
                }).doGet();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener; any other context throws here.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        // Drops the pending refresh; handler is still null if no count response ever arrived.
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
    }
}
