/*
 * Lists a station's facilities in a RecyclerView and sizes the parent TravelFragment's station
 * area to fit them. showFacilities refills the list shared with StationFacilitiesAdapter from a
 * JSON array and toggles the empty-state view. It then pushes a height of 72 dp per row plus 144
 * dp to the parent, remembering the last value so an unchanged height is not pushed again.
 * onCreateView must have run first, and the parent fragment must be a TravelFragment. The host
 * activity must implement OnFragmentInteractionListener.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.pelvovo.smartmetro.Adapter.StationFacilitiesAdapter;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.customview.BasePageFragment;
import com.pelvovo.smartmetro.util.FacilityCategory;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link BasePageFragment} subclass.
 * Use the {@link StationInformationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StationInformationFragment extends BasePageFragment {

    private OnFragmentInteractionListener listener;
    private RecyclerView recyclerView;
    /**
     * Shared with the adapter, so showFacilities edits it in place. Each entry holds "title",
     * "Name", "text" and "type".
     */
    private ArrayList<HashMap<String, Object>> facilityItems;
    private ConstraintLayout emptyLayout;
    private StationFacilitiesAdapter adapter;
    private OkHttpClient httpClient = new OkHttpClient();

    public StationInformationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment StationInformationFragment.
     */
    public static StationInformationFragment newInstance() {
        StationInformationFragment fragment = new StationInformationFragment();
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
        View rootView= inflater.inflate(R.layout.fragment_station_information, container, false);

        facilityItems=createItemList();
        recyclerView=(RecyclerView) rootView.findViewById(R.id.rv_station_info_facilities);
        adapter=new StationFacilitiesAdapter(facilityItems);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // Consumes every touch event, so the list itself neither scrolls nor handles taps.
        recyclerView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;


            }
        } );
        rootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

            }
        } );

        emptyLayout = (ConstraintLayout)rootView.findViewById(R.id.layout_sorry_none);
        ((TextView)rootView.findViewById(R.id.textContent)).setText( getString(R.string.sorryNoInfo) );

        return rootView;
    }

    /**
     * Last height pushed to the parent, in pixels; 0 until showFacilities first changes it.
     */
    public int lastTabHeight = 0;
    /**
     * Stores the height as the parent's tab1Height without resizing; showFacilities does the
     * resize separately.
     */
    private void setParentGuideHeight(int height){
        ((TravelFragment)getParentFragment()).tab1Height=height;

    }

    private ArrayList<HashMap<String, Object>> createItemList() {
        return new ArrayList<HashMap<String, Object>>(){};

    }

    /**
     * Expects each element to be an object with an int "SubCategory" and "Name" and "Description"
     * strings. The category number picks the title through FacilityCategory and is also kept as
     * "type".
     */
    public void showFacilities(JSONArray data)
    {
        if (data.length() < 1)
            emptyLayout.setVisibility(View.VISIBLE);
        else
            emptyLayout.setVisibility(View.GONE);

        facilityItems.clear();

        for (int i=0;i<data.length();i++) {
            // The try sits inside the loop, so a malformed element is logged and skipped while the
            // others are still listed. An exception raised in the map initializer means that
            // element's partial map is never added.
            try {
                final JSONObject facility = data.getJSONObject( i );

                facilityItems.add(new HashMap<String, Object>() {{
                    put("title", FacilityCategory.getTitle(facility.getInt("SubCategory")));
                    put( "Name", facility.getString( "Name" ) );
                    put("text", facility.getString("Description"));
                    put("type", facility.getInt("SubCategory"));
                }});


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty array still yields 144 dp. For example, 4 facilities give 4 × 72 + 144 = 432
        // dp, converted to pixels for this context.
        int tabHeight = Util.convertDpToPixel( (72 * data.length()) + 144, getContext() ); //72 dp
        // Skipping an unchanged height avoids resizing the parent again on repeated loads with the
        // same row count.
        if (tabHeight > 0 && tabHeight != lastTabHeight) {
            ((TravelFragment)getParentFragment()).setStationAreaHeight( tabHeight );
            lastTabHeight = tabHeight;
            setParentGuideHeight(lastTabHeight);
        }

        adapter.notifyDataSetChanged();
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

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void loadData() {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
