// Stand-in for the UCity IAFC interconnection SDK (vendor server): cities (orgs) and the user's registration there, from the back end.
package com.ucitychina.iafc.intercon;

import android.content.Context;

import com.ucitychina.iafc.intercon.Model.RequestResultModel;

public class User {

    public static RequestResultModel getOrgList(Context context) {
        return Comm.request("getOrgList");
    }

    public static RequestResultModel getOrgAnnouncement(Context context, String orgId) {
        return Comm.request("getOrgAnnouncement", "orgId", orgId);
    }

    public static RequestResultModel getRegInfo(Context context, String orgId) {
        return Comm.request("getRegInfo", "orgId", orgId);
    }

    public static RequestResultModel startUserReg(Context context, String orgId) {
        return Comm.request("startUserReg", "orgId", orgId);
    }

    public static RequestResultModel queryRegInfo(Context context, String txHash, String orgId) {
        return Comm.request("queryRegInfo", "txHash", txHash, "orgId", orgId);
    }
}
