/*
 * Shows a web page inside the app. The URL arrives in the launching intent, and the HTML is
 * fetched on a background thread. The result goes to a main-thread handler, which loads it into
 * the WebView using the source URL as base. After each page finishes, a script is injected that
 * defines window.clienttype and a close function routed through the "elbefen" JavaScript bridge,
 * and a second handler message hides the progress bar. Page titles fill the title view, page
 * alerts become a two-button dialog, and the bridge can close the screen or broadcast registration
 * details.
 */
package com.elbefen.hhgnews.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.HttpGetHtml;
import com.elbefen.hhgnews.newslist.WebDataContent;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

/**
 * 客户端本地网页处理界面
 * <p/>
 */
public class Activity_LocalWeb extends Activity_Base {
    private ProgressBar progressBar;
    private WebView webview;

    private WebDataContent webData;
    ImageView errorimg;
    /**
     * Handler message codes: UPLOAD_DATA1 hides the progress bar once a page has finished, and
     * UPLOAD_SET_WEBDATA carries the fetched WebDataContent in msg.obj.
     */
    public final int UPLOAD_DATA1 = 1, UPLOAD_SET_WEBDATA = 2;
    private Context context = null;
    String titletextStr, showStr;
    public String weburl;

    @Override
    public void onCreate(Bundle bundle) {
        // Window features must be requested before setContentView adds content, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.activity_web);
        SystemBarTintManager.setSystemTitleColorResource(this, R.color.text_hint_color, true);//设置标题栏颜色可用

        setRightViewText("刷新", 50, 30);
        // Init must come before the refresh listener and the first load, because it reads weburl
        // and binds webview and progressBar, which the handler later uses.
        Init();
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh repeats the HttpGetHtml fetch for the intent URL rather than reloading
                // the WebView's current page.
                loadWebData(weburl);
            }
        });

        // 加载网页数据
        loadWebData(weburl);

    }

    public void Init() {

        context = this;
        Intent intent = getIntent();
        // 接收相关的数据
        weburl = intent.getExtras().getString("url");

        webview = (WebView) findViewById(R.id.web_view);
        errorimg = (ImageView) findViewById(R.id.errorimg);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);
        webview.setVisibility(View.VISIBLE);

        WebSettings webSettings = webview.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);// 允许JS执行
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // 设置是否自适应到屏幕范围
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webview.setWebViewClient(new MyWebViewClient());// webview不写，默认打开浏览器
        webview.setWebChromeClient(new WebChromeClient());// 主要处理javascript的alert及判断网页下载进度

        // The injected script reaches this object as window.elbefen; on API 17 and later only
        // methods annotated @JavascriptInterface are callable from the page.
        webview.addJavascriptInterface(new JavascriptInterface(this), "elbefen");
    }

    /**
     * The fetch runs off the main thread because Android forbids network access there. Any
     * exception becomes null data, which the handler treats as a failed load.
     */
    public void loadWebData(String url) {
        final String url2 = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebDataContent data;
                try {
                    // 联网获取网页数据
                    data = HttpGetHtml.getCookieHtmlData(context, url2);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = null;
                }
                Message msg = new Message();
                Bundle bd = new Bundle();
                bd.putString("url", url2);
                msg.what = UPLOAD_SET_WEBDATA;
                msg.obj = data;
                msg.setData(bd);
                // The handler was created on the main thread, so the result is applied there and
                // touching views is allowed.
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Uses a javascript: URL so the code runs in the context of the currently loaded page.
     */
    public void addJSListener() {
        String loadJS = "javascript:"
                + "(function(){"
                + "window.clienttype=1;"
                + "window.mobile_close_activity=function(classid){"
                + "	window.elbefen.finish();"
                + "};"
                + "})();";

        webview.loadUrl(loadJS);
    }

    /**
     * 监听按钮事件，实现返回键功能
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the whole screen instead of stepping back through the WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        webview.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        webview.onResume();
        super.onResume();
    }

    @Override
    public void finish() {
        // Loading a blank page first replaces the current document before the screen closes.
        webview.loadUrl("about:blank");
        onDestroy();
        super.finish();
    }

    /**
     * Built during construction on the main thread, so handleMessage always runs on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPLOAD_DATA1:
                    try {
                        webview.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case UPLOAD_SET_WEBDATA:
                    webData = (WebDataContent) msg.obj;
                    // Null data from a failed fetch, a null body and an empty string all take the
                    // else branch, which hides the WebView and the progress bar.
                    if (webData != null && webData.data != null && !webData.data.isEmpty()) {
                        // The base URL lets relative links and resources in the fetched HTML
                        // resolve against the page's own address, using the charset reported with
                        // the response.
                        webview.loadDataWithBaseURL(webData.url, webData.data, "text/html", webData.encodetype, null);
                        webview.setVisibility(View.VISIBLE);
                    } else {
                        webview.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("tag", "shouldOverrideUrlLoading url=" + url);
            if (weburl == url) {
                view.loadUrl(url);
            }
            // The default result lets the navigation continue inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e("tag", "onPageFinished");
            // A new page starts with fresh window globals, so the bridge script is injected again
            // after every finished load.
            addJSListener();
            // A zero delay still queues the message, so the progress bar is hidden only after this
            // callback returns.
            handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("tag", "onReceivedError description=" + description);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    public class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.e("", "onReceivedTitle");
            super.onReceivedTitle(view, title);
            titletextStr = title;
            // titletext is set up by the base activity; each received page title replaces the
            // header text.
            titletext.setText(titletextStr);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.e("tag", "onProgressChanged newProgress=" + newProgress);
            // 显示进度条
            if (newProgress != 100) {
                progressBar.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }

        //重写alert
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            try {
                // The dialogcancel button ("关闭") closes the whole screen; the other button only
                // dismisses the dialog.
                BaseDialog dialog = new BaseDialog(context, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {

                    @Override
                    public void OnClick(Dialog dialog, View v, String showStr) {
                        dialog.dismiss();
                        if (v.getId() == R.id.dialogcancel) {
                            Activity_LocalWeb.this.finish();
                        }
                    }
                });
                dialog.setTitleText("提示");
                dialog.setContentText(message);
                dialog.setCancelable(true);
                dialog.setButtonText("确定", "关闭");
                dialog.show();
                // Confirming at once lets the page script continue without waiting for the user,
                // so the dialog is informational only.
                result.confirm();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true tells the WebView the alert was handled, which suppresses its default
            // dialog.
            return true;
        }
    }

    // 供网页javascript调用的接口类
    public class JavascriptInterface {
        public JavascriptInterface(Context context) {

        }

        public void submit() {
        }

        /**
         * 关闭当前窗口
         */
        @android.webkit.JavascriptInterface
        public void finish() {
            // Bridge methods are invoked on a WebView background thread, so closing the activity
            // is posted to the UI thread.
            Activity_LocalWeb.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity_LocalWeb.this.finish();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void mobile_register_complete(String usernumber, String userpassword) {
            Intent intent = new Intent();
            intent.setAction("web.newuser.broadcast");
            // setPackage limits delivery to receivers inside this app that are registered for the
            // action.
            intent.setPackage(getPackageName());
            intent.putExtra("usernumber", usernumber);
            intent.putExtra("userpassword", userpassword);
            sendBroadcast(intent);
            // Inside this inner class the call resolves to JavascriptInterface.finish, which posts
            // the activity's finish to the UI thread.
            finish();
        }
    }
}
