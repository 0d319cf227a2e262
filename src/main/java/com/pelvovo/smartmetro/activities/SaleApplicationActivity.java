/*
 * Collects an after-sale request for one order line. onCreate reads the order details from the
 * launching intent, and the screen then lets the user pick a reason from a dialog, type an amount
 * and an explanation, step a quantity, and attach up to three proof photos from the gallery. Photo
 * picks go out with request codes 132, 133 and 134, and onActivityResult maps them to slots 0, 1
 * and 2 of imgArray, img_proof and img_Delete. The delete buttons clear the same slots. submit
 * reads the shared fields intReason, imgArray and the quantity view and hands them to
 * ApplyForReturnTask. onApplyForReturn closes the screen when the result code is 200.
 */
package com.pelvovo.smartmetro.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.ApplyForReturnTask;
import com.pelvovo.smartmetro.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 售后申请
 */
public class SaleApplicationActivity extends BaseActivity implements ApplyForReturnTask.OnApplyForReturnListener {
    /**
     * tv_reason and tv_reason_choose are both bound to the same view, R.id.tv_reason_choose, in
     * initView.
     */
    private TextView tv_orderCode, tv_amount, tv_type, tv_reason, tv_explain, tv_reason_choose, tv_amount_choose;
    private CardView cv_refund, cv_regood;
    /**
     * 退款金额   退款说明
     */
    private EditText et_amount, et_explain;
    private Button btn_submit;
    /**
     * 退款凭证
     */
    private ImageView img_proof1, img_proof2, img_proof3, img_Delete1,
            img_Delete2, img_Delete3, img_proof[], img_Delete[];
    private int count = 0;
    /**
     * 退款原因
     */
    int intReason = -1;

    /**
     * Both strings are refreshed from the edit texts each time submit runs, before any check.
     */
    String amount = "", explain = "";

    /**
     * The dialog lists these in array order. The chosen index is stored in intReason and sent as
     * intReason + 1, so 换货 is sent as 1, 退款 as 2 and 返修 as 3.
     */
    String strReason[] = {"换货", "退款", "返修"};
    /**
     * There is one stored file path per proof slot, and "" marks an empty slot. OrderID is the
     * order identifier passed to the task.
     */
    String imgArray[] = new String[]{"", "", ""}, OrderID;

