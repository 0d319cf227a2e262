/*
 * Fetches the full detail of one order by ID and flattens it into a single map for a listener.
 * doInBackground POSTs the ID under the key "orderid", or builds a Code 500 JSON reply when the
 * network is down. On code 200, onPostExecute copies the order-level fields and builds two lists
 * from Data.GoodList: one map per good, plus one map per validation code gathered across all
 * goods. Other codes follow the same toast, login and "message" handling as the other tasks. The
 * listener is invoked after every parse attempt.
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

public class GetOrderTask extends BaseTask {
    private String name = "/ESS/OM/GetOrder?";
    private Context mContext;
    private OnGetOrder listener;

    public GetOrderTask(Context context) {
        super(context);
        mContext = context;
    }

    public void setListener(OnGetOrder listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // Expects the order ID as the first param, as a String.
            String id = (String) params[0];
            String uri = "https://app.transit.example" + name;
            // Unlike the GET-based tasks, this endpoint takes its argument as a POST body built by
            // CreateParams, not as a query string.
            result = Utils.getSSLPost(uri, CreateParams("orderid", id));
        } else {
            // The offline placeholder reply, parsed by the code 500 branch of onPostExecute.
            JSONObject obj = new JSONObject();
            try {
                obj.put("Code", 500);
                obj.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = obj.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // On code 200 the values are Strings, except "code", "status" and "bySelfPOI", which are
        // ints, and "goodList" and "codeList", which are Lists.
        HashMap<String, Object> orderMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("Code");
            // Declared outside the per-good loop, so it collects codes from every good into one
            // list.
            List<HashMap<String, Object>> goodList = new ArrayList<>();
            List<HashMap<String, Object>> codeList = new ArrayList<>();

            orderMap.put("code", code);
            if (code == 200) {
                JSONObject dataObj = jsonObject.optJSONObject("Data");
                String UserID = dataObj.optString("UserID");
                String OrderID = dataObj.optString("OrderID");
                String MerchantID = dataObj.optString("MerchantID");
                String OrderCode = dataObj.optString("OrderCode");
                // Status and BySelfPOI are read as ints with 0 as the fallback when missing; every
                // other order field is kept as a string.
                int Status = dataObj.optInt("Status", 0);
                String TotalPrice = dataObj.optString("TotalPrice");
                String DiscountPrice = dataObj.optString("DiscountPrice");
                String LastPrice = dataObj.optString("LastPrice");
                String SendMethod = dataObj.optString("SendMethod");
                String UserAddID = dataObj.optString("UserAddID");
                String PayMethod = dataObj.optString("PayMethod");
                String CreateTime = dataObj.optString("CreateTime");
                String PayTime = dataObj.optString("PayTime");
                String ShipTime = dataObj.optString("ShipTime");
                String ReceiptTime = dataObj.optString("ReceiptTime");
                int BySelfPOI = dataObj.optInt("BySelfPOI", 0);
                String BySelfName = dataObj.optString("BySelfName");
                String BySelfAddress = dataObj.optString("BySelfAddress");
                String Address = dataObj.optString("Address");
                String ExpressNo = dataObj.optString("ExpressNo");
                // The JSON key is "Barcode" here, and it is stored under "barcode"; the Java
                // variable name's casing does not affect the key.
                String BarCode = dataObj.optString("Barcode");

                JSONArray goodListArray = dataObj.optJSONArray("GoodList");

                // Each good yields one entry in goodList, and its validation codes are appended to
                // the shared codeList in the order they are met.
                for (int i = 0; i < goodListArray.length(); i++) {
                    JSONObject object = goodListArray.optJSONObject(i);
                    String goodID = object.optString("ID");
                    String goodName = object.optString("Name");
                    String goodPrice = object.optString("Price");
                    String goodCount = object.optString("Count");
                    String goodPicture = object.optString("Picture");
                    String businessType = object.optString("BusinessType");

                    // Nested loop over each good's ValidateCodeList; the good's own ID is not
                    // stored with its codes.
                    JSONArray codeListArray = object.optJSONArray("ValidateCodeList");
                    for (int j = 0; j < codeListArray.length(); j++) {
                        JSONObject codeObj = codeListArray.optJSONObject(j);
                        String code1 = codeObj.optString("Code");
                        String status = codeObj.optString("Status");

                        HashMap<String, Object> codeMap = new HashMap<>();
                        codeMap.put("code", code1);
                        codeMap.put("status", status);
                        // Flattening loses the grouping: two goods with 2 and 1 codes produce a
                        // codeList of 3 entries, with no marker showing which good each code
                        // belongs to.
                        codeList.add(codeMap);
                    }

                    // The good's map is built after its codes have been collected, so goodList and
                    // codeList grow in step, good by good.
                    HashMap<String, Object> goodMap = new HashMap<>();
                    goodMap.put("id", goodID);
                    goodMap.put("name", goodName);
                    goodMap.put("price", goodPrice);
                    goodMap.put("count", goodCount);
                    goodMap.put("picture", goodPicture);
                    goodMap.put("businessType", businessType);

                    goodList.add(goodMap);
                }


                // The order-level keys are written only after both lists are fully built, and only
                // on code 200.
                orderMap.put("userID", UserID);
                orderMap.put("orderID", OrderID);
                orderMap.put("merchantID", MerchantID);
                orderMap.put("orderCode", OrderCode);
                orderMap.put("status", Status);
                orderMap.put("totalPrice", TotalPrice);
                orderMap.put("discountPrice", DiscountPrice);
                orderMap.put("lastPrice", LastPrice);
                orderMap.put("sendMethod", SendMethod);
                orderMap.put("userAddID", UserAddID);
                orderMap.put("payMethod", PayMethod);
                orderMap.put("createTime", CreateTime);
                orderMap.put("payTime", PayTime);
                orderMap.put("shipTime", ShipTime);
                orderMap.put("receiptTime", ReceiptTime);
                orderMap.put("bySelfPOI", BySelfPOI);
                orderMap.put("bySelfName", BySelfName);
                orderMap.put("bySelfAddress", BySelfAddress);
                orderMap.put("goodList", goodList);
                // Callers that need the validation codes of the whole order read "codeList"; the
                // good maps contain no codes.
                orderMap.put("codeList", codeList);
                orderMap.put("address", Address);
                orderMap.put("expressNo", ExpressNo);
                orderMap.put("barcode", BarCode);

            } else if (code == 500) {
                String alertMsg = jsonObject.getString("Message");
                // The exact offline text selects a toast-only path, and no "message" is added.
                if (alertMsg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    orderMap.put("message", alertMsg);
                }

            } else if (code == 101) {
                String alertMsg = jsonObject.getString("Message");
                // On code 101 a fixed expired-login toast is shown and the user is sent to login;
                // the server message is still passed on.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                orderMap.put("message", alertMsg);
                MyApplication.jumpLogin(mContext);
            } else {
                String alertMsg = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, alertMsg);
                orderMap.put("message", alertMsg);
            }

        } catch (JSONException e) {
            // A parse failure is only logged; the map may then hold nothing but "code", or nothing
            // at all.
            e.printStackTrace();
        }
        // Called whether or not parsing succeeded, so the listener must check "code" before
        // reading any order fields.
        listener.onGetOrder(orderMap);
    }

    public interface OnGetOrder {
        void onGetOrder(HashMap<String, Object> map);
    }
}
