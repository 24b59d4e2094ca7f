/*
 * Prints a job on the built-in printer by turning each detail into raw command bytes written
 * through norlavio's Printer. connectAndPrint repeats each data entry's details getTimes() times.
 * Text is sent in GB2312 between chineseModeOn and chineseModeOff. Images become a 384-dot
 * monochrome raster that PrintWholeBmp splits into strips. Barcodes and QR codes are assembled
 * with length bytes computed from their data, and cashbox details go to openCashBox. After each
 * copy, cutCommand is written unless that copy's only detail is a cashbox.
 */
package com.dornemex.jdy.sdk.printer.kingdeeprint3.kingdeeprint1;

import norlavio.Drawer;
import norlavio.Printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Prints on the built-in printer and opens the drawer through norlavio. Every printer write is
 * skipped unless the public fields printer and connected are set; the drawer opens regardless.
 */
public class AclasPrinter extends JBasePrinter {

    public static final String TAG = "a";

    /**
     * Created lazily by getInstance with double-checked locking; volatile, so a thread that sees
     * it non-null sees a fully constructed object.
     */
    private static volatile AclasPrinter instance;
    /**
     * Not assigned anywhere in this class; it stays null unless set from outside.
     */
    public Printer printer = null;
    public String deviceName = "";
    public boolean connected = false;
    public static int portType = 0;
    /**
     * Static and created on the first openCashBox, so one drawer is shared by every instance and
     * reused across jobs.
     */
    private static Drawer drawer;
    private static final byte[] chineseModeOn = {0x1C, (byte) 0x26};
    private static final byte[] chineseModeOff = {0x1C, (byte) 0x2E};
    private static final byte[] initCommand = {0x1B, 0x40};
    private static final byte[] barcodeHeightCommand = {0x1D, 0x68, 0x41};
    private static final byte[] barcodeTextPositionCommand = {0x1D, 0x48, 0x00};
    private static final byte[] barcodeWidthCommand = {0x1D, 0x77, 0x02};
    private static final byte[] cutCommand = {0x1D, 0x56, 0x42, 0x00};
    /**
     * Rows per raster strip in PrintWholeBmp: 24 rows of 48 bytes make strips of 1152 bytes.
     */
    private byte stripHeight = 24;

    public static AclasPrinter getInstance() {
        if (instance == null) {
            synchronized (AclasPrinter.class) {
                if (instance == null) {
                    instance = new AclasPrinter();
                }
            }
        }

        return instance;
    }

