/*
 * Two-level picker for a smart locker. GetWisdomBoxTask loads a list of networks, each carrying an
 * "equipment" JSONArray, and listView1 shows the network names. Tapping a network highlights its
 * row, shows the shadow and equipment panel, and fills listView2 with the equipment names of that
 * network. Tapping an equipment entry either rejects it as full or returns EquipmentID, name and
 * address with result code 108 and finishes. The progress bar is hidden once the response has been
 * handled, whether it succeeded or failed.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.task.GetWisdomBoxTask;
import com.pelvovo.smartmetro.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectSmartBoxActivity extends BaseActivity implements GetWisdomBoxTask.OnGetWisdomBoxListener {

    private int type;
    /**
     * 商品id
     */
    private String goodsid, id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_smart_box);
        initView();
        initData();
    }

    private void initData() {
        GetWisdomBoxTask task = new GetWisdomBoxTask(context);
        task.setListener(this);
        // The task is given an empty string, so the request carries no goods or network filter
        // from this screen.
        task.execute("");
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title_header)).setText("智能柜选择");
        View img_left = findViewById(R.id.img_left);
        img_left.setVisibility(View.VISIBLE);
        img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        shadowView=findViewById(R.id.shadow_deep);
        // The shadow and the equipment panel stay hidden until a network is tapped.
        shadowView.setVisibility(View.GONE);
        ll_wisdom_equipment=(LinearLayout)findViewById(R.id.ll_wisdom_equipment);
        ll_wisdom_equipment.setVisibility(View.GONE);
        progressBar=(ProgressBar) findViewById(R.id.progressbar);

    }

    LinearLayout ll_wisdom_equipment;
    ProgressBar progressBar;

    /**
     * oldView is the last highlighted network row, so that its background can be reset to white
     * when another row is tapped.
     */
    View oldView = null;
    View shadowView;

    @Override
    public void onGetWisdomBox(HashMap<String, Object> map) {
        if (map.get("code").toString().equals("200")) {
            final List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("list");
            final ListView listView1 = (ListView) findViewById(R.id.listview1);
            final ListView listView2 = (ListView) findViewById(R.id.listview2);
            // networkname and equipmentArraysList are filled in the same order as list, so a
            // listView1 position indexes all three.
            List<String> networkname = new ArrayList<>();
            final List<JSONArray> equipmentArraysList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, Object> one = list.get(i);
                networkname.add(one.get("networkname").toString());
                equipmentArraysList.add((JSONArray) one.get("equipment"));
            }
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.lvi_selectsmartboxarea, networkname);
            listView1.setAdapter(arrayAdapter);
            listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The previous row is reset before the tapped row is highlighted, so at most
                    // one network row is blue at a time.
                    if (oldView != null) {
                        oldView.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                    oldView = view;
                    view.setBackgroundColor(getResources().getColor(R.color.text_blue));

                    shadowView.setVisibility(View.VISIBLE);
                    ll_wisdom_equipment.setVisibility(View.VISIBLE);


                    List<String> ename = new ArrayList<>();
                    // ename holds one entry per equipment object of the tapped network, in array
                    // order, so listView2 positions match equipment indices.
                    for (int i = 0; i < equipmentArraysList.get(position).length(); i++) {
                        ename.add(equipmentArraysList.get(position).optJSONObject(i).optString("ename"));
                    }
                    ArrayAdapter arrayAdapter = new ArrayAdapter(SelectSmartBoxActivity.this, R.layout.lvi_selectsmartboxarea, ename);

                    listView2.setAdapter(arrayAdapter);
                    // The listener is replaced on every network tap and captures that tap's
                    // position. Equipment clicks therefore always refer to the network shown last.
                    listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                            // An equipment entry counts as available only when its isfull value is
                            // 1. Any other value, such as 0, produces the full toast and nothing
                            // is returned.
                            if(isFull(equipmentArraysList.get(position).optJSONObject(i).optInt("isfull"))){
                                ToastUtils.showToast(SelectSmartBoxActivity.this,"该智能柜已满，请选择其他智能柜");
                                return;
                            }
                            Intent mIntent = new Intent();
                            mIntent.putExtra("EquipmentID", equipmentArraysList.get(position).optJSONObject(i).optString("eid"));
                            mIntent.putExtra("name", equipmentArraysList.get(position).optJSONObject(i).optString("ename"));
                            // The address joins the network's networkaddress with the equipment
                            // entry's networkname, with no separator between them.
                            mIntent.putExtra("address", list.get(position).get("networkaddress").toString() + equipmentArraysList.get(position).optJSONObject(i).optString("networkname"));
                            // The result code is 108, matching the code that the self-pickup
                            // picker returns.
                            setResult(108, mIntent);
                            finish();
                        }
                    });
                }
            });
        } else {
            Toast.makeText(context, map.get("message").toString(), Toast.LENGTH_SHORT).show();
        }
        // The progress bar is hidden in both branches, so a failed load also stops the spinner.
        progressBar.setVisibility(View.GONE);

    }

    /**
     * This returns false only for 1 and true for every other value, so 0 or 2 both count as full.
     */
    private  Boolean isFull(int isFull){
        if(isFull==1){
            return false;
        }
        return true;
    }
}
