/*
 * Runs a blocking GET against the API host on the AsyncTask worker thread and hands the parsed
 * JSON to a JsonCallback on the main thread. The caller passes one map: its url entry becomes the
 * path and the remaining entries are URL-encoded into the query string. doInBackground delegates
 * to fetchJson and onPostExecute to deliverResult, so a listener must be set before execute.
 */
package com.pelvovo.smartmetro.net;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.application.MyApplication;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RouteRequestTask extends AsyncTask<HashMap, Void, JSONObject> {

    public JsonCallback listener=null;

    public interface JsonCallback
    {
        public void onResult(JSONObject json);
    }

    public RouteRequestTask(JsonCallback placeholder)
    {
        listener = placeholder;
    }

    protected JSONObject fetchJson(HashMap... param)
    {
        JSONObject json = new JSONObject();
        // Every return from this method is a non-null JSONObject, empty on the early exits, so the
        // listener never receives null from it.
        if (param == null) return json;
        // the "url" entry is the path, all other entries become query parameters
        HashMap elem = param[0];
        Object urlObj = elem.get("url");
        if (urlObj == null) return json;
        String url = urlObj.toString();
        if (TextUtils.isEmpty(url)) return json;
        if (!url.startsWith("/"))
            url = "/" + url;
        Date dt = new Date();
        long start = dt.getTime();
        Log.e("httprequest", url + "start = " + start);
        String requestUrl = "https://api.service.example/";

        String apiPath = MyApplication.apiPath;
        // The url key is removed from the caller's map in place so it is not sent again as a query
        // parameter.
        elem.remove("url");
        try {
            requestUrl += url + "?" + Util.urlEncodeUTF8(elem);

            Request request = new Request.Builder()
                    .url(requestUrl).build();
            Response response = MyApplication.httpClient.newCall(request).execute();
            dt = new Date();
            long end = dt.getTime();
            long tc = end - start;
            Log.e("httprequest", url + "end = " + tc);
            if (response != null) {
                if (!response.isSuccessful()) {
                    response.close();
                } else {
                    json = new JSONObject(response.body().string());
                    int code = json.getInt("Code");
                    if (code == 200) {
                        return json;
                    } else {
                        String message = json.getString("Message");
                        Log.e("Error", message);
                    }
                }
            }
        }catch (IOException e)
        {
            e.printStackTrace();
        }catch (Exception ex)
        {
            Log.e("Error", ex.getMessage());
            ex.printStackTrace();
        }
        return json;
    }

    protected void deliverResult(JSONObject json)
    {
        listener.onResult(json);
    }

    @Override
    protected JSONObject doInBackground(HashMap... params) {
        return fetchJson(params);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        deliverResult(jsonObject);
    }


}