    @Override
    public void connectAndPrint() {
        LogUtils.getInstance().log(Log.DEBUG, TAG, "顶尖一体机开始打印");
        List<JPrintInfo> datas = getPrintData().getDatas();
        Bitmap bits = null;

        // All copies of one entry are printed back to back before the next entry starts.
        for (JPrintInfo printInfo : datas) {
            for (int i = 0; i < printInfo.getTimes(); i++) {
                // An error in a copy ends the job and is reported as 1004.
                try {

                    for (JPrintDetail printDetail : printInfo.getDetails()) {
                        switch (printDetail.getDataType()) {
                            case "text":
                                String textData = printDetail.getData();
                                if (printer != null && connected) {
                                    printer.Write(chineseModeOn);
                                    try {
                                        // A failing getBytes("GB2312") is caught here, so the text
                                        // is dropped but chineseModeOff is still written.
                                        printer.Write(textData.getBytes("GB2312"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    printer.Write(chineseModeOff);
                                }
                                break;
                            case "image": {
                                // Runs before the printer check and outside the inner try, so an
                                // exception from it reaches the outer catch and ends the job.
                                byte[] bsData = decodeData(printDetail);
                                if (this.printer != null && this.connected) {
                                    // 单张图片出错只跳过该图片
                                    try {
                                        // If the bytes do not decode, bits is null, printdata
                                        // stays null and PrintWholeBmp throws on its length. The
                                        // inner catch absorbs that, so the image prints nothing.
                                        bits = BitmapFactory.decodeByteArray(bsData, 0, bsData.length);
                                        byte[] printdata = null;
                                        if (bits != null) {
                                            // Wider images are scaled to width 384 with the aspect
                                            // ratio kept, e.g. 768×200 becomes 384×100; narrower
                                            // ones keep their size.
                                            if (bits.getWidth() > 384) {
                                                int height = bits.getHeight() * 384 / bits.getWidth();
                                                bits = Bitmap.createScaledBitmap(bits, 384, height, true);
                                            }
                                            int width = bits.getWidth();
                                            int height = bits.getHeight();
                                            // 每行 384 点，即 48 字节
                                            printdata = new byte[height * 48];
                                            int[] pixels = new int[width * height];
                                            bits.getPixels(pixels, 0, width, 0, 0, width, height);
                                            LogUtils.getInstance().log(Log.DEBUG, TAG, "getBytesFromBitMapWithSize，height=" + height + ",width=" + width);
                                            for (int y = 0; y < height; y++) {
                                                for (int x = 0; x < width; x++) {
                                                    // Pixels are laid over white paper, so a fully
                                                    // transparent one stays white. For example, opaque
                                                    // pure red (255,0,0) gives gray 76 and prints black.
                                                    int color = pixels[width * y + x];
                                                    // 灰度低于 200 的点打印为黑点
                                                    int gray = (int) (((color & 0xff0000) >> 16) * 0.299 + ((color & 0xff00) >> 8) * 0.587
                                                            + (color & 0xff) * 0.114);
                                                    int alpha = color >>> 24;
                                                    // Half-transparent black (alpha 128, gray 0) becomes
                                                    // (0·128 + 255·127)/255 = 127, still below 200, so
                                                    // it prints black.
                                                    gray = (gray * alpha + 255 * (255 - alpha)) / 255;
                                                    int bit = gray < 200 ? 1 : 0;
                                                    int index = y * 384 + x;
                                                    // Bits fill each byte from the high end: x=10 in row
                                                    // 0 gives index 10, byte 1, shift 7 − 2 = 5, mask
                                                    // 0x20.
                                                    printdata[index / 8] = (byte) ((bit << (7 - index % 8)) | printdata[index / 8]);
                                                }
                                            }
                                            LogUtils.getInstance().log(Log.DEBUG, TAG, "getBytesFromBitMapWithSize done");
                                        }
                                        byte[] bsSubData = PrintWholeBmp(printdata);
                                        printer.Write(bsSubData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
                            case "barcode": {
                                String barcodeData = printDetail.getData();
                                if (this.printer != null && this.connected) {
                                    printer.Write(new byte[]{(byte) 10});
                                    printer.Write(initCommand);  //Initialize the printer
                                    printer.Write(barcodeHeightCommand);
                                    printer.Write(barcodeTextPositionCommand);
                                    printer.Write(barcodeWidthCommand);
                                    // The buffer is the 6-byte header, the data and two trailing
                                    // bytes: "12345" gives 13 bytes, with 0x0D at 11 and 0x0A at
                                    // 12. getBytes() uses the platform default charset.
                                    byte[] bytes = new byte[8 + barcodeData.getBytes().length];
                                    byte[] header = {0x1D, 0x6B, 0x49, 0x00, 0x7B, 0x42};  //固定的头
                                    int len = barcodeData.getBytes().length + 2;
                                    // The length byte counts the two header bytes after it plus
                                    // the data, not the trailing pair: "12345" gives 7. Only the
                                    // low 8 bits are kept.
                                    header[3] = (byte) len;
                                    System.arraycopy(header, 0, bytes, 0, header.length);
                                    System.arraycopy(barcodeData.getBytes(), 0, bytes, header.length, barcodeData.getBytes().length);
                                    int index = header.length + barcodeData.getBytes().length;
                                    bytes[index] = 0x0D;
                                    index++;
                                    bytes[index] = 0x0A;
                                    printer.Write(bytes);
                                }
                                break;
                            }
                            case "qrcode": {
                                String qrData = printDetail.getData();
                                if (this.printer != null && this.connected) {
                                    //选择二维码模型 model 1 or model 2
                                    byte[] qrSelectModel = new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00};//model2
                                    //设置二维码 宽度
                                    byte[] qrSize = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x05};//size =5
                                    //设置二维码纠错等级
                                    byte[] qrErrorLevel = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31};//M
                                    //设置二维码存储区
                                    byte[] qrStoreHeader = new byte[]{0x1D, 0x28, 0x6B, 0x50, 0x00, 0x31, 0x50, 0x30};  //header
                                    //打印二维码存储数据
                                    byte[] qrPrint = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30, 0x0C, 0x1B, 0x53};
                                    byte[] qrData_bytes = qrData.getBytes();
                                    byte[] qrCode = new byte[qrSelectModel.length + qrSize.length + qrErrorLevel.length + qrStoreHeader.length + qrData_bytes.length + qrPrint.length + 8];
                                    System.arraycopy(qrSelectModel, 0, qrCode, 0, qrSelectModel.length);
                                    System.arraycopy(qrSize, 0, qrCode, qrSelectModel.length, qrSize.length);
                                    System.arraycopy(qrErrorLevel, 0, qrCode, qrSelectModel.length + qrSize.length, qrErrorLevel.length);
                                    System.arraycopy(qrStoreHeader, 0, qrCode, qrSelectModel.length + qrSize.length + qrErrorLevel.length, qrStoreHeader.length);
                                    // 存储区头中的数据长度 pL / pH
                                    qrCode[qrSelectModel.length + qrSize.length + qrErrorLevel.length + 3] = (byte) (qrData_bytes.length + 3);
                                    qrCode[qrSelectModel.length + qrSize.length + qrErrorLevel.length + 4] = (byte) ((qrData_bytes.length + 3) >> 8);
                                    // The data follows the full store header, and qrPrint follows
                                    // the data.
                                    System.arraycopy(qrData_bytes, 0, qrCode, qrStoreHeader.length + qrSelectModel.length + qrSize.length + qrErrorLevel.length, qrData_bytes.length);
                                    System.arraycopy(qrPrint, 0, qrCode, qrStoreHeader.length + qrSelectModel.length + qrSize.length + qrErrorLevel.length + qrData_bytes.length, qrPrint.length);
                                    printer.Write(qrCode);
                                }
                                break;
                            }
                            case "cashbox":
                                openCashBox();
                                break;
                        }
                    }

                    // 如果打印内容只有钱箱不走切纸逻辑
                    if (printInfo.getDetails() != null && printInfo.getDetails().size() == 1
                            && "cashbox".equals(printInfo.getDetails().get(0).getDataType())) {
                        // continue moves to the next copy inside the same try; a cashbox among
                        // other details still gets a cut.
                        continue;
                    }
                    if (printer != null && connected) {
                        // Written once per copy, so getTimes() copies give that many cuts.
                        printer.Write(cutCommand);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.getInstance().log(Log.ERROR, TAG, "打印异常" + e.toString());
                    onFail(PrinterErrorMessages.PRINT_ERROR, e.toString());
                    return;
                }
            }
        }

        // Reached only when every copy went through.
        onSuccess();
    }

    @Override
    public void openCashBox() {
        LogUtils.getInstance().log(Log.DEBUG, TAG, "顶尖一体机开钱箱");

        if (drawer == null) {
            drawer = new Drawer();
        }
        drawer.open();
    }

    /**
     * Splits a raster of 48-byte rows into strips of at most stripHeight rows. Each strip is
     * preceded by an 8-byte header built from HeadOfWholeBmp, and all are returned joined in one
     * array. Example: a 384×100 image gives 4800 bytes, i.e. four full strips of 1152 bytes and a
     * last strip of 192 bytes (4 rows), 4840 bytes in all.
     */
    private byte[] PrintWholeBmp(byte[] bsData) {
        LogUtils.getInstance().log(Log.DEBUG, TAG, "PrintWholeBmp，start");

        byte iStripHeight = stripHeight;
        int iMaxData = iStripHeight * 48;
        byte[] HeadOfWholeBmp = new byte[]{0x1D, 0x76, 0x30, 0x00, 0x00, 0x00, 0, 0};
        // Byte 4 holds the 48 bytes per row; bytes 6 and 7 hold the strip's row count, low byte
        // first.
        HeadOfWholeBmp[4] = 48;
        HeadOfWholeBmp[5] = 0x00;
        HeadOfWholeBmp[6] = (byte) iStripHeight;
        HeadOfWholeBmp[7] = (byte) (iStripHeight >> 8);
        byte[] bsPrintCmd = new byte[8 + 48 * iStripHeight];
        System.arraycopy(HeadOfWholeBmp, 0, bsPrintCmd, 0, 8);

        // One 8-byte header per strip, with strips counted by ceiling division: (4800 + 1151) /
        // 1152 = 5 strips, 40 header bytes.
        int iAllData = (bsData.length + iMaxData - 1) / iMaxData * 8 + bsData.length;
        byte[] bsAllData = new byte[iAllData];
        int iDataCur = 0;
        LogUtils.getInstance().log(Log.DEBUG, TAG, "PrintWholeBmp，bmpData.length;=" + bsData.length + ",iMaxData=" + iMaxData);
        // Empty input runs no iteration and yields an empty array.
        for (int iLen = 0; iLen < bsData.length; iLen += iMaxData) {
            int iSubLen = bsData.length - iLen;
            // Takes a full strip when one remains, otherwise the remainder.
            if (iLen + iMaxData <= bsData.length) {
                iSubLen = iMaxData;
            }
            // Only the final short strip rewrites the row count, rounding up: 192 bytes gives 4
            // rows. bsPrintCmd is reused, so earlier full strips keep stripHeight.
            if (iSubLen < iMaxData) {
                int iH = (iSubLen + 48 - 1) / 48;
                bsPrintCmd[6] = (byte) iH;
                bsPrintCmd[7] = (byte) (iH >> 8);
            }
            System.arraycopy(bsData, iLen, bsPrintCmd, 8, iSubLen);
            // Copies just the header and this strip's bytes, so bytes left in bsPrintCmd from a
            // previous, longer strip are not sent.
            System.arraycopy(bsPrintCmd, 0, bsAllData, iDataCur, 8 + iSubLen);
            iDataCur += 8 + iSubLen;
        }
        return bsAllData;

    }
}
