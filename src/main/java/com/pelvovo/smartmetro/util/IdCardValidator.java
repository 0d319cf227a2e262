/*
 * Checks whether a string has the shape of a Chinese resident ID number in its 15- or 18-character
 * form. Only digits are accepted, with an X allowed in the last place. The first two digits must
 * be a known province code, and the birth date must be a real calendar date from 1900 up to the
 * current year. An 18-character id must also end in the check character derived from a weighted
 * sum of its first 17 digits. The static tables hold the province codes, weights and check
 * characters, and isValidDate does the calendar test.
 */
package com.pelvovo.smartmetro.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class IdCardValidator {

    /**
     * Each element maps province code to name.
     */
    static final Map<Integer, String> provinceNames;
    static {
        Map<Integer, String> m = new HashMap<>();
        m.put(11, "北京");
        m.put(12, "天津");
        m.put(13, "河北");
        m.put(14, "山西");
        m.put(15, "内蒙古");
        m.put(21, "辽宁");
        m.put(22, "吉林");
        m.put(23, "黑龙江");
        m.put(31, "上海");
        m.put(32, "江苏");
        m.put(33, "浙江");
        m.put(34, "安徽");
        m.put(35, "福建");
        m.put(36, "江西");
        m.put(37, "山东");
        m.put(41, "河南");
        m.put(42, "湖北");
        m.put(43, "湖南");
        m.put(44, "广东");
        m.put(45, "广西");
        m.put(46, "海南");
        m.put(50, "重庆");
        m.put(51, "四川");
        m.put(52, "贵州");
        m.put(53, "云南");
        m.put(54, "西藏");
        m.put(61, "陕西");
        m.put(62, "甘肃");
        m.put(63, "青海");
        m.put(64, "宁夏");
        m.put(65, "新疆");
        m.put(71, "台湾");
        m.put(81, "香港");
        m.put(82, "澳门");
        m.put(91, "国外");

        provinceNames = m;
    }

    // Check characters, indexed by the weighted sum modulo 11.
    static final int[] checkCodes = new int[]{
            '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'
    };

    // Weighting values to calculate checksum.  The 'X' in checkCodes means
    // 10, so we don't need to worry about two-digit numbers.
    static final int[] checkWeights = new int[]{
            7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2
    };

    public static boolean isValidIdCard(String s) {
        if (s == null ||
                (s.length() != 15 && s.length() != 18)) {
            return false;
        }

        final char[] cs = s.toUpperCase().toCharArray();

        // Check checksum. (Only for 18-character ids.)
        int sum = 0;
        // A single pass both rejects non-digits and builds the weighted sum. A lowercase x was
        // upper-cased above, and an X in the last place stops the loop before the digit test.
        for (int i = 0; i < cs.length; ++i) {
            if (i == cs.length - 1 && cs[i] == 'X') {
                break;
            }
            if (cs[i] < '0' || cs[i] > '9') {
                return false;
            }
            // Only the first 17 digits of an 18-character id are weighted. For 15-character ids
            // sum stays 0 and is never used.
            if (cs.length == 18 && i < cs.length - 1) {
                sum += (cs[i] - '0') * checkWeights[i];
            }
        }

        final String province = s.substring(0, 2);
        // Parsing cannot fail here, because the loop has already proved both characters are
        // digits.
        if (!provinceNames.containsKey(Integer.valueOf(province))) {
            return false;
        }

        // A 15-character id stores a two-digit year that is read as 19xx, so "85" becomes 1985; an
        // 18-character id stores all four digits.
        final int year = Integer.parseInt(
                s.length() == 15 ? "19" + s.substring(6, 8) : s.substring(6, 10));
        final Calendar now = Calendar.getInstance();
        if (year < 1900 || year > now.get(Calendar.YEAR)) {
            return false;
        }

        final int month = Integer.parseInt(
                s.length() == 15 ? s.substring(8, 10) : s.substring(10, 12));
        if (month < 1 || month > 12) {
            return false;
        }

        final int day = Integer.parseInt(
                s.length() == 15 ? s.substring(10, 12) : s.substring(12, 14));
        // This range test is coarse; isValidDate below rejects days past the end of the month,
        // such as 30 February or 31 April.
        if (day < 1 || day > 31) {
            return false;
        }

        // Check if day is valid.
        if (!isValidDate(year, month, day)) {
            return false;
        }

        if (s.length() == 18) {
            final char verifyChar = cs[cs.length - 1];
            // The expected check character is checkCodes at sum mod 11: a remainder of 2 requires
            // X, and a remainder of 0 requires 1. The char is compared with the int table entry by
            // its code value.
            return verifyChar == checkCodes[sum % 11];
        }

        return true;
    }

    /**
     * A non-lenient Calendar refuses out-of-range fields when getTime() computes the date. It
     * throws IllegalArgumentException instead of rolling 29 February 2023 over to 1 March.
     * Calendar months are 0-based, hence month - 1.
     */
    static boolean isValidDate(final int year, final int month, final int day) {
        final Calendar date = Calendar.getInstance();
        date.setLenient(false);
        date.clear();
        date.set(year, month - 1, day);
        try {
            date.getTime();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
