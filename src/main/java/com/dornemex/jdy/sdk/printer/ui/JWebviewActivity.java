/*
 * Shows a web page in a WebView under a title, both taken from the Intent built by start, with
 * JavaScript and DOM storage on and caching off. Links clicked inside the page load in the same
 * WebView, and the history list records each new URL but skips a repeat of the last one. Back from
 * the key, the toolbar home item or the back image all go through goBackOrFinish. It steps back in
 * the WebView's own history and closes the screen once there is nothing left.
 */
package com.dornemex.jdy.sdk.printer.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dornemex.jdy.sdk.printer.R;

import java.util.ArrayList;
import java.util.List;

public class JWebviewActivity extends AppCompatActivity {

    private static final String TAG = "JWebviewActivity";

    WebView webView;
    TextView loadingText;
    private TextView titleText;
    private ImageView backButton;
    List<String> history;
    public final static String USER_AGENT = "Qing/0.9.25;Android " + Build.VERSION.RELEASE + ";" + Build.BRAND + ";" + Build.MODEL + ";deviceId:testDevice;deviceName:" + Build.BRAND + " " + Build.MODEL + ";clientId:CLIENT_ID_PLACEHOLDER;;os:Android " + Build.VERSION.RELEASE + ";brand:" + Build.BRAND + ";model:" + Build.MODEL + ";oem:jdy;";

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, JWebviewActivity.class);
        intent.putExtra("WEBVIEW_TITLE", title);
        intent.putExtra("WEBVIEW_URL", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        loadingText = findViewById(R.id.tv_loading);
        titleText = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.iv_back);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false); //显示网络图片
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Alpha 1 out of 255 makes the background almost fully transparent before the page draws.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webView.getSettings().setDomStorageEnabled(true);
        //接收传值
        Intent intent = getIntent();
        String title = intent.getStringExtra("WEBVIEW_TITLE");
        String url = intent.getStringExtra("WEBVIEW_URL");
        titleText.setText(title);

        history = new ArrayList<>();
        webView.loadUrl(url);
        // The first URL is recorded so that a link pointing at the same address is not added a
        // second time.
        history.add(url);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrFinish();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every URL is loaded here and both branches return true, so links always stay in
                // this WebView; the check only decides whether history grows. With history ending
                // in a page, a link to that same page loads again but adds nothing.
                webView.loadUrl(url);
                if (history.size() > 0) {
                    String last = history.get(history.size() - 1);
                    if (!TextUtils.isEmpty(url) && url.equals(last)) {
                        return true;
                    }
                }
                history.add(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every page finishes, not only the first, hiding the loading label and
                // showing the page.
                loadingText.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
                // Drawing switches to a software layer once a page has loaded.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        });
    }

    // 默认的menu实现的方法
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 当点击的是action_bar主页返回按钮时
        if (item.getItemId() == android.R.id.home) {
            goBackOrFinish();
        }
        // The home item still reaches super after going back or finishing.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 在这里增加监听键盘事件
        // 判断用户是否点击了“Back”键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrFinish();
            // Returning true consumes the key, so the default back handling does not also finish
            // the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    final void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
