/*
 * Handles browser-level events for the app's WebView: it logs JavaScript console output, drives
 * the shared progress bar, asks for the location permission on behalf of pages, and opens the
 * system file chooser for uploads. Geolocation requests store the page's callback and origin in
 * public fields before asking for permission, because the answer arrives later in MainActivity
 * under request code MY_PERMISSIONS_ACCESS_LOCATION. File uploads follow a similar split: the
 * WebView's callback is parked in MainActivity.uploadMessage and the chooser is started with
 * request code 2, so the activity's result handling must deliver the chosen files to that
 * callback. The progress bar hidden here is made visible again by
 * CustomWebViewClient.onPageStarted.
 */
package com.alvenex.pajportal.webview;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvenex.pajportal.R;

public class CustomWebChromeClient extends WebChromeClient {

    // For Location Access
    static final int MY_PERMISSIONS_ACCESS_LOCATION = 1;
    public GeolocationPermissions.Callback geoLocationCallBack;
    public String webChromeOrigin;

    private ProgressBar progressBar;
    private MainActivity instance;
    private Context context;

    CustomWebChromeClient(ProgressBar pBar, MainActivity instanceIn, Context contextIn) {

        progressBar = pBar;
        instance = instanceIn;
        context = contextIn;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {

        Log.d("jsConsole",
                "file: " + cm.sourceId() +
                        " line: " + cm.lineNumber() +
                        " message: " + cm.message());
        // Returning true marks the message as handled, so the WebView does not log it again
        // itself.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
        // The bar is only hidden on reaching 100; any earlier value leaves it visible.
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request){
        Log.d("location request", "onPermissionRequest");
    }

    // Location Permission
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);

        // Kept so the grant can be delivered after the asynchronous permission result; each new
        // prompt overwrites the previous callback and origin.
        geoLocationCallBack = callback;
        webChromeOrigin = origin;
        Log.d("location request", "onGeolocationPermissionsShowPrompt");
        int checkPermission = ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION);

        if(checkPermission != PackageManager.PERMISSION_GRANTED) {
            Log.d("location request", "no permission set at first");

            boolean userLocation = ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.ACCESS_FINE_LOCATION);
            // True when the user has denied the permission before, so an explanatory dialog is
            // shown first and the system request is made only after OK is pressed.
            if (userLocation) {
                Log.d("location request", "shouldShowRequestPermissionRationale");
                AlertDialog.Builder alert = new AlertDialog.Builder(instance);
                alert.setTitle(R.string.permission_request_title)
                        .setMessage(R.string.permission_location_dialog)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_ACCESS_LOCATION);
                            }
                        })
                        .setIcon(android.R.drawable.ic_menu_mylocation).show();
            } else {
                ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_ACCESS_LOCATION);
            }
        }
        else{
            // Permission is already held: grant the origin immediately, and the last argument true
            // lets the WebView remember the grant.
            callback.invoke(origin, true, true);
        }
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            final WebChromeClient.FileChooserParams fileChooserParams
    ) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Double check that we don't have any existing callbacks
            if(instance.uploadMessage != null) {
                instance.uploadMessage.onReceiveValue(null);
                instance.uploadMessage = null;
            }

            // Ownership of the callback moves to MainActivity, which must call onReceiveValue
            // exactly once with the selection or null.
            instance.uploadMessage = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                instance.startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException e) {
                // Clearing the stored callback and returning false hands the callback back to the
                // WebView, which then treats the chooser as cancelled.
                instance.uploadMessage = null;
                Toast.makeText(instance, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            Toast.makeText(instance, "Image Upload only Supported for Android 5.0 and higher.", Toast.LENGTH_LONG).show();
            Toast.makeText(instance, "Please Upload the Image using another device.", Toast.LENGTH_LONG).show();
            // Returning false tells the WebView no chooser was opened, since createIntent is only
            // available from Lollipop on.
            return false;
        }
        // True promises that filePathCallback will be invoked later from MainActivity.
        return true;
    }
}
