/*
 * Hosts one X5 WebView that loads the address passed in the launching intent, and keeps a spinner,
 * a white overlay and a network-error panel in step with page loading. The page callbacks record
 * the current address in the url field. The back key checks that field to choose between a quit
 * confirmation, history navigation or finishing. Non-web schemes and pages opened as new windows
 * are handed to other apps through ACTION_VIEW intents. After each page finishes, injected
 * javascript hides a page element, and a layout listener hides a browser label view.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

public class MainActivity extends Activity {


    private WebView webView;
    private WebChromeClient webChromeClient;
    private WebSettings webSettings;
    PromptDialog promptDialog;
    /**
     * Set from the launching intent; when true, onResume removes the web view's top and bottom
     * margins.
     */
    private boolean gotoqq = false;
    private RelativeLayout net_error;
    /**
     * Last address reported by onPageStarted or onPageFinished, compared by onKeyDown with the
     * root pages. It starts empty, so back pressed before any page event goes to history
     * navigation.
     */
    private String url = "";
    /**
     * Set by a failed load or by the error title and cleared by each onPageStarted; onPageFinished
     * reads it to choose between the error panel and the normal view.
     */
    private boolean net_err  = false;
    /**
     * Overlay shown from page start to page finish and hidden again on error.
     */
    private View white;
    private SpinKitView spin_kit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local shadows the url field, so the field stays empty until the first page
        // callback. A missing extra gives null, which is passed on to MyWeb unchanged.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq",false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        white = findViewById(R.id.white);
        spin_kit = findViewById(R.id.spin_kit);
        MyWeb(url);

    }
    @Override
    protected void onResume() {
        super.onResume();
        if(gotoqq)
        {
            // The casts assume the web view sits in a RelativeLayout; any failure is only logged.
            try {
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Installs the chrome and page clients and the settings before the final loadUrl, so every
     * callback is in place for the first load. url_top is also reloaded after a redirect to a
     * non-web scheme.
     */
    private void MyWeb(String url_top) {
        webChromeClient = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("ssssssss",title);
                // A page whose title equals this fixed string is treated like a load error: the
                // error panel is shown and net_err is set for onPageFinished.
                if("网页无法打开".equals(title)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_err = true;
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                Log.e("ssssssss","onCreateWindow");
                //得到活动页面的webview
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //在这里拦截到活动页面的url
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(url));
                        try {
                            MainActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) { // 没有可处理该scheme的APP时跳转会失败
                            e.printStackTrace();
                        }
                        view.destroy(); // 活动页面的url已拦截，新建的webview不再使用
                        return true;
                    }
                });
                //传递到系统的webview中
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        // Several settings below are set more than once and the last call wins, so overview mode
        // ends up enabled by the later call.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);  // 是否支持缩放按钮
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //自适应屏幕
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 允许加载http和https混合的页面
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true); // 设置是否允许WebView使用File协议
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        // 监听布局变化，隐藏QQ浏览器标识
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // Any address not starting with http, such as a custom app scheme, goes to an
                // outside app instead of loading here.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Log.e("ssssssss","clearHistory");

                        final Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        MainActivity.this.startActivity(in);
                        // Reloads the starting address so the view doesn't stay on the page that
                        // triggered the redirect.
                        webView.loadUrl(url_top);
                        // History is cleared half a second later rather than at once, giving the
                        // reload time to start, so back doesn't lead to pages from before the
                        // redirect.
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                webView.clearHistory();
                            }
                        }, 500);

                    } catch (Exception e) { // 没有可处理该scheme的APP时跳转会失败
                        e.printStackTrace();
                    }
                } else {
                    webView.loadUrl(url);
                }
                // Always true: http links are loaded by the explicit loadUrl above, and other
                // schemes never load in this view.
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String pageUrl, Bitmap bitmap) {
                super.onPageStarted(webView, pageUrl, bitmap);
                Log.e("onPageStarted",pageUrl);
                // Keeps the current address for the back-key check.
                url =pageUrl;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
                // The white overlay covers the old page while the new one loads.
                white.setVisibility(View.VISIBLE);
            }
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // onPageFinished still runs after a failure and reads this flag to keep the error
                // panel up.
                net_err = true;
                white.setVisibility(View.INVISIBLE);

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                // These three resource paths get an empty response, so they aren't fetched; each
                // check is a substring match anywhere in the address.
                if (url.contains("/wuY/nw_logs.2939651.png")) {
                    return new WebResourceResponse();
                }
                if (url.contains("/download.jpg")) {
                    return new WebResourceResponse();
                }
                if (url.contains("/20190516101428220.jpg")) {
                    return new WebResourceResponse();
                }
               return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public void onPageFinished(final WebView webView, final String pageUrl) {
                Log.e("onPageFinished",pageUrl);
                url =pageUrl;
                white.setVisibility(View.INVISIBLE);
                super.onPageFinished(webView, pageUrl);
                // Hides the element by visibility rather than display, so it keeps its space in
                // the layout. If the selector matches nothing, the script throws inside its own
                // function and the page is unchanged.
                webView.loadUrl(hideNodeByJs1());

                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // The retry listener is replaced on each failed finish, so a tap reloads the
                    // most recent failed address.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(pageUrl);
                            Log.e("ssssssss","重新记载网页:"+pageUrl);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(url_top);
    }

    /**
     * Returns a javascript: address; loading it with loadUrl hides the fourth ul (zero-based index
     * 3) inside the first .mui-content element.
     */
    public String hideNodeByJs() {
        return "javascript:(function() { var lis = document.querySelector('.mui-content').getElementsByTagName('ul')[3];lis.style.display=\"none\";})()";
    }
    /**
     * Hides the fifth li (index 4) under the first .login.input_li element.
     */
    public String hideNodeByJss() {
        return "javascript:(function() { var lis = document.querySelector('.login.input_li').getElementsByTagName('li')[4];lis.style.display=\"none\";})()";
    }
    public String hideNodeByJs1() {
        return "javascript:(function() { var temp = document.querySelector('.thirdparty.clearfix');temp.style.visibility=\"hidden\";})()";
    }
    public String hideNodeByJs2() {
        // Hides the second li (index 1) under the first .v_nav element.
        return "javascript:(function() { var temp = document.querySelector('.v_nav').getElementsByTagName('li')[1];temp.style.display=\"none\";})()";
    }
    public String hideNodeByJs3() {
        // Hides the first .third-area element by removing it from the layout.
        return "javascript:(function() { var temp = document.querySelector('.third-area');temp.style.display=\"none\";})()";
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True means the key is consumed; only keys other than back get the default handling.
        boolean result = true;
        // Back on one of these root pages asks before quitting instead of going back. The match is
        // exact, so an address with an added query or fragment falls through to history
        // navigation.
        if (KeyEvent.KEYCODE_BACK == keyCode && ("http://m.shop.example/".equals(url)||
                "http://m.shop.example/Category.html".equals(url)||
                "http://m.shop.example/ShopCart/Index".equals(url)||
                "http://m.shop.example/Customize/Index".equals(url)||
                "http://www.portal.example/account.html".equals(url))) {
            // Created on the first such press and reused afterwards.
            if (promptDialog == null) {
                promptDialog = new PromptDialog(this);
            }
            PromptButton confirm = new PromptButton("确定", new PromptButtonListener() {
                @Override
                public void onClick(PromptButton button) {
                    MainActivity.this.finish();
                }
            });
            // Cancel has no action of its own.
            PromptButton cancel = new PromptButton("取消", new PromptButtonListener() {
                @Override
                public void onClick(PromptButton button) {
                }
            });
            promptDialog.showWarnAlert("你确定要退出？",cancel, confirm);
        } else
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // On other pages back walks the page history, and finishes the activity when no
            // history is left.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /*将InnerHtml的指定title变为重新拼写的字符串（即全部替换）*/

    public String getReplaceAllInnerHTML(String title,String newTitle){
        // title becomes a regular expression with the global and multiline flags, so every match
        // in the body is replaced and characters such as . or * act as pattern operators.
        // Assigning innerHTML rebuilds the body's nodes, so listeners attached to the old nodes
        // are lost.
        return "javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\""+title+"\",\"gm\"),\""+newTitle+"\");})()";
    }
}
