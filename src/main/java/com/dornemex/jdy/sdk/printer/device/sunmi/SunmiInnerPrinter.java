/*
 * Prints through an inner service handed over by serviceCallback, sending a whole job as one
 * transaction. innerService is set in onConnected and cleared in onDisconnected. When it is null,
 * connectAndPrint and openCashBox show a toast and stop. connectAndPrint registers printCallback,
 * turns on transaction mode, queues every detail for every copy, and then commits, with the
 * outcome arriving later in printCallback.
 */
package com.dornemex.jdy.sdk.printer.device.sunmi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Log;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;
import com.dornemex.jdy.sdk.printer.utils.ToastHelper;
import com.sunmiprint.inner.service.SunmiInnerService;
import com.sunmiprint.inner.service.SunmiInnerServiceCallback;
import com.sunmiprint.inner.service.SunmiPrintCallback;

public class SunmiInnerPrinter extends JBasePrinter {

  @Override
  public void connectAndPrint() {
    // With no service bound, the user sees a toast and the caller also gets onFail.
    if (innerService == null) {
      ToastHelper.getInstance().show("绑定服务失败");
      onFail(PrinterErrorMessages.THIRD_SDK_ERROR, "绑定服务失败");
      return;
    }

    try {
      LogUtils.getInstance().log(Log.DEBUG, TAG, "打印");
      // Registering the callback and enabling transaction mode come before any command, because
      // the commit at the end depends on both.
      innerService.registerCallback(printCallback);
      innerService.setTransactionMode(true);
      for (JPrintInfo printInfo : getPrintData().getDatas()) {
        for (int j = 0; j < printInfo.getTimes(); j++) {
          for (JPrintDetail detail : printInfo.getDetails()) {
            switch (detail.getDataType()) {
              case "text":
                // Alignment is set again before each item, since text uses a different value from
                // barcodes, QR codes and images.
                innerService.setAlignment(0, printCallback);
                innerService.printText(detail.getData(), printCallback);
                break;

              case "barcode":
                innerService.setAlignment(1, printCallback);
                innerService.printBarcode(detail.getData(), 8, 162, 2, 0, printCallback);
                break;

              case "qrcode":
                innerService.setAlignment(1, printCallback);
                // The scale is size / 40, clamped to 4..16. For example, 240 gives 6, 0 or 100
                // give 4, and 800 gives 20, which becomes 16.
                int qrScale = detail.getSize() / 40;

                if (qrScale <= 4) {
                  qrScale = 4;
                } else if (qrScale > 16) {
                  qrScale = 16;
                }

                innerService.printQrCode(detail.getData(), qrScale, 3, printCallback);
                break;
              case "image":
                // A decode failure, such as null bytes or a null bitmap from BitmapFactory, is
                // printed to the stack trace and the job continues without that image.
                try {
                  innerService.setAlignment(1, printCallback);
                  byte[] bytes = decodeData(detail);
                  Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                  innerService.printBitmap(bitmap, printCallback);
                  innerService.feedLines(1, printCallback);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                break;

              case "cashbox":
                openCashBox();
                break;
            }
          }
          // finishLine runs after each copy unless the entry is a single "cashbox" detail.
          if (!(printInfo.getDetails() != null
              && printInfo.getDetails().size() == 1
              && "cashbox".equals(printInfo.getDetails().get(0).getDataType()))) {
            innerService.finishLine(printCallback);
          }
        }
      }
      innerService.commitTransaction();
      // The device reports the committed transaction's result to printCallback.onPrintResult,
      // which reports it on.
    } catch (RemoteException e) {
      // Any RemoteException while queuing or committing ends the job with onFail.
      e.printStackTrace();
      onFail(PrinterErrorMessages.PRINT_ERROR, "callback exception: " + e.toString());
    }
  }

  public static final String TAG = "b";

  private boolean connected = false;
  private SunmiInnerService innerService;
  private static volatile SunmiInnerPrinter instance = null;

  /**
   * Private, so getInstance is the only way to get an instance; instance is volatile for the
   * double-checked lock there.
   */
  private SunmiInnerPrinter() {
  }

  /**
   * The context is read from SdkConfig when the single instance is created.
   */
  public Context context = SdkConfig.getContext();

  public static SunmiInnerPrinter getInstance() {
    if (instance == null) {
      synchronized (SunmiInnerPrinter.class) {
        if (instance == null) {
          instance = new SunmiInnerPrinter();
        }
      }
    }
    return instance;
  }

  @Override
  public void openCashBox() {
    if (innerService == null) {
      ToastHelper.getInstance().show("绑定服务失败");
      return;
    }
    try {
      LogUtils.getInstance().log(Log.DEBUG, TAG, "打开钱箱");
      innerService.openDrawer(printCallback);
    } catch (RemoteException e) {
      e.printStackTrace();
      LogUtils.getInstance().log(Log.ERROR, TAG, "openCashBox err: " + e.toString());
    }
  }

  public SunmiInnerServiceCallback serviceCallback = new SunmiInnerServiceCallback() {
    @Override
    public void onConnected(SunmiInnerService service) {
      LogUtils.getInstance().log(Log.DEBUG, TAG, "Sunmi inner service onConnected");
      innerService = service;

    }

    @Override
    public void onDisconnected() {
      LogUtils.getInstance().log(Log.DEBUG, TAG, "Sunmi printer service onDisconnected");
      innerService = null;
    }
  };

  /**
   * Every result and error from the service is written to logcat. Only the committed
   * transaction's result, in onPrintResult, reaches onSuccess or onFail.
   */
  private SunmiPrintCallback printCallback = new SunmiPrintCallback() {

    @Override
    public void onRunResult(boolean isSuccess) {
      Log.d(TAG, "print run result: " + isSuccess);
    }

    @Override
    public void onReturnString(String result) {
      Log.d(TAG, "print return result: " + result);
    }

    @Override
    public void onRaiseException(int code, String msg) {
      Log.d(TAG, "print exception code: " + code + ",msg: " + msg);
    }

    @Override
    public void onPrintResult(int code, String msg) {
      Log.d(TAG, "print transaction code: " + code + ",msg: " + msg);
      // 0 means printed; any other code is the device's error, e.g. out of paper.
      if (code == 0) onSuccess(); else onFail(PrinterErrorMessages.PRINT_ERROR, msg);
    }
  };
}
