/*
 * Lets the user pick or configure a printer of one type, chosen by the type string passed to
 * start. For usb, com and bluetooth it shows a list filled by a background search, and tapping a
 * row saves that device. For innerPrinter, systemPrinter and network it shows a settings panel,
 * and the right-hand button saves a JPrinter built from the switch or from the ip and port fields.
 * The hooks depend on each other: initData builds the adapter that initListeners attaches, and
 * initListeners finds the views that initState and initExtras use. Both save paths call setPrinter
 * and then finish.
 */
package com.dornemex.jdy.sdk.printer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dornemex.jdy.sdk.printer.JPrintManager;
import com.dornemex.jdy.sdk.printer.R;
import com.dornemex.jdy.sdk.printer.kingdeeprint1.PrinterAdapter;
import com.dornemex.jdy.sdk.printer.listener.JPrinterSelectListener;
import com.dornemex.jdy.sdk.printer.model.JPrinter;
import com.dornemex.jdy.sdk.printer.utils.SdkConfig;
import com.dornemex.jdy.sdk.printer.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class JPrinterSelectActivity extends JBasePrinterSelectActivity {

    /****** 变量 *******/
    private final String TAG = JPrinterSelectActivity.class.getSimpleName();
    /**
     * 用于刷新打印机列表
     */
    private static Handler mainHandler;
    /**
     * 打印机适配器
     */
    private PrinterAdapter adapter;
    /**
     * 打印机列表
     */
    private List<JPrinter> printerList = new ArrayList<>();

    /******* 布局 ******/
    private TextView rightText;
    private TextView titleText;
    private ImageView backButton;
    private EditText ipEdit;
    private EditText portEdit;
    private SwitchCompat innerSwitch;
    private SwitchCompat systemSwitch;
    /**
     * Visible only for the searchable types, and its visibility is also what the right-hand button
     * checks to choose between saving and searching again.
     */
    private ListView printerListView;
    private LinearLayout networkLayout;
    private RelativeLayout innerLayout;
    private RelativeLayout systemLayout;

    /**
     * 启动打印机选择
     *
     * @param context
     * @param type    打印类型
     */
    public static void start(Context context, String deviceId, String type, JPrinterSelectListener listener) {
        // Only the device id and the type travel in the Intent; the listener is handed to
        // SdkConfig instead.
        Intent intent = new Intent(context, JPrinterSelectActivity.class);
        intent.putExtra("KEY_PRINT_DEVICE_ID", deviceId);
        intent.putExtra("KEY_PRINT_TYPE", type);
        context.startActivity(intent);
        SdkConfig.setSelectListener(listener);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_usb_printer_select;
    }

    @Override
    protected final void initViews() {
        super.initViews();
    }

    @Override
    protected final void initData() {
        // The adapter and handler created below must exist before initListeners calls setAdapter
        // and before the first searchDevices posts its result, otherwise both would be null when
        // used.
        super.initData();
        // 初始化打印机适配器
        adapter = new PrinterAdapter(this, printer);
        // 初始主线程处理器
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected final void initListeners() {
        super.initListeners();
        rightText = findViewById(R.id.tv_right);
        titleText = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.tv_back);
        ipEdit = findViewById(R.id.et_ip);
        portEdit = findViewById(R.id.et_port);
        printerListView = findViewById(R.id.list_printer);
        printerListView.setAdapter(adapter);
        networkLayout = findViewById(R.id.layout_network_setting);
        innerLayout = findViewById(R.id.layout_inner_setting);
        systemLayout = findViewById(R.id.layout_system_setting);
        innerSwitch = findViewById(R.id.switch_inner);
        systemSwitch = findViewById(R.id.switch_system);

        // 不同打印类型，所做的处理
        switch (printType) {
            // Each case shows exactly one of the list, network, inner or system panels. The three
            // searchable types label the right button as refresh, the other three as save. A type
            // outside these six leaves the layout and texts as inflated.
            case "usb":
                titleText.setText("设置USB打印机");
                rightText.setText(R.string.printer_refresh);// 蓝牙和USB支持重新搜索设备
                printerListView.setVisibility(View.VISIBLE);
                networkLayout.setVisibility(View.GONE);
                innerLayout.setVisibility(View.GONE);
                systemLayout.setVisibility(View.GONE);
                break;
            case "com":
                titleText.setText("设置com打印机");
                rightText.setText(R.string.printer_refresh);
                printerListView.setVisibility(View.VISIBLE);
                networkLayout.setVisibility(View.GONE);
                innerLayout.setVisibility(View.GONE);
                systemLayout.setVisibility(View.GONE);
                break;
            case "bluetooth":
                titleText.setText("设置蓝牙打印机");
                rightText.setText(R.string.printer_refresh);
                printerListView.setVisibility(View.VISIBLE);
                networkLayout.setVisibility(View.GONE);
                innerLayout.setVisibility(View.GONE);
                systemLayout.setVisibility(View.GONE);
                break;
            case "innerPrinter":
                titleText.setText("设置内置打印机");
                rightText.setText(R.string.printer_save);
                printerListView.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                innerLayout.setVisibility(View.VISIBLE);
                systemLayout.setVisibility(View.GONE);
                break;
            case "systemPrinter":
                titleText.setText("设置系统打印服务");
                rightText.setText(R.string.printer_save);
                printerListView.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                innerLayout.setVisibility(View.GONE);
                systemLayout.setVisibility(View.VISIBLE);
                break;
            case "network":
                titleText.setText("设置网络打印机");
                rightText.setText(R.string.printer_save);
                printerListView.setVisibility(View.GONE);
                networkLayout.setVisibility(View.VISIBLE);
                innerLayout.setVisibility(View.GONE);
                systemLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected final void initState() {
        super.initState();
        // 设置按钮点击事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        // 点击保存或者刷新，在不同打印类型下，进行对应的逻辑处理
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The list is hidden only for innerPrinter, systemPrinter and network, so its
                // visibility picks the action: hidden means save, shown means search again.
                if (printerListView.getVisibility() == View.GONE) {// 保存对应打印机处理事件
                    // The type starts as printType and is cleared to an empty string when the
                    // matching switch is off, so turning the inner printer off still saves a
                    // JPrinter, one of type "".
                    JPrinter jPrinter = new JPrinter();
                    jPrinter.setType(printType);
                    switch (printType) {
                        case "innerPrinter":
                            // 未开启时类型置为""
                            if (!innerSwitch.isChecked()) jPrinter.setType("");
                            break;
                        case "systemPrinter":
                            if (!systemSwitch.isChecked()) jPrinter.setType("");
                            break;
                        case "network":
                            String ip = ipEdit.getText().toString();
                            String port = portEdit.getText().toString();
                            // Empty fields stop the save with a toast and keep the screen open
                            // with nothing stored.
                            if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
                                ToastHelper.getInstance().show("ip地址和端口不能为空");
                                return;
                            }
                            if (null != ip ? !ip.matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b") : true) {
                                ToastHelper.getInstance().show("ip地址不正确");
                                return;
                            }

                            jPrinter.setNetworkIp(ip);
                            // The port is stored as the raw text from the field, with no numeric
                            // check.
                            jPrinter.setNetworkPort(port);
                            break;
                    }
                    // For innerPrinter and systemPrinter only the type is set, while network also
                    // carries ip and port.
                    setPrinter(jPrinter);// 保存完成
                    finish();
                } else { // 重新搜索设备
                    searchDevices();
                }
            }
        });

        // 点击条目，返回选中设备
        printerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 设备条目点击
                JPrinter jPrinter = printerList.get(position);
                setPrinter(jPrinter);// 保存完成
                finish();
            }
        });
    }

    @Override
    protected final void initExtras() {
        super.initExtras();

        // 不同打印类型，所做的处理
        switch (printType) {
            case "usb":
            case "com":
            case "bluetooth":
                // The searchable types start a search as soon as the screen opens, and the refresh
                // button reruns it.
                searchDevices();
                break;
            case "innerPrinter":
                // Saved settings are restored only when the stored printer has this screen's type.
                // For example, a stored network printer leaves the inner switch off on the
                // innerPrinter screen.
                if (printer != null && "innerPrinter".equals(printer.getType())) {
                    innerSwitch.setChecked(true);
                }
                break;
            case "systemPrinter":
                if (printer != null && "systemPrinter".equals(printer.getType())) {
                    systemSwitch.setChecked(true);
                }
                break;
            case "network":
                if (printer != null && "network".equals(printer.getType())) {
                    ipEdit.setText(printer.getNetworkIp());
                    // Only here, with a stored network printer, do the fields start filled;
                    // otherwise they stay empty until the user types.
                    portEdit.setText(printer.getNetworkPort());
                }
                break;
        }
    }

    /**
     * 开启线程去搜索设备，完成后在主线程刷新列表
     */
    private void searchDevices() {
        // Each call starts a new thread. The lists the views read are only changed in the posted
        // runnable on the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The search result is read here on the worker thread and handed unchanged to the
                // runnable below.
                List<JPrinter> foundPrinters = JPrintManager.getInstance().getSearchDeviceList(printType);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // printerList is cleared and refilled rather than replaced, so the item
                        // click handler keeps reading the same list object.
                        printerList.clear();
                        printerList.addAll(foundPrinters);
                        // 用搜索结果替换适配器数据
                        if (adapter.printers == null) {
                            adapter.printers = new ArrayList<>();
                        } else {
                            adapter.printers.clear();
                        }
                        if (printerList != null) {
                            adapter.printers.addAll(printerList);
                        }
                        // Notified only after both lists hold the new results, so the rows and
                        // printerList agree when a row is tapped.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
