/*
 * Lazily creates one PrefsStore for the "jdy_common" file and shares it; the first call needs
 * SdkConfig's context.
 */
package com.dornemex.jdy.sdk.printer.utils;

public final class SharedPrefsProvider {

    private static volatile PrefsStore instance;

    public static PrefsStore getCommonPrefs() {
        if (null == instance) {
            instance = new PrefsStore("jdy_common");
        }
        return instance;
    }
}
