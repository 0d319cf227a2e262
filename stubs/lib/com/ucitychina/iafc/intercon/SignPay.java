// Stand-in for the UCity IAFC interconnection SDK (vendor server): pay methods from the back end; the pay contract (billing) always answers unsigned.
package com.ucitychina.iafc.intercon;

import android.content.Context;

import com.ucitychina.iafc.intercon.Model.RequestResultModel;
import com.ucitychina.iafc.intercon.Model.ResultInterconModel;

public class SignPay {

    public static RequestResultModel getPayList(Context context, String orgId, String userId) {
        return Comm.request("getPayList", "orgId", orgId, "userId", userId);
    }

    public static ResultInterconModel setPayContact(Context context, String orgId, String userId, String payInfoId,
                                                    String reserve, String payChannel, String callBackUrl, String cardType) {
        return new ResultInterconModel("1001", "签约服务不可用");
    }

    public static RequestResultModel queryPayContactSuccess(Context context, String payChannel, String payType, String reserve,
                                                            String orgId, String userId, String extend) {
        return new RequestResultModel(200, 1001, "未签约", null);
    }
}
