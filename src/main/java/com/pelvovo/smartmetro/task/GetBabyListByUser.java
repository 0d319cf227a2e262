/*
 * Loads one page of the user's goods, filtered by status, and gives a listener a map with paging
 * data and a "list" of item maps. doInBackground builds a GET query from five positional params,
 * or, with no network, a local Code 500 reply. onPostExecute parses the reply, copies paging
 * values on a 200, and turns each GoodList entry into a map of eighteen string fields. It adds
 * "list" for every parsed reply. The listener is called after the try block, so it runs even when
 * parsing throws, receiving whatever was put in the map before the exception.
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

public class GetBabyListByUser extends BaseTask {

    /**
     * Invoked without a null check, so it must be set before the result arrives.
     */
    private OnGetBabyListByUserListener listener;
    /**
     * The path ends in '?' so the first parameter can follow it directly.
     */
    private String name="/ESS/GIM/GetBabyListByUser?";
    private Context mContext;

    public GetBabyListByUser(Context context){
        super(context);
        mContext = context;
    }

    public void setListener(OnGetBabyListByUserListener listener){
        this.listener = listener;
    }

    /**
     * params are (String status, Integer count, Integer last id, String token, String device
     * number). A wrong type at any position throws ClassCastException from the cast.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result = null;
        if(MyApplication.isNetworkAvailable(mContext)){
            String status = (String)params[0];
            Integer Count=(Integer)params[1];
            Integer LastId=(Integer)params[2];
            String token=(String)params[3];
            String DeviceNo = (String) params[4];
            String uri = "https://api.service.example" + name;
            // The parameters are appended unencoded in a fixed order. For example, status 1, count
            // 10, last id 0, token abc and device d1 give
            // ...?Status=1&Count=10&LastId=0&Token=abc&DeviceNo=d1. A null value becomes the text
            // "null".
            uri = uri + "Status="+status;
            uri = uri + "&Count="+Count;
            uri = uri + "&LastId="+LastId;
            uri = uri + "&Token="+token;
            uri = uri + "&DeviceNo="+DeviceNo;
            result = Utils.getSSL(uri);
        }else{
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Code",500);
                jsonObject.put("Message","请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = jsonObject.toString();
        }
        return result;

    }

    /**
     * The reply is turned into the listener's map here. Only a 200 reply adds paging keys and
     * items, and "list" is always put once the reply parses.
     */
    @Override
    protected void onPostExecute(String result) {
        HashMap<String,Object> map = new HashMap<>();

        try {
            JSONObject resultJson = new JSONObject(result);
            int Code = resultJson.optInt("Code");
            // Created before the branch, so non-200 replies still reach the listener with an empty
            // "list".
            List<HashMap<String,Object>> list = new ArrayList<>();
            map.put("code",Code);
            if (Code == 200){
                JSONObject Data = resultJson.optJSONObject("Data");
                // The reply's LastId, HasElse and LastMerchantId are passed on as "lastId",
                // "hasElse" and "lastMerchantId". LastMerchantId is kept as a string.
                int LastId = Data.optInt("LastId");
                Boolean HasElse = Data.optBoolean("HasElse");
                String LastMerchantId = Data.optString("LastMerchantId");
                map.put("hasElse",HasElse);
                map.put("lastId",LastId);
                map.put("lastMerchantId",LastMerchantId);
                // If GoodList is missing, the loop is skipped and "list" stays empty.
                JSONArray GoodList = Data.optJSONArray("GoodList");
                if (GoodList!=null){
                    for (int i=0;i<GoodList.length();i++){
                        JSONObject oneJSON = GoodList.optJSONObject(i);
                        String ID = oneJSON.optString("ID");
                        String PermID = oneJSON.optString("PermID");
                        String BagID = oneJSON.optString("BagID");
                        String Name = oneJSON.optString("Name");
                        String CategoryName = oneJSON.optString("CategoryName");
                        // The key is spelled "Desccription" both in the reply and in the item map.
                        // Readers must use that exact spelling.
                        String Desccription = oneJSON.optString("Desccription");
                        String Status = oneJSON.optString("Status");
                        // Prices, sales volume, inventory and surplus are all kept as strings.
                        // Callers must parse them before doing arithmetic or sorting.
                        String NewPrice = oneJSON.optString("NewPrice");
                        String OldPrice = oneJSON.optString("OldPrice");
                        String SalesVolume = oneJSON.optString("SalesVolume");
                        String Inventory = oneJSON.optString("Inventory");
                        String Surplus = oneJSON.optString("Surplus");
                        String Image = oneJSON.optString("Image");
                        String ShopID = oneJSON.optString("ShopID");
                        String BeginTime = oneJSON.optString("BeginTime");
                        String EndTime = oneJSON.optString("EndTime");
                        String Ext = oneJSON.optString("Ext");
                        // Distance is copied from the reply unchanged. Nothing here computes it.
                        String Distance = oneJSON.optString("Distance");
                        HashMap<String,Object> oneMap = new HashMap<>();
                        oneMap.put("id",ID);
                        oneMap.put("permID",PermID);
                        oneMap.put("bagID",BagID);
                        oneMap.put("name",Name);
                        oneMap.put("categoryName",CategoryName);
                        oneMap.put("desccription",Desccription);
                        oneMap.put("status",Status);
                        oneMap.put("newPrice",NewPrice);
                        oneMap.put("oldPrice",OldPrice);
                        oneMap.put("salesVolume",SalesVolume);
                        oneMap.put("inventory",Inventory);
                        oneMap.put("surplus",Surplus);
                        oneMap.put("image",Image);
                        oneMap.put("shopID",ShopID);
                        oneMap.put("beginTime",BeginTime);
                        oneMap.put("endTime",EndTime);
                        oneMap.put("ext",Ext);
                        oneMap.put("distance",Distance);

                        // Items are added in the order the server sent them.
                        list.add(oneMap);
                    }
                }
            }else if (Code == 500){
                String Message = resultJson.getString("Message");
                // The offline reply is only shown as a toast and gets no "message" key.
                if(Message.equals("请检查网络")){
                    ToastUtils.showToast(mContext,"请检查网络");
                }else{
                    map.put("message",Message);
                }
            }else if(Code == 101){
                // Code 101 means an expired login: a fixed toast, the message kept, and jumpLogin
                // before the listener runs.
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,"账号登录过期，请重新登录");
                map.put("message",Message);
                MyApplication.jumpLogin(mContext);
            }else{
                // For any other code, the server's Message is shown and also passed on under
                // "message".
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,Message);
                map.put("message",Message);
            }
            map.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs even after a JSONException. The map may then be empty, or have "code" without
        // "list".
        listener.onGetBabyListByUser(map);
    }

    public interface OnGetBabyListByUserListener{
        void onGetBabyListByUser(HashMap<String,Object> map);
    }

}
