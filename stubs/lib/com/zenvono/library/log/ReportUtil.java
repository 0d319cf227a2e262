// Stand-in for the Zenvono QR library (vendor reporting service, not available): inert, nothing is reported.
package com.zenvono.library.log;

public class ReportUtil {

    public enum ErrorCode {
        Error20003(20003), Error20004(20004), Error20005(20005), Error20006(20006), Error20007(20007),
        Error21001(21001), Error21002(21002);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    public static void reportError(int code) {
    }

    public static void reportAuthSent(String hex) {
    }

    public static void reportCorrectResponse(String hex) {
    }

    public static void reportErrorResponse(String hex) {
    }

    public static void reportQrData(String hex) {
    }

    public static void reportReceived(String hex) {
    }

    public static void reportIn(boolean isBom, String stationGate, String stationName, String diff, String qr) {
    }

    public static void reportOut(boolean isBom, String stationGate, String stationName, String diff, String qr) {
    }

    public static void reportQrResult(String result, String message, String qr) {
    }

    public static void reportResult(String result, String diff) {
    }

    public static void reset() {
    }
}
