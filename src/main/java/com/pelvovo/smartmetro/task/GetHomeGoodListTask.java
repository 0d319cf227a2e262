/*
 * Fetches a page of home-screen goods from the GetHomeGoodList endpoint by order ID, count and
 * last-seen ID. doInBackground appends the three params to a query string or builds a Code 500
 * offline reply. onPostExecute maps each HomeGoodList entry to a small map of id, title,
 * introduction, image and url. It returns them under "list" together with the reply's "lastId" and
 * "code".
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

public class GetHomeGoodListTask extends BaseTask {


    private String name = "/ESS/GIM/GetHomeGoodList?";
    private Context mContext;

    public GetHomeGoodListTask(Context my) {
        super(my);
        this.mContext = my;
    }

    public interface OnGetHomeGoodListListener {
        void onGetHomeGoodList(HashMap<String,Object> returnList);
    }

    /**
     * Called without a null check at the end of onPostExecute, so it must be set before the task
     * completes.
     */
    private OnGetHomeGoodListListener listener;

    public void setListener(OnGetHomeGoodListListener listener){
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)){
            Integer                  Count       = (Integer)params[0];
            Integer                  LastId      = (Integer) params[1];
            String                   OrderID  = (String) params[2];

            String uri = "https://service.transit.example" + name;
            uri = uri.concat("OrderID="+OrderID);
            uri = uri.concat("&Count="+Count);
            uri = uri.concat("&LastId="+LastId);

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

            List<HashMap<String, Object>> list = new ArrayList<>();

            hash.put("code", code);
            if(code == 200){
                JSONObject data = object.optJSONObject("Data");
                // Defaults to 0 if absent; it is returned so the caller can pass it back as
                // params[1] for the next page.
                int LastId = data.optInt("LastId");

                hash.put("lastId", LastId);
                JSONArray homeGoodList = data.optJSONArray("HomeGoodList");
                // The null check in the loop condition makes a missing HomeGoodList produce an
                // empty list.
                for (int j = 0; homeGoodList != null && j < homeGoodList.length(); j++) {

                    JSONObject   ob   =  homeGoodList.optJSONObject(j);
                    String ID = ob.optString("ID");
                    String Title = ob.optString("Title");
                    String Introduction = ob.optString("Introduction");
                    String Image = ob.optString("Image");
                    String Url = ob.optString("Url");
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("id", ID);
                    map.put("title", Title);
                    map.put("introduction", Introduction);
                    map.put("image", Image);
                    map.put("url", Url);


                    list.add(map);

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

            // Stored after the branches, so non-200 replies also carry an empty list unless
            // getString threw.
            hash.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onGetHomeGoodList(hash);
    }
}
