// Stand-in for the JAnalytics SDK (analytics service): a login event, sent nowhere.
package cn.jiguang.analytics.android.api;

public class LoginEvent extends Event {

    public LoginEvent(String method, boolean success) {
    }
}
