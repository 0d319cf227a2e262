/*
 * Fetches one product's details for a bag ID, token and device number, and hands them to a
 * listener as a flat map. doInBackground builds the query URL and calls Utils.getSSL when
 * MyApplication reports a network. Otherwise it builds a reply with Code 500 and the no-network
 * message, so onPostExecute treats both paths alike. onPostExecute parses the reply, branches on
 * Code and then calls the listener after its try block. setListener must therefore be called
 * before the task completes.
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

/**
 * 获取商品详情
 */
public class GetBabyViewTask extends BaseTask {

    private Context mContext;
    private OnGetBabyViewListener listener;
    /**
     * The path keeps its trailing "?" so that the first parameter, BagID, is appended without a
     * leading "&".
     */
    private String name = "/ESS/GIM/GetBabyView?";//获取商品详情

    public GetBabyViewTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetBabyViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String jsonresult = "";
        if (MyApplication.isNetworkAvailable(mContext)) {
            String BagID = (String) params[0];
            String Token = (String) params[1];
            String DeviceNo = (String) params[2];
            // Parameters are appended in the order BagID, Token, DeviceNo, with the values as
            // given. For example, BagID "12", Token "t" and DeviceNo "d" give host +
            // "/ESS/GIM/GetBabyView?BagID=12&Token=t&DeviceNo=d".
            String url = "https://api.metro-service.example" + name;
            url = url.concat("BagID=" + BagID);
            url = url.concat("&Token=" + Token);
            url = url.concat("&DeviceNo=" + DeviceNo);
            jsonresult = Utils.getSSL(url);
        } else {
            // This reply has the same shape as a server error reply, so onPostExecute's Code 500
            // branch recognises the message and only shows a toast.
            JSONObject object = new JSONObject();
            try {
                object.put("Code", 500);
                object.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonresult = object.toString();
        }
        return jsonresult;
    }

