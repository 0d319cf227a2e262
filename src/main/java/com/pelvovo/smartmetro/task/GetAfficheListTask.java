/*
 * Loads one page of news topics and gives the listener a map of paging data plus a "list" of topic
 * maps. doInBackground builds the GET query, or, offline, a local Code 500 reply that
 * onPostExecute turns into a toast. onPostExecute parses the reply and branches on Code. It adds
 * "list" for every parsed reply, so non-200 codes get an empty list. The listener is called
 * outside the try, so it also runs after a JSONException, with a partial or empty map.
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

public class GetAfficheListTask extends BaseTask {

    /**
     * Called with no null check once the result is parsed.
     */
    private OnAfficheListListener listener;
    /**
     * The path ends in '?' so the query can be appended right after the base URL.
     */
    private String name="/CMS/TCM/GetNewsList?";
    private Context mContext;

    public GetAfficheListTask(Context context){
        super(context);
        mContext = context;
    }

    public void setListener(OnAfficheListListener listener){
        this.listener = listener;
    }

    /**
     * params are (Integer count, Integer page index, String token). TagID is always 0. For
     * example, count 10, page 2 and token abc give
     * .../GetNewsList?Count=10&TagID=0&PageIndex=2&Token=abc.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result = null;
        if(MyApplication.isNetworkAvailable(mContext)){
            Integer count=(Integer)params[0];
            Integer lastId=(Integer)params[1];
            String token = (String)params[2];
            String uri = "https://api.service.example" + name;
            uri = uri + "Count="+count + "&TagID=0";
            uri = uri + "&PageIndex="+lastId;
            uri = uri + "&Token="+token;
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
            int Code = resultJson.optInt("Code");
            // Declared before the branch, so even error replies reach the listener with an empty
            // "list".
            List<HashMap<String,Object>> list = new ArrayList<>();
            map.put("code",Code);
            if (Code == 200){
                JSONObject Data = resultJson.optJSONObject("Data");
                // The reply's LastId is passed on as "lastId", while the request sends the
                // caller's params[1] as PageIndex. The caller decides how one maps to the other.
                int LastId = Data.optInt("LastId");
                Boolean HasElse = Data.optBoolean("HasElse");
                map.put("hasElse",HasElse);
                map.put("lastId",LastId);
                // A 200 response is expected to carry TopicList. When it is absent, the list
                // stays empty.
                JSONArray Carousels = Data.optJSONArray("TopicList");
                for (int i=0;Carousels != null && i<Carousels.length();i++){
                    // Each topic becomes a map with id, title, introduction, image and url, all
                    // strings, kept in server order.
                    JSONObject oneJSON = Carousels.optJSONObject(i);
                    String ID = oneJSON.optString("ID");
                    String Title = oneJSON.optString("Title");
                    String Introduction = oneJSON.optString("Introduction");
                    String Image = oneJSON.optString("Image");
                    String Url = oneJSON.optString("Url");
                    HashMap<String,Object> oneMap = new HashMap<>();
                    oneMap.put("id",ID);
                    oneMap.put("title",Title);
                    oneMap.put("introduction",Introduction);
                    oneMap.put("image",Image);
                    oneMap.put("url",Url);
                    list.add(oneMap);
                }
            }else if (Code == 500){
                String Message = resultJson.getString("Message");
                // The offline reply only gets a toast, so the listener sees code 500 with no
                // "message" key.
                if(Message.equals("请检查网络")){
                    ToastUtils.showToast(mContext,"请检查网络");
                }else{
                    map.put("message",Message);
                }
            }else if(Code == 101){
                // Code 101 means an expired login: a fixed toast, the server message kept, then
                // jumpLogin before the listener runs.
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,"账号登录过期，请重新登录");
                map.put("message",Message);
                MyApplication.jumpLogin(mContext);
            }else{
                // For any other code, the server's Message is shown to the user and also passed
                // on.
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,Message);
                map.put("message",Message);
            }
            map.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs even when parsing failed, so the map may lack "code" and "list".
        listener.onAfficheList(map);
    }

    public interface OnAfficheListListener{
        void onAfficheList(HashMap<String,Object> map);
    }

}
