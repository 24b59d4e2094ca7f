/*
 * The print framework calls onLayout and then onWrite. The document is described once, named after
 * the file, and then streamed from the path to the descriptor the framework supplies. Cancellation
 * is checked before each chunk, and any error is reported through the write callback instead of
 * being thrown.
 */
package com.dornemex.jdy.sdk.printer.kingdeeprint1;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a saved PDF file to the system print service: the layout is the document itself, and
 * writing copies the file to the destination the service gives. The context is not needed for that.
 */
public class PdfPrintAdapter extends PrintDocumentAdapter {
    /**
     * This is the PDF's path on disk. It is opened afresh on every onWrite, so the file must still
     * exist when the framework asks for a write.
     */
    private final String filePath;

    public PdfPrintAdapter(Context context, String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(new File(filePath).getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // Passing true reports that the layout changed. No page count is set on the info.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        // Both streams are closed when the copy ends, whether it finishes, is cancelled or fails.
        try (InputStream in = new FileInputStream(filePath);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the file, which ends the loop. Each pass moves at most
            // 8192 bytes.
            while ((read = in.read(buffer)) > 0) {
                // Cancellation is checked once per chunk. Part of the file may already be in the
                // destination when a cancel is reported.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                out.write(buffer, 0, read);
            }
            // The whole file is copied whatever pages were requested, so all pages are reported as
            // written.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            // A missing file and a write error both land here, and the exception's text becomes
            // the failure message.
            callback.onWriteFailed(e.toString());
        }
    }
}
