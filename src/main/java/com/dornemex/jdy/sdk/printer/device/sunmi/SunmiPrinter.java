/*
 * Prints by binding an external printer service for each job and doing all the printing inside the
 * connection callback. connectAndPrint only starts the bind, using a fixed package and action.
 * onServiceConnected stores the interface, sends every detail of every copy, reports onSuccess or
 * onFail, and then unbinds. "cashbox" details have no case in this switch, so they print nothing.
 */
package com.dornemex.jdy.sdk.printer.device.sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;
import com.kingdeeprint4.kingdeeprint1.ExtPrinterService;

public class SunmiPrinter extends JBasePrinter {
  private static final String TAG = "a";

  private static volatile SunmiPrinter instance = null;

  /**
   * Double-checked lazy singleton; the volatile field makes the built instance visible to other
   * threads.
   */
  public static SunmiPrinter getInstance() {
    if (instance == null) {
      synchronized (SunmiPrinter.class) {
        if (instance == null) {
          instance = new SunmiPrinter();
        }
      }
    }
    return instance;
  }

  private Context context;
  private ExtPrinterService service;

  private SunmiPrinter() {
    // The context comes from SdkConfig at construction and is used for both bind and unbind, so
    // SdkConfig must hold a context before the first getInstance.
    context = SdkConfig.getContext();
  }
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LogUtils.getInstance().log(Log.INFO, TAG, "sunmiK1 service connected");
      // Printing runs in this callback, on the main thread where Android delivers
      // ServiceConnection callbacks.
      SunmiPrinter.this.service = ExtPrinterService.ExtPrinterServiceStub.asInterface(service);
      try {
        SunmiPrinter.this.service.getPrinterStatus();
        SunmiPrinter.this.service.feedPaper(0);
        for (JPrintInfo printInfo : getPrintData().getDatas()) {
          for (int j = 0; j < printInfo.getTimes(); j++) {
            for (JPrintDetail detail : printInfo.getDetails()) {
              switch (detail.getDataType()) {
                case "text":
                  SunmiPrinter.this.service.feedPaper(0);
                  SunmiPrinter.this.service.printText(detail.getData());
                  break;
                case "barcode":
                  SunmiPrinter.this.service.feedPaper(1);
                  SunmiPrinter.this.service.printTextWithLayout(detail.getData(), 8, 2, 162, 0);
                  break;
                case "qrcode":
                  SunmiPrinter.this.service.feedPaper(1);
                  // Null QR data is skipped; the scale is size / 40 clamped to 4..16. For example,
                  // 240 gives 6, 40 gives 1, which becomes 4, and 1000 gives 25, which becomes 16.
                  if (detail.getData() != null) {
                    int size = detail.getSize() / 40;
                    if (size <= 4) {
                      size = 4;
                    } else if (size > 16) {
                      size = 16;
                    }
                    SunmiPrinter.this.service.printStyledText(detail.getData(), size, 3);
                  }
                  break;
                case "image":
                  // A bad image is printed to the stack trace and skipped, and the job can still
                  // end in onSuccess.
                  try {
                    SunmiPrinter.this.service.feedPaper(1);
                    byte[] bytes = decodeData(detail);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    SunmiPrinter.this.service.printBitmap(bitmap, 0);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  break;
              }
            }
            // Entries made of a single "cashbox" detail skip this trailing call as well.
            if (!(printInfo.getDetails() != null
                && printInfo.getDetails().size() == 1
                && "cashbox".equals(printInfo.getDetails().get(0).getDataType()))) {
              SunmiPrinter.this.service.setLineSpacing(0, 0);
            }
          }
        }
        // Reached only if no RemoteException was thrown during the whole job.
        onSuccess();
      } catch (RemoteException e) {
        e.printStackTrace();
        onFail(PrinterErrorMessages.PRINT_ERROR, "打印异常 err=" + e.toString());
      }
      // Unbinding after either outcome means every connectAndPrint makes a fresh bind, and each
      // bind prints the current data.
      context.unbindService(serviceConnection);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      LogUtils.getInstance().log(Log.INFO, TAG, "sunmiK1 service disconnected");
      SunmiPrinter.this.service = null;
    }
  };

  @Override
  public void connectAndPrint() {
    Intent intent = new Intent();
    intent.setPackage("com.sunmi.extprinterservice");
    intent.setAction("com.sunmi.extprinterservice.PrinterService");
    // BIND_AUTO_CREATE starts the service if it is not already running.
    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }
}
