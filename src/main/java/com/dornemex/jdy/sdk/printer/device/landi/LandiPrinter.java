/*
 * Sends print jobs to a printer service and opens a cash drawer through a second service, each
 * bound through its own public ServiceConnection. The connection callbacks are the only code here
 * that sets or clears printerService and cashBoxService, so both stay null until connected and
 * again after a disconnect. connectAndPrint checks printerService and then, on a worker thread,
 * sends every detail of every copy by type. It feeds and cuts after each copy, then calls print
 * with a callback that reports onSuccess or onFail. openCashBox serves both direct calls and
 * "cashbox" details met during a job.
 */
package com.dornemex.jdy.sdk.printer.device.landi;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;
import com.dornemex.jdy.sdk.printer.utils.PackageInstallChecker;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;
import com.landiprint.aidl.service.LandiCashBoxService;
import com.landiprint.aidl.service.LandiPrinterService;
import com.kingdeeprint3.kingdeeprint1.kingdeeprint1.CashBox;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LandiPrinter extends JBasePrinter {

  public static final String TAG = "a";

  private static volatile LandiPrinter instance = null;

  /**
   * Lazily creates the single shared instance; the method is synchronized on the class, so
   * concurrent first calls still create only one.
   */
  public static synchronized LandiPrinter getInstance() {
    if (instance == null) {
      instance = new LandiPrinter();
    }
    return instance;
  }

  boolean connected = false;
  private LandiPrinterService printerService;


  public Context context;

  /**
   * printerService is assigned here from the bound binder and read by connectAndPrint.
   */
  public ServiceConnection printerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      printerService = LandiPrinterService.LandiPrinterStub.asInterface(service);
      LogUtils.getInstance().log(Log.INFO, TAG, "Landi printer:onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      printerService = null;
      LogUtils.getInstance().log(Log.INFO, TAG, "Landi printer:onServiceDisconnected");
    }
  };

  /**
   * Null until cashBoxConnection connects; openCashBox checks it before every use.
   */
  private CashBox cashBoxService = null;

  public ServiceConnection cashBoxConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cashBoxService = CashBox.CashBoxStub.asInterface(service);
      LogUtils.getInstance().log(Log.INFO, TAG, "Landi cashBox:onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cashBoxService = null;
      LogUtils.getInstance().log(Log.INFO, TAG, "Landi cashBox:onServiceDisconnected");
    }
  };

  @Override
  public void connectAndPrint() {
    if (printerService == null) {
      String errorMsg;
      // The message depends on which packages are missing: if the print service is installed but
      // still not bound, it reports a failed binding. The cash box package is checked only when
      // the print service is missing, and then both are named together.
      if (!PackageInstallChecker.isInstalled(SdkConfig.getContext(), "com.landi.print.service")) {
        errorMsg = "未安装联迪打印服务PrinterService";

        if (!PackageInstallChecker.isInstalled(SdkConfig.getContext(), "com.landicorp.cashbox.service")) {
          errorMsg = "未安装联迪打印服务PrinterService" + "和钱箱服务CashBoxService";
        }
      } else {
        errorMsg = "打印服务绑定不成功";
      }
      onFail(PrinterErrorMessages.THIRD_SDK_ERROR, errorMsg);
      return;
    }
    // Each call runs on its own new single-thread executor, so this method returns at once.
    // Results arrive later from that thread or from the print callback. The executor is shut
    // down once the job is handed over, so its thread ends with the job.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          LogUtils.getInstance().log(Log.DEBUG, TAG, "开始打印");
          // Each JPrintInfo's detail list is sent getTimes() times. For example, times 2 with
          // details [text, qrcode] sends text, qrcode, feed and cut, then text, qrcode, feed and
          // cut. A times of 0 or less sends nothing for that entry.
          for (JPrintInfo printInfo : getPrintData().getDatas()) {
            for (int j = 0; j < printInfo.getTimes(); j++) {
              // This try covers one copy, so an exception is logged and the loop goes on to the
              // next copy, without calling onFail.
              try {
                for (JPrintDetail detail : printInfo.getDetails()) {
                  switch (detail.getDataType()) {
                    case "text":
                      String data = detail.getData();
                      if (!TextUtils.isEmpty(data)) {
                        // Font, alignment, spacing and mode are set again before every text item,
                        // so each text prints with the same settings whatever was sent before it.
                        printerService.setFontStyle(0, 3);
                        printerService.setAlignment(0,  1);
                        printerService.setLineSpacing(0, 0);
                        printerService.setPrintMode(18688, 85);
                        printerService.printText(data, 0);
                      }
                      break;
                    case "barcode":
                      String barcodeData = detail.getData();
                      // Barcodes use the same fixed height 240, align and ecLevel as a QR code of
                      // default size.
                      Bundle bundle = new Bundle();
                      bundle.putInt("imageHeight", 240);
                      bundle.putInt("align", 2);
                      bundle.putInt("ecLevel", 0);
                      printerService.printBarcode(barcodeData, bundle);
                      break;
                    case "qrcode":
                      String qrcodeData = detail.getData();
                      int qrcodeSize = detail.getSize();

                      if (!TextUtils.isEmpty(qrcodeData)) {
                        // A size of 0 means unset and becomes 240; any other size, such as 300, is
                        // used unchanged.
                        if (qrcodeSize == 0) {   //默认
                          qrcodeSize = 240;
                        }
                        Bundle qrcodeBundle = new Bundle();
                        qrcodeBundle.putInt("imageHeight", qrcodeSize);
                        qrcodeBundle.putInt("align", 2);
                        qrcodeBundle.putInt("ecLevel", 0);
                        printerService.printQrCode(qrcodeData, qrcodeBundle);
                      }
                      break;
                    case "image":
                      // If decodeData throws, the per-copy catch below handles it; a failure in
                      // printImage itself is only logged here.
                      byte[] bytes = decodeData(detail);
                      try {
                        printerService.printImage(bytes, 2);
                      } catch (Exception e) {
                        LogUtils.getInstance().log(Log.ERROR, TAG, "添加图片base64异常，err=" + e.toString());
                      }
                      break;
                    case "cashbox":
                      // The drawer opens when the loop reaches this item, before print is called
                      // at the end of the job.
                      openCashBox();
                      break;
                  }
                }
                // Feed and cut are skipped only when the entry holds exactly one detail and it is
                // "cashbox", so a drawer-only entry uses no paper.
                if (!(printInfo.getDetails() != null
                    && printInfo.getDetails().size() == 1
                    && "cashbox".equals(printInfo.getDetails().get(0).getDataType()))) {
                  printerService.feedPaper(60);
                  printerService.cutPaper();
                }
              } catch (RemoteException e) {
                LogUtils.getInstance().log(Log.ERROR, TAG, "打印数据添加异常remote" + e.toString());
              } catch (Exception e) {
                LogUtils.getInstance().log(Log.ERROR, TAG, "打印数据添加异常" + e.toString());
              }
            }
          }
          try {
            // print is called once, after every entry is queued; the stub's onSuccess and onError
            // report the result when the service calls back.
            printerService.print(new LandiCashBoxService.LandiCashBoxStub() {
              @Override
              public void onSuccess() {
                LandiPrinter.this.onSuccess();
              }

              @Override
              public void onError(int i) {
                onFail(PrinterErrorMessages.PRINT_ERROR, "doPrint onError：" + i);
              }
            });
          } catch (Exception e) {
            onFail(PrinterErrorMessages.PRINT_ERROR, e.toString());
          }
        } catch (Exception e) {
          onFail(PrinterErrorMessages.PRINT_ERROR, "打印异常, err=" + e.toString());
        }
      }
    });
    executor.shutdown();
  }

  @Override
  public void openCashBox() {
    if (cashBoxService == null) {
      LogUtils.getInstance().log(Log.ERROR, TAG, "钱箱绑定未成功");
      return;
    }
    try {
      cashBoxService.open();
      LogUtils.getInstance().log(Log.INFO, TAG, "打开钱箱");
    } catch (Exception e) {
      LogUtils.getInstance().log(Log.ERROR, TAG, "打开钱箱异常，error=" + e.toString());
    }
  }
}
