/*
 * Fetches the price list for a line and station ID pair and hands it to a listener as a map.
 * doInBackground posts the two IDs when a network is available; when it is not, it builds a local
 * JSON reply with Code 500 and a fixed message. onPostExecute parses whichever string it receives
 * and branches on Code. It fills a HashMap with "code" and "list", plus "stationID" or "message"
 * depending on the branch. The listener is called with that map after every run, including after a
 * JSON error, so it must be set before the task finishes.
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

public class GetPriceListTask extends BaseTask {
    private Context mContext;
    private OnGetPriceListListener listener;
    private String name = "/SWMS/SSIM/GetPriceList?";
    public GetPriceListTask(Context mContext){
        super(mContext);
        this.mContext = mContext;
    }

    public void setListener(OnGetPriceListListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        // When offline, the request is skipped and the fallback reproduces the shape of a server
        // reply, so onPostExecute handles both cases through one parse.
        if(MyApplication.isNetworkAvailable(mContext)){
            // params must be two Strings, the line ID then the station ID; any other type fails
            // the cast.
            String lineID = (String)params[0];
            String ID = (String)params[1];
            String uri = "https://app.metro.example" + name;
            // CreateParams receives alternating names and values, here the pair lineID then the
            // pair ID.
            result = Utils.getSSLPost(uri, CreateParams("lineID", lineID, "ID", ID));
        }else{
            JSONObject object = new JSONObject();
            try {
                object.put("Code", 500);
                object.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = object.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        JSONObject object;
        try {
            // A JSONException anywhere below skips all remaining puts. An unparsable result leaves
            // the map empty, and a failure after Code is read leaves "code" without "list". The
            // listener is still called in both cases.
            object = new JSONObject(result);
            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            map.put("code", code);
            if(code == 200){
                JSONObject dataObject = object.optJSONObject("Data");
                String stationID = dataObject.optString("StationID");
                map.put("stationID", stationID);
                // Each element of StationPriceList becomes one map holding ID, Name and Price as
                // strings under lower-case keys.
                JSONArray array = dataObject.optJSONArray("StationPriceList");
                for(int i=0; i<array.length(); i++){
                    JSONObject oneJSON = array.optJSONObject(i);
                    String id = oneJSON.optString("ID");
                    String name = oneJSON.optString("Name");
                    String price = oneJSON.optString("Price");
                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    oneMap.put("id", id);
                    oneMap.put("name", name);
                    oneMap.put("price", price);
                    list.add(oneMap);
                }
            }else if(code == 500){
                String msg = object.getString("Message");
                // The offline fallback carries exactly this message. A local network failure
                // therefore shows a toast and leaves "message" out, while a server-sent 500 with
                // any other text reaches the listener without a toast.
                if(msg.equals("请检查网络")){
                    ToastUtils.showToast(mContext, "请检查网络");
                }else{
                    map.put("message", msg);
                }
            }else if(code == 101){
                String message = object.getString("Message");
                // Code 101 toasts a fixed text instead of the server's message, still stores the
                // server's message, and then calls MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            }else{
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            // Written for every code once the branch completes, so callers get an empty list on
            // any non-200 reply.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onGetPriceList(map);
    }

    public interface OnGetPriceListListener{
        public void onGetPriceList(HashMap<String, Object> result);
    }
}
