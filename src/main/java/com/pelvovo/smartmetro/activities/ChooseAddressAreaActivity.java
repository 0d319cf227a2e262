/*
 * Lets the user pick a province, then a city, then a district from lists fetched by background
 * tasks, and returns the full choice. onCreate resets the selection fields, wires the header and
 * the two overlay panels, then starts the province fetch. Each task callback fills its ListView
 * with an adp_selectarea of matching type (1, 2 or 3). Tapping a row stores that level's name and
 * ID, clears the lower levels, and starts the next fetch. The confirm button accepts only a
 * complete three-level choice, then hands it to AddressEditActivity.SetData and also returns it as
 * result extras.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.function.shopping.AddressEditActivity;
import com.pelvovo.smartmetro.task.GetCityTask;
import com.pelvovo.smartmetro.task.GetDistrictTask;
import com.pelvovo.smartmetro.task.GetProvinceTask;
import com.pelvovo.smartmetro.util.ToastUtils;

import java.util.HashMap;
import java.util.List;

public class ChooseAddressAreaActivity extends BaseActivity implements GetProvinceTask.OnGetProvinceListener,
        GetCityTask.OnGetCityListener, GetDistrictTask.OnGetDistrictListener {

    /**
     * Overlay panel holding the city list; hidden until a province row is tapped.
     */
    private LinearLayout llCity;
    /**
     * Overlay panel holding the district list; hidden until a city row is tapped.
     */
    private LinearLayout llArea;
    private ListView lvProvince;
    private ListView lvCity;
    private ListView lvArea;
    /**
     * Backdrop behind the city panel; tapping it closes both the city and district panels.
     */
    private View vCityBk;

    private TextView tvCurrent;
    private TextView tvRight;
    private TextView tvTitle;

    private String provinceID; // 当前省ID
    private String provinceName; // 当前省name
    private String cityID; // 当前市ID
    private String cityName; // 当前市name
    private String areaID; // 当前区ID
    private String areaName; // 当前区name

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Province and city IDs start as "0", the district ID and all names as "", before anything
        // is picked. Province, city and district picks later set the lower IDs to "" rather than "0".
        provinceID = "0";
        provinceName = "";
        cityID = "0";
        cityName = "";
        areaID = "";
        areaName = "";

        setContentView(R.layout.activity_choose_address_area);

        initView();

        initData();
    }

    private void initData() {
        tvRight.setText("确定");
        tvCurrent.setText("请选择...");
        GetProvince();
    }

    private void initView() {
        findViewById(R.id.img_left).setVisibility(View.VISIBLE);
        findViewById(R.id.img_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvRight = (TextView) findViewById(R.id.tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("确定");
        tvRight.setTextColor(getResources().getColor(R.color.text_blue));
        tvRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // areaID stays "" until a district row is tapped, and any province or city pick
                // resets it to "", so this passes only after all three levels are chosen.
                if (areaID.equals("")) {
                    ToastUtils.showToast(context, "您未最终选择地址内容，请选择");
                } else {
                    // The selection is delivered twice: through the static SetData call and
                    // through the result Intent below.
                    AddressEditActivity.SetData(provinceName, provinceID, cityName, cityID, areaName, areaID);

                    Intent intent = new Intent();
                    intent.putExtra("provincename", provinceName);
                    intent.putExtra("provinceID", provinceID);
                    intent.putExtra("cityname", cityName);
                    intent.putExtra("cityID", cityID);
                    intent.putExtra("areaname", areaName);
                    intent.putExtra("areaID", areaID);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        tvTitle = (TextView) findViewById(R.id.tv_title_header);
        tvTitle.setText("选择地址");

        tvCurrent = (TextView) findViewById(R.id.tv_chooseaddressarea_currentchoose);

        llCity = (LinearLayout) findViewById(R.id.ll_chooseaddressarea_city);
        // Both panels start hidden so only the province list shows at first.
        llCity.setVisibility(View.GONE);
        llArea = (LinearLayout) findViewById(R.id.ll_chooseaddressarea_area);
        llArea.setVisibility(View.GONE);

        lvProvince = (ListView) findViewById(R.id.lv_chooseaddressarea_province);
        lvCity = (ListView) findViewById(R.id.lv_chooseaddressarea_city);
        lvArea = (ListView) findViewById(R.id.lv_chooseaddressarea_area);

        vCityBk = findViewById(R.id.v_chooseaddressarea_citybk);
        vCityBk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                llCity.setVisibility(View.GONE);
                llArea.setVisibility(View.GONE);
            }
        });

        // The district backdrop closes only the district panel, leaving the city panel open so
        // another city can be picked.
        findViewById(R.id.v_chooseaddressarea_areabk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                llArea.setVisibility(View.GONE);
            }
        });
    }

    // 获取省份列表
    private void GetProvince() {
        GetProvinceTask task = new GetProvinceTask(context);
        task.setListener(this);
        task.execute();
    }

    // 获取城市列表
    private void GetCity() {
        GetCityTask task = new GetCityTask(context);
        task.setListener(this);
        // provinceID is set by the province row tap just before this is called.
        task.execute(provinceID);
    }

    // 获取地区列表
    private void GetArea() {
        GetDistrictTask task = new GetDistrictTask(context);
        task.setListener(this);
        // cityID is set by the city row tap just before this is called.
        task.execute(cityID);
    }

    // 显示当前选择内容
    private void ShowText() {
        // 显示当前选择
        if (provinceName == "") {
            // The first empty name decides the breadcrumb: province "A", city "B" and no district
            // gives "A > B > ".
            tvCurrent.setText("请选择...");
        } else if (cityName == "") {
            tvCurrent.setText(provinceName + " > ");
        } else if (areaName == "") {
            tvCurrent.setText(provinceName + " > " + cityName + " > ");
        } else {
            tvCurrent.setText(provinceName + " > " + cityName + " > " + areaName);
        }
    }

    // 获取省份列表返回
    @Override
    public void onGetProvince(HashMap<String, Object> map) {
        // Only code 200 carries a list; any other code shows the returned message instead.
        if (((Integer) map.get("code")) == 200) {
            // Type 1 makes the adapter read the provinceName/provinceID keys and treat taps as
            // province picks.
            adp_selectarea adpProvince = new adp_selectarea((List<HashMap<String, Object>>) map.get("list"), 1);
            lvProvince.setAdapter(adpProvince);
            lvProvince.setVisibility(View.VISIBLE);
        } else {
            ToastUtils.showToast(context, map.get("message").toString());
        }
    }

    // 获取城市列表返回
    @Override
    public void onGetCity(HashMap<String, Object> map) {
        if (((Integer) map.get("code")) == 200) {
            adp_selectarea adpCity = new adp_selectarea((List<HashMap<String, Object>>) map.get("list"), 2);
            lvCity.setAdapter(adpCity);
            // The tap handler hid this list while loading, so the new city list appears only once
            // its data arrives.
            lvCity.setVisibility(View.VISIBLE);
        } else {
            ToastUtils.showToast(context, map.get("message").toString());
        }
    }

    // 获取地区列表返回
    @Override
    public void onGetDistrict(HashMap<String, Object> map) {
        if (((Integer) map.get("code")) == 200) {
            adp_selectarea adpArea = new adp_selectarea((List<HashMap<String, Object>>) map.get("list"), 3);
            lvArea.setAdapter(adpArea);
            lvArea.setVisibility(View.VISIBLE);
        } else {
            ToastUtils.showToast(context, map.get("message").toString());
        }
    }

    /**
     * Holds the row's TextView in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView tv_chooseaddressarea_item;
    }

    /**
     * One adapter serves all three lists; type 1, 2 or 3 selects which map keys are read and what
     * a tap does.
     */
    public class adp_selectarea extends BaseAdapter {
        protected final List<HashMap<String, Object>> datas;
        protected final int type;

        public adp_selectarea(List<HashMap<String, Object>> datas, int type) {
            this.datas = datas;
            this.type = type;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public HashMap<String, Object> getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHoder;
            // A row is inflated only when no recycled view is offered; otherwise its cached holder
            // is reused.
            if (convertView == null) {
                viewHoder = new ViewHolder();
                convertView = View.inflate(context, R.layout.lvi_chooseaddressarea, null);
                viewHoder.tv_chooseaddressarea_item = (TextView) convertView
                        .findViewById(R.id.tv_chooseaddressarea_item);
                convertView.setTag(viewHoder);
            } else {
                viewHoder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> item = getItem(position);
            String tname = "";
            String tid = "";
            // A type outside 1 to 3 leaves both name and ID empty.
            switch (type) {
                case 1:
                    tname = item.get("provinceName").toString();
                    tid = item.get("provinceID").toString();
                    break;
                case 2:
                    tname = item.get("cityName").toString();
                    tid = item.get("cityID").toString();
                    break;
                case 3:
                    tname = item.get("districtName").toString();
                    tid = item.get("districtID").toString();
                    break;
            }
            viewHoder.tv_chooseaddressarea_item.setText(tname);
            // The ID is stored as the TextView's tag so the click handler can read both name and
            // ID from the view.
            viewHoder.tv_chooseaddressarea_item.setTag(tid);

            final ViewHolder holder = viewHoder;
            // The listener is replaced on every bind, so a recycled row always acts on the item it
            // currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (type) {
                        case 1:
                            provinceName = holder.tv_chooseaddressarea_item.getText().toString();
                            provinceID = holder.tv_chooseaddressarea_item.getTag().toString();
                            // Lower levels are cleared so a stale city or district can't be
                            // confirmed under a new province.
                            cityID = "";
                            cityName = "";
                            areaID = "";
                            areaName = "";
                            GetCity();
                            llCity.setVisibility(View.VISIBLE);
                            // The city panel opens at once but its old list is hidden until
                            // onGetCity shows the new one.
                            lvCity.setVisibility(View.GONE);
                            ShowText();
                            break;
                        case 2:
                            cityName = holder.tv_chooseaddressarea_item.getText().toString();
                            cityID = holder.tv_chooseaddressarea_item.getTag().toString();
                            areaID = "";
                            areaName = "";
                            GetArea();
                            llArea.setVisibility(View.VISIBLE);
                            lvArea.setVisibility(View.GONE);
                            ShowText();
                            break;
                        // A district pick starts no fetch; it only completes the selection the
                        // confirm button checks.
                        case 3:
                            areaName = holder.tv_chooseaddressarea_item.getText().toString();
                            areaID = holder.tv_chooseaddressarea_item.getTag().toString();
                            ShowText();
                            break;
                    }
                }
            });
            return convertView;
        }
    }
}
