// Stand-in for the Umeng Social SDK 4.x (sign-in service): hands out the inert service.
package com.umeng.socialize.controller;

public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
