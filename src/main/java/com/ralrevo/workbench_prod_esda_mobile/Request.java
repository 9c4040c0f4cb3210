package com.ralrevo.workbench_prod_esda_mobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;

/**
 * Requests to the back end. A relative URL is resolved against S6URL.getBase() in the background,
 * because that call probes the network. Only 200, 201 and 204 count as success; the body reaches
 * the callback as a String (null when empty) on the main thread. A 401 refreshes the tokens and
 * sends the request once more; with no refresh token (no session, e.g. after logout) it is a failure.
 */
public class Request {

    /**
     * Writes a response body to the file at path and closes it.
     */
    static void save(InputStream body, String path) throws IOException {
        try (InputStream in = body; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Refreshes the tokens (RefreshToken through TokenRefreshCallback), then runs retry, or
     * failure when the refresh is refused.
     */
    static void refreshThen(Context context, final Runnable retry, final Runnable failure) {
        CollectionUtils.refreshTokens(context, new Callback() {
            @Override
            public void success() {
                retry.run();
            }

            @Override
            public void failure() {
                failure.run();
            }
        });
    }

    public static class GET extends AsyncTask<Void, Void, String> {

        public final Context mContext;
        public final String mUrl;
        public final Callback mCallback;
        public final String mSavePath;

        // A request sent again after a token refresh does not refresh a second time.
        private boolean mRetried = false;
        private int mResponseCode = -1;
        private boolean mSuccess = false;

        /**
         * With a save path the body is written to that file and the callback gets a null result.
         */
        public GET(Context context, String url, Callback callback, String savePath) {
            mContext = context;
            mUrl = url;
            mCallback = callback;
            mSavePath = savePath;
        }

        private HttpURLConnection connect() throws Exception {
            URL url = CollectionUtils.makeAbsolute(mUrl);
            HttpURLConnection connection = (HttpURLConnection) S6Network.getNewURLConnection(url, "GET");
            connection.connect();
            mResponseCode = connection.getResponseCode();
            return connection;
        }

        @Override
        public String doInBackground(Void... params) {
            try {
                HttpURLConnection connection = connect();
                if (!S6Network.isAcceptableResponse(mResponseCode))
                    return null;

                if (mSavePath != null) {
                    save(connection.getInputStream(), mSavePath);
                    mSuccess = true;
                    return null;
                }

                String result = S6Network.getStringFromURLConnection(connection);
                mSuccess = true;
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                mSuccess = false;
                return null;
            }
        }

        @Override
        public void onPostExecute(final String result) {
            if (mResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED && !mRetried && S6Network.refreshToken != null) {
                refreshThen(mContext, () -> {
                    GET retry = new GET(mContext, mUrl, mCallback, mSavePath);
                    retry.mRetried = true;
                    retry.execute();
                }, () -> CollectionUtils.deliverResult(mCallback, null, false));
                return;
            }

            CollectionUtils.deliverResult(mCallback, result, mSuccess);
        }

        /**
         * Sends the request in the calling thread and returns the open body stream, which the
         * caller reads and closes, or null on failure. On a 401 outside the main thread it waits
         * for the token refresh and sends the request once more; on the main thread it only starts
         * the refresh, since the refresh finishes there.
         */
        public InputStream executeSync() {
            try {
                HttpURLConnection connection = connect();

                if (mResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED && !mRetried && S6Network.refreshToken != null) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        CollectionUtils.refreshTokens(mContext, new Callback() {});
                        return null;
                    }

                    final CountDownLatch refreshed = new CountDownLatch(1);
                    final boolean[] ok = new boolean[1];
                    refreshThen(mContext, () -> {
                        ok[0] = true;
                        refreshed.countDown();
                    }, refreshed::countDown);
                    // The refresh request itself times out after about a minute.
                    if (!refreshed.await(70, TimeUnit.SECONDS) || !ok[0])
                        return null;

                    GET retry = new GET(mContext, mUrl, mCallback, mSavePath);
                    retry.mRetried = true;
                    return retry.executeSync();
                }

                if (!S6Network.isAcceptableResponse(mResponseCode))
                    return null;

                return connection.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class POST extends AsyncTask<Void, Void, String> {

        public final Context mContext;
        public final String mUrl;
        public final Map<String, String> mParams;
        public final boolean mCacheOnFailure;
        public final Callback mCallback;
        public final HttpEntity mEntity;

        // A request sent again after a token refresh does not refresh a second time.
        private boolean mRetried = false;
        private int mResponseCode = -1;
        private boolean mSuccess = false;
        /**
         * The URL as resolved in the background, so caching does not probe the network again.
         */
        private String mAbsoluteUrl;

        public POST(Context context, String url, Map<String, String> params, Callback callback) {
            this(context, url, params, false, callback, null);
        }

        /**
         * With cacheOnFailure a failed request is kept in cached_request, which MainActivity's
         * timer sends again.
         */
        public POST(Context context, String url, Map<String, String> params, boolean cacheOnFailure) {
            this(context, url, params, cacheOnFailure, null, null);
        }

        /**
         * A non-null entity is sent as the body, with its own Content-Type, instead of the params.
         */
        public POST(Context context, String url, Map<String, String> params, boolean cacheOnFailure,
                    Callback callback, HttpEntity entity) {
            mContext = context;
            mUrl = url;
            mParams = params;
            mCacheOnFailure = cacheOnFailure;
            mCallback = callback;
            mEntity = entity;
        }

        @Override
        public String doInBackground(Void... params) {
            try {
                URL url = CollectionUtils.makeAbsolute(mUrl);
                mAbsoluteUrl = url.toString();
                URLConnection connection = S6Network.getNewURLConnection(url, "POST");
                // Android turns an output-enabled request into a POST by itself; the JDK's
                // connection needs to be told, or it sends a GET when there is no body.
                ((HttpURLConnection) connection).setRequestMethod("POST");

                if (mEntity != null) {
                    if (mEntity.getContentType() != null)
                        connection.setRequestProperty("Content-Type", mEntity.getContentType().getValue());
                    try (OutputStream out = connection.getOutputStream()) {
                        mEntity.writeTo(out);
                    }
                } else {
                    S6Network.addParams(connection, mParams);
                }

                connection.connect();
                mResponseCode = ((HttpURLConnection) connection).getResponseCode();
                if (!S6Network.isAcceptableResponse(mResponseCode))
                    return null;

                String result = S6Network.getStringFromURLConnection(connection);
                mSuccess = true;
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                mSuccess = false;
                return null;
            }
        }

        @Override
        public void onPostExecute(final String result) {
            if (mResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED && !mRetried && S6Network.refreshToken != null) {
                refreshThen(mContext, () -> {
                    POST retry = new POST(mContext, mUrl, mParams, mCacheOnFailure, mCallback, mEntity);
                    retry.mRetried = true;
                    retry.execute();
                }, this::fail);
                return;
            }

            if (!mSuccess) {
                fail();
                return;
            }

            CollectionUtils.deliverResult(mCallback, result, true);
        }

        private void fail() {
            // No company means no session (e.g. after logout), so there is no database to keep it in.
            if (mCacheOnFailure && !CollectionUtils.isNullOrEmpty(MainActivity.CUST))
                CollectionUtils.addToCache(mContext, mAbsoluteUrl != null ? mAbsoluteUrl : mUrl, mParams, null, null, null);

            CollectionUtils.deliverResult(mCallback, null, false);
        }
    }
}
