package com.dornemex.jdy.sdk.printer.utils;

import java.lang.reflect.Field;

public final class ReflectionUtils {

    /**
     * Opens a private field for reading and writing.
     */
    public static void makeAccessible(Field field) {
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
    }
}
