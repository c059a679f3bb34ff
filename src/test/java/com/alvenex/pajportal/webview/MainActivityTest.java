/*
 * Exercises MainActivity under Robolectric together with the chrome client it installs. Its static
 * helpers are shared with CustomWebViewClientTest: start returns a fully set-up activity, and
 * webView and chrome fetch its view and chrome client. The tests cover what onCreate loads and
 * attaches, how the region and session saved by CustomWebViewClient shape the next start, the
 * progress bar, console logging, the location permission path and the file chooser path. Each test
 * calls the callbacks directly and reads the outcome from Robolectric shadows.
 */
package com.alvenex.pajportal.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.alvenex.pajportal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These must equal the portal_na and portal_eu strings, because onCreate loads one of those
     * and the tests compare against these.
     */
    static final String NA = "https://tracker-na.example/index.php";
    static final String EU = "https://tracker-eu.example/index.php";

    static MainActivity start() {
        // setup runs create, start and resume, so the page has already been requested when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static CustomWebChromeClient chrome(MainActivity activity) {
        // The cast holds because onCreate always installs a CustomWebChromeClient.
        return (CustomWebChromeClient) shadowOf(webView(activity)).getWebChromeClient();
    }

    @Test
    public void startOpensThePortalWithTheClientsJoined() {
        WebView webView = webView(start());
        assertEquals(NA, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof CustomWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof CustomWebChromeClient);
    }

    @Test
    public void regionIsRemembered() {
        WebView webView = webView(start());
        // Starting an EU page records the region. The second activity, sharing the same app
        // storage, then loads EU instead of the NA default.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, EU, null);
        assertEquals(EU, shadowOf(webView(start())).getLastLoadedUrl());
    }

    @Test
    public void sessionIsHandedBackAtTheNextStart() {
        WebView webView = webView(start());
        CookieManager.getInstance().setCookie(NA, "PHPSESSID=abc123");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, NA);
        // All WebView cookies are wiped before the next start, so finding PHPSESSID afterwards
        // proves onCreate restored it from the value saved by onPageFinished.
        CookieManager.getInstance().removeAllCookies(null);
        start();
        assertEquals("PHPSESSID=abc123", CookieManager.getInstance().getCookie(NA));
    }

    @Test
    public void progressBarFollowsTheLoad() {
        MainActivity activity = start();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // Below 100, the bar shows the given progress and stays visible. At 100 it is hidden with
        // GONE.
        chrome(activity).onProgressChanged(webView(activity), 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome(activity).onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void consoleMessagesAreLogged() {
        MainActivity activity = start();
        // The chrome client consumes the message by returning true and logs it under the
        // "jsConsole" tag with a "message: " prefix.
        assertTrue(chrome(activity).onConsoleMessage(new ConsoleMessage("hi", "page.js", 3, ConsoleMessage.MessageLevel.LOG)));
        assertTrue(ShadowLog.getLogsForTag("jsConsole").get(0).msg.contains("message: hi"));
    }

    @Test
    public void locationAnswerReachesThePage() {
        MainActivity activity = start();
        GeolocationPermissions.Callback asked = mock(GeolocationPermissions.Callback.class);
        // With no rationale needed and no permission held, the prompt requests fine location with
        // code 1. A denial then reaches the callback as allow false and retain false.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://page", asked);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        verify(asked).invoke("https://page", false, false);

        // Where Android says to explain first, the dialog's OK makes the request
        MainActivity explained = start();
        // Once Android asks for an explanation, the prompt shows a dialog instead of requesting,
        // and only the dialog's OK sends the request.
        shadowOf(explained.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        chrome(explained).onGeolocationPermissionsShowPrompt("https://page", asked);
        assertNull(shadowOf(explained).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(explained).getLastRequestedPermission().requestCode);

        // When the permission is already held, the page is answered at once with retain true and
        // nothing is requested.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeolocationPermissions.Callback granted = mock(GeolocationPermissions.Callback.class);
        chrome(activity).onGeolocationPermissionsShowPrompt("https://page", granted);
        verify(granted).invoke("https://page", true, true);
    }

    /**
     * Returns the mock callback handed to the chooser. The opened argument is the return value
     * expected from onShowFileChooser.
     */
    static ValueCallback<Uri[]> choose(MainActivity activity, boolean opened) {
        ValueCallback<Uri[]> callback = mock(ValueCallback.class);
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        // Any intent will do here. The mock only needs createIntent to return something the client
        // can start.
        when(params.createIntent()).thenReturn(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        assertEquals(opened, chrome(activity).onShowFileChooser(webView(activity), callback, params));
        return callback;
    }

    @Test
    public void pickedFilesOrNothingReachThePage() {
        MainActivity activity = start();
        ValueCallback<Uri[]> picked = choose(activity, true);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser uses request code 2, the same code that onActivityResult checks.
        assertEquals(2, picker.requestCode);
        Uri file = Uri.parse("content://files/1");
        // receiveResult routes the result through MainActivity.onActivityResult.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        verify(picked).onReceiveValue(new Uri[]{file});
        // The callback is cleared after use, so a second result cannot reach the page.
        assertNull(activity.uploadMessage);

        ValueCallback<Uri[]> cancelled = choose(activity, true);
        // A cancel with no data must still answer the page, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        verify(cancelled).onReceiveValue(null);

        // Makes startActivity fail when no activity can handle the intent. The chooser then cannot
        // open, onShowFileChooser returns false, and a toast is shown.
        shadowOf(activity.getApplication()).checkActivities(true);
        choose(activity, false);
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }
}
