/*
 * Fetches one address record by ID from the remote service and passes it to a listener as a flat
 * map. doInBackground either sends an HTTPS GET through Utils.getSSL or, with no network, builds a
 * local reply with Code 500 and the network-check message. Both paths give onPostExecute the same
 * Code/Message layout to parse. onPostExecute stores Code under "code" and branches on it: a 200
 * copies the address fields, and the other codes toast or keep Message. setListener has to be
 * called before the task finishes, because the listener is used without a null check.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class GetAddrTask extends BaseTask {

    /**
     * Receives the result map. It is dereferenced without a null check, so a missing listener
     * fails when the result arrives.
     */
    private OnGetAddr listener;
    /**
     * The path ends in '?' so query parameters can be appended directly after it is joined to the
     * base URL.
     */
    private String name="/ESS/SAM/GetAddr?";
    private Context mContext;

    public GetAddrTask(Context context){
        super(context);
        mContext = context;
    }

    public void setListener(OnGetAddr listener){
        this.listener = listener;
    }

    /**
     * params[0] must be a String address ID, or the cast throws ClassCastException. It is appended
     * unencoded, so ID 42 gives .../ESS/SAM/GetAddr?ID=42.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result = null;
        if(MyApplication.isNetworkAvailable(mContext)){
            String id=(String)params[0];
            String uri = "https://api.service.example" + name;
            uri = uri+"ID="+id;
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

    /**
     * Unlike the other tasks in this package, onGetAddr is called inside the try. A JSONException,
     * such as an unparsable reply or a non-200 reply without Message, means the listener is never
     * called.
     */
    @Override
    protected void onPostExecute(String result) {
        HashMap<String,Object> map = new HashMap<>();

        try {
            JSONObject resultJson = new JSONObject(result);
            int Code = resultJson.optInt("Code");
            map.put("code",Code);
            // On 200, each Data field goes into the map under a lower-camel-case key. IsDefault is
            // kept as a Boolean and all the others as strings.
            if (Code == 200){
                JSONObject Data = resultJson.optJSONObject("Data");
                String Province = Data.optString("Province");
                String ProvinceID = Data.optString("ProvinceID");
                String City = Data.optString("City");
                String CityID = Data.optString("CityID");
                String Area = Data.optString("Area");
                String AreaID = Data.optString("AreaID");
                String Street = Data.optString("Street");
                String Postcode = Data.optString("Postcode");
                String DetailAddress = Data.optString("DetailAddress");
                String RevName = Data.optString("RevName");
                String Mobile = Data.optString("Mobile");
                String Telephone = Data.optString("Telephone");
                Boolean IsDefault = Data.optBoolean("IsDefault");
                String UserId = Data.optString("UserId");

                map.put("province",Province);
                map.put("provinceID",ProvinceID);
                map.put("city",City);
                map.put("cityID",CityID);
                map.put("area",Area);
                map.put("areaID",AreaID);
                map.put("street",Street);
                map.put("postcode",Postcode);
                map.put("detailAddress",DetailAddress);
                map.put("revName",RevName);
                map.put("mobile",Mobile);
                map.put("telephone",Telephone);
                map.put("isDefault",IsDefault);
                map.put("userId",UserId);
            }else if (Code == 500){
                String Message = resultJson.getString("Message");
                // The offline reply lands here. Its message is only toasted and not stored, so the
                // listener sees code 500 with no "message" key.
                if(Message.equals("请检查网络")){
                    ToastUtils.showToast(mContext,"请检查网络");
                }else{
                    map.put("message",Message);
                }
            }else if(Code == 101){
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,"账号登录过期，请重新登录");
                map.put("message",Message);
                MyApplication.jumpLogin(mContext);
            }else{
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,Message);
                map.put("message",Message);
            }

            listener.onGetAddr(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface OnGetAddr{
        void onGetAddr(HashMap<String,Object> map);
    }

}
