/*
 * Fetches one combined order by SumID with an HTTPS GET and flattens it for a listener. Goods from
 * every sub-order go into one goodList, coupons go into couponList, and the raw SubOrders JSON is
 * passed along as a string. Delivery flags come from each sub-order's SendMethod as the sub-orders
 * are walked. When offline, a locally built Code 500 response takes the same parse path, and the
 * listener is called in every case, including after a JSON error.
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

public class GetSumOrderTask extends BaseTask {

    public GetSumOrderTask(Context context) {
        super(context);
        this.mContext = context;
    }

    private Context mContext;
    private String name = "/ESS/OM/GetSumOrder?";
    private OnGetSumOrderListener listener;

    public void setListener(OnGetSumOrderListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... arg0) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // Callers pass SumID, Token and DeviceNo as Strings, in this order. They are appended
            // to the query string exactly as given.
            String SumID = (String) arg0[0];
            String Token = (String) arg0[1];
            String DeviceNo = (String) arg0[2];
            String temp_url = "https://app.transit-service.example" + name;
            temp_url = temp_url.concat("SumID=" + SumID);
            temp_url = temp_url.concat("&Token=" + Token);
            temp_url = temp_url.concat("&DeviceNo=" + DeviceNo);
            result = Utils.getSSL(temp_url);
        } else {
            // 则提示
            JSONObject mJSONObject = new JSONObject();
            try {
                mJSONObject.put("Code", 500);
                mJSONObject.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = mJSONObject.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject root = new JSONObject(result);
            int code = root.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<>();
            map.put("code", code);
            List<HashMap<String, Object>> goodList = new ArrayList<>();
            List<HashMap<String, Object>> couponList = new ArrayList<>();
            if (code == 200) {
                JSONObject dataArray = root.optJSONObject("Data");
                String UserId = dataArray.optString("UserID");
                String id = dataArray.optString("ID");
                String CreateTime = dataArray.optString("CreateTime");
                String SplitNum = dataArray.optString("SplitNum");
                String totalPrice = dataArray.optString("TotalPrice");
                JSONArray array = dataArray.optJSONArray("SubOrders");
                // The whole SubOrders array is kept as JSON text under "subOrders", or "[]" when
                // absent, so callers can reparse sub-order details that the flat lists leave out.
                String mAddressInfo = array != null ? array.toString() : "[]";
                String addressAll = "{}";
                Boolean hasAddress = false;
                Boolean isTuan = false;
                String BySelfPOI = "";
                String BySelfName = "";
                addressAll = "{}";
                // Any SendMethod "0" sets isTuan and any "1" sets hasAddress. addressAll takes the
                // Address of the last "1" sub-order, and "2" or other values change neither flag.
                // Example: methods "1" (address X), "2", "1" (address Y) give hasAddress true,
                // isTuan false, addressAll Y.
                if (array != null) {

                    for (int index = 0; index < array.length(); index++) {
                        JSONObject temp = array.optJSONObject(index);
                        String SendMethod = temp.optString("SendMethod");
                        // BySelfPOI and BySelfName are overwritten for each sub-order before its
                        // goods are read, so every good carries the pickup values of its own
                        // sub-order.
                        BySelfPOI = temp.optString("BySelfPOI");
                        BySelfName = temp.optString("BySelfName");
                        String Address = temp.optString("Address");
                        if (SendMethod.equals("0")) {
                            // 团购
                            isTuan = true;
                        } else if (SendMethod.equals("1")) {
                            // 外送
                            hasAddress = true;
                            addressAll = Address;
                        } else if (SendMethod.equals("2")) {
                            // 自提

                        }
                        JSONArray goods = temp.optJSONArray("GoodList");
                        // The null check sits in the loop condition, so a sub-order without
                        // GoodList adds no goods.
                        for (int index1 = 0; goods != null && index1 < goods.length(); index1++) {
                            JSONObject goodsJSON = goods.optJSONObject(index1);
                            String id1 = goodsJSON.optString("ID");
                            String name1 = goodsJSON.optString("Name");
                            String price1 = goodsJSON.optString("Price");
                            String count1 = goodsJSON.optString("Count");
                            String picture1 = goodsJSON.optString("Picture");
                            String businessType1 = goodsJSON.optString("BusinessType");
                            String merchantId1 = goodsJSON.optString("MerchantId");
                            String sendType = goodsJSON.optString("SendType");
                            // Goods maps carry bySelfPOI and bySelfName but have no sendType key;
                            // coupon maps below have sendType and no pickup keys.
                            HashMap<String, Object> goodsMap = new HashMap<>();
                            goodsMap.put("id", id1);
                            goodsMap.put("name", name1);
                            goodsMap.put("price", price1);
                            goodsMap.put("count", count1);
                            goodsMap.put("picture", picture1);
                            goodsMap.put("businessType", businessType1);
                            goodsMap.put("merchantId", merchantId1);
                            goodsMap.put("bySelfPOI", BySelfPOI);
                            goodsMap.put("bySelfName", BySelfName);
                            goodList.add(goodsMap);
                        }

                    }
                }

                JSONArray coupons = dataArray.optJSONArray("FavourableList");
                // Coupons come from the order-level FavourableList, not from sub-orders. A missing
                // list leaves couponList empty.
                for (int index1 = 0; coupons != null && index1 < coupons.length(); index1++) {
                    JSONObject couponsJSON = coupons.optJSONObject(index1);
                    String id1 = couponsJSON.optString("ID");
                    String name1 = couponsJSON.optString("Name");
                    String price1 = couponsJSON.optString("Price");
                    String count1 = couponsJSON.optString("Count");
                    String picture1 = couponsJSON.optString("Picture");
                    String businessType1 = couponsJSON.optString("BusinessType");
                    String merchantId1 = couponsJSON.optString("MerchantId");
                    String sendType = couponsJSON.optString("SendType");
                    HashMap<String, Object> couponsMap = new HashMap<>();
                    couponsMap.put("id", id1);
                    couponsMap.put("name", name1);
                    couponsMap.put("price", price1);
                    couponsMap.put("count", count1);
                    couponsMap.put("picture", picture1);
                    couponsMap.put("businessType", businessType1);
                    couponsMap.put("merchantId", merchantId1);
                    couponsMap.put("sendType", sendType);
                    couponList.add(couponsMap);
                }
                map.put("id", id);
                map.put("isTuan", isTuan);
                map.put("addressAll", addressAll);
                map.put("hasAddress", hasAddress);
                map.put("totalPrice", totalPrice);
                map.put("goodList", goodList);
                map.put("couponList", couponList);
                map.put("subOrders", mAddressInfo);
            } else if (code == 500) {
                String temp = root.getString("Message");
                // The offline message is only shown as a toast and not stored; any other 500
                // message is stored without a toast.
                if (temp.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", temp);
                }
            } else if (code == 101) {
                String message = root.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {
                String message = root.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            // "list" is always an empty list here; the order data is under goodList, couponList
            // and the other keys set for code 200.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, when the map may hold only the code or nothing.
        // setListener must be called before execute.
        listener.onGetSumOrder(map); // 返回结果
    }

    /***
     * 获取合并订单监听器
     */
    public interface OnGetSumOrderListener {
        void onGetSumOrder(HashMap<String, Object> map);
    }
}
