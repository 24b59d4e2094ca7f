/*
 * Copies a zip bundled in the app's assets onto disk one entry at a time, reusing one 8 KB buffer
 * for every file. The asset stream is closed when extraction ends or fails. An IOException on any
 * entry stops the whole run and leaves the entries written before it in place.
 */
package com.dornemex.jdy.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UnzipAssetsUtil {

    /**
     * Extracts the zip asset into outputDirectory, creating folders as needed. With isReWrite false
     * files that already exist are kept.
     */
    public static void unZip(Context context, String assetName, String outputDirectory, boolean isReWrite) throws IOException {
        File root = new File(outputDirectory);
        root.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A skipped file is left untouched even if its content differs from the entry.
                // With isReWrite true, the file is truncated and written again.
                if (file.exists() && !isReWrite) {
                    continue;
                }
                // A file entry can arrive before any entry for its folder, so the parent folders
                // are created for each file.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int count;
                    while ((count = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
    }
}
