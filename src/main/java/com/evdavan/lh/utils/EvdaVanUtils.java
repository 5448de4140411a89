package com.evdavan.lh.utils;

/**
 * Phone number rules.
 */
public class EvdaVanUtils {

    /**
     * True for 11 digits.
     */
    public static boolean isCheckPhone(String phone) {
        return phone != null && phone.matches("\\d{11}");
    }

    /**
     * True for a mainland mobile number: 1, then 3 to 9, then nine digits.
     */
    public static boolean matchTelephone(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
