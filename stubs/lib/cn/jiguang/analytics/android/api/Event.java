// Stand-in for the JAnalytics SDK (analytics service): the common type of the events passed to onEvent.
package cn.jiguang.analytics.android.api;

public class Event {
}
