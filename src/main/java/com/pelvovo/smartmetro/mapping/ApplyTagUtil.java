package com.pelvovo.smartmetro.mapping;

/**
 * Label of an appeal's tag; the tag texts come from the appeal web page, so the code is shown.
 */
public class ApplyTagUtil {

    public static String getTagName(String flag) {
        return flag;
    }
}
