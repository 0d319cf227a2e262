/*
 * Builds xUtils request parameters carrying the session token and interprets the server's JSON
 * envelope, whose integer Code decides the outcome. checkResponse and checkLoginResponse each
 * return true only for Code 200; every other code, or a body that is not valid JSON, returns false
 * after telling the user why through a message, a dialog or a login redirect. checkResponse clears
 * the stored token on session codes, while checkLoginResponse leaves it and calls requireLogin
 * instead.
 */
package com.pelvovo.smartmetro.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.ErrorMessages;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class ResponseChecker {
    /**
     * Both builders differ only in the header name; the token is read at call time, so a later
     * login needs a fresh RequestParams.
     */
    public static RequestParams ucityParams(String url)
    {
        RequestParams entity = new RequestParams(url);
        entity.addHeader("UCITY_USER_TOKEN", MyApplication.token );
        return entity;
    }

    public static RequestParams itpsParams(String url)
    {
        RequestParams entity = new RequestParams(url);
        entity.addHeader("ITPS_TOKEN", MyApplication.token);
        return entity;
    }

    public static Boolean checkResponse(String response, final Context context)
    {
        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("Code");

            switch (code) {
                case 200:
                    return true;
                case 4142:
                    // Code 4142 shows a Notice dialog with the bindCardTip1 string and a single OK
                    // button that only closes it, so context must be able to host a dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("提示").setMessage(context.getString(R.string.bindCardTip1))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                    builder.create().show();
                    return false;
                // Codes 4206 and 4123 empty the saved token and hand off to onTokenCleared; the
                // message shown then depends on whether the preferences token reads empty, with
                // 4123 asking to log in or register.
                case 4206:
                    MyApplication.editor.putString("token", "").commit();
                    MyApplication.onTokenCleared(context);
                    if (MyApplication.preferences.getString("token", "").equals("")) {
                        MyApplication.showMessage("请先登录");
                    } else {
                        MyApplication.showMessage("登录状态已过期，请重新登录");
                    }

                    return false;
                case 4123:
                    MyApplication.editor.putString("token", "").commit();
                    MyApplication.onTokenCleared(context);
                    if (MyApplication.preferences.getString("token", "").equals("")) {
                        MyApplication.showMessage("请先登录或注册账号");
                    } else {
                        MyApplication.showMessage("登录状态已过期，请重新登录");
                    }

                    return false;
                case 500:
                    MyApplication.showMessage("请检查网络");
                    return false;

                default:
                    // A missing Message field throws JSONException here and lands in the catch
                    // with the network error message.
                    if(json.getString("Message").equals("GETLISTQRCODEORDER FAILD!ORDER NOT EXISTS"))
                    {
                        // The order-not-found dialog closes the screen on its Return button by
                        // casting context to Activity, so callers reaching this branch must pass
                        // an Activity.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setTitle("提示").setMessage("该订单不存在")
                                .setPositiveButton("返回", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ((Activity) context).finish();
                                    }
                                });
                        builder1.create().show();
                        return false;
                    }
                    String msg = ErrorMessages.getMessage(code);
                    // When ErrorMessages gives back the unknown-error text, the server's Message
                    // is appended, e.g. an unmapped code with Message X shows the unknown-error
                    // text, a colon and X.
                    if(msg.equals("未知错误"))
                        msg = msg + ": " + json.getString("Message");
                    MyApplication.showMessage(msg);
                    return false;
            }

        }catch (JSONException ex)
        {
            ex.printStackTrace();
            // Covers an unparsable body, a missing Code and a missing Message alike.
            MyApplication.showMessage("网络异常");
            return false;
        }
    }
    public static Boolean checkLoginResponse(String response,final Context context){
        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("Code");
             switch (code) {
                case 200:
                    return true;
                case 4206:

                    if (MyApplication.preferences.getString("token", "").equals("")) {
                        MyApplication.showMessage("请先登录或注册账号");
                    } else {
                        MyApplication.showMessage("账号登录过期，请重新登录");
                    }
                    MyApplication.requireLogin(context);

                    return false;
                case 4123:

                    if (MyApplication.preferences.getString("token", "").equals("")) {
                        MyApplication.showMessage("请先登录或注册账号");
                    } else {
                        MyApplication.showMessage("账号登录过期，请重新登录");
                    }
                    MyApplication.requireLogin(context);

                    return false;

                 case 500:
                    MyApplication.showMessage("请检查网络");
                    return false;

                default:
                    // Unlike checkResponse, unmapped codes show the server's Message text
                    // directly, with no ErrorMessages lookup.
                    MyApplication.showMessage(json.getString("Message"));
                    return false;
            }

        }catch (JSONException ex)
        {
            ex.printStackTrace();
            MyApplication.showMessage("网络异常");
            return false;
        }
    }
}
