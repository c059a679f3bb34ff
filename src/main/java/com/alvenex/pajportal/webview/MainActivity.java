/*
 * Shows the portal in a WebView. onCreate turns on JavaScript, DOM storage and geolocation, and
 * attaches a CustomWebViewClient and a CustomWebChromeClient that share this activity and the
 * progress bar. On Android 8 and later it creates the alert notification channel. It then picks
 * the EU or NA portal from the saved "userRegion" value, restores a saved session id as the
 * PHPSESSID cookie, and loads the page. The two result callbacks finish requests that the chrome
 * client starts, passing the location answer and the picked file back to the page.
 */
package com.alvenex.pajportal.webview;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alvenex.pajportal.R;
import com.alvenex.pajportal.notifications.MessageReceiver;

public class MainActivity extends AppCompatActivity {

    // The name under which CustomWebViewClient keeps the session cookie
    private static final String ALIAS = "PAJPortal";

    /**
     * Pending file-chooser callback, answered at most once: onActivityResult clears it after
     * replying, and a later result with code 2 then does nothing.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Kept so onRequestPermissionsResult can reach the pending geolocation callback and origin
     * that this client holds.
     */
    private CustomWebChromeClient chromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        WebView webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        // Both clients are attached before loadUrl, so the very first load already drives the
        // progress bar and the cookie handling.
        webView.setWebViewClient(new CustomWebViewClient(this, this, ALIAS, progressBar));
        chromeClient = new CustomWebChromeClient(progressBar, this, this);
        webView.setWebChromeClient(chromeClient);

        // Notification channels exist only from API 26 (O). Without this channel, notifications
        // posted under ALERT_CHANNEL_ID would have no channel to use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MessageReceiver.ALERT_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        CustomCookieManager CCM = new CustomCookieManager(this);
        // Any region other than exactly "EU", including an empty value, loads the NA portal.
        String url = getString("EU".equals(CCM.getSavedCookie("userRegion")) ? R.string.portal_eu : R.string.portal_na);
        String sessionId = CCM.getSavedCookie(ALIAS);
        // getSavedCookie must not return null here, because isEmpty is called on its result. A
        // saved "abc123" is set as "PHPSESSID=abc123" for the portal URL before the load, so the
        // first request already carries the session.
        if (!sessionId.isEmpty()) {
            CookieManager.getInstance().setCookie(url, "PHPSESSID=" + sessionId);
        }
        webView.loadUrl(url);
    }

    // Gives the page the user's answer to the location request of CustomWebChromeClient
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CustomWebChromeClient.MY_PERMISSIONS_ACCESS_LOCATION && chromeClient.geoLocationCallBack != null) {
            // An empty grantResults, as when the request is interrupted, counts as denied. The
            // last argument, false, means the WebView does not retain the answer and will ask
            // again next time.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            chromeClient.geoLocationCallBack.invoke(chromeClient.webChromeOrigin, granted, false);
        }
    }

    // Gives the page the files picked in the chooser that CustomWebChromeClient started
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && uploadMessage != null) {
            // A cancelled chooser, or one with no data, gives null, which tells the page that
            // nothing was picked. Only the single URI from getData is passed on.
            Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
            uploadMessage.onReceiveValue(picked == null ? null : new Uri[]{picked});
            uploadMessage = null;
        }
    }
}
