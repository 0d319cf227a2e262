/*
 * Builds a points-exchange order for one item. It reads the item from the launching Intent, lets
 * the user set a quantity bounded by the purchase limit and stock, and lets them choose a pickup
 * point through another screen. The pickup point lives in the static tvOriginAddress: its text is
 * the name and its tag the ID, with "0" meaning none chosen, and it is updated through
 * setOriginAddress. initView must run before initData because initData calls setOriginAddress,
 * which does nothing while the static view is null. A successful IntegralExchangeTask closes the
 * detail and mall screens and opens the order list.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.IntegralExchangeTask;

import java.util.HashMap;

public class CreateIntegralOrderActivity extends BaseActivity implements IntegralExchangeTask.OnIntegralExchangeListener {

    private TextView tvCount;

    private String id;

    private int count;
    private String img;
    /**
     * Points cost per unit, shown in the price view and multiplied by the quantity for the total.
     */
    private int price;
    /**
     * Maximum quantity allowed by the purchase limit; enforced only when limitcount is positive.
     */
    private int currentlimit;
    private String title;
    /**
     * Remaining stock, the cap used when the purchase limit is not exceeded.
     */
    private int surplus;
    private int limitcount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_integral_order);

        initView();

        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        count = intent.getIntExtra("count", 0);
        img = intent.getStringExtra("image");
        price = intent.getIntExtra("price", 0);

        title = intent.getStringExtra("title");
        surplus = intent.getIntExtra("surplus", 0);
        currentlimit = intent.getIntExtra("currentlimit", 0);
        limitcount = intent.getIntExtra("limitcount",0);
        // Tag "0" marks that no pickup point is chosen yet; the submit button checks for it.
        setOriginAddress("0", "请选择自提点", "");
        imageLoader.displayImage(img, (ImageView) findViewById(R.id.iv_orderlist_image), displayImageOptions);

        ((TextView) findViewById(R.id.tv_orderlist_name)).setText(title);
        ((TextView) findViewById(R.id.tv_orderlist_price)).setText(price + "");
        findViewById(R.id.tv_orderlist_cname).setVisibility(View.GONE);
        findViewById(R.id.tv_orderlist_count).setVisibility(View.GONE);
        findViewById(R.id.tv_orderlist_cback).setVisibility(View.GONE);

        tvCount = (TextView) findViewById(R.id.tv_createintegralorder_count);
        tvCount.setText("0");

        findViewById(R.id.iv_createintegralorder_minus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Decrement clamps at zero, so the count never goes negative.
                int quantity = Integer.parseInt(tvCount.getText().toString()) - 1;
                if (quantity < 0) {
                    quantity = 0;
                }
                tvCount.setText(quantity + "");
                updateTotal();
            }
        });

        findViewById(R.id.iv_createintegralorder_add).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int quantity = Integer.parseInt(tvCount.getText().toString()) + 1;
                // The stock check runs only if the limit check did not trigger. With limit 2 and
                // limitcount 1, tapping at 2 gives 3, which is reset to 2. With no limit and stock
                // 3, tapping at 3 gives 4, which is reset to 3.
                if (quantity > currentlimit && limitcount > 0) {
                    ShowTip("您不能设置超过限购的数量");
                    quantity = currentlimit;
                }else if (quantity > surplus ) {
                    ShowTip("您不能设置超过库存的数量");
                    quantity = surplus;
                }
                tvCount.setText(quantity + "");
                updateTotal();
            }
        });

        findViewById(R.id.ll_createintegralorder_selectaddress).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectOriginAddressActivity.class);
                intent.putExtra("goodsid", id);
                // Sends the current pickup ID, which is "0" when none is chosen.
                intent.putExtra("id", tvOriginAddress.getTag().toString());
                intent.putExtra("type", 1);
                startActivityForResult(intent, 131);
            }
        });

        findViewById(R.id.tv_createintegralorder_go).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both checks compare display strings: quantity "0" and pickup tag "0".
                if (tvCount.getText().toString().equals("0")) {
                    ShowTip("请设置需要兑换的数量");
                } else if (tvOriginAddress.getTag().toString().equals("0")) {
                    ShowTip("请选择地址");
                } else {
                    submitExchange();
                }
            }
        });
    }

    private void submitExchange (){
        IntegralExchangeTask task = new IntegralExchangeTask(context);
        task.setListener(this);
        // Arguments in order: goods id, quantity text, pickup point ID, and a fixed "0".
        task.execute(id,((TextView) findViewById(R.id.tv_createintegralorder_count)).getText().toString(),tvOriginAddress.getTag().toString(),"0");
    }

    private void updateTotal() {
        TextView tvTotal = (TextView) findViewById(R.id.tv_createintegralorder_total);
        int quantity = Integer.parseInt(((TextView) findViewById(R.id.tv_createintegralorder_count)).getText().toString());
        // The total is the price text parsed back times the quantity, for example 150 × 3 = 450.
        tvTotal.setText((Integer.parseInt(((TextView) findViewById(R.id.tv_orderlist_price)).getText().toString())) * quantity
                + "");
    }

    private void initView() {
        findViewById(R.id.img_left).setVisibility(View.VISIBLE);
        findViewById(R.id.img_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title_header)).setText("创建订单");

        // The static view is assigned here, before initData calls setOriginAddress.
        tvOriginAddress = (TextView) findViewById(R.id.ll_createintegralorder_address);
    }

    /**
     * Static so setOriginAddress can be called without an instance. It points at the view of the
     * most recently created instance until that instance is destroyed.
     */
    private static TextView tvOriginAddress;

    /**
     * Returns silently when no instance's view is registered; otherwise the name becomes the text
     * and the ID the tag.
     */
    public static void setOriginAddress(String addrid, String name, String address) {
        if (tvOriginAddress == null) {
            return;
        }
        tvOriginAddress.setText(name);
        tvOriginAddress.setTag(addrid);
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still belongs to this instance, so a newer instance's
        // view is not dropped.
        if (tvOriginAddress != null && tvOriginAddress.getContext() == this) {
            tvOriginAddress = null;
        }
        super.onDestroy();
    }

    @Override
    public void onIntegralExchange(HashMap<String, Object> map) {
        // The code is compared as a string, so either an Integer or a String 200 counts as
        // success.
        if (map.get("code").toString().equals("200")) {
            ShowTip("积分商品兑换成功！");
            // The detail screen's static reference is dereferenced directly, so it must exist when
            // an exchange succeeds. The mall's is cleared when the mall is destroyed.
            IntegralGoodsDetailActivity.integralGoodsDetailActivity.finish();
            // The mall screen's static reference is checked for null first because it may already
            // be gone.
            if (MineShoppingMallActivity.mineShoppingMallActivity != null) {
                MineShoppingMallActivity.mineShoppingMallActivity.finish();
            }
            StartActivity(MyOrderListActivity.class);
            finish();
        } else {
            ShowTip(map.get("message").toString());
        }
    }
}
