/*
 * Fetches one good's details from the GetGood endpoint and gives the caller a flattened map.
 * doInBackground posts the good ID and a coordinate pair. When no network is available, it instead
 * builds a Code 500 reply carrying the offline message, so both paths share one parser.
 * onPostExecute reads the Code and, for 200, copies the Data fields plus its picture, shop and
 * comment arrays into a HashMap of plain values and lists; other codes show a toast and record the
 * message. The map goes to the OnGetGood listener even when parsing throws a JSONException, so
 * setListener must be called before the task completes.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.util.Log;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetGoodTask extends BaseTask {

    /**
     * Endpoint path appended to the service host; it keeps its trailing question mark even though
     * this task sends its arguments as post parameters.
     */
    private String name = "/ESS/GIM/GetGood?";
    private Context mContext;

    public GetGoodTask(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * Receives the parsed map; onPostExecute calls it without a null check, so it must be set
     * before the task finishes.
     */
    private OnGetGood listener;

    public interface OnGetGood {
        void onGetGood(HashMap<String, Object> values);
    }

    public void setListener(OnGetGood listener) {
        this.listener = listener;
    }

    /**
     * Expects params as (String good ID, double X, double Y); the casts throw ClassCastException
     * for any other types, so coordinates must be passed as boxed doubles. X + "" renders the
     * double in Java's default form, e.g. 121.5 becomes "121.5".
     */
    @Override
    protected String doInBackground(Object... params) {

        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            String id = (String) params[0];
            double X = (double) params[1];
            double Y = (double) params[2];
            String uri = "https://service.transit.example" + name;
            result = Utils.getSSLPost(uri, CreateParams("ID", id, "X", X + "", "Y", Y + ""));
        } else {
            // Offline path: builds the same shape as a server error so that the code 500 branch in
            // onPostExecute recognises the exact offline message and only toasts it.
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

    /**
     * Parses the reply once the request is done. A JSONException is printed and the listener still
     * receives whatever was put so far, possibly an empty map or one holding only "code". Such an
     * exception comes from a malformed body, or from a non-200 reply lacking Message, since
     * getString is used there.
     */
    @Override
    protected void onPostExecute(String s) {
        Log.d("test", "task:" + s);
        HashMap<String, Object> hash = new HashMap<>();
        try {
            JSONObject object = new JSONObject(s);
            // optInt gives 0 when Code is absent, which falls through to the final else branch.
            int code = object.optInt("Code");
            hash.put("code", code);
            if(code == 200){
                JSONObject data = object.optJSONObject("Data");
                //优惠券信息
                String   id = data.optString("ID");
                // This local name shadows the endpoint path field, so "name" below receives the
                // good's name, not the path.
                String   name    = data.optString("Name");
                String   description  = data.optString("Description");
                String   categoryName    = data.optString("CategoryName");
                String   businessType  = data.optString("BusinessType");
                String   status  = data.optString("Status");
                String   displayPicture  = data.optString("DisplayPicture");
                // Prices default to 0.0 when missing or not numeric; unlike GetGroupBuyListTask,
                // they are stored as doubles.
                double   newPrice   = data.optDouble("NewPrice",0);
                double   oldPrice   = data.optDouble("OldPrice",0);
                String   salesVolume  = data.optString("SalesVolume");
                String   url  = data.optString("Url");
                Boolean canRetreat  = data.optBoolean("CanRetreat");
                String   commentCount  = data.optString("CommentCount");
                Boolean canBySelf  = data.optBoolean("CanBySelf");
                String   expressUrl  = data.optString("ExpressUrl");
                String   beginTime  = data.optString("BeginTime");
                String   endTime  = data.optString("EndTime");
                int   surplus  = data.optInt("Surplus");
                int   sendType  = data.optInt("SendType");
                // Keeps the whole Data object as text under "json" so callers can reach fields
                // this method does not copy.
                String   json  = data.toString();
                // IsCollection arrives as an integer; only 1 maps to true, so 0, 2 or a missing
                // field all give false.
                int isCollectionInt  = data.optInt("IsCollection");
                Boolean isCollection  = false;
                if(isCollectionInt==1){
                    isCollection = true;
                }
                hash.put("id", id);
                hash.put("name", name);
                hash.put("description", description);
                hash.put("categoryName", categoryName);
                hash.put("businessType", businessType);
                hash.put("status", status);
                hash.put("newPrice", newPrice);
                hash.put("oldPrice", oldPrice);
                hash.put("salesVolume", salesVolume);
                hash.put("url", url);
                hash.put("canRetreat", canRetreat);
                hash.put("commentCount", commentCount);
                hash.put("canBySelf", canBySelf);
                hash.put("expressUrl", expressUrl);
                // Key casing is not uniform ("SendType", "displaypicture", "limitcount"), so
                // callers must read these exact strings.
                hash.put("SendType", sendType);
                hash.put("isCollection", isCollection);
                hash.put("json", json);
                hash.put("beginTime", beginTime);
                hash.put("endTime", endTime);
                hash.put("surplus", surplus);
                // Inventory, LimitCount and CurrentLimit go straight into the map and become 0
                // when absent.
                hash.put("inventory",data.optInt("Inventory"));
                hash.put("limitcount",data.optInt("LimitCount"));
                hash.put("currentlimit",data.optInt("CurrentLimit"));
                hash.put("displaypicture",displayPicture);

                //优惠券介绍图片

                JSONArray picdata = data.optJSONArray("Picture");
                List<String> pictures = new ArrayList<String>();
                // The null check in the loop condition turns a missing Picture array into an empty
                // list rather than an exception.
                for(int j = 0;picdata != null && j < picdata.length();j++){
                    String   pic    = picdata.optString(j);
                    pictures.add(pic);
                }
                hash.put("pictures",pictures);

                //门店信息
                List<HashMap<String, Object>> list2 = new ArrayList<HashMap<String,Object>>();
                // A missing ShopInfo leaves list2 empty; it is still stored, so "shopList" is
                // present after any parsed 200 reply.
                JSONArray stationData = data.optJSONArray("ShopInfo");
                if(stationData != null){
                    for(int i = 0; i < stationData.length(); i++){
                        JSONObject   ob   =  stationData.optJSONObject(i);
                        String       id2  = ob.optString("ID");
                        String       name2  = ob.optString("Name");
                        // Shop coordinates and distance stay strings as sent; no numeric parsing
                        // happens here.
                        String       x = ob.optString("X");
                        String       y = ob.optString("Y");
                        String       coordType = ob.optString("CoordType");
                        String       distance = ob.optString("Distance");
                        String       addressDetail = ob.optString("AddressDetail");
                        String       telephone = ob.optString("Telephone");
                        String       picture = ob.optString("Picture");
                        String       desc = ob.optString("Desc");
                        String       rating = ob.optString("Rating");

                        HashMap< String, Object> shop      = new HashMap<String, Object>();
                        shop.put("id", id2);
                        shop.put("name", name2);
                        shop.put("x", x);
                        shop.put("y", y);
                        shop.put("coordType", coordType);
                        shop.put("distance", distance);
                        shop.put("addressDetail", addressDetail);
                        shop.put("telephone", telephone);
                        shop.put("picture", picture);
                        shop.put("desc", desc);
                        shop.put("rating", rating);
                        list2.add(shop);
                    }
                }
                hash.put("shopList", list2);
                //评价信息
                List<HashMap<String, Object>> list3 = new ArrayList<HashMap<String,Object>>();
                // Comment entries follow the same pattern as shops; "commentList" is stored even
                // when empty.
                JSONArray commentData = data.optJSONArray("Comment");
                if(commentData != null){
                    for(int i = 0; i < commentData.length(); i++){
                        JSONObject   ob   =  commentData.optJSONObject(i);
                        String       id2  = ob.optString("ID");
                        String       content  = ob.optString("Content");
                        String       rating = ob.optString("Rating");
                        String       sendUser = ob.optString("SendUser");
                        String       time = ob.optString("Time");

                        HashMap< String, Object> comment      = new HashMap<String, Object>();
                        comment.put("id", id2);
                        comment.put("content", content);
                        comment.put("rating", rating);
                        comment.put("sendUser", sendUser);
                        comment.put("time", time);
                        list3.add(comment);
                    }
                }
                hash.put("commentList", list3);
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

        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onGetGood(hash);
    }
}
