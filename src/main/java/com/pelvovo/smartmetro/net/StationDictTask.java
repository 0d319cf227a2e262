/*
 * Fetches the station dictionary from a fixed API address on the AsyncTask worker thread and
 * passes the Data field, as a raw string, to a DictCallback on the main thread.
 */
package com.pelvovo.smartmetro.net;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvovo.smartmetro.application.MyApplication;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class StationDictTask extends AsyncTask<Void, Void, String> {
    public DictCallback callback = null;

    public StationDictTask(DictCallback dictCallback)
    {
        callback = dictCallback;
    }
    public interface DictCallback
    {
        public void GetDataFinish(String data);
    }

    /**
     * Returns null for an HTTP failure, a Code other than 200, an I/O error or any parsing
     * problem, so GetDataFinish must handle null.
     */
    protected String fetchStationDict(Void... param)
    {
        try {
            Request request = new Request.Builder()
                    .url("https://api.service.example//Api/Stations/Dict").build();
            Response response = MyApplication.httpClient.newCall(request).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());
                    int code = json.getInt("Code");
                    if (code == 200) {
                        String data = json.getString("Data");
                        // Data is returned in its string form, so a JSON object or array arrives
                        // as text for the callback to parse.
                        return data;
                    } else {
                        String message = json.getString("Message");
                        Log.e("StationDictTask", message);
                    }
                } else {
                    // Only unsuccessful responses are closed here; a successful body is consumed
                    // by string().
                    response.close();
                }
            }
        }catch (IOException e)
        {
            e.printStackTrace();
        }catch (Exception ex)
        {
            Log.d("StationDictTask", ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    protected void deliverDict(String data)
    {
        callback.GetDataFinish(data);
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchStationDict(params);
    }

    @Override
    protected void onPostExecute(String data) {
        deliverDict(data);
    }


}
