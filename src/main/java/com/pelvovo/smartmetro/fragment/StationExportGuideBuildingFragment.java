/*
 * Shows a fragment whose list displays a station's exits, each row carrying three text fields
 * taken from JSON. onCreateView inflates the layout, creates an empty row list and binds it to a
 * SimpleAdapter. updateOutbounds later refills that same list in place and notifies the adapter,
 * so rows appear only if it runs after the view exists. The host context must implement the
 * listener interface, or attaching throws.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationExportGuideBuildingFragment extends Fragment {

    /**
     * Set from the host context in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    private ListView listView;
    /**
     * Rows shared with the adapter, each map holding keys text1 to text3; it is mutated in place
     * so the adapter sees the changes.
     */
    private ArrayList<HashMap<String,Object>> items;
    private SimpleAdapter adapter;

    public static StationExportGuideBuildingFragment newInstance() {
        return new StationExportGuideBuildingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_export_building, container, false);
        items = createItemList();
        listView = view.findViewById(R.id.lv_station_items_detail);
        // Maps each row's text1, text2 and text3 values, in order, to the views with the matching
        // ids.
        adapter = new SimpleAdapter(getContext(),
                 items,R.layout.item_station_detail_export_building,
                new String[]{"text1","text2","text3"},
                new int[]{R.id.text1,R.id.text2,R.id.text3});
        listView.setAdapter(adapter);

        ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                  int listViewHeight = view.getMeasuredHeight();
            }
        });
        return view;
    }

    /**
     * Returns an empty list; rows are added only by updateOutbounds.
     */
    private ArrayList<HashMap<String,Object>> createItemList() {
        final ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>(){{
        }};
        return list;
    }

    /**
     * Replaces every row with one row per outbound object, and returns without changes while
     * getContext is null, for example when the fragment is detached.
     */
    public void updateOutbounds(JSONArray outbounds){
        if (getContext()==null) return;
        if (items!=null) items.clear();
        for (int i=0;i<outbounds.length();i++){
            // If a field is missing, a JSONException is printed and that outbound is skipped,
            // while the rows already added stay.
            try {
                JSONObject outbound = outbounds.getJSONObject(i);
                JSONArray landmarks = outbound.getJSONArray("Lankmarks");
                String Lankmarks = "";
                // Appends each landmark name followed by two spaces, so names A and B give "A  B
                // ".
                for (int j=0;j<landmarks.length();j++){
                    JSONObject landmark = landmarks.getJSONObject(j);
                    Lankmarks += landmark.getString("Name")+"  ";
                }
                if (items!=null){
                    final String landmarkText = Lankmarks;
                    items.add(new HashMap<String,Object>(){{
                        // text1 is the name with every match of the replaceAll pattern removed,
                        // while text2 keeps the full name.
                        put("text1", outbound.getString("OutboundName").replaceAll("出口",""));
                        put("text2", outbound.getString("OutboundName"));
                        put("text3", landmarkText);
                    }});
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter is refreshed first, so the next call works on the updated rows.
        if (adapter!=null) adapter.notifyDataSetChanged();
        if (listView!=null)Util.setListViewHeightBasedOnChildren(listView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException.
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
        listener = null;
    }

    /**
     * The host must implement this interface, which declares no methods.
     */
    public interface OnFragmentInteractionListener {
    }
}
