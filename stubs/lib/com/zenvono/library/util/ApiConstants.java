// Stand-in for the Zenvono QR library (vendor, not available): server paths.
package com.zenvono.library.util;

public class ApiConstants {

    public static final String QR_PATH = "/qr/info";
}
