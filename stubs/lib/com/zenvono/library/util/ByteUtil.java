// Stand-in for the Zenvono QR library (vendor, not available): byte helpers.
package com.zenvono.library.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String toUtf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
