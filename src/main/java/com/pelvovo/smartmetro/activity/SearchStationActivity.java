/*
 * Lets the user pick a metro station from a list narrowed by a line tab and by a text query, and
 * returns the pick to the caller as a map inside the result Intent. On create, the adapter is
 * bound to filteredStationList and the views are wired. Cached station JSON is then parsed, and a
 * POST request is sent whose reply replaces it. Finally the location permission is checked. Every
 * filter pass rebuilds filteredStationList from stationList using curTag and the search text, then
 * notifies the adapter. Once permission is held, NearestService is bound, and its listener inserts
 * one ★ entry at the head of both lists and then unbinds.
 */
package com.pelvovo.smartmetro.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovo.smartmetro.Adapter.StationSearchAdapter;
import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Service.NearestService;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.customview.LetterIndexView;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.pelvovo.smartmetro.model.StationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStationActivity extends BaseActivity {

    /**
     * Every station parsed from the station JSON, sorted by letter, plus the nearest-station entry
     * when one is inserted at index 0; the source for each filter pass.
     */
    private List<StationInfo> stationList = new ArrayList<StationInfo>();
    /**
     * Handed to the adapter in onCreate; every pass clears and refills this same object and then
     * calls notifyDataSetChanged, rather than giving the adapter a new list.
     */
    private List<StationInfo> filteredStationList = new ArrayList<StationInfo>();
    private StationSearchAdapter adapter;
    private ListView lvSearchStation;
    private StationInfo chosenStation = null;
    private EditText et_search;
    /**
     * Either "all" or one of the line tags below; a station's line string is tested with indexOf,
     * so "01" matches a transfer station whose line is "01,02".
     */
    private String curTag = "all";
    private LinearLayout layoutClear;
    private TextView tab_allTv, tab_l1Tv, tab_l2Tv,tab_l3Tv,tab_l31Tv;
    private String line01Tag = "01", line02Tag = "02",line03Tag = "03", line31Tag = "31";
    /**
     * Lets the nearest-station entry be inserted once; addNearestStation clears it after the first
     * insertion.
     */
    private boolean needInsertCurPosition = true;
    private NearestService mService;
    private boolean isPermissionEnable = false;
    /**
     * Holds what bindService returned, so onDestroy unbinds only while still bound.
     */
    private boolean isNearestBound = false;
    ServiceConnection mNearestConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = ((NearestService.NearestBinder) service).getService();
            // Every completed lookup is routed to addNearestStation with a map holding "Id" and
            // "StationName".
            mService.setCompleteListener(stationName -> addNearestStation(stationName));
        }

        public void onServiceDisconnected(ComponentName className) {
        }

        // Builds the entry in parseStations' argument order (code, name, landmark, letter, line).
        // The code is the key that stationCodeIdMap maps to the service's "Id"; the landmark is
        // empty, the letter is ★ and the line is "all". The entry goes into the shown list
        // whatever the current tab or query is. On a later filter pass with a line tab such as
        // "01", "all".indexOf("01") is -1, so the entry is then hidden.
        private void addNearestStation(HashMap stationName) {
            if (needInsertCurPosition) {
                StationInfo nearestStation = new StationInfo(Util.getKeyFromValue(MyApplication.stationCodeIdMap, stationName.get("Id").toString()), stationName.get("StationName").toString(), "", "★", "all");
                stationList.add(0, nearestStation);
                filteredStationList.add(0, nearestStation);
                adapter.setFilter(curTag);
                adapter.notifyDataSetChanged();
                // Unbinding after the first result, together with needInsertCurPosition, limits
                // the list to one nearest entry; clearing isNearestBound stops onDestroy from
                // unbinding a second time.
                unbindService(mNearestConnection);
                isNearestBound = false;
                needInsertCurPosition = false;
            }
        }
    };
    private LetterIndexView indexView;
    /**
     * Marks the tapped tab with #3b9aef text on white and the rest with #8ba0bf on #EFEEF3. It
     * shows the letter index only for the "all" tab, then reruns the filter with the new curTag.
     */
    private View.OnClickListener searchTabOC = v -> {
        switch (v.getId()) {
            case R.id.tv_all:
                indexView.setVisibility(View.VISIBLE);
                curTag = "all";
                tab_allTv.setTextColor(Color.parseColor("#3b9aef"));
                tab_l1Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l2Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l3Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l31Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_allTv.setBackgroundColor(Color.parseColor("#ffffff"));
                tab_l1Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l2Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l3Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l31Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                break;
            case R.id.tv_line_01:
                curTag = line01Tag;
                indexView.setVisibility(View.GONE);
                tab_allTv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l1Tv.setTextColor(Color.parseColor("#3b9aef"));
                tab_l2Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l3Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l31Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_allTv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l1Tv.setBackgroundColor(Color.parseColor("#ffffff"));
                tab_l2Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l3Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l31Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                break;
            case R.id.tv_line_02:
                curTag = line02Tag;
                indexView.setVisibility(View.GONE);
                tab_allTv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l1Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l2Tv.setTextColor(Color.parseColor("#3b9aef"));
                tab_l3Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l31Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_allTv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l1Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l2Tv.setBackgroundColor(Color.parseColor("#ffffff"));
                tab_l3Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l31Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                break;
            case R.id.tv_line_03:
                curTag = line03Tag;
                indexView.setVisibility(View.GONE);
                tab_allTv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l1Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l2Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l3Tv.setTextColor(Color.parseColor("#3b9aef"));
                tab_l31Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_allTv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l1Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l2Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l3Tv.setBackgroundColor(Color.parseColor("#ffffff"));
                tab_l31Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                break;
            case R.id.tv_line_31:
                curTag = line31Tag;
                indexView.setVisibility(View.GONE);
                tab_allTv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l1Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l2Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l3Tv.setTextColor(Color.parseColor("#8ba0bf"));
                tab_l31Tv.setTextColor(Color.parseColor("#3b9aef"));
                tab_allTv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l1Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l2Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l3Tv.setBackgroundColor(Color.parseColor("#EFEEF3"));
                tab_l31Tv.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
        }
        // A station is kept when its line contains curTag (or the tab is "all") and its name or
        // landmark contains the search text. Empty text keeps every station, since indexOf("") is
        // 0. The same test appears in afterTextChanged and parseStations, so the three copies must
        // change together.
        filteredStationList.clear();
        for (StationInfo stationInfo : stationList
                ) {
            if ((stationInfo.getLine().indexOf(curTag) != -1 || curTag.equals("all"))
                    && (stationInfo.getName().indexOf(et_search.getText().toString()) != -1
                    || stationInfo.getLandmark().indexOf(et_search.getText().toString()) != -1)
                    ) {
                filteredStationList.add(stationInfo);
            }
        }
        // The adapter gets the current tag before the refresh so the rows it draws match the tab.
        adapter.setFilter(curTag);
        adapter.notifyDataSetChanged();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_station);
        setFullscreen(getWindow());
        lvSearchStation = findViewById(R.id.lv_search_station);
        // The adapter must exist before loadStationList and requestLocationPermission, since both
        // can lead to adapter calls.
        adapter = new StationSearchAdapter(this, filteredStationList);
        lvSearchStation.setAdapter(adapter);
        lvSearchStation.setOnItemClickListener((parent, view, position, id) -> returnSelectedStation(parent, view, position, id));
        // Runs before loadStationList because parseStations reads et_search, which is assigned
        // here.
        initSearchViews();
        loadStationList();
        findViewById(R.id.rl_back).setOnClickListener(v -> onBackClick(v));
        requestLocationPermission();
    }

    /**
     * Position indexes filteredStationList, the list the adapter shows. The extra "id" is the
     * value stationCodeIdMap holds for the station's code, the reverse of the lookup in
     * addNearestStation.
     */
    private void returnSelectedStation(AdapterView parent, View view, int position, long id) {
        StationInfo stationData = filteredStationList.get(position);
        HashMap<String, String> stationValue = stationData.toMap();
        stationValue.put("id", Util.getValueFromKey(MyApplication.stationCodeIdMap, stationData.getCode()));
        Intent returnValue = new Intent();
        returnValue.putExtra("stationData", stationValue);
        setResult(RESULT_OK, returnValue);
        finish();
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void bindNearestService() {
        Intent intent = new Intent(this, NearestService.class);
        // Binding is recorded only if bindService reports success; BIND_AUTO_CREATE starts the
        // service if it is not running.
        isNearestBound = bindService(intent, mNearestConnection, BIND_AUTO_CREATE);
    }

    private void initSearchViews() {
        et_search = findViewById(R.id.et_search);//搜索框
        layoutClear = findViewById(R.id.layout_et_clear);
        layoutClear.setOnClickListener(this::onClearClick);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Posting runs the filter pass on the UI thread after this text-change callback
                // has returned, reading the text as it then stands.
                lvSearchStation.post(() -> {
                    filteredStationList.clear();
                    for (int i = 0; i < stationList.size(); i++) {
                        StationInfo stationInfo = stationList.get(i);
                        if ((stationInfo.getLine().indexOf(curTag) != -1 || curTag.equals("all"))
                                &&
                                (stationInfo.getName().indexOf(et_search.getText().toString()) != -1
                                        || stationInfo.getLandmark().indexOf(et_search.getText().toString()) != -1)
                                ) {
                            filteredStationList.add(stationInfo);
                        }
                    }
                    adapter.setFilter(curTag);
                    adapter.notifyDataSetChanged();
                });
            }
        });
        tab_allTv = findViewById(R.id.tv_all);
        tab_l1Tv = findViewById(R.id.tv_line_01);
        tab_l2Tv = findViewById(R.id.tv_line_02);
        tab_l3Tv = findViewById(R.id.tv_line_03);
        tab_l31Tv = findViewById(R.id.tv_line_31);
        tab_allTv.setOnClickListener(searchTabOC);
        tab_l1Tv.setOnClickListener(searchTabOC);
        tab_l2Tv.setOnClickListener(searchTabOC);
        tab_l3Tv.setOnClickListener(searchTabOC);
        tab_l31Tv.setOnClickListener(searchTabOC);

        indexView = findViewById(R.id.letter_index_view);
        TextView overlay = findViewById(R.id.show_letter_in_center);
        indexView.setTextViewDialog(overlay);
        indexView.setUpdateListView(letter -> scrollToLetter(letter));

        lvSearchStation.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps the index bar's highlighted letter in step with the section of the top
                // visible row.
                int section = adapter.getSectionForPosition(firstVisibleItem);
                indexView.selectLetter(section);
                if (firstVisibleItem == 0) {
                    View listViewFirstItem = lvSearchStation.getChildAt(0);
                }
            }
        });
    }

    private void onClearClick(View v) {
        // Setting empty text fires afterTextChanged, which reruns the filter and shows every
        // station of the current tab.
        et_search.setText("");
    }

    /**
     * Scrolls to the first row of the letter. When the letter has no rows, it walks forward
     * through indexLetters to the next letter that has rows. For example, if the letter sits at
     * index 5 and has no stations, indexes 6, 7 and so on are tried.
     */
    private void scrollToLetter(String letter) {

        // 定位到指定位置
        int position = adapter.getPositionForSection(letter.charAt(0));
        if (position == -1) {// 没有，则找其的下个字母
            // binarySearch needs indexLetters sorted. For a letter not in the array it returns
            // -(insertion point)-1: -1 means the letter sorts before every entry, so the list
            // jumps to the top; any other negative returns without scrolling.
            for (int index = Arrays.binarySearch(LetterIndexView.indexLetters, letter); index < LetterIndexView.indexLetters.length; index++) {
                if (index == -1) {
                    lvSearchStation.setSelection(0);
                    return;
                }
                if (index < 0) {
                    return;
                }
                String target = LetterIndexView.indexLetters[index];
                position = adapter.getPositionForSection(target.charAt(0));
                if (position != -1) {
                    lvSearchStation.setSelection(position);
                    return;
                }
            }
        }
        lvSearchStation.setSelection(position);
    }

    private void loadStationList() {
        // Both the startup read and the save after a reply use the key "itps_station_list".
        final ACache cache = ACache.get(this);
        JSONObject saved = cache.getAsJSONObject("itps_station_list");

        // The list saveStations cached under the same key is parsed first, so the list can fill
        // before the network reply, which then replaces it.
        if (saved != null) {
            parseStations(saved);
        }

        String url = "https://api.example/itps/api/ts/station/list";

        new HttpRequest(this,
                url,
                new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // runOnUiThread is used because parseStations changes the lists and calls
                        // the adapter.
                        runOnUiThread(() -> saveStations(result, cache));
                    }

                    @Override
                    public void onError(int code, String msg) {

                    }

                    private void saveStations(Object result, ACache cache) {
                        JSONObject stations = (JSONObject) result;
                        // The reply is cached before it is parsed, so the next launch starts from
                        // it even if parsing fails.
                        cache.put("itps_station_list", stations);
                        parseStations(stations);
                    }
                }).doPost();
    }

    /**
     * Each item of "Items" must carry Code, Name, Letter, Landmark and Line. A missing field
     * throws JSONException part-way through. In that case stationList keeps the items read so far
     * and filteredStationList is not rebuilt.
     */
    private void parseStations(JSONObject stations) {
        try {
            stationList.clear();
            JSONArray itemList = stations.getJSONArray("Items");
            StationInfo s;
            String stationId, stationName, stationInitial, stationPosition, stationLine;
            for (int i = 0; i < itemList.length(); i++) {
                JSONObject station = itemList.getJSONObject(i);
                stationId = station.getString("Code");
                stationName = station.getString("Name");
                stationInitial = station.getString("Letter");
                stationPosition = station.getString("Landmark");
                // Each transfer station appears under two codes. Both codes of a pair get the
                // combined line, e.g. "0110" and "0242" both become "01,02", so the station shows
                // under both tabs.
                if (stationId.equals("0110") || stationId.equals("0242")) {
                    stationLine = line01Tag + "," + line02Tag;
                } else if (stationId.equals("0114") || stationId.equals("0341")) {
                    stationLine = line01Tag + "," + line03Tag;
                } else if (stationId.equals("0247") || stationId.equals("0345")) {
                    stationLine = line02Tag + "," + line03Tag;
                } else {
                    // Other stations take the first two characters of Line, e.g. a Line starting
                    // "01" gives "01". A Line shorter than two characters throws
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    stationLine = station.getString("Line").substring(0, 2);
                }
                s = new StationInfo(stationId, stationName, stationPosition, stationInitial, stationLine);
                // 过滤重复的换乘站记录
                if (!stationId.equals("0242") && !stationId.equals("0341") && !stationId.equals("0345")) {
                    stationList.add(s);
                }
            }
            // ★ sorts ahead of every other letter; the rest sort by letter string.
            // Collections.sort is stable, so stations with equal letters keep their JSON order.
            Collections.sort(stationList, (station1, station2) -> {
                if ("★".equals(station1.getLetter()))
                    return -1;
                if ("★".equals(station2.getLetter()))
                    return 1;
                return station1.getLetter().compareTo(station2.getLetter());
            });
            filteredStationList.clear();
            for (int i = 0; i < stationList.size(); i++) {
                StationInfo stationInfo = stationList.get(i);
                if ((stationInfo.getLine().indexOf(curTag) != -1 || curTag.equals("all"))
                        &&
                        (stationInfo.getName().indexOf(et_search.getText().toString()) != -1
                                || stationInfo.getLandmark().indexOf(et_search.getText().toString()) != -1)
                        ) {
                    filteredStationList.add(stationInfo);
                }
            }
            adapter.setFilter(curTag);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // addNearestStation already unbinds and clears the flag; calling unbindService for a
        // connection no longer bound would throw IllegalArgumentException.
        if (isNearestBound) {
            unbindService(mNearestConnection);
            isNearestBound = false;
        }
        super.onDestroy();
    }

    private void requestLocationPermission() {
        // From API 23, location must be granted at run time. If a request is made here, binding
        // waits for onRequestPermissionsResult; on older versions the permission is taken as held
        // and binding starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                isPermissionEnable = true;
            } else {
                // Request code 1 is the one onRequestPermissionsResult checks, and the array order
                // (coarse, then fine) sets the indexes of grantResults.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},1);
            }
        } else {
            isPermissionEnable = true;
        }
        if (isPermissionEnable)
            bindNearestService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1){
            // Both grants are required; a shorter array, e.g. from a cancelled request, counts as
            // denied and no binding happens.
            if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                isPermissionEnable = true;
            } else {
                isPermissionEnable = false;
            }
            if (isPermissionEnable)
                bindNearestService();
        }
    }
}
