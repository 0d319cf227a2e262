/*
 * Shows the bus stops around a station exit as a one-column list, each stop carrying the bus lines
 * that serve it. onCreateView builds the view with an empty list that it hands by reference to
 * StationItemBusAdapter. loadBuses later refills that same list from a JSON array and notifies the
 * adapter. groupByBusline turns a stop's flat bus line entries into one entry per BuslineId, each
 * holding every matching entry under "Item". The host activity must implement
 * OnFragmentInteractionListener, or attaching fails.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvovo.smartmetro.Adapter.StationItemBusAdapter;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StationExportGuideBusAroundFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StationExportGuideBusAroundFragment extends Fragment {

    private OnFragmentInteractionListener listener;

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * This is the same instance handed to the adapter, so it is cleared and refilled in place
     * rather than replaced. Each entry maps "title" to a stop name and "buses" to that stop's
     * grouped lines.
     */
    private ArrayList<HashMap<String, Object>> items;
    private StationItemBusAdapter adapter;
    /**
     * Empty-state view, shown when loadBuses receives an empty array; onCreateView sets its text
     * to the no-bus message.
     */
    private ConstraintLayout emptyLayout;

    public StationExportGuideBusAroundFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment StationExportGuideBusAroundFragment.
     */
    public static StationExportGuideBusAroundFragment newInstance() {
        StationExportGuideBusAroundFragment fragment = new StationExportGuideBusAroundFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_station_export_bus_around, container, false);

        // The list must exist before the adapter is built, since the adapter receives this exact
        // list.
        items=createItems();
        recyclerView=(RecyclerView) rootView.findViewById(R.id.lv_station_items_bus_list);
        adapter=new StationItemBusAdapter(items);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // This second layout manager replaces the LinearLayoutManager set above, so rows are laid
        // out by a one-column vertical staggered grid. Auto-measure lets the RecyclerView size
        // itself to its rows.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        emptyLayout = (ConstraintLayout)rootView.findViewById(R.id.layout_sorry_none);
        ((TextView) rootView.findViewById(R.id.textContent)).setText( getString( R.string.sorryNoBus ) );

        return rootView;
    }

    /**
     * Rebuilds the list from an array of stop objects, each needing "ShowBusstopName" and a
     * "Buslines" array. It returns at once when the fragment has no context, and otherwise relies
     * on onCreateView having set items, adapter and emptyLayout.
     */
    public void loadBuses(JSONArray data){
        if (getContext() == null) return;

        if (data.length() < 1)
            emptyLayout.setVisibility(View.VISIBLE);
        else
            emptyLayout.setVisibility(View.GONE);

        // If a JSONException stops the loop, the stops already added stay in the list and the
        // adapter is still notified below.
        items.clear();
        try {
            for (int i=0; i < data.length(); i++)
            {
                JSONObject info = data.getJSONObject( i );
                String busstopName = info.getString( "ShowBusstopName" );

                ArrayList<Object> buslines = groupByBusline( Util.toList( info.getJSONArray( "Buslines" ) ) );

                // Each group map is copied shallowly into a new HashMap, so the adapter's entry is
                // a different map object from the one held in buslines.
                final ArrayList<HashMap<String,Object>> itemBus = new ArrayList<>();
                for (int j=0;j<buslines.size();j++)
                {
                    HashMap<String,Object> item = new HashMap<>();
                    item.putAll( (HashMap<String,Object>) buslines.get( j ) );
                    itemBus.add(item);
                }

                items.add( new HashMap<String,Object>(){{
                    put("title", busstopName );
                    put("buses", itemBus);
                }} );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Groups bus line maps by equal "BuslineId" values. The first map seen for each id becomes the
     * group, and its "Item" key lists a clone of every map with that id, in input order. For
     * example, entries A(id 1), B(id 2), C(id 1) give [A' with Item [A, C], B' with Item [B]]. Ids
     * are compared with equals, so ids of different types never match. As a side effect, the input
     * map of each first member gains an "Item" key.
     */
    public static ArrayList<Object> groupByBusline(ArrayList<Object> nodes)
    {

        ArrayList<Object> groups = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {

            boolean isExist = false;
            HashMap<String,Object> nodeA = (HashMap<String,Object>) nodes.get(i);

            for (int j = 0; j < groups.size(); j++){

                HashMap<String,Object> nodeB = (HashMap<String,Object>) groups.get( j );

                if (nodeB.get("BuslineId").equals(nodeA.get("BuslineId"))) { //是否为同组成员
                    isExist = true;

                    //同组成员添加
                    ArrayList<Object> temp = (ArrayList<Object>) nodeB.get("Item");
                    temp.add(nodeA.clone());
                    // The member list is read from the group, appended to and written back as a
                    // shallow copy, then the group map itself is replaced at the same index by a
                    // shallow copy.
                    nodeB.put("Item", temp.clone());
                    groups.set( j, nodeB.clone());
                }
            }

            // 如果同组不存在，则新建并添加
            if (!isExist) {
                ArrayList<Object> temp = new ArrayList<>();
                temp.add(nodeA.clone());
                // nodeA is cloned into Item before it gets its own "Item" key, so the member
                // copies never carry a nested Item list.
                nodeA.put("Item", temp.clone());
                groups.add(nodeA.clone());
            }
        }
        return groups;
    }


    private ArrayList<HashMap<String, Object>> createItems() {
        // The trailing braces make an empty anonymous ArrayList subclass, which behaves like a
        // plain empty list.
        return new ArrayList<HashMap<String, Object>>(){};
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check is made on the context, which is the host activity, so that activity must
        // implement the interface; otherwise attaching throws.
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
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
