// Stand-in for the UCity IAFC interconnection SDK (vendor server): the user's ride records in a city, from the back end.
package com.ucitychina.iafc.intercon;

import android.content.Context;

import com.ucitychina.iafc.intercon.Model.RequestResultModel;

public class AcrossOrder {

    public static RequestResultModel getAcrossOrderList(Context context, String orgId, String userId, int pageSize, int page) {
        return Comm.request("getAcrossOrderList", "orgId", orgId, "userId", userId, "pageSize", pageSize, "page", page);
    }
}
