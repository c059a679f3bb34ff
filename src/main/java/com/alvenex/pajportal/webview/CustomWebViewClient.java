/*
 * Controls page loading in the app's WebView and connects it to push registration. Each page start
 * shows the progress bar, records the URL and, on an index.php page, stores the user's region from
 * the host. Each page finish saves the page's PHPSESSID under the alias given at construction,
 * then asks Firebase for the instance token and sends it with that session cookie to the same
 * host's index.php through postInstanceID. Links containing external=true leave the WebView for an
 * outside app, and certificate errors always end in a cancelled load.
 */
package com.alvenex.pajportal.webview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.alvenex.pajportal.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.net.URL;

public class CustomWebViewClient extends WebViewClient {

    private String alias;
    private ProgressBar progressBar;
    private MainActivity instance;
    private Context context;
    private CustomCookieManager CCM;

    /**
     * Public so other classes can read the URL most recently started; it is set before the page
     * has finished loading.
     */
    public String currentURL;

    CustomWebViewClient(MainActivity instanceIn, Context pcontext, String pAlias, ProgressBar pBar) {
        context = pcontext;
        instance = instanceIn;
        progressBar = pBar;
        CCM = new CustomCookieManager(context);
        alias = pAlias;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Never load a page whose certificate fails: tell the user and cancel the load
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons cancel the load, so the dialog only informs the user and a page
                // with a bad certificate is never shown.
                handler.cancel();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.e("PAJWebview", "WebView Error Code: " + errorCode + " +++ Description: " + description + " +++ URL: " + failingUrl);
    }

    @Override
    public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
        // Resending the form data unconditionally means POST pages reload without asking the user.
        resend.sendToTarget();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        progressBar.setVisibility(View.VISIBLE);
        currentURL = url;
        final String targetFileName = "index.php";

        // new URL throws MalformedURLException, a subclass of IOException, which the catch below
        // handles.
        try {
            URL current = new URL(url);
            String userHost = current.getHost();
            String userFile = current.getFile();

            Log.e("USER REGION HOST", userHost);
            Log.e("USER REGION FILE", userFile);

            // Remember the user's region from the host of the index page
            if(userFile.contains(targetFileName)) {
                if(userHost.contains("tracker-na.example")) {
                    CCM.saveCookie("userRegion", "NA");
                } else if(userHost.contains("tracker-eu.example")) {
                    CCM.saveCookie("userRegion", "EU");
                }
            }
        } catch (IOException e) {
            Log.e("USER REGION", e.toString());
        }
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        super.onPageFinished(view, url);
        CCM.getInstanceID("instanceID");
        // Empty when the page set no PHPSESSID, in which case an empty string is saved under
        // alias.
        final String currentCookie = CCM.getCurrentCookie(url, "PHPSESSID");
        CCM.getSavedCookie(alias);
        CCM.saveCookie(alias, currentCookie);

        // The listener runs asynchronously after the token arrives, possibly after later pages
        // have started, so it uses the final url and cookie captured from this call.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                final String token = instanceIdResult.getToken();
                try {
                    Log.d("post url", url);
                    URL pageUrl = new URL(url);
                    postInstanceID(token, currentCookie, "https://" + pageUrl.getHost() + "/index.php");
                    // The token is only stored when the call above returns without an exception.
                    CCM.saveInstanceID("instanceID", token);
                } catch(Exception e) {
                    Log.e("Firebase Token", "Token Post Error!", e);
                }
            }
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This overload is used on Android 7.0 and later; the String version below serves older
        // releases.
        String targetURL = request.getUrl().toString();
        if(targetURL.contains("external=true")) {
            Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
            instance.startActivity(intentWeb);
            return true;
        }
        // False lets the WebView load the URL itself.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ((url != null) && (url.contains("external=true"))) {
            Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            instance.startActivity(intentWeb);
            return true;
        } else {
            return false;
        }
    }

    private void postInstanceID(String tokenIn, String phpSessId, String currentHost) {

        // Produces a percent-encoded form body such as "fbtoken=abc%3A123".
        String postParameterWithToken = new Uri.Builder()
                .appendQueryParameter("fbtoken", tokenIn)
                .build().getEncodedQuery();

        // Arguments are passed positionally as target URL, encoded body, cookie name and cookie
        // value, so apiCallTask must read them in this order.
        new apiCallTask().execute(currentHost, postParameterWithToken, "PHPSESSID", phpSessId);
    }
}
