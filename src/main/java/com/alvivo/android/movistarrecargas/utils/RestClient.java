package com.alvivo.android.movistarrecargas.utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Static helper that sends every request to one service host through a single shared client. The
 * host is the system property "topup.baseUrl" when set, so runs and tests can point the app at
 * another server; otherwise it is the URL below.
 */
public class RestClient {
    private static final String BASE_URL = System.getProperty("topup.baseUrl", "https://topup-service.example/");

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // The timeout is set on the shared client before each call, so it applies to every request
        // that client sends afterwards.
        client.setTimeout(30000);
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Log.e("- DEBUG - POST: ", getAbsoluteUrl(url));
        client.setTimeout(30000);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Paths are appended as given, so callers pass them without a leading slash, e.g. "login"
     * gives BASE_URL + "login".
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }
}
