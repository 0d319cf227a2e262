/*
 * Shows one bus line's stops in a list, together with a header that holds the line schedule and
 * the next arrival. The line is taken from the "businfo" map and the stop from "stationName" in
 * the launching intent. Two requests start together: loadStations fetches the line and its stop
 * list, and loadStationInfo fetches the arrival estimate. The arrival field joins these two
 * replies whatever order they arrive in. Once the stops are shown, loadVehiclePositions marks
 * where vehicles are, and the switch control flips the direction flag and repeats both requests.
 */
package com.pelvovo.smartmetro.activity;

import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvovo.smartmetro.Adapter.BusStationAdapter;
import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.databinding.BusStationListBinding;
import com.pelvovo.smartmetro.model2.TrainSchedule;
import com.pelvovo.smartmetro.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusStationInformationActivity extends BaseActivity {
    private RecyclerView stationList ;
    private BusStationAdapter adapter ;
    /**
     * Line descriptor from the intent; the code reads BuslineId, Flag, BusStopId, BuslineName and
     * Strank from it and rewrites Flag when the direction is switched.
     */
    private HashMap<String,Object> busInfo ;
    private ProgressBar loadingBar ;
    private ArrayList<HashMap<String, Object>> stations;
    private String stationName = "";
    private BusStationListBinding binding ;
    /**
     * Pair of arrival texts (DURA, STATIONS) from the first entry of the latest arrival reply, or
     * null when none has arrived yet for the current load.
     */
    private String[] arrival ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_bus_station_information) ;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.argb(10, 0, 0, 0));
        // Both extras are read before loadStations runs, because it builds request URLs from
        // busInfo right away.
        busInfo = (HashMap<String, Object>)getIntent().getSerializableExtra("businfo") ;
        stationName = getIntent().getStringExtra("stationName") ;
        loadingBar = (ProgressBar) findViewById(R.id.pb_bus_station);
        // The list returned here becomes the stations field, and the adapter is built on that same
        // list; the response callback later appends the stops to it.
        stations = loadStations();
        stationList = (RecyclerView)findViewById(R.id.rv_bus_station_list);
        adapter = new BusStationAdapter(stations);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        stationList.setLayoutManager(layoutManager);
        stationList.setAdapter(adapter);
        loadStationInfo();
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Clears any stops already shown and the stored arrival, then requests the line info for the
     * current Flag; the list it returns is empty, and it is filled later on the UI thread when the
     * reply comes.
     */
    private ArrayList<HashMap<String, Object>> loadStations() {
        showLoading();
        arrival = null ;
        if (stations != null) {
            stations.clear();
            adapter.notifyDataSetChanged();
        }

        // Without a line descriptor nothing is requested and the list stays empty, and the loading
        // bar stays visible.
        if (busInfo == null) return new ArrayList<HashMap<String, Object>>() ;
        new HttpRequest(this)
                .url("https://metroinfo.metroservice.example//Api/Buslines/"+busInfo.get("BuslineId")+"/Info")
                .addParam("Flag", busInfo.get("Flag").toString())
                .callback(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onError(int code, final String error) {
                        BusStationInformationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                Toast.makeText(BusStationInformationActivity.this, "获取数据失败。"+error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        JSONObject jsonObject = (JSONObject) data;
                        try{
                            final HashMap<String, Object> station = Util.toMap(jsonObject) ;
                            // A start or end time whose text is "null" is shown as "--" in the
                            // header.
                            if (TextUtils.equals(station.get("StartTime").toString(),"null")) {
                                station.put("StartTime","--") ;
                            }
                            if (TextUtils.equals(station.get("EndTime").toString(),"null")) {
                                station.put("EndTime","--") ;
                            }

                            final ArrayList<HashMap<String, Object>> busStops = (ArrayList<HashMap<String, Object>>) station.get("BusStopList");
                            BusStationInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stations.addAll(busStops) ;
                                    adapter.notifyDataSetChanged();
                                    hideLoading();
                                    // 获取车辆位置
                                    loadVehiclePositions();
                                    // 更新头部数据
                                    TrainSchedule schedule = new TrainSchedule(station);
                                    // If the arrival reply came first, its values are applied now;
                                    // if it comes later, loadStationInfo updates the bound
                                    // schedule itself.
                                    if (arrival != null) schedule.updateArrival(arrival[0], arrival[1]);
                                    binding.setBusRouteInfo(schedule);
                                    // 滚动到选中的站点
                                    scrollToStation() ;
                                }
                            });
                        }catch (JSONException ex) {
                            ex.printStackTrace();
                            BusStationInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    Toast.makeText(BusStationInformationActivity.this, "获取数据失败。", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).get();

        // Returns a new empty list; the stops arrive only through the callback above.
        return new ArrayList<HashMap<String, Object>>(){};
    }

    /**
     * Scrolls the list so the stop named in the intent sits a few rows below the top; the loop
     * does not stop at a match, so if a name appears more than once the last match decides the
     * position.
     */
    private void scrollToStation(){
        if (stationName.isEmpty())
            return;
        for (int i=0;i < stations.size();i++) {
            if (TextUtils.equals(stations.get(i).get("BusStopName").toString(), stationName)) {
                int seat = 0 ;
                // Scrolls to four rows above the match: a stop at index 10 scrolls to position 6,
                // and any stop at index 0 to 4 scrolls to the top.
                if (i > 3) seat = i - 4 ;
                stationList.scrollToPosition(seat);
            }
            System.out.println(stations.get(i).get("BusStopName")+"---"+stationName);
        }
    }
    /**
     * Requests the arrival estimate for the chosen stop in the current direction; an error shows a
     * dialog whose button closes the activity, while an empty DURAS list changes nothing.
     */
    private void loadStationInfo() {
        if (busInfo != null) {
            new HttpRequest(this)
                    .url("https://metroinfo.metroservice.example//Api/Buslines/"+busInfo.get("BuslineId")+"/"+busInfo.get("Flag")+"/"+busInfo.get("BusStopId"))
                    .addParam("BuslineName", busInfo.get("BuslineName").toString())
                    .addParam("Strank", busInfo.get("Strank").toString())
                    .callback(new HttpRequest.ResponseCallback() {
                        @Override
                        public void onError(int code, final String error) {
                            BusStationInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BusStationInformationActivity.this) ;
                                    builder.setTitle("提示")
                                        .setMessage("获取数据失败。"+error)
                                        .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                BusStationInformationActivity.this.finish();
                                            }
                                        }) ;
                                    builder.create().show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Object data) {
                            JSONObject jsonObject = (JSONObject)data ;
                            try{
                                final ArrayList<Object> information = Util.toList(jsonObject.getJSONArray("DURAS")) ;

                                BusStationInformationActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (information.isEmpty()) return;
                                        // Only the first DURAS entry is used, and it must hold
                                        // both DURA and STATIONS.
                                        arrival = new String[]{((HashMap) information.get(0)).get("DURA").toString(),((HashMap) information.get(0)).get("STATIONS").toString()};
                                        final TrainSchedule viewModel = binding.getBusRouteInfo() ;
                                        if (viewModel != null) {
                                            viewModel.updateArrival(arrival[0], arrival[1]);
                                            binding.setBusRouteInfo(viewModel);
                                        }
                                    }
                                });
                            }catch (JSONException ex){
                                ex.printStackTrace();
                            }
                        }
                    }).get();
        }
    }

    /**
     * Fetches the vehicle positions for the current direction; it is called only after the stops
     * have been added, because each reply entry names a stop by index.
     */
    private void loadVehiclePositions(){
        new HttpRequest(this)
                .url("https://metroinfo.metroservice.example//Api/Buslines/"+busInfo.get("BuslineId")+"/VehiclePos")
                .addParam("Flag", busInfo.get("Flag").toString())
                .addParam("BuslineName", busInfo.get("BuslineName").toString())
                .callback(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onError(int code, String error) {

                    }

                    @Override
                    public void onSuccess(Object data) {
                        JSONArray jsonArray = (JSONArray)data ;
                        try{
                            final ArrayList<Object> vehicleStations = Util.toList(jsonArray) ;
                            BusStationInformationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        for (int i=0;i<vehicleStations.size();i++) {
                                            HashMap<String,Object> item = (HashMap<String,Object>)vehicleStations.get(i) ;
                                            // Each entry's Strank is used as an index into
                                            // stations and its Position is stored under "type" for
                                            // the adapter; for example Strank "3" with Position
                                            // "1" sets stations[3].type to 1. An index outside the
                                            // list stops the loop, but entries handled before it
                                            // keep their marks and the list is still refreshed.
                                            HashMap<String, Object> station = stations.get(Integer.valueOf(item.get("Strank").toString())) ;
                                            station.put("type", Integer.valueOf(item.get("Position").toString()));
                                        }
                                    } catch (IndexOutOfBoundsException ex) {
                                        ex.printStackTrace();
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }catch(IndexOutOfBoundsException ex){
                            ex.printStackTrace();
                        }
                    }
                }).get();
    }

    /**
     * The switch control flips Flag between "1" and "2" (any other value becomes "1") and then
     * reloads both the stops and the arrival for the new direction.
     */
    public void onclick(View v){
        if (v.getId() == R.id.switchStation) {
            busInfo.put("Flag", TextUtils.equals(busInfo.get("Flag").toString(),"1")?"2":"1") ;
            loadStations() ;
            loadStationInfo() ;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow closes the activity.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
