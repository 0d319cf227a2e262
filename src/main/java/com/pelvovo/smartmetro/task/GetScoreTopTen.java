/*
 * Loads the top-ten score ranking together with the current user's rank and passes both to a
 * listener as a map. doInBackground sends only the token in a GET, or builds a local Code 500
 * reply when offline. onPostExecute parses Data.TopTenInfo into "list" and
 * Data.CurrentUserRankInfo into "list1", reading the same five fields for each entry. Unlike the
 * other map-building tasks, both list keys are written only inside the 200 branch, so callers must
 * check "code" before reading them.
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

public class GetScoreTopTen extends BaseTask {
    private Context mContext;
    private OnGetScoreTopTenListener listener;
    private String name = "/UMS/UM/ScoreTopTen?";
    private int Count;
    private int PageIndex;
    public GetScoreTopTen(Context mContext){
        super(mContext);
        this.mContext = mContext;
    }

    public void setListener(OnGetScoreTopTenListener listener) {
        this.listener = listener;
    }
    @Override
    protected String doInBackground(Object... params) {
        String result;
        if(MyApplication.isNetworkAvailable(mContext)){
            // Only params[0], the token String, is read; any further arguments are ignored.
            String Token = (String)params[0];
            String uri = "https://app.metro.example" + name;
            // The token follows the trailing "?" of name, so the query is just "Token=" plus the
            // token value.
            uri = uri.concat("Token="+Token);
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
        HashMap<String, Object> map = new HashMap<String, Object>();
        JSONObject object;
        try {
            // A parse failure leaves the map empty; a failure inside the 200 branch leaves "code"
            // plus any list already stored.
            object = new JSONObject(result);
            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            map.put("code", code);
            if(code == 200){
                JSONObject dataObject = object.optJSONObject("Data");
                JSONArray array = dataObject.optJSONArray("TopTenInfo");
                for(int i=0; i<array.length(); i++){
                    JSONObject oneJSON = array.optJSONObject(i);
                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    // UserID, Rank and Score are read as ints and NickName and HeadImage as
                    // strings, all with strict getters. One incomplete entry throws and stops the
                    // parse before "list" is stored.
                    oneMap.put("userid", oneJSON.getInt("UserID"));
                    oneMap.put("nickname", oneJSON.getString("NickName"));
                    oneMap.put("headimage", oneJSON.getString("HeadImage"));
                    oneMap.put("rank", oneJSON.getInt("Rank"));
                    oneMap.put("score", oneJSON.getInt("Score"));
                    list.add(oneMap);
                }
                // Stored before the second array is read, so if CurrentUserRankInfo fails to
                // parse, the map carries "code" and "list" but no "list1".
                map.put("list", list);
                // The current user's rank arrives as an array; each element becomes a map with the
                // same five keys as a top-ten entry.
                JSONArray array1 = dataObject.optJSONArray("CurrentUserRankInfo");
                List<HashMap<String, Object>> list1 = new ArrayList<HashMap<String, Object>>();
                for(int i=0; i<array1.length(); i++){
                    JSONObject oneJSON = array1.optJSONObject(i);
                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    oneMap.put("userid", oneJSON.getInt("UserID"));
                    oneMap.put("nickname", oneJSON.getString("NickName"));
                    oneMap.put("headimage", oneJSON.getString("HeadImage"));
                    oneMap.put("rank", oneJSON.getInt("Rank"));
                    oneMap.put("score", oneJSON.getInt("Score"));
                    list1.add(oneMap);
                }
                map.put("list1", list1);
            }else if(code == 500){
                String msg = object.getString("Message");
                // Equal to the offline placeholder text, so a local failure only toasts, while
                // other 500 texts are stored under "message".
                if(msg.equals("请检查网络")){
                    ToastUtils.showToast(mContext, "请检查网络");
                }else{
                    map.put("message", msg);
                }
            }else if(code == 101){
                String message = object.getString("Message");
                // Code 101 toasts a fixed text, stores the server's message, and then calls
                // MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            }else{
                // Any other code toasts the server's own message and also stores it; neither list
                // key is added.
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called once per run, whether the branch finished or a JSONException cut it short.
        listener.onGetScoreTopTenList(map);
    }

    public interface OnGetScoreTopTenListener{
        public void onGetScoreTopTenList(HashMap<String, Object> result);
    }
}
