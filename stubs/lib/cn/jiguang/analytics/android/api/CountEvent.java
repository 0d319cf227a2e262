// Stand-in for the JAnalytics SDK (analytics service): a count event, sent nowhere.
package cn.jiguang.analytics.android.api;

public class CountEvent extends Event {

    public CountEvent(String eventId) {
    }

    public CountEvent addKeyValue(String key, String value) {
        return this;
    }
}