    @Override
    protected void onPostExecute(String result) {
        // Every key the listener can read is put into this map: "code", then either the detail
        // fields or "message".
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject object = new JSONObject(result);
            // Code selects the branch. 200 fills the detail keys, 500 and 101 get their own
            // handling, and any other value shows the server's Message as a toast.
            int code = object.optInt("Code");

            map.put("code", code);
            if (code == 200) {
                // Data is read only on 200. Each field is copied under a lower-camel-case key.
                JSONObject dataObject = object.optJSONObject("Data");
                String id = dataObject.optString("ID");
                String name = dataObject.optString("Name");
                String Description = dataObject.optString("Description");
                String categoryName = dataObject.optString("CategoryName");
                String businessType = dataObject.optString("BusinessType");
                String status = dataObject.optString("Status");
                String newPrice = dataObject.optString("NewPrice");
                String oldPrice = dataObject.optString("OldPrice");
                String salesVolume = dataObject.optString("SalesVolume");
                String url = dataObject.optString("Url");
                // canRetreat and canBySelf go into the map as Boolean objects and sendType as an
                // int. Every other product field goes in as a String.
                Boolean canRetreat = dataObject.optBoolean("CanRetreat");
                String commentCount = dataObject.optString("CommentCount");
                Boolean canBySelf = dataObject.optBoolean("CanBySelf");
                String expressUrl = dataObject.optString("ExpressUrl");
                int SendType = dataObject.optInt("SendType");
                // The whole Data object is also kept as text under "json", so a consumer can reach
                // fields that are not copied into the map.
                String json = dataObject.toString();
                String VirtualCode = dataObject.optString("VirtualCode");

                map.put("id", id);
                map.put("name", name);
                map.put("description", Description);
                map.put("categoryName", categoryName);
                map.put("businessType", businessType);
                map.put("status", status);
                map.put("newPrice", newPrice);
                map.put("oldPrice", oldPrice);
                map.put("salesVolume", salesVolume);
                map.put("url", url);
                map.put("canRetreat", canRetreat);
                map.put("commentCount", commentCount);
                map.put("canBySelf", canBySelf);
                map.put("expressUrl", expressUrl);
                map.put("sendType", SendType);
                map.put("json", json);
                map.put("virtualCode", VirtualCode);

                // When Picture is absent, "pictures" still gets an empty list, so consumers can
                // iterate it without a null check.
                JSONArray picArray = dataObject.optJSONArray("Picture");
                List<String> pictures = new ArrayList<String>();
                String pic;
                if (picArray != null) {
                    for (int i = 0; i < picArray.length(); i++) {
                        pic = picArray.optString(i);
                        pictures.add(pic);
                    }
                }
                map.put("pictures", pictures);

                // Each ShopInfo entry becomes its own map with lower-case keys. If ShopInfo is
                // absent, "shopList" is an empty list.
                List<HashMap<String, Object>> shopList = new ArrayList<HashMap<String, Object>>();
                JSONArray shopArray = dataObject.optJSONArray("ShopInfo");
                if (shopArray != null) {
                    for (int i = 0; i < shopArray.length(); i++) {
                        JSONObject oneShop = shopArray.optJSONObject(i);
                        String shopID = oneShop.optString("ID");
                        String shopName = oneShop.optString("Name");
                        String x = oneShop.optString("X");
                        String y = oneShop.optString("Y");
                        String coordType = oneShop.optString("CoordType");
                        String distance = oneShop.optString("Distance");
                        String addressDetail = oneShop.optString("AddressDetail");
                        String telephone = oneShop.optString("Telephone");
                        String shopPicture = oneShop.optString("Picture");
                        String desc = oneShop.optString("Desc");
                        String rating = oneShop.optString("Rating");

                        HashMap<String, Object> shopMap = new HashMap<String, Object>();
                        shopMap.put("id", shopID);
                        shopMap.put("name", shopName);
                        shopMap.put("x", x);
                        shopMap.put("y", y);
                        shopMap.put("coordType", coordType);
                        shopMap.put("distance", distance);
                        shopMap.put("addressDetail", addressDetail);
                        shopMap.put("telephone", telephone);
                        shopMap.put("picture", shopPicture);
                        shopMap.put("desc", desc);
                        shopMap.put("rating", rating);

                        shopList.add(shopMap);
                    }
                }
                map.put("shopList", shopList);

                // Comments follow the same pattern as shops: one map per entry, and an empty
                // "commentList" when Comment is absent.
                List<HashMap<String, Object>> commentList = new ArrayList<HashMap<String, Object>>();
                JSONArray commentArray = dataObject.optJSONArray("Comment");
                if (commentArray != null) {
                    for (int i = 0; i < commentArray.length(); i++) {
                        JSONObject oneComment = commentArray.optJSONObject(i);
                        String commentID = oneComment.optString("ID");
                        String content = oneComment.optString("Content");
                        String rating = oneComment.optString("Rating");
                        String sendUser = oneComment.optString("SendUser");
                        String time = oneComment.optString("Time");

                        HashMap<String, Object> commentMap = new HashMap<String, Object>();
                        commentMap.put("id", commentID);
                        commentMap.put("content", content);
                        commentMap.put("rating", rating);
                        commentMap.put("sendUser", sendUser);
                        commentMap.put("time", time);

                        commentList.add(commentMap);
                    }

                }
                map.put("commentList", commentList);

            } else if (code == 500) {
                // getString throws JSONException when Message is missing. The catch below then
                // leaves the map holding only "code".
                String msg = object.getString("Message");
                // The offline reply built in doInBackground carries exactly this text, so that
                // case only toasts and puts no "message". Any other 500 message reaches the
                // listener without a toast.
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                // Code 101 shows a fixed login-expired toast, passes the server's message on, and
                // then calls MyApplication.jumpLogin.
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
        // The listener is called even after a JSONException. If result is not valid JSON, the map
        // arrives empty, without even "code".
        listener.onGetBabyView(map);
    }

    /**
     * Callers implement this to receive the map built in onPostExecute.
     */
    public interface OnGetBabyViewListener {
        void onGetBabyView(HashMap<String, Object> map);
    }
}
