/*
 * Holds a process-wide print manager that binds the device's built-in printer services and runs
 * print jobs one at a time on a single worker thread. init stores the Context in SdkConfig and
 * binds, on a new thread, whichever built-in printer DeviceModelChecker reports. printData and
 * printMultiple wrap each JPrintData in a PrintTask and queue it. The task resolves a JPrinter,
 * picks a printer implementation by its type string, and blocks until that printer reports back or
 * 60 seconds pass. Results are posted to the main thread. The remaining methods check
 * SdkConfig.isInitialized before saving, loading or listing printers and opening the selection
 * screens.
 */
package com.dornemex.jdy.sdk.printer;

import GalroTec.USBPort;

import norlavio.Printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.kingdeeprint3.kingdeeprint1.kingdeeprint1.ServiceIntentUtils;
import com.innerprinter.service.binding.PrinterServiceException;
import com.sunmiprint.inner.service.SunmiInnerServiceCallback;
import com.dornemex.jdy.sdk.printer.base.JBasePrinter;
import com.dornemex.jdy.sdk.printer.base.JPrinterInterface;
import com.dornemex.jdy.sdk.printer.bluetooth.BluetoothPrinter;
import com.dornemex.jdy.sdk.printer.constants.PrinterErrorMessages;
import com.dornemex.jdy.sdk.printer.kingdeeprint3.DeviceModelChecker;
import com.dornemex.jdy.sdk.printer.kingdeeprint3.PrinterDispatcher;
import com.dornemex.jdy.sdk.printer.kingdeeprint3.kingdeeprint1.AclasPrinter;
import com.dornemex.jdy.sdk.printer.device.landi.LandiPrinter;
import com.dornemex.jdy.sdk.printer.device.sunmi.SunmiInnerPrinter;
import com.dornemex.jdy.sdk.printer.listener.JPrintResultListener;
import com.dornemex.jdy.sdk.printer.listener.JPrinterLogListener;
import com.dornemex.jdy.sdk.printer.listener.JPrinterSaveListener;
import com.dornemex.jdy.sdk.printer.listener.JPrinterSelectListener;
import com.dornemex.jdy.sdk.printer.model.JPrintData;
import com.dornemex.jdy.sdk.printer.model.JPrintDetail;
import com.dornemex.jdy.sdk.printer.model.JPrintInfo;
import com.dornemex.jdy.sdk.printer.model.JPrinter;
import com.dornemex.jdy.sdk.printer.kingdeeprint4.SocketPrinter;
import com.dornemex.jdy.sdk.printer.kingdeeprint2.ComPortPrinter;
import com.dornemex.jdy.sdk.printer.kingdeeprint5.SystemPrinter;
import com.dornemex.jdy.sdk.printer.ui.JBluetoothPrinterSelectActivity;
import com.dornemex.jdy.sdk.printer.ui.JPrinterSelectActivity;
import com.dornemex.jdy.sdk.printer.usb.UsbPrinter;
import com.dornemex.jdy.sdk.printer.utils.LogUtils;
import com.dornemex.jdy.sdk.printer.utils.PackageInstallChecker;
import com.dornemex.jdy.sdk.printer.utils.PrinterStorage;
import com.dornemex.jdy.sdk.printer.utils.PrinterUtils;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 打印机实例类的创建、与使用类
 *
 */
public class JPrintManager {

    //标识
    private static final String TAG = "PrintManager";
    //单例
    private static JPrintManager INSTANCE = null;
    //Handler到主线程中
    private Handler uiHandler;
    //任务最长执行的时间限制，超过则忽略，继续执行下一个任务
    private final long MAX_RUNNING_TIME = 60 * 1000;
    //线程池
    private ThreadPoolExecutor mTaskExecutor;

