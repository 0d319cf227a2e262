/*
 * Runs a single-item checkout screen. It reads the item from the launching intent, lets the user
 * pick a delivery method, a destination and a quantity, then places the order and hands off to
 * Alipay or WeChat Pay. Choosing a destination or changing the quantity runs a preview order task,
 * whose result fills in the postage and total. Tapping a payment row runs the real order task,
 * which stores the order id, amount and names for the payment steps to read. Alipay calls run on
 * worker threads and report back through mHandler with codes 12002 (client check) and 12001 (pay
 * result), while WeChat Pay first fetches a prepay id from the server, then signs and sends a
 * PayReq.
 */
package com.pelvovo.smartmetro.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.anim.ScaleAnim;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.CreateSingleOrderTask;
import com.pelvovo.smartmetro.task.CreateSingleVirtualOrderTask;
import com.pelvovo.smartmetro.task.GetWechatPayTask;
import com.pelvovo.smartmetro.task.QueryWxOrderTask;
import com.pelvovo.smartmetro.util.PayUtils;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.alipay.PayResult;
import com.pelvovo.smartmetro.wxapi.WXPayUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 创建单个商品订单页面
 */
public class CreateSingleOrderActivity extends BaseActivity implements
        CreateSingleVirtualOrderTask.OnCreateSingleVirtualOrderListener,
        IWXAPIEventHandler,
        CreateSingleOrderTask.OnCreateSingleOrderListener, GetWechatPayTask.OnGetWechatPayListener, QueryWxOrderTask.OnQueryWxOrderListener {
    ProgressBar progressBar;

    ImageView ivGoodImage;
    TextView tvGoodName;
    TextView tvPrice;
    TextView tvReceiverName;                        // 收货人姓名
    TextView tvReceiverPhone;                        // 收货人电话
    TextView tvReceiverAddress;                        // 收货地址
    TextView tvDistributionName;
    TextView tvPostage;                            // 邮费
    TextView tvTotal;                            // 总计
    LinearLayout llAlipay;                            // 支付宝支付
    LinearLayout llWechatpay;                        // 微信支付
    LinearLayout llDistributionMode;                // 配送方式
    LinearLayout llAddress;
    TextView tvCount;

    /**
     * Destination text, where an empty string means none has been chosen. Both payment rows refuse
     * to proceed while it is empty, and switching delivery mode resets it to empty.
     */
    String address = "";
    /**
     * Bit mask from the intent's SendType extra: bit 1 offers courier, bit 2 pickup, bit 4 smart
     * locker. For example, 6 offers pickup and locker only.
     */
    int SendType;
    /**
     * 0 until the user picks a mode, then 1 (courier), 2 (pickup) or 4 (locker). It decides which
     * picker the address row opens and whether receiverID or equipmentID is sent with an order.
     */
    private int distributionMode;

    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    private int goodsID;
    /**
     * Fixed to 1 in initView and only passed to the pickup picker as its "id" extra.
     */
    private int addressID;
    /**
     * Taken from the "id" extra of request 106 or 108 results; overwritten with "0" for
     * non-courier, non-pickup orders.
     */
    private String receiverID;
    /**
     * Taken from the "EquipmentID" extra of request 107 results; overwritten with "" for courier
     * and pickup orders.
     */
    private String equipmentID;
    /**
     * Filled by onCreateSingleOrder on success and read later by the Alipay order string and the
     * WeChat prepay request, so neither payment path has a real id before an order succeeds.
     */
    int PaySumOrderID;
    double TotalPrice;
    String GoodsName;
    String GoodsDescription;
    /**
     * Holds the total computed by the last successful preview: quantity times unit price plus
     * postage.
     */
    double price;
    /**
     * Quantity last parsed from tvCount by the plus or minus button. The payment rows reject a
     * value of 0.
     */
    int count;
    /**
     * 支付方式
     * 1：支付宝
     * 2：微信支付
     */
    int payType = 0;
    // IWXAPI 是第三方app和微信通信的openapi接口
    private final IWXAPI api = WXAPIFactory.createWXAPI(this,
            "YOUR_WECHAT_APP_ID", true);
    /**
     * Replaced with a new instance each time a prepay id arrives.
     */
    private WXPayUtils wxPayUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_single_order);

        // initView looks up views by id, so it must run after setContentView.
        initView();
    }

    /**
     * Binds views and wires every listener. The intent must carry an "id" extra that parses as an
     * integer; otherwise parseInt throws and the screen fails to open.
     */
    private void initView() {

        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        View imgLeft = findViewById(R.id.img_left);
        imgLeft.setVisibility(View.VISIBLE);
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv_title_header = (TextView) findViewById(R.id.tv_title_header);
        tv_title_header.setText("创建订单");

        ivGoodImage = (ImageView) findViewById(R.id.iv_orderlist_image);
        Intent intent = getIntent();
        imageLoader.displayImage(intent.getStringExtra("displaypicture"), ivGoodImage, displayImageOptions);
        tvGoodName = (TextView) findViewById(R.id.tv_orderlist_name);
        tvGoodName.setText(intent.getStringExtra("title"));
        tvPrice = (TextView) findViewById(R.id.tv_orderlist_price);
        // The unit price is shown as the raw double text, e.g. 12.5 becomes "12.5".
        // onCreateSingleVirtualOrder parses this text back, so it must stay a plain number.
        tvPrice.setText(intent.getDoubleExtra("price", 0) + "");
        // These limits default to 0 when absent and are captured as finals for the plus button's
        // quantity cap.
        final int surplus = intent.getIntExtra("surplus", 0);
        final int currentlimit = intent.getIntExtra("currentlimit", 0);
        final int limitcount = intent.getIntExtra("limitcount", 0);

        TextView tvFirst = (TextView) findViewById(R.id.tv_orderlist_pname);
        tvFirst.setText("价格:");
        findViewById(R.id.tv_orderlist_cname).setVisibility(View.GONE);
        findViewById(R.id.tv_orderlist_count).setVisibility(View.GONE);
        findViewById(R.id.tv_orderlist_cback).setVisibility(View.GONE);

        // 收件人信息
        tvReceiverName = (TextView) findViewById(R.id.tv_createsingleorder_name);
        tvReceiverPhone = (TextView) findViewById(R.id.tv_createsingleorder_phone);
        tvReceiverAddress = (TextView) findViewById(R.id.tv_createsingleorder_address);
        // Receiver fields start empty, so no preview runs on quantity changes until a destination
        // is chosen.
        tvReceiverName.setText("");
        tvReceiverPhone.setText("");
        tvReceiverAddress.setText("");
        // 配送方式
        llDistributionMode = (LinearLayout) findViewById(R.id.ll_createsingleorder_distributionmode);
        tvDistributionName = (TextView) findViewById(R.id.ll_createsingleorder_distributionname);
        SendType = intent.getIntExtra("SendType", 0);
        tvDistributionName.setText("请选择配送方式");
        distributionMode = 0;
        addressID = 1;
        // goodsID is sent with every preview and real order and passed to the pickup picker.
        goodsID = Integer.parseInt(getIntent().getStringExtra("id"));
        llDistributionMode.setOnClickListener(new View.OnClickListener() {        // 配送方式
            @Override
            public void onClick(View v) {
                // A fresh dialog is built on every tap. Each option is either wired up or hidden
                // according to SendType.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                final View convertView = getLayoutInflater().inflate(R.layout.popselectdistributionmode, null);
                alertDialog.setView(convertView);
                final Dialog dialog = alertDialog.create();
                dialog.show();

                // Pickup is offered only when bit 2 of SendType is set.
                if ((SendType & 2) == 2) {
                    convertView.findViewById(R.id.tv_popselectdistributionmode_zt).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Re-picking the current mode keeps the chosen destination. Switching
                            // to a new mode clears the destination, receiver fields, postage and
                            // total, so the user must pick a destination again.
                            if (distributionMode != 2) {
                                distributionMode = 2;
                                tvDistributionName.setText("自提");
                                address = "";
                                tvReceiverAddress.setText("");
                                tvReceiverName.setText("");
                                tvReceiverPhone.setText("");
                                tvPostage.setText(getResources().getString(R.string.text_activity_nopostage));
                                tvTotal.setText("￥0.00");
                            }
                        }
                    });
                } else {
                    convertView.findViewById(R.id.tv_popselectdistributionmode_zt).setVisibility(View.GONE);
                }

                // Courier is offered when bit 1 is set or SendType is exactly 8. For example, 9
                // qualifies by the bit and 8 by equality, but 10 matches neither.
                if ((SendType & 1) == 1 || SendType == 8) {
                    convertView.findViewById(R.id.tv_popselectdistributionmode_kd).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (distributionMode != 1) {
                                distributionMode = 1;
                                tvDistributionName.setText("快递");
                                address = "";
                                tvReceiverAddress.setText("");
                                tvReceiverName.setText("");
                                tvReceiverPhone.setText("");
                                tvPostage.setText(getResources().getString(R.string.text_activity_nopostage));
                                tvTotal.setText("￥0.00");
                            }
                        }
                    });
                } else {
                    convertView.findViewById(R.id.tv_popselectdistributionmode_kd).setVisibility(View.GONE);
                }

                // The smart locker option is offered only when bit 4 of SendType is set.
                if ((SendType & 4) == 4) {
                    convertView.findViewById(R.id.tv_popselectdistributionmode_zng).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (distributionMode != 4) {
                                distributionMode = 4;
                                tvDistributionName.setText("智能柜");
                                address = "";
                                tvReceiverAddress.setText("");
                                tvReceiverName.setText("");
                                tvReceiverPhone.setText("");
                                tvPostage.setText(getResources().getString(R.string.text_activity_nopostage));
                                tvTotal.setText("￥0.00");
                            }
                        }
                    });
                } else {
                    convertView.findViewById(R.id.tv_popselectdistributionmode_zng).setVisibility(View.GONE);
                }
            }
        });
        llAddress = (LinearLayout) findViewById(R.id.ll_createsingleorder_address);
        llAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker that matches the mode. Request codes 108, 106 and 107 are read
                // back in onActivityResult. While no mode is chosen (0), tapping does nothing.
                switch (distributionMode) {
                    case 1:
                        Intent intent = new Intent(context, MyAddressActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("type", 2);
                        startActivityForResult(intent, 108);
                        break;
                    case 2:
                        Intent intent2 = new Intent(context, SelectOriginAddressActivity.class);
                        intent2.putExtra("type", 2);
                        // Both ids are passed as strings.
                        intent2.putExtra("id", "" + addressID);
                        intent2.putExtra("goodsid", "" + goodsID);
                        startActivityForResult(intent2, 106);
                        break;
                    case 4:
                        Intent intent3 = new Intent(context, SelectSmartBoxActivity.class);
                        startActivityForResult(intent3, 107);
                        break;
                }
            }
        });
        tvPostage = (TextView) findViewById(R.id.tv_createsingleorder_postage);
        tvPostage.setText(getResources().getString(R.string.text_activity_nopostage));
        tvTotal = (TextView) findViewById(R.id.tv_createsingleorder_total);
        llAlipay = (LinearLayout) findViewById(R.id.ll_createsingleorder_alipay);
        llAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked before the quantity and destination.
                if (isNeedLogin()) {
                    StartLogin(context);
                } else {
                    if (count == 0) {
                        ToastUtils.showToast(context, "请选择数量");
                    } else if ("".equals(address)) {
                        ToastUtils.showToast(context, "请选择地址");
                    } else {
                        // The row is disabled to block repeat orders. Only an Alipay failure
                        // result re-enables it (see the 12001 branch).
                        llAlipay.setClickable(false);
                        payType = 1;
                        CreateSingleOrder();
                    }
                }
            }
        });
        // One animation instance is shared by the plus and minus buttons.
        final ScaleAnim scaleAnim = new ScaleAnim();
        scaleAnim.setDuration(300);
        // The app id is registered with WeChat once here and again just before each pay request is
        // sent.
        api.registerApp("YOUR_WECHAT_APP_ID");
        llWechatpay = (LinearLayout) findViewById(R.id.ll_createsingleorder_wechat);
        llWechatpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNeedLogin()) {
                    StartLogin(context);
                } else {
                    if (count == 0) {
                        ToastUtils.showToast(context, "请选择数量");
                    } else if ("".equals(address)) {
                        ToastUtils.showToast(context, "请选择地址");
                    } else {
                        llWechatpay.setClickable(false);
                        payType = 2;
                        CreateSingleOrder();
                    }
                }
            }
        });

        tvCount = (TextView) findViewById(R.id.tv_createsingleorder_count);
        findViewById(R.id.iv_createsingleorder_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 数量减1
                tvCount.startAnimation(scaleAnim);
                // The count is re-read from the displayed text, so the field and the text stay in
                // step.
                count = Integer.parseInt(tvCount.getText().toString());
                // A count of 0 only shows a toast; the quantity never goes below zero.
                if (count >= 1) {
                    count--;
                    tvCount.setText(count + "");
                    // The preview reprices only after a destination has been filled in.
                    if (!"".equals(tvReceiverAddress.getText())) {
                        CreateSingleVirtualOrder();
                    }
                } else if (count == 0) {
                    Toast.makeText(context, "数量不能小于0", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.iv_createsingleorder_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCount.startAnimation(scaleAnim);
                count = Integer.parseInt(tvCount.getText().toString());
                // The cap applies only when limitcount is nonzero and equals min(surplus,
                // currentlimit). For example, with surplus 5, currentlimit 3 and count 3, the user
                // is told the maximum is 3 and the count stays 3. With limitcount 0 there is no
                // cap.
                if (limitcount != 0 && count >= Math.min(surplus, currentlimit)) {
                    count = Math.min(surplus, currentlimit);
                    ToastUtils.showToast(context, "最多可购买数量为" + count);
                } else {
                    count++;
                    tvCount.setText(count + "");
                    if (!"".equals(tvReceiverAddress.getText())) {
                        CreateSingleVirtualOrder();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying data updates the receiver; the result code is not checked.
        if (data != null) {
            tvReceiverPhone.setText("");
            // A phone number is shown only for the courier address picker (108) and hidden for
            // pickup and locker results.
            if (requestCode == 108) {
                tvReceiverPhone.setVisibility(View.VISIBLE);
                tvReceiverPhone.setText(data.getStringExtra("phone"));
            } else {
                tvReceiverPhone.setVisibility(View.GONE);
            }
            // Courier and pickup pickers return a receiver id; the locker picker returns an
            // equipment id instead.
            if (requestCode == 106 || requestCode == 108) {
                receiverID = data.getStringExtra("id");
            } else if (requestCode == 107) {
                equipmentID = data.getStringExtra("EquipmentID");
            }
            tvReceiverName.setText(data.getStringExtra("name"));
            address = data.getStringExtra("address");
            tvReceiverAddress.setText(address);

            // When the quantity is "0", the destination is shown but no preview runs and nothing
            // is saved.
            if(!tvCount.getText().toString().equals("0")) {
                CreateSingleVirtualOrder();
                // Saves the receiver name and place to the "receive" preferences. This editor is
                // reused later to store the WeChat payment amount.
                shared = getSharedPreferences("receive", MODE_PRIVATE);
                editor = shared.edit();
                editor.putString("receiveName", tvReceiverName.getText().toString());
                editor.putString("receivePlace", tvReceiverAddress.getText().toString());
                editor.apply();
            }
        }
    }

    /**
     * Runs the Alipay account check on a new thread and posts the boolean result as message 12002.
     * That message then starts the payment itself.
     */
    private void CheckAlipay() {
        //使用子线程进行查询
        Runnable checkAlipayRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(CreateSingleOrderActivity.this);
                boolean isExist = payTask.checkAccountIfExist();
                Message msg = new Message();
                msg.what = 12002;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };
        Thread checkThread = new Thread(checkAlipayRunnable);
        checkThread.start();
    }

    /**
     * Description:微信请求回调
     *
     * @param baseReq 请求
     */
    @Override
    public void onReq(BaseReq baseReq) {
        baseReq.getType();
    }

    /**
     * Description:微信支付结果回调
     *
     * @param baseResp 响应
     */
    @Override
    public void onResp(BaseResp baseResp) {
        String rtnString = "无结果";
        // 5: 微信支付命令类型
        if (baseResp.getType() == 5) {
            // Both branches show the SDK's errStr, so the toast text is whatever the response
            // carries. Responses of any other type show "无结果".
            switch (baseResp.errCode) {
                case 0:
                    rtnString = baseResp.errStr;
                    break;
                default:
                    rtnString = baseResp.errStr;
                    break;
            }
        }
        ToastUtils.showToast(context, rtnString);
    }

    /**
     * Description:微信查询订单
     *
     * @param map 返回的订单数据
     */
    @Override
    public void OnQueryWxOrder(HashMap<String, Object> map) {
        // Shows the server message only when the map is non-empty and the code is not 200; an
        // empty map does nothing. A missing "code" would fail on unboxing.
        if (!map.isEmpty() && (int) map.get("code") != 200) {
            String msg = (String) map.get("message");
            ToastUtils.showToast(context, msg);
        }
    }

    private void CheckWechatpay() {
        //先判断微信版本是否支持支付
        boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
        if (isPaySupported) {
            // 向服务器请求预支付订单,再用返回的prepayID构建PayReq发起微信支付
            GetWechatPayTask getWechatPayTask = new GetWechatPayTask(context);
            getWechatPayTask.setListener(this);
            // Uses the order id stored by onCreateSingleOrder, so this must follow a successful
            // order.
            getWechatPayTask.execute(PaySumOrderID);
        } else {
            Toast.makeText(this, "微信版本不支持,请升级到最新版", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGetWechatPay(HashMap<String, Object> map) {
        // An empty map is ignored silently. A non-200 code shows the server message and sends no
        // pay request.
        if (!map.isEmpty()) {
            if ((int) map.get("code") == 200) {
                String prepayid = map.get("prepayID").toString();
                //获得prepayid后构建支付请求并发给微信
                wxPayUtils = new WXPayUtils();
                PayReq payReq = new PayReq();
                payReq.appId = "YOUR_WECHAT_APP_ID";
                payReq.prepayId = prepayid;
                payReq.timeStamp = String.valueOf(wxPayUtils.genTimeStamp());
                payReq.nonceStr = wxPayUtils.genNonceStr();
                payReq.partnerId = "YOUR_WECHAT_PARTNER_ID";
                payReq.packageValue = "Sign=WXPay";

                // 生成签名信息
                List<NameValuePair> signParams = new LinkedList<>();
                // Keys are added in ascending name order, the order WeChat Pay signing uses. The
                // same values must be sent in payReq, or the signature won't match.
                signParams.add(new BasicNameValuePair("appid", payReq.appId));
                signParams.add(new BasicNameValuePair("noncestr", payReq.nonceStr));
                signParams.add(new BasicNameValuePair("package", payReq.packageValue));
                signParams.add(new BasicNameValuePair("partnerid", payReq.partnerId));
                signParams.add(new BasicNameValuePair("prepayid", payReq.prepayId));
                signParams.add(new BasicNameValuePair("timestamp", payReq.timeStamp));

                payReq.sign = wxPayUtils.genAppSign(signParams);

                api.registerApp("YOUR_WECHAT_APP_ID");

                api.sendReq(payReq);
            } else {
                String msg = (String) map.get("message");
                ToastUtils.showToast(context, msg);
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. That lets handleMessage touch views for results posted from worker threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 12001:
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        ToastUtils.showToast(context, "支付成功");
                        // Finishes the two earlier screens through their static instances before
                        // opening the order list. Both references must be set, or this throws.
                        TicketStoreActivity.ticketStoreActivity.finish();
                        GoodDetailActivity.goodDetailActivity.finish();
                        StartActivity(MyOrderListActivity.class);
                        finish();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtils.showToast(context, "支付结果确认中");
                        } else {
                            ToastUtils.showToast(context, "支付失败");
                            // Only a definite failure re-enables the payment rows. A pending
                            // "8000" result leaves them disabled.
                            llWechatpay.setClickable(true);
                            llAlipay.setClickable(true);
                        }
                    }
                    break;
                case 12002:
                    // msg.obj holds the Boolean posted by CheckAlipay.
                    if (Boolean.parseBoolean(msg.obj.toString())) {
                        // The order string is built from the stored order id and total. The
                        // subject concatenates the id with the goods name and description, e.g. id
                        // 1024 with name "Card" gives "1024Card" followed by the description.
                        final String PayInfo = PayUtils.alipayInfo("https://app.metro.example/PAY/Alipay/FinishAliPay", String.valueOf(PaySumOrderID),
                                PaySumOrderID + GoodsName + GoodsDescription, "这是不错的内容", String.valueOf(TotalPrice));
                        final Runnable alipayRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The pay call runs on this worker thread, and its result string
                                // is posted back as message 12001.
                                PayTask alipay = new PayTask(CreateSingleOrderActivity.this);
                                //调用sdk发起支付
                                String result = alipay.pay(PayInfo);

                                Message msg = new Message();
                                msg.what = 12001;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };
                        // 调用sdk,必须在子线程执行来完成支付功能
                        Thread alipayThread = new Thread(alipayRunnable);
                        alipayThread.start();

                    } else {
                        ToastUtils.showToast(context, "您尚未安装支付宝客户端,请下载安装后再尝试使用支付宝支付");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Description: 执行创建单个商品订单
     */
    public void CreateSingleOrder() {
        // The progress bar is hidden again in onCreateSingleOrder.
        progressBar.setVisibility(View.VISIBLE);

        // Courier and pickup send a receiver id and a blank equipment id. Any other mode,
        // including locker, sends receiver id "0".
        if (distributionMode == 1 || distributionMode == 2) {
            equipmentID = "";
        } else {
            receiverID = "0";
        }
        CreateSingleOrderTask createSingleOrderTask = new CreateSingleOrderTask(context);
        createSingleOrderTask.setListener(this);
        // Arguments in order: goods id, quantity text, mode, receiver id, destination text,
        // equipment id and an empty final value.
        createSingleOrderTask.execute(goodsID + "", tvCount.getText().toString(), distributionMode + "", receiverID, tvReceiverAddress.getText(), equipmentID, "");
    }

    /**
     * Description: 执行创建单个商品虚拟订单
     */
    public void CreateSingleVirtualOrder() {
        // Same id rules and arguments as CreateSingleOrder, but it goes to the preview task, which
        // only reports postage.
        progressBar.setVisibility(View.VISIBLE);
        if (distributionMode == 1 || distributionMode == 2) {
            equipmentID = "";
        } else {
            receiverID = "0";
        }
        CreateSingleVirtualOrderTask createSingleVirtualOrderTask = new CreateSingleVirtualOrderTask(context);
        createSingleVirtualOrderTask.setListener(this);
        createSingleVirtualOrderTask.execute(goodsID + "", tvCount.getText().toString(), distributionMode + "", receiverID, tvReceiverAddress.getText(), equipmentID, "");
    }

    @Override
    public void onCreateSingleVirtualOrder(HashMap<String, Object> map) {
        // On success, fills in postage and total; otherwise shows the server message. The progress
        // bar is hidden either way.
        if ((int) map.get("code") == 200) {
            Double postage = (Double) map.get("Postage");
            tvPostage.setText("￥" + postage + "(邮费)");
            // Total is quantity times unit price plus postage, parsed from the displayed text. For
            // example, 2 × 12.5 + 6.0 = 31.0 is shown as "￥31.0".
            price = Double.parseDouble(tvCount.getText().toString()) * Double.parseDouble(tvPrice.getText().toString()) + postage;
            tvTotal.setText("￥" + price);
        } else {
            String msg = (String) map.get("message");
            ToastUtils.showToast(context, msg);
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreateSingleOrder(HashMap<String, Object> map) {
        if ((int) map.get("code") == 200) {
            // These fields must be set before the payment checks run, because both payment paths
            // read them.
            PaySumOrderID = (int) map.get("PaySumOrderID");
            TotalPrice = (double) map.get("TotalPrice");
            GoodsName = (String) map.get("GoodsName");
            GoodsDescription = (String) map.get("GoodsDescription");
            if (payType == 1) {
                CheckAlipay();
            } else if (payType == 2) {
                CheckWechatpay();

                // The editor exists only if onActivityResult already saved the receiver, so it is
                // created here otherwise. commit writes synchronously, and only the WeChat path
                // stores the amount.
                if (editor == null) {
                    shared = getSharedPreferences("receive", MODE_PRIVATE);
                    editor = shared.edit();
                }
                editor.putString("receiveMoney", String.valueOf(TotalPrice));
                editor.commit();
            }
        } else {
            String msg = (String) map.get("message");
            ToastUtils.showToast(context, msg);
        }
        // The progress bar is hidden whether the order succeeded or not.
        progressBar.setVisibility(View.GONE);
    }

}
