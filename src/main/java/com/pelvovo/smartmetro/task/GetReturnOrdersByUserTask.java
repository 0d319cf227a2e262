/*
 * Fetches a page of the user's return orders with a GET request and maps the JSON reply directly
 * onto ReturnOrderItem with Gson. Unlike the map-building tasks, onPostExecute does no Code
 * branching, no toasts and no login redirect. The offline placeholder, with Code 500 and a
 * message, goes through the same Gson mapping, so the listener receives a ReturnOrderItem on both
 * paths.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.bean.ReturnOrderItem;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.Utils;

public class GetReturnOrdersByUserTask extends BaseTask {
    private Context mContext;
    private OnGetReturnOrdersByUserListener listener;
    private String name = "/ESS/OM/GetReturnOrdersByUser?";
    public GetReturnOrdersByUserTask(Context mContext){
        super(mContext);
        this.mContext = mContext;
    }

    public void setListener(OnGetReturnOrdersByUserListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if(MyApplication.isNetworkAvailable(mContext)){
            // Expected params, in order: Integer count, Integer page, String token, String device
            // number. The second value, held in lastId, is sent as pageIndex.
            Integer count = (Integer)params[0];
            Integer lastId = (Integer)params[1];
            String Token = (String)params[2];
            String DeviceNo = (String)params[3];
            String uri = "https://app.metro.example" + name;
            // The query is appended after the "?" in name; with count 10 and page 2 it begins
            // "Count=10&pageIndex=2".
            uri = uri.concat("Count="+count);
            uri = uri.concat("&pageIndex="+lastId);
            uri = uri.concat("&Token="+Token);
            uri = uri.concat("&DeviceNo="+DeviceNo);
            result = Utils.getSSL(uri);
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
        Gson gson = new Gson();
        // This call has no try, so a reply Gson cannot map throws out of onPostExecute before the
        // listener is reached.
        ReturnOrderItem mItem = gson.fromJson(result, ReturnOrderItem.class);
        listener.onGetReturnOrdersByUser(mItem);
    }

    public interface OnGetReturnOrdersByUserListener{
        public void onGetReturnOrdersByUser(ReturnOrderItem result);
    }
}
