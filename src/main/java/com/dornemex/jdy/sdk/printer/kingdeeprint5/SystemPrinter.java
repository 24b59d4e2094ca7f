/*
 * Hands a print job to Android's own print framework. Each PDF detail is written to a temporary
 * file in the print cache directory and printed through PrintManager with a PdfPrintAdapter, and
 * each image detail is decoded to a Bitmap and printed through androidx PrintHelper. Every detail
 * is queued once per requested copy, and details of other types are skipped. The shared
 * PrintHelper and cache directory are set up on the first connectAndPrint call, so SdkConfig's
 * context must be set before it.
 */
package com.dornemex.jdy.sdk.printer.kingdeeprint5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.print.PrintHelper;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.kingdeeprint1.PdfPrintAdapter;
import com.dornemex.jdy.sdk.printer.model.JPrintData;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;
import com.dornemex.jdy.sdk.printer.utils.StorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class SystemPrinter extends JBasePrinter {
    private static volatile SystemPrinter instance;
    private static final String TAG = "a";
    /**
     * Created on the first print and reused by the shared instance for every later image job.
     */
    private static PrintHelper printHelper;

    public static synchronized SystemPrinter getInstance() {
        if (instance == null) {
            instance = new SystemPrinter();
        }
        return instance;
    }


    @Override
    public void connectAndPrint() {
        // The cache directory is ensured here only on first use; saveBytesToFile ensures it again
        // for each file, so it is recreated if removed later.
        if (null == printHelper) {
            printHelper = new PrintHelper(SdkConfig.getContext());

            //创建缓存路径
            String fullFilePath = SdkConfig.getPrintCacheDir();
            StorageUtils.ensureDirectory(fullFilePath);
        }

        JPrintData data = getPrintData();
        LogUtils.getInstance().log(Log.DEBUG, TAG, "安卓系统打印服务");
        for (JPrintInfo info : data.getDatas()) {
            // 打印张数
            int count = info.getTimes();

            for (int c = 0; c < count; c++) {
                for (JPrintDetail detail : info.getDetails()) {
                    // A null data type throws here; nothing in this method catches it, so
                    // onSuccess is then never called.
                    if (detail.getDataType().equals("pdf")) {
                        // The path is empty when the cache dir is unset or writing failed; it is
                        // still passed to the adapter.
                        final String filePath = saveBytesToFile(decodeData(detail));
                        ((PrintManager) SdkConfig.getContext().getSystemService(Context.PRINT_SERVICE))
                                .print("pdf_job" + System.currentTimeMillis(),
                                        new PdfPrintAdapter(SdkConfig.getContext(), filePath), null);
                    } else if (detail.getDataType().equals("image")) {
                        byte[] uint8Array = decodeData(detail);
                        // BitmapFactory returns null for bytes that are not a decodable image.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(uint8Array, 0, uint8Array.length);
                        printHelper.printBitmap("bmp_job" + System.currentTimeMillis(), bitmap);
                    }
                }
            }
        }
        // Fires once per job, after every copy is queued, not when printing ends.
        onSuccess();
    }

    /**
     * Writes the bytes to a new file of their own in the cache dir (<millis><random>.pdf) and returns
     * its absolute path, or "" when the cache dir is unset or the bytes could not be written.
     */
    private static String saveBytesToFile(byte[] pdfByte) {
        String filePath = "";
        String fullFilePath = SdkConfig.getPrintCacheDir();

        if (TextUtils.isEmpty(fullFilePath)) {
            return filePath;
        }
        StorageUtils.ensureDirectory(fullFilePath);
        File fileDir = new File(fullFilePath);
        File pdfFile = null;
        FileOutputStream outputStream = null;
        BufferedOutputStream bufStream = null;
        try {
            // createTempFile adds random characters after the millis prefix, so files made in the
            // same millisecond still get unique names.
            pdfFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".pdf", fileDir);
            outputStream = new FileOutputStream(pdfFile);
            bufStream = new BufferedOutputStream(outputStream);
            bufStream.write(pdfByte);
            bufStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is removed, so "" is returned instead of its path.
            if (pdfFile != null) pdfFile.delete();
        } finally {
            if (bufStream != null) {
                try {
                    bufStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closing bufStream already closes the stream beneath it; this close covers the case
            // where the buffered stream was never created.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // After a failure the file was deleted or never created, so this check leaves the path
        // empty.
        if (pdfFile != null && pdfFile.exists()) {
            filePath = pdfFile.getAbsolutePath();
        }
        return filePath;
    }

}
