// Stand-in for the mPaaS logging API (analytics service): inert, nothing is logged or sent.
package com.alipay.mobile.common.logging.api;

public class LoggerFactory {

    private static final LogContext LOG_CONTEXT = new LogContext();

    public static LogContext getLogContext() {
        return LOG_CONTEXT;
    }

    public static class LogContext {

        public void notifyClientEvent(String event, Object value) {
        }

        public void setUserId(String userId) {
        }
    }
}
