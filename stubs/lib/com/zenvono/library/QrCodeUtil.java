// Stand-in for the Zenvono QR library (vendor gate protocol, not available): keeps the ride QR string; no gate protocol or crypto.
package com.zenvono.library;

import com.zenvono.library.bean.QrInfo;
import com.zenvono.library.exception.QrException;

import java.nio.charset.StandardCharsets;

public class QrCodeUtil {

    public static byte[] qrBytes;
    public static int refreshInterval;
    private static String cardType = "";

    /** Takes the fields of new QR data; null re-checks the QR already held. */
    public static void parseQr(QrInfo info) throws QrException {
        if (info != null) {
            cardType = info.getCardType();
            restoreQr(info.getMobile() + info.getAccountToken() + info.getAccountCertCode() + info.getChannelMac()
                    + info.getReserved() + info.getCardType() + info.getDataMac() + info.getFactor(),
                    info.getProcessKey(), info.getRefreshInterval());
        }
    }

    public static void restoreQr(String qr, String processKey, int interval) throws QrException {
        qrBytes = qr.getBytes(StandardCharsets.UTF_8);
        refreshInterval = interval;
    }

    public static String getQrString() {
        return qrBytes == null ? null : new String(qrBytes, StandardCharsets.UTF_8);
    }

    public static String getCardType() {
        return cardType;
    }

    public static void clearSession() {
    }

    public static String getDeviceName() {
        return "";
    }

    public static byte[] getManufacturerData() {
        return new byte[0];
    }

    public static byte[] buildAuthCode(boolean dualAuth, byte[] value) {
        return value;
    }

    public static byte[] decryptPacket(byte[] packet) {
        return packet;
    }

    public static boolean isMaglevPacket(byte[] packet) {
        return false;
    }

    public static boolean isMaglevEntry(byte[] packet) {
        return false;
    }

    public static boolean isMetroEntry(byte[] packet) {
        return false;
    }

    public static void writeBack(byte[] packet) {
    }
}
