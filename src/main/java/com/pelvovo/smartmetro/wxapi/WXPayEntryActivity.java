package com.pelvovo.smartmetro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.tencent.b.a.f.a_2;
import com.tencent.b.a.f.b_2;
import com.tencent.b.a.f.d_2;

/**
 * 接受微信支付回调消息的类
 */
public class WXPayEntryActivity extends Activity implements b_2 {
    private a_2 payApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        initPayApi();
    }

    /**
     * Unlike the response handler, this one never calls finish.
     */
    @Override
    public void a(com.tencent.b.a.b.a_2 req) {
        req.a();
    }

    //*********微信SDK相关  ***********//
    private void initPayApi() {
        String APP_ID = "appid";
        payApi = d_2.a(this, APP_ID, true);
        payApi.a(APP_ID);
        payApi.a(this.getIntent(), this);  //必须,接受微信交易结果回调
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 接收到微信返回的数据
     */
    @Override
    public void a(com.tencent.b.a.b.b_2 baseResp) {
        Log.e("UTAG_wxapiBaseResp", "onFinish,type = " + baseResp.a() + ",errCode=" + baseResp.a);
        // The broadcast goes out for every value, including ones the switch ignores; setPackage
        // keeps it inside this app.
        sendPayResultBroadcast(baseResp.a);
        int errCode=baseResp.a;
        switch (errCode) {
            // 0 sets result 18123; -2, -4 and -6 set 18124 and show a toast; any other value
            // neither sets a result nor finishes.
            case 0:
                setResult(18123);
                finish();
                break;
            case -2:
            case -4:
            case -6:
                Toast.makeText(getBaseContext(), "取消支付", Toast.LENGTH_SHORT).show();
                setResult(18124);
                finish();
                break;
        }
    }

    private void sendPayResultBroadcast(int errCode) {
        Intent intent = new Intent();
        intent.setAction("com.pelvovo.smartmetro.wechat_pay_success");
        intent.setPackage(getPackageName());
        intent.putExtra("ErrCode", errCode);
        sendBroadcast(intent);
    }
}
