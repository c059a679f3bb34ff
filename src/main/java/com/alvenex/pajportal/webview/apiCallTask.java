/*
 * Sends one form POST off the main thread, with positional parameters: URL, an already encoded
 * body, cookie name and cookie value. The reply is read only for its status code, which is logged.
 * Any failure, including fewer than four parameters, is logged and swallowed, so the caller never
 * learns whether the POST worked.
 */
package com.alvenex.pajportal.webview;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// POSTs form data with one cookie: execute(url, formBody, cookieName, cookieValue)
public class apiCallTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Builds a single name=value pair, for example "PHPSESSID" and "abc123" give
            // "PHPSESSID=abc123".
            connection.setRequestProperty("Cookie", params[2] + "=" + params[3]);
            try (OutputStream out = connection.getOutputStream()) {
                // Written as given, with no encoding here. The caller must supply the form-encoded
                // text, such as "fbtoken=t%2B1".
                out.write(params[1].getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code makes the connection finish sending the request and wait
            // for the reply.
            Log.d("apiCallTask", params[0] + " answered " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            Log.e("apiCallTask", "POST to " + params[0] + " failed", e);
        }
        return null;
    }
}
