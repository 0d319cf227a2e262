/*
 * Loads the detail record of one shop, including its goods, from /ESS/SIM/GetShop and hands it to
 * a listener as a HashMap. doInBackground builds the request from a shop ID and optional
 * credentials and returns the response text. With no network it returns a local Code 500 body
 * instead. onPostExecute parses the text and branches on Code like the other tasks in this
 * package, then calls the listener. Unlike the list tasks, the success fields sit at the top level
 * of the map rather than under a nested key.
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

public class GetShopTask extends BaseTask {
    private String name = "/ESS/SIM/GetShop?";
    private Context mContext;

    /**
     * Must be set before the task completes, because onPostExecute calls it unconditionally.
     */
    private OnGetShop listener;

    public GetShopTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetShop listener) {
        this.listener = listener;
    }

    /**
     * params are the shop ID, token and device number, all Strings, and the token must be
     * non-null. An empty token drops both Token and DeviceNo: ("42", "", "d1") gives
     * ...GetShop?ID=42, while ("42", "t", "d1") gives ID=42&Token=t&DeviceNo=d1.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            String id = (String) params[0];
            String Token = (String) params[1];
            String DeviceNo = (String) params[2];

            String uri = "https://api.metro.example" + name;
            uri = uri.concat(("ID=" + id));
            if (!Token.equals("")) {
                uri = uri.concat(("&Token=" + Token));
                uri = uri.concat(("&DeviceNo=" + DeviceNo));
            }

            // The returned string is what onPostExecute parses.
            result = Utils.getSSL(uri);

        } else {
            // Mirrors a server error so that the code == 500 branch shows the offline toast.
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

    /**
     * The listener is called whether or not parsing succeeded. A body that is not JSON leaves the
     * map empty, and an error reply missing Message leaves only "code".
     */
    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("Code");
            map.put("code", code);
            // Each shop field is copied into the map under a key with a lower-case first letter.
            // Some keys keep the response's capitals (wEIXIN, wEIBO, cPP), and listeners must use
            // those exact spellings.
            if (code == 200) {
                JSONObject dataObject = object.optJSONObject("Data");

                String id = dataObject.optString("ID");
                String name = dataObject.optString("Name");
                String categoryName = dataObject.optString("CategoryName");
                String x = dataObject.optString("X");
                String y = dataObject.optString("Y");
                String coordType = dataObject.optString("CoordType");
                String distance = dataObject.optString("Distance");
                String regionName = dataObject.optString("RegionName");
                String telephone = dataObject.optString("Telephone");
                String picture = dataObject.optString("Picture");
                String wEIXIN = dataObject.optString("WEIXIN");
                String wEIBO = dataObject.optString("WEIBO");
                String businessTime = dataObject.optString("BusinessTime");
                String cPP = dataObject.optString("CPP");
                String desc = dataObject.optString("Desc");
                String addressDetail = dataObject.optString("AddressDetail");
                String rating = dataObject.optString("Rating");
                String productScore = dataObject.optString("ProductScore");
                String decorationScore = dataObject.optString("DecorationScore");
                String serviceScore = dataObject.optString("ServiceScore");
                int IsCollectionInt = dataObject.optInt("IsCollection");

                // IsCollection arrives as a number. Only the value 1 becomes true; 0, 2 or any
                // other value gives false. The result is stored as a Boolean under isCollection.
                Boolean IsCollection = false;
                if (IsCollectionInt == 1) {
                    IsCollection = true;
                }
                // Each GoodsList entry becomes a map with id, name, oldPrice, newPrice and
                // picture. Prices stay strings, so any formatting or arithmetic is left to the
                // caller.
                List<HashMap<String, Object>> goodsList = new ArrayList<>();
                JSONArray goodsArray = dataObject.optJSONArray("GoodsList");
                for (int i = 0; i < goodsArray.length(); i++) {
                    JSONObject goodsObject = goodsArray.optJSONObject(i);
                    String goodsID = goodsObject.optString("ID");
                    String goodsName = goodsObject.optString("Name");
                    String oldPrice = goodsObject.optString("OldPrice");
                    String newPrice = goodsObject.optString("NewPrice");
                    String goodsPicture = goodsObject.optString("Picture");
                    HashMap<String, Object> goodsMap = new HashMap<>();
                    goodsMap.put("id", goodsID);
                    goodsMap.put("name", goodsName);
                    goodsMap.put("oldPrice", oldPrice);
                    goodsMap.put("newPrice", newPrice);
                    goodsMap.put("picture", goodsPicture);
                    goodsList.add(goodsMap);
                }

                map.put("addressDetail", addressDetail);
                map.put("id", id);
                map.put("name", name);
                map.put("categoryName", categoryName);
                map.put("x", x);
                map.put("y", y);
                map.put("coordType", coordType);
                map.put("distance", distance);
                map.put("regionName", regionName);
                map.put("telephone", telephone);
                map.put("picture", picture);
                map.put("wEIXIN", wEIXIN);
                map.put("wEIBO", wEIBO);
                map.put("businessTime", businessTime);
                map.put("cPP", cPP);
                map.put("desc", desc);
                map.put("rating", rating);
                map.put("productScore", productScore);
                map.put("decorationScore", decorationScore);
                map.put("serviceScore", serviceScore);
                // goodsList is present only on success; error results carry no list key at all.
                map.put("goodsList", goodsList);
                map.put("isCollection", IsCollection);

            } else if (code == 500) {
                String msg = object.getString("Message");
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);

                MyApplication.jumpLogin(mContext);
            } else {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onGetShop(map);
    }

    /**
     * Listeners should read isCollection as a Boolean and goodsList as a List of maps; everything
     * else is a String.
     */
    public interface OnGetShop {
        void onGetShop(HashMap<String, Object> map);
    }
}
