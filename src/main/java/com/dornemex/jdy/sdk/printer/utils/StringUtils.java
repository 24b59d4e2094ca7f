package com.dornemex.jdy.sdk.printer.utils;

import android.text.TextUtils;

public final class StringUtils {

    /**
     * A null or empty argument equals another null or empty one; otherwise it sorts first.
     */
    public static int compareNullable(final String str1, final String str2) {
        if (TextUtils.isEmpty(str1)) {
            return TextUtils.isEmpty(str2) ? 0 : -1;
        }
        if (TextUtils.isEmpty(str2)) {
            return 1;
        }
        return str1.compareTo(str2);
    }

    /**
     * Gives printable text, with null shown as the four letters "null".
     */
    public static String nullToText(String str) {
        return str == null ? "null" : str;
    }
}
