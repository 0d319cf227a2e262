/*
 * Fetches one page of shops around a point from the /ESS/SIM/GetShopList endpoint and delivers it
 * to a listener as a HashMap. doInBackground turns eight positional arguments into a query string
 * and returns the response text. When there is no network it instead returns a locally built JSON
 * body with Code 500. onPostExecute parses that text, branches on Code, and then calls the
 * listener with whatever it collected. The map carries lastId and hasElse from the response, and
 * the request takes a LastId argument, so paging across calls is left to the caller.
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

public class GetShopListTask extends BaseTask {
    /**
     * Path plus the opening question mark; doInBackground puts the host in front and appends the
     * parameters straight after it.
     */
    private String name = "/ESS/SIM/GetShopList?";
    private Context mContext;

    /**
     * Must be set through setListener before the task completes, because onPostExecute calls it
     * without checking.
     */
    private OnGetShopListListener listener;

    public GetShopListTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetShopListListener listener) {
        this.listener = listener;
    }

    /**
     * params are read by position: x and y (String); r, region and category (any non-null object,
     * read through toString); sort (String); count and lastId (Integer). Empty r, region, category
     * or sort are left out of the query, while X, Y, Count and LastId are always sent. For
     * example, ("120.1", "30.2", "", "", 5, "", 10, 0) gives
     * ...GetShopList?X=120.1&Y=30.2&Category=5&Count=10&LastId=0.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            String x = (String) params[0];
            String y = (String) params[1];
            String r = params[2].toString();
            String region = params[3].toString();
            String category = params[4].toString();
            String sort = (String) params[5];
            Integer count = (Integer) params[6];
            Integer lastId = (Integer) params[7];

            String uri = "https://api.metro.example" + name;
            uri = uri.concat(("X=" + x));
            uri = uri.concat(("&Y=" + y));
            if (!r.equals("")) {
                uri = uri.concat(("&R=" + r));
            }
            if (!region.equals("")) {
                uri = uri.concat(("&Region=" + region));
            }
            if (!category.equals("")) {
                uri = uri.concat(("&Category=" + category));
            }
            if (!sort.equals("")) {
                uri = uri.concat(("&Sort=" + sort));
            }
            uri = uri.concat(("&Count=" + count));
            uri = uri.concat(("&LastId=" + lastId));

            // The string returned here becomes the result that onPostExecute parses.
            result = Utils.getSSL(uri);
        } else {
            // The offline reply has the same shape as a server error, so onPostExecute handles it
            // through its code == 500 branch.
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
     * The listener is called even when parsing fails, so the keys in the map depend on how far
     * parsing got. A body that is not JSON gives an empty map. An error reply without Message
     * stops after "code" is set, and "list" is then absent.
     */
    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<>();
            map.put("code", code);
            // On success the map gets hasElse, lastId and one map per shop. JSON field names are
            // renamed to lower-case-first keys (ID to id, CPP to cpp), and listeners must read
            // them by these exact names.
            if (code == 200) {
                JSONObject dataObject = object.optJSONObject("Data");
                int lastId = dataObject.optInt("LastId");
                Boolean hasElse = dataObject.optBoolean("HasElse");
                map.put("hasElse", hasElse);
                map.put("lastId", lastId);
                JSONArray array = dataObject.optJSONArray("ShopList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject oneJSON = array.optJSONObject(i);
                    String id = oneJSON.optString("ID");
                    String name = oneJSON.optString("Name");
                    String categoryName = oneJSON.optString("CategoryName");
                    String parentName = oneJSON.optString("ParentName");
                    String status = oneJSON.optString("Status");
                    String x = oneJSON.optString("X");
                    String y = oneJSON.optString("Y");
                    String coordType = oneJSON.optString("CoordType");
                    String distance = oneJSON.optString("Distance");
                    String regionName = oneJSON.optString("RegionName");
                    String telephone = oneJSON.optString("Telephone");
                    String picture = oneJSON.optString("Picture");
                    String cpp = oneJSON.optString("CPP");
                    String rating = oneJSON.optString("Rating");
                    String comment = oneJSON.optString("Comment");
                    String address = oneJSON.optString("Address");


                    HashMap<String, Object> oneMap = new HashMap<>();
                    oneMap.put("id", id);
                    oneMap.put("name", name);
                    oneMap.put("categoryName", categoryName);
                    oneMap.put("parentName", parentName);
                    oneMap.put("status", status);
                    oneMap.put("x", x);
                    oneMap.put("y", y);
                    oneMap.put("coordType", coordType);
                    oneMap.put("distance", distance);
                    oneMap.put("regionName", regionName);
                    oneMap.put("telephone", telephone);
                    oneMap.put("picture", picture);
                    oneMap.put("cpp", cpp);
                    oneMap.put("rating", rating);
                    oneMap.put("comment", comment);
                    oneMap.put("address", address);

                    list.add(oneMap);
                }
            } else if (code == 500) {
                String msg = object.getString("Message");
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);

                MyApplication.jumpLogin(mContext);
            } else {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            // Every branch that did not throw reaches this line, so non-200 results carry an empty
            // list rather than no list.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onGetShopList(map);
    }

    /**
     * Receives the result map. "code" is present unless the response body itself could not be
     * parsed.
     */
    public interface OnGetShopListListener {
        void onGetShopList(HashMap<String, Object> map);
    }
}
