// Stand-in for the JAnalytics SDK (analytics service): a browse event, sent nowhere.
package cn.jiguang.analytics.android.api;

public class BrowseEvent extends Event {

    public BrowseEvent(String browseId, String browseName, String browseType, float browseDuration) {
    }
}