    /**
     * The executor and the main-looper Handler are created once per manager instance, so every
     * task queued through this instance shares one worker thread and posts results to the UI
     * thread.
     */
    private JPrintManager() {
        initThreadPoolExecutor();
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so that concurrent first calls cannot each build a manager with its own
     * executor. After onDestroy clears INSTANCE, the next call builds a fresh manager.
     */
    public synchronized static JPrintManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JPrintManager();
        }
        return INSTANCE;
    }

    /**
     * 初始化打印SDK
     *
     * @param appContext context对象
     */
    public void init(Context appContext) {
        //存储全局Context
        SdkConfig.setContext(appContext);
        //建立子线程绑内置打印机
        new Thread(new Runnable() {
            @Override
            public void run() {
                //各个打印机子类开始初始化
                if (DeviceModelChecker.getInstance().isAecrOrApos()) {
                    // Only one of the three device branches runs per init call, chosen in the
                    // order isAecrOrApos, isSpecialModel, isAclas. Devices matching none get no
                    // built-in binding.
                    LogUtils.getInstance().log(Log.INFO, TAG, "开始绑定联迪内置打印机");
                    // The context is assigned before any bindService call, so LandiPrinter holds
                    // it by the time its connections report back.
                    LandiPrinter landiPrinter = LandiPrinter.getInstance();
                    landiPrinter.context = appContext;
                    //绑定联迪打印服务
                    if (PackageInstallChecker.isInstalled(SdkConfig.getContext(), "com.landi.print.service")) {
                        try {
                            LogUtils.getInstance().log(Log.INFO, LandiPrinter.TAG, "landi PrintBinder");
                            // The Intent stays empty unless the manufacturer matches "LANDI"
                            // case-insensitively. In that case the package and action are set so
                            // the service query targets the print service.
                            Intent printIntent = new Intent();
                            ServiceConnection printConnection = landiPrinter.printerConnection;
                            if (appContext != null && printConnection != null) {
                                Log.d("PrintBinder", "///  bindLandiPrintService | packpage = " + appContext.getPackageName());
                                if ("LANDI".equalsIgnoreCase(Build.MANUFACTURER)) {
                                    printIntent = new Intent();
                                    printIntent.setPackage("com.landi.print.service");
                                    printIntent.setAction("com.landi.print.service.landiprinterservice");
                                }
                                // queryIntentServices resolves which installed services match the
                                // Intent. An empty or null result leaves serviceIntent null, and
                                // nothing is bound.
                                List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(printIntent, 0);
                                Intent serviceIntent = null;
                                if (services != null && services.size() != 0) {
                                    ComponentName component = null;
                                    // An explicit ComponentName is built only for a single match.
                                    // With several matches and a package set, the component stays
                                    // null and binding relies on the package and action alone.
                                    if (services.size() == 1) {
                                        ResolveInfo info = services.get(0);
                                        component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                                    }
                                    //匹配到多个服务时，只有指定了包名才绑定
                                    if (services.size() == 1 || printIntent.getPackage() != null) {
                                        // The copy keeps the action and package, then carries the
                                        // caller's package name as the "pkgName" extra for the
                                        // service.
                                        serviceIntent = new Intent(printIntent);
                                        serviceIntent.setComponent(component);
                                        serviceIntent.putExtra("pkgName", appContext.getPackageName());
                                    }
                                }
                                // Binding is asynchronous. The outcome arrives through
                                // landiPrinter.printerConnection, not here. Any exception in this
                                // block is caught and logged, so init never fails because of
                                // binding.
                                if (serviceIntent != null) {
                                    appContext.bindService(serviceIntent, printConnection, Context.BIND_AUTO_CREATE);
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.getInstance().log(Log.INFO, LandiPrinter.TAG, "landi PrintBinder异常" + e.toString());
                        }
                    } else {
                        LogUtils.getInstance().log(Log.ERROR, LandiPrinter.TAG, "未安装联迪打印服务PrinterService");
                    }
                    //绑定联迪钱箱服务
                    if (PackageInstallChecker.isInstalled(SdkConfig.getContext(), "com.landicorp.cashbox.service")) {
                        try {
                            LogUtils.getInstance().log(Log.INFO, LandiPrinter.TAG, "landi CashBoxBinder");
                            Intent cashBoxIntent = new Intent();
                            // The cash box binds through its own connection object on
                            // LandiPrinter, separate from the print connection. A failure here
                            // does not undo the print binding made above.
                            ServiceConnection cashBoxConnection = landiPrinter.cashBoxConnection;
                            if (appContext != null && cashBoxConnection != null) {
                                if (cashBoxIntent.getStringExtra("outService") != null) {
                                    Log.d("CashBoxBinder", "绑定外部Service");
                                    Intent bindIntent = ServiceIntentUtils.CashBoxIntent.getExplicitIntent(appContext, cashBoxIntent);
                                    if (bindIntent != null) {
                                        appContext.bindService(bindIntent, cashBoxConnection, Context.BIND_AUTO_CREATE);
                                    }
                                } else {
                                    Intent bindIntent;
                                    // The manufacturer check is case-insensitive. A matching
                                    // device binds by package and action; any other device asks
                                    // ServiceIntentUtils for an explicit Intent, and a null result
                                    // skips binding.
                                    if ("landi".equalsIgnoreCase(Build.MANUFACTURER)) {
                                        Log.d("CashBoxBinder", "绑定内部Service");
                                        bindIntent = new Intent();
                                        bindIntent.setPackage("com.landicorp.cashbox.service");
                                        bindIntent.setAction("com.landicorp.cashbox.service.CashBox");
                                    } else {
                                        Log.d("CashBoxBinder", "绑定外部Service");
                                        bindIntent = ServiceIntentUtils.CashBoxIntent.getExplicitIntent(appContext, cashBoxIntent);
                                    }
                                    if (bindIntent != null) {
                                        appContext.bindService(bindIntent, cashBoxConnection, Context.BIND_AUTO_CREATE);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.getInstance().log(Log.INFO, LandiPrinter.TAG, "landi CashBoxBinder异常" + e.toString());
                        }
                    } else {
                        LogUtils.getInstance().log(Log.ERROR, LandiPrinter.TAG, "未安装联迪钱箱服务CashBoxService");
                    }
                } else {
                    if (DeviceModelChecker.getInstance().isSpecialModel()) {
                        LogUtils.getInstance().log(Log.INFO, TAG, "初始化商米内置打印机");
                        // Unlike the branch above, this branch does not assign a context. It reads
                        // the context and callback already stored on SunmiInnerPrinter.
                        SunmiInnerPrinter sunmiPrinter = SunmiInnerPrinter.getInstance();
                        try {
                            Context sunmiContext = sunmiPrinter.context;
                            SunmiInnerServiceCallback serviceCallback = sunmiPrinter.serviceCallback;
                            // If either the context or the callback is missing, the thrown
                            // PrinterServiceException is caught just below and logged, and the
                            // service is not bound.
                            if (sunmiContext == null || serviceCallback == null) {
                                throw new PrinterServiceException("parameter must be nonull!");
                            }
                            Intent serviceIntent = new Intent();
                            serviceIntent.setPackage("woyou.aidlservice.jiuiv5");
                            serviceIntent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
                            // The binding uses the application context, so it is not tied to the
                            // lifetime of whatever context was stored on the printer object.
                            sunmiContext.getApplicationContext().bindService(serviceIntent, serviceCallback, Context.BIND_AUTO_CREATE);
                        } catch (PrinterServiceException e) {
                            e.printStackTrace();
                            LogUtils.getInstance().log(Log.ERROR, SunmiInnerPrinter.TAG, "sunmi bindService Exception: " + e.toString());
                        }
                    } else if (DeviceModelChecker.getInstance().isAclas()) {
                        LogUtils.getInstance().log(Log.INFO, TAG, "初始化顶尖内置打印机");
                        AclasPrinter aclasPrinter = AclasPrinter.getInstance();
                        // An existing Printer object is reused across repeated init calls. Only a
                        // missing one is created.
                        if (aclasPrinter.printer == null) {
                            aclasPrinter.printer = new Printer();
                        }
                        aclasPrinter.printer.SetStdEpsonMode(1);
                        // USBPort.getDeviceName(0) supplies the device name that decides, just
                        // below, how the port is opened.
                        aclasPrinter.deviceName = USBPort.getDeviceName(0);
                        AclasPrinter.portType = 1;
                        //有USB设备名时按USB端口打开，否则不指定端口
                        aclasPrinter.connected = (aclasPrinter.deviceName.length() > 0
                                ? aclasPrinter.printer.Open(AclasPrinter.portType, new USBPort("", aclasPrinter.deviceName, ""))
                                : aclasPrinter.printer.Open(AclasPrinter.portType, null)) > 0;
                        // connected is true only when Open returned a value above zero. Both
                        // outcomes are only logged, and init returns nothing to the caller.
                        if (aclasPrinter.connected) {
                            LogUtils.getInstance().log(Log.INFO, AclasPrinter.TAG, "顶尖一体机打印机初始化成功");
                        } else {
                            LogUtils.getInstance().log(Log.ERROR, AclasPrinter.TAG, "顶尖一体机打印机初始化失败");
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 按基础格式调用打印
     *
     * @param context  context对象
     * @param jData    基础版式打印，格式JPrintData
     * @param listener JPrintResultListener对象
     */
    public void printData(Context context, JPrintData jData, JPrintResultListener listener) {
        // Normalizes each JPrintInfo in place before queuing. For example, an entry with non-empty
        // data and a null or empty details list gets one detail holding that same data, typed
        // "text" with encryption "hex". Entries that already have details, or have no data, are
        // left unchanged.
        if (jData != null && jData.getDatas() != null && jData.getDatas().size() > 0) {
            for (JPrintInfo data : jData.getDatas()) {
                //有数据但没有明细时，用数据生成一条文本明细
                if (data.getData() != null && data.getData().length() > 0 && (data.getDetails() == null ||
                        data.getDetails() != null && data.getDetails().size() == 0)) {
                    List<JPrintDetail> details = new ArrayList<>();
                    //明细
                    JPrintDetail detail = new JPrintDetail();
                    detail.setData(data.getData());
                    detail.setDataType("text");
                    detail.setEncryptionType("hex");
                    details.add(detail);
                    data.setDetails(details);
                }
            }
        }

        // Called even when jData is null or empty, so those cases reach PrintTask, which reports
        // null data through the listener.
        printMultiple(context, jData, listener);
    }

    /**
     * 多种版式调用打印
     *
     * @param context  context对象
     * @param jData    多种版本打印，格式JPrintData
     * @param listener JPrintResultListener对象
     */
    public void printMultiple(Context context, JPrintData jData, JPrintResultListener listener) {
        // The trace id is logged when the job is enqueued. PrintTask logs the same id at callback,
        // timeout and completion, so one job can be followed through the log.
        if (jData != null) {
            LogUtils.getInstance().log(Log.DEBUG, TAG, "enqueue trace id=" + jData.getTraceId());
        }

        // The pool has one thread and an unbounded queue, so jobs run strictly in submission order
        // and this call returns at once. After onDestroy has shut this executor down, execute
        // rejects further tasks under the default policy.
        mTaskExecutor.execute(new PrintTask(context, jData, listener));
    }

    /**
     * 获取打印机类型对象
     *
     * @param type 打印机类型（innerPrinter=内置打印机，com=串口打印机，usb=usb打印机，network=网口打印机，bluetooth=蓝牙打印机，systemPrinter=系统打印机）
     * @return 返回打印机对象实例
     */
    private JPrinterInterface getBasePrinter(String type) {
        // Each case returns a shared singleton, so consecutive tasks of the same type reuse one
        // printer object. The single worker thread keeps them from overlapping.
        JBasePrinter basePrinter = null;
        // An unrecognized type yields null, which PrintTask reports as an unrecognized printer
        // type. A null type makes the String switch throw NullPointerException.
        switch (type) {
            case "innerPrinter":
                basePrinter = PrinterDispatcher.getInstance();
                break;
            case "usb":
                basePrinter = UsbPrinter.getInstance();
                break;
            case "com":
                basePrinter = ComPortPrinter.getInstance();
                break;
            case "network":
                basePrinter = SocketPrinter.getInstance();
                break;
            case "bluetooth":
                basePrinter = BluetoothPrinter.getInstance();
                break;
            case "systemPrinter":
                basePrinter = SystemPrinter.getInstance();
                break;
        }
        return basePrinter;
    }

    /**
     * 启动打印机选择界面
     *
     * @param context         context对象
     * @param printDeviceId   打印设备ID
     * @param printType 打印类型（innerPrinter=内置打印机，com=串口打印机，usb=usb打印机，network=网口打印机,bluetooth=蓝牙打印
     * @param listener        JPrinterSelectListener对象
     */
    public void startPrinterSelectActivity(
            Context context,
            String printDeviceId,
            String printType,
            JPrinterSelectListener listener
    ) {
        //检查是否已初始化，没有初始化不打开界面
        if (!SdkConfig.isInitialized()) {
            return;
        }
        // "bluetooth" opens its own selection screen; the other five listed types share
        // JPrinterSelectActivity. Any other type, like an uninitialized SDK, silently opens
        // nothing and the listener is not called.
        switch (printType) {
            case "usb":
            case "innerPrinter":
            case "com":
            case "network":
            case "systemPrinter":
                JPrinterSelectActivity.start(context, printDeviceId, printType, listener);
                break;
            case "bluetooth":
                JBluetoothPrinterSelectActivity.launch(context, printDeviceId, listener);
                break;
        }
    }

    /**
     * 保存SDK给的打印机信息
     *
     * @param printer  保存打印机对象
     * @param listener 保存监听
     */
    public void savePrinter(JPrinter printer, JPrinterSaveListener listener) {
        // The listener is called without a null check, so callers must pass one. Checks run in
        // order (initialized, printer present, device id, type, type-specific fields), and only
        // the first failure is reported.
        if (!SdkConfig.isInitialized()) {
            listener.onFailed(PrinterErrorMessages.AAR_ERROR, PrinterErrorMessages.getErrorMessage(PrinterErrorMessages.AAR_ERROR));
            return;
        }
        // 校验数据
        if (printer == null) {
            listener.onFailed(PrinterErrorMessages.PARAM, PrinterErrorMessages.withDetail(PrinterErrorMessages.PARAM, "printer不能为空"));
            return;
        }
        if (TextUtils.isEmpty(printer.getPrintDeviceId())) {
            listener.onFailed(PrinterErrorMessages.PARAM, PrinterErrorMessages.withDetail(PrinterErrorMessages.PARAM, "printDeviceId不能为空"));
            return;
        }
        if (TextUtils.isEmpty(printer.getType())) {
            listener.onFailed(PrinterErrorMessages.PARAM, PrinterErrorMessages.withDetail(PrinterErrorMessages.PARAM, "打印机类型不能为空"));
            return;
        }
        // 校验不同类型打印机的必填字段
        switch (printer.getType()) {
            // "bluetooth" is the only type that passes, and only with a non-empty address. Every
            // other type, including ones getBasePrinter knows, fails with PARAM naming the type.
            case "bluetooth":
                if (TextUtils.isEmpty(printer.getAddress())) {
                    listener.onFailed(PrinterErrorMessages.PARAM, PrinterErrorMessages.withDetail(PrinterErrorMessages.PARAM, "address不能为空"));
                    return;
                }
                break;
            default:
                listener.onFailed(PrinterErrorMessages.PARAM, PrinterErrorMessages.withDetail(PrinterErrorMessages.PARAM, "不支持打印机类型" + printer.getType()));
                return;
        }
        // 保存打印机
        PrinterUtils.savePrinter(printer.getPrintDeviceId(), printer);
        // onSucceed is reached only after PrinterUtils.savePrinter returns, keyed by
        // printDeviceId. That is the same id PrintTask later uses with PrinterStorage.loadPrinter.
        listener.onSucceed();
    }

    /**
     * 获取SDK保存的打印机信息
     *
     * @param printDeviceId 打印机设备ID
     * @return 返回打印机信息列表
     */
    public List<JPrinter> getPrinter(String printDeviceId) {
        // Without initialization an empty, newly built list is returned instead of null, so
        // callers can iterate without a null check.
        if (!SdkConfig.isInitialized()) {
            return new ArrayList<>();
        }
        List<JPrinter> printers;
        // An empty or null id returns all stored printers. Otherwise the list holds zero or one
        // entry, depending on whether loadPrinter found that id.
        if (TextUtils.isEmpty(printDeviceId)) {
            printers = PrinterStorage.loadAllPrinters();
        } else {
            printers = new ArrayList<>();
            JPrinter printer = PrinterStorage.loadPrinter(printDeviceId);
            if (printer != null) {
                printers.add(printer);
            }
        }
        return printers;
    }

    /**
     * 获取可识别的打印机信息
     *
     * @param printType 打印机类型（innerPrinter=内置打印机，com=串口打印机，usb=usb打印机，network=网口打印机,bluetooth=蓝牙打印
     * @return 返回对应类型的打印机列表
     */
    public List<JPrinter> getSearchDeviceList(String printType) {
        List<JPrinter> searchDeviceList;
        // Only "com", "usb" and "bluetooth" have dedicated searches. Any other value, including
        // "innerPrinter" and "network", falls through to getAllPrinters. A null value throws
        // NullPointerException from the String switch.
        switch (printType) {
            case "com":
                searchDeviceList = PrinterUtils.getSerialPrinters(); //获取串口打印列表
                break;
            case "usb":
                searchDeviceList = PrinterUtils.getUsbPrinters(); //获取usb打印机列表
                break;
            case "bluetooth":
                searchDeviceList = PrinterUtils.getBluetoothPrinters(); //获取蓝牙打印列表
                break;
            default:
                searchDeviceList = PrinterUtils.getAllPrinters();
                break;
        }
        return searchDeviceList;
    }

    /**
     * 设置SDK Log输出等级
     *
     * @param logLevel Log输出等级
     */
    public void setLogLevel(int logLevel) {
        LogUtils.getInstance().setLevel(logLevel);
    }

    /**
     * 开启/关闭打印Log
     *
     * @param enable 设置为true即开启打印Log
     */
    public void setLogEnable(boolean enable) {
        LogUtils.getInstance().setEnabled(enable);
    }

    /**
     * 设置SDK Log监听器
     *
     * @param logListener JPrinterLogListener对象
     */
    public void setLogListener(JPrinterLogListener logListener) {
        SdkConfig.setLogListener(logListener);
    }

    /**
     * 释放SDK资源
     */
    public void onDestroy() {
        // Drops the singleton, and the next getInstance builds a new manager with a new executor.
        // The old executor is shut down: queued tasks still run, then its thread ends.
        if (mTaskExecutor != null) mTaskExecutor.shutdown();
        // Clearing the selection listener drops the reference SdkConfig held to the caller's
        // listener.
        SdkConfig.setSelectListener(null);
        INSTANCE = null;
    }

    /**
     * 初始化线程池，打印任务统一放入一个单独的线程池
     */
    private void initThreadPoolExecutor() {
        // The guard makes repeated calls reuse the existing pool. The pool keeps one core thread
        // with zero keep-alive, so that thread stays alive until shutdown.
        if (mTaskExecutor != null) {
            return;
        }
        //创建线程池
        mTaskExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * 获取SDK版本号
     *
     * @return 返回SDK版本号
     */
    public int getVersionCode() {
        return 20220620;
    }

    /**
     * 获取SDK版本名称
     *
     * @return 返回SDK版本名称
     */
    public String getVersionName() {
        return "1.0";
    }

    /**
     * 启动打印的线程，线程池中启动
     */
    final class PrintTask implements Runnable {
        //用来标识打印完成的标识，从回调中获取
        volatile boolean running = true;
        //打印的数据
        private JPrintData printData;
        /**
         * Passed unchanged to the printer implementation's init on the worker thread.
         */
        private Context context;
        /**
         * The caller's listener. It is called on the main thread once the printer reports back,
         * and directly on the worker thread for the early parameter, initialization and
         * printer-type failures.
         */
        JPrintResultListener listener;

        PrintTask(Context context, JPrintData data, JPrintResultListener listener) {
            this.context = context;
            printData = data;
            this.listener = listener;
        }

        @Override
        public final void run() {
            // A null job fails with empty trace and device ids, since there is no JPrintData to
            // read them from.
            if (printData == null) {
                if (listener != null) {
                    listener.onFailed("", "", PrinterErrorMessages.PARAM, "打印请求参数不能为空");
                }
                return;
            }

            //检测是否已经初始化完毕，没有初始化完毕，不执行打印
            if (!SdkConfig.isInitialized()) {
                // Initialization is checked when the task runs, not when it is queued. A job
                // queued before init completes can still succeed if init has finished by the time
                // it runs.
                if (listener != null) {
                    listener.onFailed(printData.getTraceId(), printData.getPrintDeviceId(), PrinterErrorMessages.AAR_ERROR, PrinterErrorMessages.getErrorMessage(PrinterErrorMessages.AAR_ERROR));
                }
                return;
            }

            JPrinter printer;
            //获取打印类型
            if (printData.getPrinter() == null) {
                // Without an explicit printer, the job is looked up by printDeviceId among
                // printers saved through savePrinter. A miss fails with PRINTER_NULL.
                printer = PrinterStorage.loadPrinter(printData.getPrintDeviceId());
                if (printer == null) {
                    LogUtils.getInstance().log(Log.ERROR, TAG, "getPrinterByDeviceId return null");
                    if (listener != null) {
                        listener.onFailed(printData.getTraceId(), printData.getPrintDeviceId(), PrinterErrorMessages.PRINTER_NULL, PrinterErrorMessages.getErrorMessage(PrinterErrorMessages.PRINTER_NULL));
                    }
                    return;
                }
                // The loaded printer is stored back on the job, so the printer implementation
                // receives it through printData in init.
                printData.setPrinter(printer);
            } else {
                printer = printData.getPrinter();
            }

            // The printer's type string alone picks the implementation. getBasePrinter must have a
            // case for every type that can be stored, or the job ends in the else branch below.
            JPrinterInterface basePrinter = getBasePrinter(printer.getType());
            if (basePrinter != null) {
                //启动时间
                running = true;
                // The flag is re-armed before starting, and the start time anchors the 60-second
                // limit checked in the wait loop.
                long startTime = System.currentTimeMillis();
                //执行打印
                JPrintResultListener mainThreadListener = new JPrintResultListener() {
                    // The wrapper gives the printer implementation a listener that logs, hands the
                    // result to the main thread through uiHandler, and clears running so the
                    // worker thread moves on to the next job.
                    @Override
                    public void onFailed(String traceId, String printDeviceId, int code, String message) {
                        LogUtils.getInstance().log(Log.DEBUG, TAG, "onFailed trace id=" + printData.getTraceId());
                        // Posting copies the callback arguments into the Runnable. The caller's
                        // listener therefore sees the values the printer reported, not the job's
                        // own ids.
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFailed(traceId, printDeviceId, code, message);
                                    }
                                }
                            });
                        }
                        // Set after posting, so the next queued job starts only once this job's
                        // result has been queued to the main thread.
                        running = false;
                    }

                    @Override
                    public void onSucceed(final String traceId, final String printDeviceId) {
                        LogUtils.getInstance().log(Log.DEBUG, TAG, "onSucceed trace id=" + printData.getTraceId());

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSucceed(traceId, printDeviceId);
                                    }
                                }
                            });
                        }
                        running = false;
                    }
                };
                // init must come before connectAndPrint, because the implementation takes the job
                // and listener from it. The shared singleton is re-initialized for every task.
                basePrinter.init(context, printData, mainThreadListener);
                // connectAndPrint may return before printing ends. Completion is detected only
                // through the wrapper listener clearing running.
                basePrinter.connectAndPrint();

                //保证只有当前执行完才，顺序执行
                while (running) {
                    //执行超过限制，退出继续执行下一个
                    if (System.currentTimeMillis() - startTime > MAX_RUNNING_TIME) {
                        // The flag is checked about once a second. For example, a callback at 2.3
                        // s is noticed at the 3 s check. With no callback, the check after 60000
                        // ms exits, roughly 60 to 61 s after start, and the next job begins
                        // without any callback to the caller.
                        running = false;
                        LogUtils.getInstance().log(Log.ERROR, TAG, "print timetout trace id=" + printData.getTraceId());
                    } else {
                        //暂停1秒，重新判断
                        try {
                            // Polling with sleep keeps the single worker thread occupied for the
                            // whole job, which is what serializes jobs across printers.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                LogUtils.getInstance().log(Log.DEBUG, TAG, "done trace id=" + printData.getTraceId());

            } else {
                // An unrecognized type fails at once with PARAM and a message quoting the type. No
                // printer is touched and no wait happens.
                LogUtils.getInstance().log(Log.ERROR, TAG, "printer type " + printer.getType() + " not exist");
                if (listener != null) {
                    listener.onFailed(printData.getTraceId(), printData.getPrintDeviceId(), PrinterErrorMessages.PARAM, "printer type \"" + printer.getType() + "\" 不可识别");
                }
            }
        }
    }

}
