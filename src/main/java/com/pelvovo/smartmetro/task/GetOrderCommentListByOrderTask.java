/*
 * Fetches one page of comments for an order and hands them to a listener as a map. doInBackground
 * builds a GET URL from the count, last ID and order ID, or returns a synthetic Code 500 JSON
 * string when the device has no network. onPostExecute parses that string, fills the map with
 * "code", then either "lastId" plus per-comment entries or a "message", and calls the listener.
 * setListener must be called before the task finishes, because onPostExecute calls the listener
 * without a null check.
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

public class GetOrderCommentListByOrderTask extends BaseTask {
    /**
     * Endpoint path ending in '?', so the query parameters can be concatenated straight after it.
     */
    private String name = "/ESS/CM/GetOrderCommentListByOrder?";
    private Context mContext;
    private OnGetOrderCommentListByOrderListener listener;

    public GetOrderCommentListByOrderTask(Context context) {
        super(context);
        mContext = context;
    }

    public void setListener(OnGetOrderCommentListByOrderListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // Callers must pass exactly these types in this order: Integer count, Integer last ID,
            // String order ID; any other type makes the cast throw.
            Integer count = (Integer) params[0];
            Integer lastId = (Integer) params[1];
            String orderId = (String) params[2];
            String uri = "https://app.transit.example" + name;

            // For params (10, 0, "A1") the URL ends in
            // GetOrderCommentListByOrder?OrderID=A1&Count=10&LastId=0; the order of parameters in
            // the URL differs from the order in params.
            uri = uri.concat("OrderID=" + orderId);
            uri = uri.concat("&Count=" + count);
            uri = uri.concat("&LastId=" + lastId);

            result = Utils.getSSL(uri);
        } else {
            // The offline reply mimics a server reply with Code 500, so onPostExecute handles "no
            // network" through its normal code 500 branch.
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
        // Listener contract: "code" is always set unless parsing fails; "list" is set on every
        // parsed reply, even when it is empty; "lastId" is set only on code 200; "message" is set
        // only on non-200 codes.
        HashMap<String, Object> orderCommentListMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("Code");
            List<HashMap<String, Object>> orderCommentList = new ArrayList<>();

            orderCommentListMap.put("code", code);
            if (code == 200) {
                JSONObject data = jsonObject.optJSONObject("Data");
                int lastId = data.optInt("LastId");
                // The LastId from the reply is passed on so the caller can send it back as the
                // lastId param to request the next page.
                orderCommentListMap.put("lastId", lastId);
                JSONArray newsListArray = data.optJSONArray("OrderCommentList");
                for (int i = 0; i < newsListArray.length(); i++) {
                    JSONObject obj = newsListArray.optJSONObject(i);
                    String id = obj.optString("ID");
                    String title = obj.optString("Title");
                    String introduction = obj.optString("Introduction");
                    String image = obj.optString("Image");
                    String url = obj.optString("Url");

                    HashMap<String, Object> orderComment = new HashMap<>();
                    orderComment.put("id", id);
                    orderComment.put("title", title);
                    orderComment.put("introduction", introduction);
                    orderComment.put("image", image);
                    orderComment.put("url", url);
                    orderCommentList.add(orderComment);

                }

            } else if (code == 500) {
                String alertMsg = jsonObject.getString("Message");
                // The exact offline text works as a sentinel: a locally generated offline reply
                // shows a toast and adds no "message", while any other 500 message is passed to
                // the listener.
                if (alertMsg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    orderCommentListMap.put("message", alertMsg);
                }

            } else if (code == 101) {
                String alertMsg = jsonObject.getString("Message");
                // Code 101 shows a fixed expired-login toast rather than the server message, then
                // sends the user to the login flow.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                orderCommentListMap.put("message", alertMsg);
                MyApplication.jumpLogin(mContext);
            } else {
                String alertMsg = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, alertMsg);
                orderCommentListMap.put("message", alertMsg);
            }
            // Put after the branches, so the error codes also deliver an empty list.
            orderCommentListMap.put("list", orderCommentList);
        } catch (JSONException e) {
            // If the reply is not valid JSON, the exception is swallowed and the listener still
            // receives a map, possibly with no keys at all.
            e.printStackTrace();
        }
        listener.onGetOrderCommentListByOrder(orderCommentListMap);
    }

    public interface OnGetOrderCommentListByOrderListener {
        void onGetOrderCommentListByOrder(HashMap<String, Object> map);
    }
}
