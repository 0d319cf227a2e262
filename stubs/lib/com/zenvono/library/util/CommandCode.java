// Stand-in for the Zenvono QR library (vendor gate protocol, not available): the command code of an error reply.
package com.zenvono.library.util;

public class CommandCode {

    public static final byte ERROR_RESPONSE = (byte) 0xFF;
}
