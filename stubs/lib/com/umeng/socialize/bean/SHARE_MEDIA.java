// Stand-in for the Umeng Social SDK 4.x (sign-in service): the platforms the code names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN
}
