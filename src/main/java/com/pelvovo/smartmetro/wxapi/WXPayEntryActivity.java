/*
 * Receives WeChat payment results. onCreate creates and registers its own IWXAPI and passes the
 * launch intent to it, and the SDK then calls onResp. Each result is first broadcast within this
 * package with its errCode, whatever the code, then turned into an activity result before the
 * activity finishes.
 */
package com.pelvovo.smartmetro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 接受微信支付回调消息的类
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI payApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        initPayApi();
    }

    @Override
    public void onReq(BaseReq req) {
        req.getType();
    }

    //*********微信SDK相关  ***********//
    private void initPayApi() {
        String APP_ID = "appid";
        payApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        payApi.registerApp(APP_ID);
        payApi.handleIntent(this.getIntent(), this);  //必须,接受微信交易结果回调
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 接收到微信返回的数据
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("UTAG_wxapiBaseResp", "onFinish,type = " + baseResp.getType() + ",errCode=" + baseResp.errCode);
        sendPayResultBroadcast(baseResp.errCode);
        int errCode=baseResp.errCode;
        switch (errCode) {
            // 0 sets result 18123; -2, -4 and -6 set 18124 and show a toast; any other value
            // sets 18124, shows a failure toast and finishes.
            case 0:
                // 18123 and 18124 reach the caller's onActivityResult only if it started this
                // activity for a result.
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
            default:
                Toast.makeText(getBaseContext(), "支付失败", Toast.LENGTH_SHORT).show();
                setResult(18124);
                finish();
                break;
        }
    }

    /**
     * The broadcast carries the raw errCode, 0 for success or a negative code otherwise, in the
     * ErrCode extra. The action is the same for every outcome, so receivers must check that extra.
     */
    private void sendPayResultBroadcast(int errCode) {
        Intent intent = new Intent();
        intent.setAction("com.pelvovo.smartmetro.wechat_pay_success");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("ErrCode", errCode);
        sendBroadcast(intent);
    }
}
