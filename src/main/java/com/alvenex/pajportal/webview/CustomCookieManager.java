/*
 * Reads cookies from the WebView's shared CookieManager and keeps string values, such as session
 * cookies, the user region and the Firebase instance ID, in one private SharedPreferences file.
 * Keys are free-form strings chosen by callers, and every getter returns an empty string when
 * nothing is stored under the key.
 */
package com.alvenex.pajportal.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

public class CustomCookieManager {

    private SharedPreferences prefs;

    CustomCookieManager(Context context) {
        prefs = context.getSharedPreferences("com.alvenex.pajportal.webview", Context.MODE_PRIVATE);
    }

    public String getCurrentCookie(String url, String cookieName) {
        String cookieIn = CookieManager.getInstance().getCookie(url);

        if (cookieIn != null) {
            String[] cookies = cookieIn.split(";");

            for (String ck : cookies) {
                if (ck.trim().startsWith(cookieName + "=")) {
                    // Example: for "a=1; PHPSESSID=ab=c", the second piece matches after trimming,
                    // and splitting at the first '=' only returns "ab=c", keeping any '=' inside
                    // the value.
                    return ck.split("=", 2)[1];
                }
            }
        }
        return "";
    }

    public void saveCookie(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getSavedCookie(String key) {
        return prefs.getString(key, "");
    }

    public void saveInstanceID(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getInstanceID(String key) {
        return prefs.getString(key, "");
    }
}
