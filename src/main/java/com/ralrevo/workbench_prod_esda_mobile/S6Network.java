/*
 * Static HTTP helpers shared across the app: opening URLConnections with device-id and
 * bearer-token headers, writing form parameters, reading responses as text, and checking
 * reachability. setTokens sets the static accessToken and refreshToken, and getNewURLConnection
 * reads accessToken on every later request, so a token must be stored before authenticated calls
 * are opened. POST bodies go through addParams after getNewURLConnection has enabled output and
 * before the response is read.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class S6Network {
    /**
     * Status codes that isAcceptableResponse treats as success.
     */
    public static final List<Integer> acceptedResponseCodes = Arrays.asList(200, 201, 204);
    public static String accessToken, refreshToken;

    /**
     * Writes the params as an encoded query-string body in the map's iteration order. For example,
     * {a=1, b=x y} becomes a=1&b=x%20y. A null connection or null/empty map writes nothing.
     */
    public static void addParams(URLConnection conn, Map<String, String> params) throws IOException {
        // if there are no parameters, skip this
        if (conn == null || params == null || params.size() == 0) {
            return;
        }

        // getOutputStream needs doOutput, which getNewURLConnection sets only for POST.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));


        Uri.Builder builder = new Uri.Builder();
        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.get(key));
        }

        writer.write(builder.build().getEncodedQuery());

        writer.flush();
        writer.close();
        os.close();
    }

    /**
     * True only when a GET to /connection on the internal base returns 200 with the body 'ok' in
     * any case. Any exception counts as not reachable.
     */
    public static boolean detectNetwork() {
        try {
            URL url = new URL(S6URL._internal + "/connection");
            URLConnection conn = getNewURLConnection(url, "GET");
            conn.connect();
            // The cast expects an HTTP(S) connection; any other type throws and is caught as
            // false.
            int response = ((HttpURLConnection) conn).getResponseCode();
            return response == HttpURLConnection.HTTP_OK && "ok".equalsIgnoreCase(getStringFromURLConnection(conn));
        } catch (Exception e) {
            // Do nothing, we'll just assume we're not local on the
            // internal network
        }

        return false;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    /**
     * Every connection carries X-S6-UUID from MainActivity.UDID, and Authorization only when
     * accessToken is non-empty. Connect and read timeouts are 30 s each. The HTTP verb itself is
     * not set here; only POST enables output.
     */
    public static URLConnection getNewURLConnection(URL url, String requestMethod) throws Exception {
        URLConnection conn = url.openConnection();

        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("X-S6-UUID", MainActivity.UDID);
        if (!CollectionUtils.isNullOrEmpty(accessToken)) {
            requestProperties.put("Authorization", "Bearer " + accessToken);
        }

        for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }

        conn.setConnectTimeout(30000);  // 30 seconds
        conn.setReadTimeout(30000);

        if ("POST".equals(requestMethod)) {
            conn.setDoOutput(true);
        }

        return conn;
    }

    /**
     * Reads the whole body and closes the stream, even when reading fails.
     */
    public static String getStringFromURLConnection(URLConnection urlConnection) throws IOException {
        try (InputStream in = urlConnection.getInputStream()) {
            return CollectionUtils.getStringFromStream(in);
        }
    }

    public static boolean isAcceptableResponse(Integer responseCode) {
        return acceptedResponseCodes.contains(responseCode);
    }

    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Also false when there is no active network.
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Both keys are required; getString throws JSONException for a missing one. If only
     * refreshToken is missing, accessToken has already been replaced.
     */
    public static void setTokens(JSONObject jsonObject) throws JSONException {
        accessToken = jsonObject.getString("accessToken");
        refreshToken = jsonObject.getString("refreshToken");
    }
}
