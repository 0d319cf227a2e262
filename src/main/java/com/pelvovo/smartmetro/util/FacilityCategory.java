/*
 * Maps a facility sub-category number to its Chinese display title.
 */
package com.pelvovo.smartmetro.util;

/**
 * Title of a station facility's sub category.
 */
public class FacilityCategory {
    public static String getTitle(int subCategory) {
        switch (subCategory) {
            case 1:
                return "卫生间";
            case 2:
                return "无障碍电梯";
            case 3:
                return "自动售票机";
            // Any number other than 1 to 3 gets the generic other-facilities title.
            default:
                return "其他设施";
        }
    }
}
