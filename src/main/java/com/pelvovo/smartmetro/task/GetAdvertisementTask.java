/*
 * Requests a page of activity entries from the service and hands them to a listener. The map it
 * passes holds paging fields plus a "list" of url/picture maps. doInBackground builds the GET
 * query from its params, or, with no network, a local Code 500 reply. onPostExecute parses that
 * string and branches on Code as the other tasks in this package do. The listener is called after
 * the try block, so it still runs when parsing throws. In that case it gets only the entries put
 * before the exception.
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

public class GetAdvertisementTask extends BaseTask {

    /**
     * Called with no null check, so it must be set before the result is delivered.
     */
    private OnGetAdvertisementListener listener;
    private String name="/CMS/TCM/GetActivityList?";
    private Context mContext;

    public GetAdvertisementTask(Context context){
        super(context);
        mContext = context;
    }

    public void setListener(OnGetAdvertisementListener listener){
        this.listener = listener;
    }

    /**
     * params are (Integer count, Integer page, String token, String device number). params[0] and
     * params[1] must be present and be Integers for the casts, even though their values are
     * replaced below.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result = null;
        if(MyApplication.isNetworkAvailable(mContext)){
            int Count = (int)params[0];
            int LastId = (int)params[1];
            // These assignments override the caller's values, so every request is
            // .../GetActivityList?Count=20&PageIndex=1&Token=...&DeviceNo=....
            Count = 20;
            LastId = 1;
            String token = (String)params[2];
            String DeviceNo = (String) params[3];
            String uri = "https://api.service.example" + name;
            uri= uri + "Count="+Count;
            uri= uri + "&PageIndex="+LastId;
            // Token and DeviceNo are appended unencoded. A null value becomes the text "null" in
            // the query.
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

    @Override
    protected void onPostExecute(String result) {
        HashMap<String,Object> map = new HashMap<>();

        try {
            JSONObject resultJson = new JSONObject(result);
            // The list is created before the Code check so that every parsed reply, whatever its
            // code, ends up with a "list" entry. It stays empty unless a 200 reply carries
            // Activities.
            List<HashMap<String,Object>> list = new ArrayList<>();
            int Code = resultJson.optInt("Code");
            map.put("code",Code);
            if (Code == 200){
                JSONObject Data = resultJson.optJSONObject("Data");
                int TotalCount = Data.optInt("Count");
                int PageIndex = Data.optInt("PageIndex");
                // Paging data uses the all-lowercase keys count, pageindex and haselse. Callers
                // must use those exact spellings.
                Boolean HasElse = Data.optBoolean("HasElse");
                map.put("count",TotalCount);
                map.put("pageindex",PageIndex);
                map.put("haselse",HasElse);
                JSONArray Activities = Data.optJSONArray("Activities");
                // If Activities is missing, the loop is skipped and the list stays empty.
                if (Activities!=null){
                    for (int i=0;i<Activities.length();i++){
                        JSONObject oneJSON = Activities.optJSONObject(i);
                        // Cover is stored under "picture" and Url under "url". Entries keep the
                        // server's order.
                        String Picture = oneJSON.optString("Cover");
                        String Url = oneJSON.optString("Url");
                        HashMap<String,Object> oneMap = new HashMap<>();
                        oneMap.put("url",Url);
                        oneMap.put("picture",Picture);
                        list.add(oneMap);
                    }
                }
            }else if (Code == 500){
                String Message = resultJson.getString("Message");
                // The offline reply lands here. It is only toasted, so no "message" key is added.
                if(Message.equals("请检查网络")){
                    ToastUtils.showToast(mContext,"请检查网络");
                }else{
                    map.put("message",Message);
                }
            }else if(Code == 101){
                // Code 101 means an expired login: a fixed toast is shown, the message is kept,
                // and jumpLogin is called.
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,"账号登录过期，请重新登录");
                map.put("message",Message);
                MyApplication.jumpLogin(mContext);
            }else{
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,Message);
                map.put("message",Message);
            }
            map.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is reached after a JSONException too. The map may then be empty, or have "code" but
        // no "list".
        listener.onGetAdvertisement(map);
    }

    public interface OnGetAdvertisementListener{
        void onGetAdvertisement(HashMap<String,Object> map);
    }

}
