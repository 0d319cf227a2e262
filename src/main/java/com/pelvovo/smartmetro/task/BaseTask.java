/*
 * Common parent of the request tasks. It is an AsyncTask that takes Object arguments and returns
 * the response body as a String. Its CreateParams builds the form pairs for POST requests and
 * appends the shared session and client fields. Subclasses override doInBackground and
 * onPostExecute and keep their own listener and context.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvovo.smartmetro.application.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseTask extends AsyncTask<Object, Integer, String> {

    private OnBaseListener listener;

    /**
     * The context is not stored here; each subclass keeps its own.
     */
    public BaseTask(Context context) {

    }

    public void setListener(OnBaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        // Subclasses' setListener methods take other listener types and set their own fields, not
        // this one.
        listener.onBase(map);
    }

    // 参数按 键、值 成对传入，并附加公共参数
    protected List<NameValuePair> CreateParams(Object... parms) {
        List<NameValuePair> rtn = new ArrayList<NameValuePair>();
        // Integer division drops an unpaired last argument, so five arguments give two pairs.
        // Every key and value goes through toString and so must not be null.
        for (int i = 0; i < parms.length / 2; i++) {
            rtn.add(new BasicNameValuePair(parms[i * 2].toString(), parms[i * 2 + 1].toString()));
        }
        // These five fields follow the caller's pairs on every call.
        rtn.add(new BasicNameValuePair("Token", MyApplication.token));
        rtn.add(new BasicNameValuePair("DeviceNo", MyApplication.deviceID));
        rtn.add(new BasicNameValuePair("version", MyApplication.version));
        rtn.add(new BasicNameValuePair("versioncode", MyApplication.versionCode + ""));
        rtn.add(new BasicNameValuePair("devicetype", "android"));
        return rtn;
    }

    public interface OnBaseListener {
        void onBase(HashMap<String, Object> maps);
    }
}
