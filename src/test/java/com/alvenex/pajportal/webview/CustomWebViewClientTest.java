/*
 * Calls the callbacks of the CustomWebViewClient that MainActivity installs directly, on a
 * Robolectric WebView, and checks what they cause. The tests cover saving the messaging token
 * after a page finishes, the form POST that apiCallTask sends, links marked external=true opening
 * outside the app, certificate errors always cancelling, and form resubmission. The activity and
 * WebView come from MainActivityTest's helpers.
 */
package com.alvenex.pajportal.webview;

import static com.alvenex.pajportal.webview.MainActivityTest.NA;
import static com.alvenex.pajportal.webview.MainActivityTest.start;
import static com.alvenex.pajportal.webview.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewClientTest {

    /**
     * JUnit creates a new test instance for each method, so every test gets its own activity,
     * WebView and client.
     */
    private final MainActivity activity = start();
    private final WebView webView = webView(activity);
    /**
     * Taken from the WebView's shadow, so the test drives the exact object that onCreate
     * installed.
     */
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    @Test
    public void finishedPageSavesTheToken() {
        // A session cookie is set first, so the client finds a session when the page finishes.
        CookieManager.getInstance().setCookie(NA, "PHPSESSID=abc123");
        client.onPageFinished(webView, NA);
        // Runs work posted to the main looper, so the save has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The stub keeps one token per install, so this read gives the same token the client saved
        // under "instanceID".
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, new CustomCookieManager(activity).getInstanceID("instanceID"));
    }

    @Test
    public void apiCallTaskPostsTheTokenWithTheSession() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array, because the handler lambda can only capture effectively final variables but
        // may still write into their elements.
        String[] received = new String[3];
        server.createContext("/", exchange -> {
            received[0] = exchange.getRequestMethod();
            received[1] = exchange.getRequestHeaders().getFirst("Cookie");
            received[2] = new String(exchange.getRequestBody().readAllBytes());
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php";
            // Waits up to 10 seconds for doInBackground to finish. A timeout throws, failing the
            // test, and finally still stops the server.
            new apiCallTask().execute(url, "fbtoken=t%2B1", "PHPSESSID", "abc123").get(10, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }
        assertEquals("POST", received[0]);
        assertEquals("PHPSESSID=abc123", received[1]);
        assertEquals("fbtoken=t%2B1", received[2]);
    }

    @Test
    public void externalLinksOpenInTheBrowser() {
        String external = "https://maps.example/?q=1&external=true";
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(external));
        // Both the request-based and the string-based overloads must return true and start a
        // viewer.
        assertTrue(client.shouldOverrideUrlLoading(webView, request));
        assertTrue(client.shouldOverrideUrlLoading(webView, external));
        // getNextStartedActivity hands the started intents back one at a time, so each call above
        // must have started exactly one ACTION_VIEW with the unchanged URL.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(external, intent.getDataString());
        }
        // The portal URL stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, NA));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void certificateErrorNeverLoadsThePage() {
        SslErrorHandler handler = mock(SslErrorHandler.class);
        // Each pass shows a new dialog and clicks either its positive or negative button. The
        // SslError argument is null, so this path must not depend on it.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            client.onReceivedSslError(webView, handler, null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Neither button lets the load continue, and the two dialogs give two cancels.
        verify(handler, never()).proceed();
        verify(handler, times(2)).cancel();
    }

    @Test
    public void formIsResent() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The arguments are the don't-resend message (what 1) and the resend message (what 2).
        // Only message 2 being queued shows that the client chose to resend.
        client.onFormResubmission(webView, Message.obtain(handler, 1), Message.obtain(handler, 2));
        assertTrue(handler.hasMessages(2));
        assertFalse(handler.hasMessages(1));
    }
}
