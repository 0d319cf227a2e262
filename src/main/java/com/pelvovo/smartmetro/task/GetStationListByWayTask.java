/*
 * Fetches the stations along one way ID and delivers them to a listener as a map. doInBackground
 * either posts the ID with Utils.getSSLPost or, when offline, builds a local reply with Code 500.
 * onPostExecute parses whichever string arrives, so offline and server errors go through the same
 * branches. The listener must be set before the task runs, because onPostExecute calls it without
 * a null check.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class GetStationListByWayTask extends BaseTask {

    private OnGetStationListByWayListener listener;
    /**
     * The trailing "?" lets the query that doInBackground appends start directly after the path.
     */
    private String name = "/SWMS/SLIM/GetStationListByWay?";
    private Context mContext;

    public GetStationListByWayTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetStationListByWayListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... args) {
        String jsonStr = null;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // args[0] must be a String ID; any other type fails this cast.
            String id = (String) args[0];

            String uri = "https://api.transit-service.example" + name;

            // The ID goes both into the URL query and into the POST params below. For example, ID
            // "7" yields ".../GetStationListByWay?&ID=7".
            uri = uri.concat("&ID=" + id);


            // parameter
            String urlStr = uri;
            List<NameValuePair> params = CreateParams("ID", id);

            //得到JSON数据
            jsonStr = Utils.getSSLPost(urlStr, params);

        } else {
            // The offline reply copies the server's Code/Message shape, so onPostExecute handles
            // it like a server-side 500.
            JSONObject jsonNetError = new JSONObject();
            try {
                jsonNetError.put("Code", 500);
                jsonNetError.put("Message", "请检查网络");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonNetError.toString();
        }
        return jsonStr;
    }

    @Override
    protected void onPostExecute(String result) {
        // The map is filled step by step. If a JSONException is thrown partway, the listener
        // receives only the entries put so far.
        HashMap<String, Object> resultMap = new HashMap<>();
        JSONObject rootObj = null;
        try {
            rootObj = new JSONObject(result);
            int code = rootObj.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<>();
            // "code" is stored before branching, so the listener can check the status on every
            // path that parses.
            resultMap.put("code", code);

            if (code == 200) {


                // Only the 200 branch fills id, name, count and the station list. Every other
                // branch leaves the list empty.
                JSONObject dataObj = rootObj.optJSONObject("Data");
                String id = dataObj.optString("ID");
                String name = dataObj.optString("Name");
                int count = dataObj.optInt("Count");
                resultMap.put("id", id);

                resultMap.put("name", name);
                resultMap.put("count", count);


                JSONArray StationList = dataObj.optJSONArray("StationList");
                // Each station becomes one map whose keys are lowercase forms of the JSON field
                // names, kept as strings.
                for (int i = 0; i < StationList.length(); i++) {

                    JSONObject oneJSON = StationList.optJSONObject(i);

                    String number = oneJSON.optString("Number");

                    String id1 = oneJSON.optString("ID");

                    String name1 = oneJSON.optString("Name");

                    String summerFirstTime = oneJSON.optString("SummerFirstTime");
                    String summerLastTime = oneJSON.optString("SummerLastTime");
                    String winterFirstTime = oneJSON.optString("WinterFirstTime");
                    String winterLastTime = oneJSON.optString("WinterLastTime");

                    HashMap<String, Object> oneMap = new HashMap<>();
                    oneMap.put("number", number);
                    oneMap.put("id", id1);
                    oneMap.put("name", name1);
                    oneMap.put("summerFirstTime", summerFirstTime);
                    oneMap.put("summerLastTime", summerLastTime);
                    oneMap.put("winterFirstTime", winterFirstTime);
                    oneMap.put("winterLastTime", winterLastTime);

                    list.add(oneMap);
                }

            } else if (code == 500) {
                String msg = rootObj.getString("Message");
                // An exact match with the offline message shows only a toast and stores no
                // "message". Any other 500 text is passed to the listener instead.
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    resultMap.put("message", msg);
                }

            } else if (code == 101) {
                String message = rootObj.getString("Message");
                // Code 101 shows a login-again toast, stores the server message, and then switches
                // to the login screen.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                resultMap.put("message", message);
                MyApplication.jumpLogin(mContext);

            } else {
                String message = rootObj.getString("Message");
                ToastUtils.showToast(mContext, message);
                resultMap.put("message", message);
            }
            // "list" is added on every non-exception path and stays empty unless the code is 200.
            resultMap.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This call also runs after a JSONException, so the caller always gets exactly one
        // callback.
        listener.onGetStationListByWay(resultMap);
    }

    public interface OnGetStationListByWayListener {
        void onGetStationListByWay(HashMap<String, Object> map);
    }
}
