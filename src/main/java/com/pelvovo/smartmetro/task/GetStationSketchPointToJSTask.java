/*
 * Requests the sketch points of all stations and hands the raw response text to a listener.
 * doInBackground uses a fixed query and no call arguments. It either posts through
 * Utils.getSSLPost or returns a local Code 500 reply when offline. onPostExecute forwards the
 * entire JSON string only when Code is 200, and null otherwise.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.Utils;

import java.util.List;

import org.apache.http.NameValuePair;

public class GetStationSketchPointToJSTask extends BaseTask {

    private OnStationsSketchPointListener listener;
    /**
     * The query index=2 is fixed in the path, so every run sends the same request.
     */
    private String name = "/SWMS/SSIM/GetStationsSketchPoint?index=2";


    private Context mContext;

    public GetStationSketchPointToJSTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnStationsSketchPointListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... args) {
        String jsonStr = null;
        if (MyApplication.isNetworkAvailable(mContext)) {

            String uri = "https://api.transit-service.example" + name;


            // parameter
            String urlStr = uri;
            // CreateParams is called with no pairs, so the request carries no form parameters of
            // its own.
            List<NameValuePair> params = CreateParams();

            //得到JSON数据
            jsonStr = Utils.getSSLPost(urlStr, params);

        } else {
            JSONObject jsonNetError = new JSONObject();
            try {
                jsonNetError.put("Code", 500);
                jsonNetError.put("Message", "请检查网络");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // This reply never reaches a toast here; onPostExecute simply turns it into null.
            return jsonNetError.toString();
        }
        return jsonStr;
    }

    @Override
    protected void onPostExecute(String result) {

        // Stays null unless the response reports success
        String stations = null;
        JSONObject rootObj = null;
        try {
            rootObj = new JSONObject(result);
            int code = rootObj.optInt("Code");
            if (code == 200){
                // The whole response is forwarded, not just its Data, so the receiver parses it
                // again.
                stations = result;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener must handle null, which arrives on any non-200 code or on a parse failure.
        listener.onStationsSketchPointToJS(stations);

    }

    public interface OnStationsSketchPointListener {
        void onStationsSketchPointToJS(String result);
    }
}
