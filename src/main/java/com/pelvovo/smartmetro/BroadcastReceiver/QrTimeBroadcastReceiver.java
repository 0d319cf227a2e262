/*
 * Runs once a minute on ACTION_TIME_TICK to keep cached payment QR codes usable for a logged-in,
 * card-bound user who is online. It finds the first cached code whose expiry lies after the
 * server-corrected current time, broadcasts a refresh, and fetches a new batch once five or fewer
 * valid codes remain. requestQrCode caches the codes and the server-minus-local time offset. A
 * non-200 reply triggers requestUserProfile, which runs checkQrData again, and retryCount limits
 * this loop. The counters are instance fields, so they persist only as long as this receiver
 * instance stays registered.
 */
package com.pelvovo.smartmetro.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovo.smartmetro.Util.DateUtil;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.net.ResponseChecker;
import com.pelvovo.smartmetro.Util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class QrTimeBroadcastReceiver extends BroadcastReceiver {

    /**
     * Counts ticks that found a valid code. From 1 it rises to 5, and on the next such tick it
     * sends refreshuserinfo and resets to 1.
     */
    private int refreshCount = 1;
    /**
     * Limits the loop of profile refresh and recheck after non-200 replies. Three replies raise it
     * from 0 to 3, each sending a profile request. A fourth sees 3, resets it to 0 and sends
     * nothing.
     */
    private int retryCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            checkQrData(context);
        }
    }

    /**
     * 检查二维码数据
     */
    private void checkQrData(Context context) {
        if (MyApplication.userInfoPrefs == null) {
            return;
        }
        //未登录
        if ("".equals(MyApplication.userInfoPrefs.getString("token", ""))) {
            return;
        }
        //未绑卡
        if (!MyApplication.isBindCard()) {
            return;
        }
        //未检测到网络可用
        if (!NetworkUtil.isNetworkAvailable(MyApplication.getExtension())) {
            return;
        }
        try {

            //判断是否已经存储了时间差，没有则请求二维码
            if (TextUtils.isEmpty(MyApplication.cacheManager.getAsString("QR_TIME_DIFFERENCE"))) {
                requestQrCode(0, context);
                return;
            }
        } catch (NullPointerException e) {
            // A cache manager that is not yet set ends this tick without action.
            return;
        }

        //获取二维码数据
        JSONArray qrDataList = MyApplication.cacheManager.getAsJSONArray("QR_DATA_LIST");

        // Stays 0 if no cached code is still valid, which makes both blocks at the end run.
        int tempSize = 0;

        //判断二维码数据是否存在
        if (qrDataList == null) {
            return;
        }
        //生成二维码时间与服务器时间的时间差
        long timeDiffernce;
        try {
            timeDiffernce = Long.parseLong(MyApplication.cacheManager.getAsString("QR_TIME_DIFFERENCE"));
        } catch (Exception e) {
            // An offset that is not numeric ends this tick.
            return;
        }
        for (int j = 0; j < qrDataList.length(); j++) {
            JSONObject qrDataObj = null;
            try {
                qrDataObj = (JSONObject) qrDataList.get(j);
                //这里获取到的时间戳是按照服务器的时间来的，需要自己时间进行转换
                String dueTimeStr = qrDataObj.getString("TimeInvalid");
                long dueTime = DateUtil.parseTime(dueTimeStr);
                //截止时间晚于校正后的当前时间，说明该二维码仍有效
                if (dueTime > (DateUtil.getCurrentTime()  + timeDiffernce)) {

                    Intent intent = new Intent();
                    intent.setAction("android.ucity.action.qrrefresh");
                    context.sendBroadcast(intent);
                    if (refreshCount < 5) {
                        refreshCount++;
                    } else {
                        //每 5 分钟更新一次个人中心信息 && 刷新计时器进行刷新
                        Intent refreshIntent = new Intent();
                        refreshIntent.setAction("android.ucity.action.refreshuserinfo");
                        context.sendBroadcast(refreshIntent);
                        refreshCount = 1;
                    }
                    // Counts the first valid code and every code after it. With 20 codes and the
                    // first valid at j=16, this gives 4, which is 5 or fewer and triggers
                    // requestQrCode(4).
                    tempSize = qrDataList.length() - j;
                    Log.e("dealQrData广播", dueTime + "     " + tempSize + "   " + qrDataList.length());
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        //剩余有效二维码不足，重新获取二维码
        if (tempSize <= 5) {
            requestQrCode(tempSize, context);
        }
        if (tempSize == 0) {
            //没有有效的二维码
            Intent intent = new Intent();
            intent.setAction("android.ucity.action.noeffective");
            context.sendBroadcast(intent);
        }
    }

    /**
     * 请求二维码
     */
    private void requestQrCode(final int size, final Context context) {


        RequestParams params = ResponseChecker.itpsParams("https://qrapi.transit.example/itps/api/qr/build");
        params.addBodyParameter("ChannelOrder", "12");
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.e("onSuccess", params.getUri() + "  " + result);
                try {
                    JSONObject obj = new JSONObject(result);

                    if (obj.getInt("Code") == 200) {
                        retryCount = 0;
                        JSONObject dataObj = obj.getJSONObject("Data");

                        String timeBeginBuild = dataObj.getString("TimeBeginBuild");
                        // The offset is measured when the reply arrives: the server's build start
                        // time minus the local clock.
                        long timeDifference = DateUtil.parseTime(timeBeginBuild) - DateUtil.getCurrentTime();
                        MyApplication.cacheManager.put("QR_TIME_DIFFERENCE", timeDifference + "");

                        //有效秒数
                        dataObj.getInt("EffectiveSeconds");
                        JSONArray qrCodeList = dataObj.getJSONArray("ListQRCodeDetail");
                        MyApplication.cacheManager.put("QR_DATA_LIST", qrCodeList);
                        // Size 0 means no valid code was showing, so the new batch is announced
                        // right away.
                        if (size == 0) {
                            //会发送广播
                            Intent intent1 = new Intent();
                            intent1.setAction("android.ucity.action.qrrefresh");
                            context.sendBroadcast(intent1);
                        }
                    } else {
                        if (retryCount >= 3) {
                            retryCount = 0;
                        } else {
                            retryCount++;
                            requestUserProfile(context);
                        }
                    }
                    //登录超时，重新登录
                    if (obj.getInt("Code") == 4206 || obj.getInt("Code") == 4123) {
                        MyApplication.clearLoginData(context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("TAG", ex.toString());
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    private void requestUserProfile(final Context context) {
        RequestParams params = ResponseChecker.ucityParams("https://qruserapi.transit.example/app/user/person/profile");

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);

                    if (obj.getInt("Code") == 200) {
                        JSONObject data = obj.getJSONObject("Data");
                        MyApplication.cacheManager.put("user_info_data", data);
                        //布置SharedPreferences
                        boolean bindCard = data.getBoolean("BindCard");
                        // commit writes synchronously, so the checkQrData call below runs after
                        // these preferences are stored.
                        MyApplication.prefsEditor.putBoolean("BindCard", bindCard).commit();
                        int extension = data.getInt("Extension");
                        MyApplication.prefsEditor
                                .putInt("Extension", extension)
                                .putString("Guid", data.getString("Guid")).commit();
                        //重新检查二维码数据
                        checkQrData(context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored; the next time tick tries again.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {

            }

        });

    }
}
