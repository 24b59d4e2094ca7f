/*
 * Reads saved printer records from the common preferences: each is JSON under "SP_PRINTER_" plus
 * its device id, and a comma-separated id list under "SP_PRINTER_ALL_DEVICE" names which records
 * exist, as written by PrinterUtils.savePrinter.
 */
package com.dornemex.jdy.sdk.printer.utils;

import android.text.TextUtils;

import com.dornemex.jdy.sdk.printer.model.JPrinter;

import java.util.ArrayList;
import java.util.List;

public final class PrinterStorage {
    public static JPrinter loadPrinter(String printDeviceId) {
        if (TextUtils.isEmpty(printDeviceId)) {
            return null;
        }
        return SharedPrefsProvider.getCommonPrefs().getObject("SP_PRINTER_" + printDeviceId, JPrinter.class);
    }


    public static List<JPrinter> loadAllPrinters() {
        List<JPrinter> list = new ArrayList<>();

        String sid = SharedPrefsProvider.getCommonPrefs().getString("SP_PRINTER_ALL_DEVICE", "");
        // An empty list string splits into one empty id, which is skipped; ids whose record is
        // missing or fails to decode are left out, so the result can be shorter than the id list.
        String[] ids = sid.split(",");
        if (ids != null) {
            for (String id : ids) {
                if (!TextUtils.isEmpty(id)) {
                    JPrinter printerEntity = loadPrinter(id);
                    if (printerEntity != null) {
                        list.add(printerEntity);
                    }
                }
            }
        }
        return list;
    }


}
