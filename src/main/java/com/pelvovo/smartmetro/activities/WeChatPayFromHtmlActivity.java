/*
 * Starts a WeChat payment for the prepay id passed in the Intent extra "PrepayId", then closes
 * itself at once. onCreate reads the id and compares the installed WeChat's supported API level
 * against a fixed minimum. If the level is high enough, it builds a PayReq with a fresh timestamp
 * and nonce, signs six of its fields through WXPayUtils.genAppSign, and sends it through the
 * IWXAPI. OnQueryWxOrder shows the server message for any non-empty result whose code is not 200.
 */
package com.pelvovo.smartmetro.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.QueryWxOrderTask;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.wxapi.WXPayUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 功能介绍:微信支付 调起微信支付 <br/>
 * 传入参数: PrepayId<br/>
 */
public class WeChatPayFromHtmlActivity extends BaseActivity implements QueryWxOrderTask.OnQueryWxOrderListener {

	/**
	 * Created during field initialization with this activity as context.
	 */
	private final IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
	private WXPayUtils wxPayUtils;
	private String PrepayID;// Intent传入的PrepayId
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		CheckWechatpay();
		// finish() runs whether or not a request was sent, so the activity shows no screen of its
		// own.
		finish();
	}

	private void initData() {
		PrepayID = getIntent().getStringExtra("PrepayId");
		System.out.println("PrepayID: " + PrepayID);
	}

	@Override
	public void OnQueryWxOrder(HashMap<String, Object> map) {
		// An empty map is ignored, and so is code 200.
		if (!map.isEmpty()) {
			int code = (Integer) map.get("code");
			if (code != 200) {
				String msg = (String) map.get("message");
				ToastUtils.showToast(context, msg);
			}
		}
	}


	/** 检测微信版本是否支持支付 */
	private void CheckWechatpay() {
		// Below the fixed minimum only a toast is shown, and no payment request is sent.
		boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
		if (isPaySupported) {
			doWeChatPay();
		} else {
			Toast.makeText(this, "微信版本不支持,请升级到最新版", Toast.LENGTH_SHORT).show();

		}
	}

	// 启动微信支付
	private void doWeChatPay() {
		wxPayUtils = new WXPayUtils();
		PayReq req = new PayReq();
		req.appId = "YOUR_WECHAT_APP_ID";
		req.prepayId = PrepayID;
		req.timeStamp = String.valueOf(wxPayUtils.genTimeStamp());
		req.nonceStr = wxPayUtils.genNonceStr();
		req.partnerId = "YOUR_WECHAT_PARTNER_ID";
		req.packageValue = "Sign=WXPay";

		// The signed values must equal the ones set on req, because the signature is computed over
		// these key/value pairs.
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", req.appId));
		params.add(new BasicNameValuePair("noncestr", req.nonceStr));
		params.add(new BasicNameValuePair("package", req.packageValue));
		params.add(new BasicNameValuePair("partnerid", req.partnerId));
		params.add(new BasicNameValuePair("prepayid", req.prepayId));
		params.add(new BasicNameValuePair("timestamp", req.timeStamp));
		req.sign = wxPayUtils.genAppSign(params);

		// The app is registered with the API just before the request is sent.
		api.registerApp("YOUR_WECHAT_APP_ID");
		api.sendReq(req);
	}
}
