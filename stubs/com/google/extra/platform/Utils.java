/*
 * Stand-in for the platform's Utils, which can't be had here: on a device these read the
 * advertising id service and the phone's identity. This stand-in has neither, so both are empty.
 */
package com.google.extra.platform;

public class Utils {
    public static String getAdvertisingId() {
        return "";
    }

    public static String get_imei() {
        return "";
    }
}
