/*
 * Posts the token-bearing profile request and, on a 200 Code, copies the returned Data object into
 * the application cache and saves its Token, BindCard, Guid and Extension values to shared
 * preferences before notifying the caller. The header comes from ResponseChecker.ucityParams, and
 * results arrive through ProfileCallback from the xUtils callback.
 */
package com.pelvovo.smartmetro.net;

import android.text.TextUtils;

import com.pelvovo.smartmetro.application.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ProfileFetcher {

    public interface ProfileCallback{
        void onProfileResult(int errcode, String errmsg);
    }

    public void fetchProfile(final ProfileCallback callback)
    {
       // Without a stored token nothing is sent and the callback is never called.
       if( TextUtils.isEmpty(MyApplication.token)) return;

       RequestParams entity = ResponseChecker.ucityParams("https://accounts.service.example/ucity/user/person/profile");
       x.http().post(entity, new Callback.CommonCallback<String>(){

           @Override
           public void onSuccess(String result) {
               handleResponse(result);
           }

           public void handleResponse(String result)
           {
               try {
                   JSONObject json = new JSONObject(result);
                   int code = json.getInt("Code");

                   if (code == 200)
                   {

                       JSONObject data = json.getJSONObject("Data");
                       MyApplication.cache.put("user_info_data", data);
                       MyApplication.editor.putString("token", data.getString("Token")).commit();

                       boolean bindcard = data.getBoolean("BindCard");
                       MyApplication.editor.putBoolean("BindCard", bindcard)
                               .putString("Guid", data.getString("Guid")).commit();
                       int extension = data.getInt("Extension");
                       MyApplication.editor.putInt("Extension", extension).commit();
                   }
               }catch (JSONException ex)
               {
                   ex.printStackTrace();
               }
               // Reached after any parsed or unparsable response, so errcode 1 only means the
               // server answered; a non-200 Code or a missing field still yields 1 with the raw
               // body as errmsg.
               callback.onProfileResult(1, result);
           }

           @Override
           public void onError(Throwable ex, boolean isOnCallback) {

                // Transport failures report errcode 0 with the exception text.
                callback.onProfileResult(0, ex.toString());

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
