package mpay.apps.mpayconnect;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mpay.apps.webservices.WebServiceManager;

/**
 * The setup page offered on the activation screen: the page that the host names
 * (WebServiceManager.displaySetupPage) shown in a web view.
 */
public class SetupActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setTitle("Setup");
        new Thread(new Runnable() {
            public void run() {
                final String page = WebServiceManager.displaySetupPage();
                runOnUiThread(new Runnable() {
                    public void run() {
                        String text = page == null ? "" : page.trim();
                        if (text.startsWith("http://") || text.startsWith("https://")) {
                            webView.loadUrl(text);
                        } else {
                            webView.loadDataWithBaseURL(null, text.isEmpty() ? "Setup page not available." : text, "text/html", "utf-8", null);
                        }
                    }
                });
            }
        }).start();
    }
}
