/*
 * Maps a card type number to its label; the three public methods give the same result, and any
 * number other than 1 or 2 gives an empty string.
 */
package com.pelvovo.smartmetro.common;

/**
 * Name of a bank card type (1 debit, 2 credit).
 */
public class CardTypeHelper {
    public static String getName(int cardType) {
        switch (cardType) {
            case 1:
                return "借记卡";
            case 2:
                return "信用卡";
            default:
                return "";
        }
    }

    public static String getTypeName(int cardType) {
        return getName(cardType);
    }

    public static String typeName(int cardType) {
        return getName(cardType);
    }
}
