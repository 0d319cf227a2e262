/*
 * Loads one page of goods from the GetIntegralGoodsList endpoint with a POST and hands them to an
 * OnGetIntegralGoodsListListener as a map. doInBackground puts the token and device ID from
 * MyApplication's static fields into the URL. It sends Count, LastId, Query and Sort as parameters
 * built by CreateParams. Without network it returns a synthetic Code 500 reply with the offline
 * message. For Code 200, onPostExecute builds code, paging values and a goods list; other codes
 * give toasts and a message. The listener is always called, so it must be set before the task
 * completes.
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

public class GetIntegralGoodsListTask extends BaseTask {

    private Context mContext;
    private OnGetIntegralGoodsListListener listener;
    private String name = "/ESS/GIM/GetIntegralGoodsList?";

    public GetIntegralGoodsListTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetIntegralGoodsListListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if(MyApplication.isNetworkAvailable(mContext)) {
            // params must be Count and LastId as Integer, which the cast unboxes (a null throws
            // NullPointerException), followed by Query and Sort as String.
            int Count = (int) params[0];
            int LastId = (int) params[1];
            String Query = (String)params[2];
            String Sort = (String)params[3];

            String uri = "https://metro.example" + name;
            // Token and device ID are read from MyApplication's static fields rather than from
            // params, so they must already be set when the task runs.
            uri = uri.concat("&Token=" + MyApplication.token);
            uri = uri.concat("&deviceNo=" +MyApplication.deviceID );
            // Count, LastId, Query and Sort are passed to CreateParams as key/value pairs in that
            // order, and the result is sent with Utils.getSSLPost.
            result = Utils.getSSLPost(uri, CreateParams("Count", Count, "LastId", LastId,"Query",Query,"Sort",Sort));
        }else{
            // Synthetic offline reply in the same shape as a server error, so onPostExecute
            // handles it through its Code 500 branch.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Code", 500);
                jsonObject.put("Message","请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = jsonObject.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(result);

            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<>();

            map.put("code", code);
            if (code == 200) {
                JSONObject data = object.optJSONObject("Data");
                // lastId and hasElse let the caller decide whether to load more and where the next
                // page starts.
                int lastId = data.optInt("LastId");
                Boolean HasElse= data.optBoolean("HasElse");
                map.put("hasElse",HasElse);
                map.put("lastId",lastId);

                // LastMerchantId is read from the top-level reply, not from Data, unlike the other
                // paging values.
                String LastMerchantId = object.optString("LastMerchantId");
                map.put("lastMerchantId", LastMerchantId);

                JSONArray array = data.optJSONArray("GoodList");
                // A missing GoodList leaves list empty; "list" is still put into the map below.
                if(array!=null){
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject oneJSON = array.optJSONObject(i);
                        String ID = oneJSON.optString("ID");
                        String PermID = oneJSON.optString("PermID");
                        String BagID = oneJSON.optString("BagID");
                        String Name = oneJSON.optString("Name");
                        String CategoryName = oneJSON.optString("CategoryName");
                        // The JSON key and the map key both keep this spelling, so code that reads
                        // the map has to use it too.
                        String Desccription = oneJSON.optString("Desccription");
                        String Status = oneJSON.optString("Status");
                        // Prices are kept as strings, while SalesVolume, Inventory and Surplus are
                        // read as ints, so the values in each goods map have mixed types.
                        String NewPrice = oneJSON.optString("NewPrice");
                        String OldPrice = oneJSON.optString("OldPrice");
                        int SalesVolume = oneJSON.optInt("SalesVolume");
                        int Inventory = oneJSON.optInt("Inventory");
                        int Surplus = oneJSON.optInt("Surplus");
                        String Image = oneJSON.optString("Image");
                        String ShopID = oneJSON.optString("ShopID");
                        String BeginTime = oneJSON.optString("BeginTime");
                        String EndTime = oneJSON.optString("EndTime");
                        String Ext=oneJSON.optString("Ext");
                        String Distance=oneJSON.optString("Distance");

                        HashMap<String, Object> oneMap = new HashMap<>();
                        oneMap.put("id", ID);
                        oneMap.put("permID", PermID);
                        oneMap.put("bagID", BagID);
                        oneMap.put("name", Name);
                        oneMap.put("categoryName", CategoryName);
                        oneMap.put("desccription", Desccription);
                        oneMap.put("status", Status);
                        oneMap.put("newPrice", NewPrice);
                        oneMap.put("oldPrice", OldPrice);
                        oneMap.put("salesVolume", SalesVolume);
                        oneMap.put("inventory", Inventory);
                        oneMap.put("surplus", Surplus);
                        oneMap.put("image", Image);
                        oneMap.put("shopID", ShopID);
                        oneMap.put("beginTime", BeginTime);
                        oneMap.put("endTime", EndTime);
                        oneMap.put("ext",Ext);
                        oneMap.put("distance",Distance);

                        list.add(oneMap);
                    }
                }

            } else if (code == 500) {
                // getString throws if Message is absent, which skips the put of "list" and leaves
                // only code in the map.
                String msg = object.getString("Message");
                // The offline text only triggers a toast; other 500 messages are returned under
                // "message" without one.
                if (msg.equals("请检查网络")) {
                        ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                // Code 101 toasts a fixed text rather than the server message, forwards the server
                // message, then calls MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }

            // Runs for every code that parsed, so failed requests still deliver an empty list.
            map.put("list", list);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called even after a JSONException, in which case the map may hold only code or nothing
        // at all.
        listener.onGetIntegralGoodsList(map);
    }

    public interface OnGetIntegralGoodsListListener {
        void onGetIntegralGoodsList(HashMap<String, Object> map);
    }
}
