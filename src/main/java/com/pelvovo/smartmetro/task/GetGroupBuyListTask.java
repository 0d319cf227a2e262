/*
 * Loads one page of group-buy goods near a coordinate from the GetGroupBuyList endpoint.
 * doInBackground builds a query string from ten positional params, skipping optional ones left
 * empty, or builds a Code 500 offline reply instead. onPostExecute turns the reply into a map
 * holding "code", paging fields and a "list" of per-good maps, then hands it to the listener.
 * Error codes follow the same scheme as GetGoodTask: a toast, an optional "message", and a login
 * redirect on 101.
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

public class GetGroupBuyListTask extends BaseTask{

    private String name = "/ESS/GIM/GetGroupBuyList?";
    /**
     * Invoked unconditionally at the end of onPostExecute, so it must be set first.
     */
    private OnGetGroupBuyListListener listener;
    private Context mContext;

    public GetGroupBuyListTask(Context my) {
        super(my);
        this.mContext = my;
    }

    public interface OnGetGroupBuyListListener {
        void onGetGroupBuyList(HashMap<String,Object> returnList);
    }

    public void setListener(OnGetGroupBuyListListener listener){
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)){
            double X = (double) params[0];
            double Y = (double) params[1];
            String R = (String) params[2];
            String CoordType = (String) params[3];
            String Region = (String) params[4];
            String Category = (String) params[5];
            String Sort = (String) params[6];
            int Count = (int) params[7];
            int LastId = (int) params[8];
            String LastMerchantId =  (String) params[9];


            String uri = "https://service.transit.example" + name;
            // Example: X=1.5, Y=2.5, R="", CoordType="c", Region="", Category="3", Sort="",
            // Count=10, LastId=0, LastMerchantId="" produces
            // GetGroupBuyList?X=1.5&Y=2.5&CoordType=c&Category=3&Count=10&LastId=0 after the host.
            uri = uri.concat("X="+X);
            uri = uri.concat("&Y="+Y);
            if(!R.equals("")){
                uri = uri.concat("&R="+R);
            }
            uri = uri.concat("&CoordType="+CoordType);
            if (!Region.equals("")){
                uri = uri.concat("&Region="+Region);
            }
            if (!Category.equals("")){
                uri = uri.concat("&Category="+Category);
            }
            if (!Sort.equals("")){
                uri = uri.concat("&Sort="+Sort);
            }
            uri = uri.concat("&Count="+Count);
            uri = uri.concat("&LastId="+LastId);
            if (!LastMerchantId.equals("")){
                uri = uri.concat("&LastMerchantId="+LastMerchantId);
            }
            // Sends everything in the query string through Utils.getSSL, unlike GetGoodTask, which
            // passes post parameters to getSSLPost.
            result = Utils.getSSL(uri);
        }else{
            JSONObject object = new JSONObject();
            try {
                object.put("Code",500);
                object.put("Message","请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = object.toString();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        HashMap<String, Object> hash = new HashMap<>();
        try {
            JSONObject object = new JSONObject(s);
            int code = object.optInt("Code");
            // Created before the branches and stored after them, so "list" is present (empty) for
            // every non-200 code as long as no JSONException occurs.
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            hash.put("code", code);
            if(code == 200){
                JSONObject grouoBuyObject = object.optJSONObject("Data");
                // LastId and LastMerchantId share their names with request params 8 and 9, so a
                // caller can pass them back to fetch the next page; HasElse is stored alongside.
                int LastId = grouoBuyObject.optInt("LastId");
                hash.put("lastId", LastId);

                Boolean HasElse = grouoBuyObject.optBoolean("HasElse");
                hash.put("hasElse", HasElse);

                String LastMerchantId =grouoBuyObject.optString("LastMerchantId");
                hash.put("lastMerchantId", LastMerchantId);

                // A missing GoodList yields an empty list.
                JSONArray goodList = grouoBuyObject.optJSONArray("GoodList");

                if (goodList != null){
                    for(int j = 0; j < goodList.length(); j++){
                        JSONObject goodObject = goodList.optJSONObject(j);
                        String ID= goodObject.optString("ID");
                        String Name= goodObject.optString("Name");
                        String CategoryName= goodObject.optString("CategoryName");
                        // The JSON field and the map key both keep the spelling
                        // "Desccription"/"desccription", and callers must read it that way.
                        String Desccription= goodObject.optString("Desccription");
                        String Status= goodObject.optString("Status");
                        // Prices, inventory and surplus stay strings here, whereas GetGoodTask
                        // stores prices as doubles and surplus as an int.
                        String NewPrice= goodObject.optString("NewPrice");
                        String OldPrice= goodObject.optString("OldPrice");
                        String SalesVolume = goodObject.optString("SalesVolume");
                        String Inventory = goodObject.optString("Inventory");
                        String Surplus = goodObject.optString("Surplus");
                        String Image = goodObject.optString("Image");
                        String ShopID = goodObject.optString("ShopID");
                        String Ext = goodObject.optString("Ext");
                        String Distance = goodObject.optString("Distance");

                        HashMap<String,Object> map = new HashMap<>();
                        map.put("id", ID);
                        map.put("name", Name);
                        map.put("categoryName", CategoryName);
                        map.put("desccription", Desccription);
                        map.put("status", Status);
                        map.put("newPrice", NewPrice);
                        map.put("oldPrice", OldPrice);
                        map.put("salesVolume", SalesVolume);
                        map.put("inventory", Inventory);
                        map.put("surplus", Surplus);
                        map.put("image", Image);
                        map.put("shopID", ShopID);
                        map.put("ext", Ext);
                        map.put("distance", Distance);
                        list.add(map);
                    }
                }
            }else if(code == 500){
                String msg = object.getString("Message");
                if (msg.equals("请检查网络")){
                    ToastUtils.showToast(mContext,"请检查网络");
                }else{
                    hash.put("message",msg);
                }
            }else if(code == 101){
                String msg = object.getString("Message");
                ToastUtils.showToast(mContext,"账号登录过期，请重新登录");
                hash.put("message",msg);
                MyApplication.jumpLogin(mContext);
            }else{
                String msg = object.getString("Message");
                ToastUtils.showToast(mContext,msg);
                hash.put("message",msg);
            }
            hash.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listener.onGetGroupBuyList(hash);
    }
}