    /**
     * These values arrive as strings and are parsed only where they are used: totalPrice caps the
     * refund amount, and maxcount caps the quantity stepper.
     */
    private String totalPrice, orderCode, maxcount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_application);

        Intent intent = getIntent();
        totalPrice = intent.getStringExtra("totalPrice");
        orderCode = intent.getStringExtra("orderCode");
        maxcount = intent.getStringExtra("count");
        goodid = intent.getStringExtra("goodid");

        // price is the per-unit figure that the quantity stepper multiplies to rebuild the amount
        // hint.
        price = intent.getStringExtra("price");

        OrderID=intent.getStringExtra("OrderID");

        ((TextView) findViewById(R.id.tv_orderlist_name)).setText(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.tv_orderlist_price)).setText(price);
        ((TextView) findViewById(R.id.tv_orderlist_count)).setText(maxcount);
        ((TextView) findViewById(R.id.tv_orderlist_pname)).setText(intent.getStringExtra("type"));
        imageLoader.displayImage(intent.getStringExtra("picture"), (ImageView) findViewById(R.id.iv_orderlist_image), displayImageOptions);

        // initView runs after the extras are read because it shows orderCode and builds the hint
        // from totalPrice.
        initView();
    }

    private void initView() {
        View img_left = findViewById(R.id.img_left);
        img_left.setVisibility(View.VISIBLE);
        img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tv_title_header)).setText("订单详情");

        tv_amount_choose = (TextView) findViewById(R.id.tv_amount_choose);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_reason = (TextView) findViewById(R.id.tv_reason_choose);
        tv_orderCode = (TextView) findViewById(R.id.tv_orderCode);
        tv_orderCode.setText(orderCode);

        tv_reason_choose = (TextView) findViewById(R.id.tv_reason_choose);
        tv_reason_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showReason();
            }
        });

        et_explain = (EditText) findViewById(R.id.et_explain);
        et_amount = (EditText) findViewById(R.id.et_amount);

        // This first hint uses totalPrice. The stepper later rewrites it as price times quantity,
        // but submit still compares the amount against totalPrice.
        et_amount.setHint("请输入退款金额，最多可退 " + totalPrice + " 元");

        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                submit();
            }
        });

        img_proof1 = (ImageView) findViewById(R.id.img_proof1);
        img_proof2 = (ImageView) findViewById(R.id.img_proof2);
        img_proof3 = (ImageView) findViewById(R.id.img_proof3);

        img_proof1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each proof view uses its own request code so that onActivityResult knows which
                // slot to fill: 132 fills slot 0, 133 fills slot 1 and 134 fills slot 2.
                getPhoto(132);
            }
        });
        img_proof2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getPhoto(133);
            }
        });
        img_proof3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getPhoto(134);
            }
        });

        // The views are kept in arrays indexed by slot so that choosePhoto can address a slot by
        // number.
        img_proof = new ImageView[]{img_proof1, img_proof2, img_proof3};

        img_Delete1 = (ImageView) findViewById(R.id.img_Delete1);
        img_Delete2 = (ImageView) findViewById(R.id.img_Delete2);
        img_Delete3 = (ImageView) findViewById(R.id.img_Delete3);

        img_Delete = new ImageView[]{img_Delete1, img_Delete2, img_Delete3};

        img_Delete1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a slot hides its delete button, restores the placeholder and empties
                // the stored path, so submit leaves that photo out.
                img_Delete1.setVisibility(View.GONE);
                img_proof1.setImageResource(R.drawable.bg_proof);
                imgArray[0] = "";
            }
        });
        img_Delete2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_Delete2.setVisibility(View.GONE);
                img_proof2.setImageResource(R.drawable.bg_proof);
                imgArray[1] = "";
            }
        });
        img_Delete3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_Delete3.setVisibility(View.GONE);
                img_proof3.setImageResource(R.drawable.bg_proof);
                imgArray[2] = "";
            }
        });

        final TextView tv_count = (TextView) findViewById(R.id.tv_createintegralorder_count);
        // The quantity view is also kept in a field because submit reads the quantity from its
        // text.
        tv_createintegralorder_count=tv_count;
        findViewById(R.id.iv_createintegralorder_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is the current text plus one, clamped to maxcount. For example,
                // with maxcount "3" and text "3", 4 is clamped to 3, and with price "12.5" the
                // hint shows 37.5.
                int cc = Integer.parseInt(tv_count.getText().toString()) + 1;
                if (cc > Integer.parseInt(maxcount)) {
                    cc = Integer.parseInt(maxcount);
                }
                tv_count.setText("" + cc);
                et_amount.setHint("请输入退款金额，最多可退 " + Double.valueOf(price) * cc + " 元");
            }
        });
        findViewById(R.id.iv_createintegralorder_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is the current text minus one, floored at 1. For example, text "1"
                // gives 0, which becomes 1.
                int cc = Integer.parseInt(tv_count.getText().toString()) - 1;
                if (cc < 1) {
                    cc = 1;
                }
                et_amount.setHint("请输入退款金额，最多可退 " + Double.valueOf(price) * cc + " 元");
                tv_count.setText("" + cc);
            }
        });
    }

    /**
     * goodid is parsed to an Integer in submit, and price feeds the stepper hints.
     */
    String goodid,price;

    TextView tv_createintegralorder_count;

    /**
     * @param requestCode 选择照片请求码
     */
    private void getPhoto(int requestCode) {
        // ACTION_PICK on the external images collection returns the chosen image's content URI in
        // the result intent.
        Intent i2 = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i2, requestCode);
    }

    /**
     * 提交退款申请
     */
    private void submit() {
        // The checks run in this order and stop at the first failure: a reason is chosen, the
        // amount is not empty, the amount is a number, and the amount is no more than totalPrice.
        amount = et_amount.getText().toString();
        explain = et_explain.getText().toString();
        if (intReason == -1) {
            ToastUtils.showToast(this, "请选择退款原因");
            return;
        }
        if ("".equals(amount)) {
            ToastUtils.showToast(this, "请填写退款金额");
            return;
        }
        double amountValue;
        try {
            // Text that is not a number throws NumberFormatException here and gets the same toast
            // as an empty amount.
            amountValue = Double.valueOf(amount);
        } catch (NumberFormatException e) {
            ToastUtils.showToast(this, "请填写退款金额");
            return;
        }
        // Equality passes. With totalPrice "50", an amount of "50" is accepted and "50.01" is
        // rejected.
        if (amountValue > Double.valueOf(totalPrice)) {
            ToastUtils.showToast(this, "您当前最多可退 " + totalPrice + " 元");
            return;
        }

        // Only filled slots are sent, in slot order. For example, if only slots 1 and 2 hold
        // paths, the list has two entries.
        List<String> imgList = new ArrayList<String>();
        for (int i = 0; i < imgArray.length; i++) {
            if (!"".equals(imgArray[i])) {
                imgList.add(imgArray[i]);
            }
        }

        ApplyForReturnTask applyForReturnTask = new ApplyForReturnTask(this);
        applyForReturnTask.setListener(this);
        // The arguments are the 1-based reason code, the order id, the raw amount string, the
        // explanation, the quantity and goods id parsed from text, and the photo paths. The result
        // arrives in onApplyForReturn.
        applyForReturnTask.execute(intReason + 1, OrderID, amount, explain,Integer.valueOf(tv_createintegralorder_count.getText().toString()), Integer.valueOf(goodid), imgList);

    }

    /**
     * 显示退款原因
     */
    private void showReason() {
        // Each reason is wrapped in a one-key map because SimpleAdapter binds the "reason" key
        // onto android.R.id.text1.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < strReason.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("reason", strReason[i]);
            list.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_1,
                new String[]{"reason"}, new int[]{android.R.id.text1});
        new AlertDialog.Builder(this)
                .setTitle("请选择退款原因")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, and that position is also the index
                        // into strReason.
                        intReason = which;
                        tv_reason_choose.setText(strReason[which]);
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that is not RESULT_OK, such as a cancelled pick, leaves the slot unchanged.
        if (requestCode == 132) {
            if (resultCode == RESULT_OK) {
                choosePhoto(data, 0);
            }
        } else if (requestCode == 133) {
            if (resultCode == RESULT_OK) {
                choosePhoto(data, 1);
            }
        } else if (requestCode == 134) {
            if (resultCode == RESULT_OK) {
                choosePhoto(data, 2);
            }
        }

    }

    private void choosePhoto(Intent data, int index) {
        // The delete button and the preview are updated from the URI before the file path is
        // looked up.
        img_Delete[index].setVisibility(View.VISIBLE);
        Uri uri = data.getData();
        img_proof[index].setImageURI(uri);// 将图片放入imageView中
        ContentResolver cr = SaleApplicationActivity.this
                .getContentResolver();
        // The stored path is the file path column of the first row returned for the picked URI.
        Cursor cursor = cr.query(uri, null, null, null, null);
        // The cursor is moved to its first row before reading. getColumnIndexOrThrow throws
        // IllegalArgumentException if the DATA column is absent.
        cursor.moveToFirst();
        // 从数据视图中获取已选择图片的路径
        imgArray[index] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        cursor.close();


    }

    @Override
    public void onApplyForReturn(HashMap<String, Object> map) {
        // On code 200 the user sees a success toast and the screen closes. Any other code shows
        // the server message, but only when that message is non-empty.
        if ((Integer) map.get("code") == 200) {
            ToastUtils.showToast(this, "提交成功");
            finish();
        } else {
            if (!map.get("message").toString().equals(""))
                ToastUtils.showToast(this, map.get("message").toString());
        }
    }
}
