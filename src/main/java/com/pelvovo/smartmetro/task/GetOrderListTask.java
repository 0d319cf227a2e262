/*
 * Retrieves the current user's order list and delivers it to a listener as a map. doInBackground
 * sends a GET to the list endpoint with no query parameters; when offline, it builds a Code 500
 * JSON reply instead. onPostExecute turns each element of Data.OrderList into a map of eight
 * string fields under "list". Non-200 codes produce toasts, a login redirect or a "message" entry.
 * Register the listener with setListener before execution, because onPostExecute calls it
 * unconditionally.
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

public class GetOrderListTask extends BaseTask {
    /**
     * The trailing '?' is kept, although this task appends no query parameters.
     */
    private String name = "/ESS/OM/GetOrderList?";
    private Context mContext;
    private OnGetOrderListListener listener;

    public GetOrderListTask(Context context) {
        super(context);
        mContext = context;
    }

    public void setListener(OnGetOrderListListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        // Any params passed to execute are ignored; the request depends only on the endpoint.
        if (MyApplication.isNetworkAvailable(mContext)) {
            String uri = "https://app.transit.example" + name;

            result = Utils.getSSL(uri);
        } else {
            // A synthetic server-style error, so lack of network follows the same parsing path as
            // a real failure reply.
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
        // "code" is an int; "list" is a List of HashMaps whose values are all Strings, including
        // the ID and price.
        HashMap<String, Object> orderListMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("Code");
            List<HashMap<String, Object>> orderList = new ArrayList<>();

            orderListMap.put("code", code);
            if (code == 200) {
                JSONObject obj = jsonObject.optJSONObject("Data");
                // LastId is read from the reply but not copied into the map, so callers receive no
                // paging cursor from this task.
                int lastId = obj.optInt("LastId");
                JSONArray orderListArray = obj.optJSONArray("OrderList");
                // The order of entries in the list follows the server array; one map is created
                // per element.
                for (int i = 0; i < orderListArray.length(); i++) {
                    JSONObject ob = orderListArray.optJSONObject(i);
                    // The server field OrderID is exposed under the key "id".
                    String id = ob.optString("OrderID");
                    String totalPrice = ob.optString("TotalPrice");
                    String sendMethod = ob.optString("SendMethod");
                    String userAddID = ob.optString("UserAddID");
                    String payMethod = ob.optString("PayMethod");
                    String status = ob.optString("Status");
                    String lastTime = ob.optString("LastTime");
                    String goodDescript = ob.optString("GoodDescript");

                    HashMap<String, Object> order = new HashMap<>();
                    order.put("id", id);
                    order.put("totalPrice", totalPrice);
                    order.put("sendMethod", sendMethod);
                    order.put("userAddID", userAddID);
                    order.put("payMethod", payMethod);
                    order.put("status", status);
                    order.put("lastTime", lastTime);
                    order.put("goodDescript", goodDescript);
                    orderList.add(order);

                }

            } else if (code == 500) {
                String alertMsg = jsonObject.getString("Message");
                // The locally generated offline reply is recognised by its exact text; it shows a
                // toast but no "message" is put.
                if (alertMsg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    orderListMap.put("message", alertMsg);
                }

            } else if (code == 101) {
                String alertMsg = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                orderListMap.put("message", alertMsg);
                // Code 101 is treated as an expired session: toast, message stored, then redirect
                // to login before the listener runs.
                MyApplication.jumpLogin(mContext);
            } else {
                String alertMsg = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, alertMsg);
                orderListMap.put("message", alertMsg);
            }
            // Put after every branch, so the listener gets an empty list on errors and can read
            // "list" without checking the code first.
            orderListMap.put("list", orderList);
        } catch (JSONException e) {
            // A parse failure leaves the map without "list", and the listener is still called.
            e.printStackTrace();
        }
        listener.onGetOrderList(orderListMap);
    }

    public interface OnGetOrderListListener {
        void onGetOrderList(HashMap<String, Object> map);
    }
}
