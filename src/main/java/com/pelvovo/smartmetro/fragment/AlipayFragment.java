/*
 * Asks the server whether the signed-in user has opened the Alipay ride code and shows the answer
 * in one status line. onCreateView finds the text view and runs the query once. A host can call
 * onPageVisible again to repeat the query. The reply callback posts the resulting text to the UI
 * thread.
 */
package com.pelvovo.smartmetro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.android.phone.inside.api.model.buscode.BusUnauthModel;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Hangzhou ride-code page, served by Alipay: it shows whether the server holds an Alipay
 * binding for the user (the same query and the same "shorter than 5 means unbound" rule as
 * SettingAccountActivity, which unbinds it).
 */
public class AlipayFragment extends Fragment {
    private TextView statusText;

    /**
     * Copies the Alipay user id and auth token onto a bus-code unauth model; it reads no fragment
     * state, so it is static.
     */
    public static void fillOpenAuthModel(BusUnauthModel model, String aliUserId, String authToken) {
        model.setAliUserId(aliUserId);
        model.setAuthToken(authToken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alipay, container, false);
        statusText = (TextView) view.findViewById(R.id.tv_alipay_status);
        onPageVisible();
        return view;
    }

    public void onPageVisible() {
        // A detached fragment has no activity to build the request with, so the query is skipped.
        if (getActivity() == null) {
            return;
        }
        new HttpRequest(getActivity()).url("https://pay-api.transit.example/itps/tp/user/alipay/open/").post()
                .addParam("AppCode", "YOUR_ALIPAY_APP_ID")
                .addParam("OpenCode", "")
                .enqueue(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) throws JSONException {
                        JSONObject result = (JSONObject) data;
                        // Both ids must be at least 5 characters long. For example, a
                        // TemporaryGuidUser of 8 characters with a RelationId of 2 characters
                        // counts as unbound.
                        final boolean bound = result.getString("TemporaryGuidUser").length() >= 5
                                && result.getString("RelationId").length() >= 5;
                        // The fragment can be detached while the request runs, so the activity is
                        // checked again before posting the text.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText(bound ? "已开通支付宝乘车码，请在支付宝中出示" : "未开通支付宝乘车码");
                                }
                            });
                        }
                    }
                });
    }
}
