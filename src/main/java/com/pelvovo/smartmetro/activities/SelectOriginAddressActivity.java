/*
 * Lists the self-pickup points for a goods item and returns the one the user taps. initData reads
 * goodsid, the currently selected id and a type from the intent, then runs GetBySelfPointsTask
 * with goodsid. onGetBySelfPoints inflates one row per returned point into a LinearLayout and
 * shows a check mark on the row whose id matches the current one. Tapping a row either calls
 * CreateIntegralOrderActivity.setOriginAddress, when type is 1, or sets result code 108 with id,
 * name and address extras; in both cases the screen then finishes.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetBySelfPointsTask;

import java.util.HashMap;
import java.util.List;

/**
 * 选择自提点
 */
public class SelectOriginAddressActivity extends BaseActivity implements GetBySelfPointsTask.OnGetBySelfPointsListener {
    /**
     * type defaults to 1 when the extra is missing, which selects the setOriginAddress path.
     */
    private int type;
    /**
     * 商品id
     */
    private String goodsid, id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_origin_address);
        // setContentView has already run, so the task callback can find ll_selectoriginaddress
        // when the rows are added.
        InitView();
        initData();
    }


    private void initData() {
        Intent intent = getIntent();
        goodsid=intent.getStringExtra("goodsid");
        id=intent.getStringExtra("id");
        type = intent.getIntExtra("type", 1);

        GetBySelfPointsTask getBySelfPointsTask = new GetBySelfPointsTask(context);
        getBySelfPointsTask.setListener(this);
        getBySelfPointsTask.execute(goodsid);
    }

    private void InitView() {
        ((TextView) findViewById(R.id.tv_title_header)).setText("自提点选择");
        View img_left = findViewById(R.id.img_left);
        img_left.setVisibility(View.VISIBLE);
        img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onGetBySelfPoints(HashMap<String, Object> map) {
        // The code is compared as text, so a numeric 200 and the string "200" are both accepted.
        if (map.get("code").toString().equals("200")) {
            List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("list");
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll_selectoriginaddress);
            for (int i = 0; i < list.size(); i++) {
                final HashMap<String, Object> one = list.get(i);
                // The point id is taken as a string so that it can be compared with the id extra.
                final String _id = one.get("id").toString();

                LinearLayout inflate = (LinearLayout) getLayoutInflater().inflate(R.layout.lvi_selectoriginaddress, null);
                ((TextView) inflate.findViewById(R.id.tv_selectoriginaddress_name)).setText(one.get("name").toString());
                ((TextView) inflate.findViewById(R.id.tv_selectoriginaddress_detail)).setText(one.get("description").toString());
                inflate.setTag(_id);
                // Only the row whose id text equals the passed id shows the check mark. For
                // example, id extra "5" and row id 5 both give "5", so that row is marked.
                inflate.findViewById(R.id.iv_selectoriginaddress_checked).setVisibility(_id.equals(id)?View.VISIBLE:View.GONE);

                inflate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("order", one.get("id").toString() + one.get("name").toString() + one.get("description").toString());
                        // Type 1 hands the choice straight to CreateIntegralOrderActivity. Every
                        // other type returns it as an activity result.
                        if (type == 1) {
                            CreateIntegralOrderActivity.setOriginAddress(one.get("id").toString(), one.get("name").toString(), one.get("description").toString());
                        } else {
                            Intent mIntent = new Intent();
                            mIntent.putExtra("id", one.get("id").toString());
                            mIntent.putExtra("name", one.get("name").toString());
                            mIntent.putExtra("address", one.get("description").toString());
                            // The result code is 108 rather than RESULT_OK, so the caller has to
                            // check for 108.
                            setResult(108, mIntent);
                        }
                        finish();
                    }
                });
                ll.addView(inflate);
            }
        } else {
            // On failure the server message is shown and no rows are added.
            Toast.makeText(context, map.get("message").toString(), Toast.LENGTH_SHORT).show();
        }

    }
}
