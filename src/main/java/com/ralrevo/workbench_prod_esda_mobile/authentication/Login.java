/*
 * Runs a login request off the UI thread and applies the outcome on the UI thread. doInBackground
 * posts the credentials, stores the tokens, builds the company's base URL and loads remote
 * properties. onPostExecute then continues the login, shows an error, or falls back to the
 * credentials cached in the local database. Both online and offline success end in
 * postPropertiesSetup, which writes the session's static state in MainActivity and S6URL.
 */
package com.ralrevo.workbench_prod_esda_mobile.authentication;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.android.gms.common.util.CollectionUtils;
import com.ralrevo.workbench_prod_esda_mobile.Callback;
import com.ralrevo.workbench_prod_esda_mobile.EsdaDbHelper;
import com.ralrevo.workbench_prod_esda_mobile.LoginActivity;
import com.ralrevo.workbench_prod_esda_mobile.MainActivity;
import com.ralrevo.workbench_prod_esda_mobile.R;
import com.ralrevo.workbench_prod_esda_mobile.RemoteProperties;
import com.ralrevo.workbench_prod_esda_mobile.S6Network;
import com.ralrevo.workbench_prod_esda_mobile.S6Properties;
import com.ralrevo.workbench_prod_esda_mobile.S6URL;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Login extends AsyncTask<Void, Void, Boolean> {

    /**
     * Holds the response body, or a localized message, so that onPostExecute can show it when the
     * login fails.
     */
    public String mResponseMsg = null;

    public final Context mContext;

    public final String mUsername;
    public final String mPassword;
    public final String mCompany;

    /**
     * This constructor sets it to null, so onPostExecute takes the LoginActivity and toast paths.
     */
    public final Callback mCallback;

    public Login(Context context, String username, String password, String company) {
        mContext = context;
        mCallback = null;
        mUsername = username;
        mPassword = password;
        mCompany = company;
    }

    @Override
    public Boolean doInBackground(Void... params) {

        if ( S6Network.isConnected( mContext ) )
        {
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put( "company", mCompany );
            requestParams.put( "loginId", mUsername);
            requestParams.put( "password", mPassword );
            requestParams.put( "scope", "507");

            try
            {
                URL url = new URL( S6URL.login() );
                URLConnection connection = S6Network.getNewURLConnection(url, "POST");
                S6Network.addParams( connection, requestParams );
                connection.connect();

                final int responseCode = ( (HttpURLConnection) connection ).getResponseCode();

                // For these two customers a 403 response is reported as a bad username or password
                // without reading the body.
                if ( responseCode == 403 && ("coned".equals(MainActivity.CUST) || "oru".equals(MainActivity.CUST)) ) {
                    mResponseMsg = mContext.getString( R.string.invalid_user_or_pass );
                    return false;
                }

                // The body is read before the status is checked, so a failed login can show the
                // server's own text.
                mResponseMsg = S6Network.getStringFromURLConnection( connection );

                if ( S6Network.isAcceptableResponse( responseCode ) )
                {
                    final JSONObject jsonResponse = new JSONObject( mResponseMsg );
                    S6Network.setTokens(jsonResponse);

                    MainActivity.loggedIn = true;

                    // Set back-end URLs for the company:
                    final JSONObject respParams = jsonResponse.optJSONObject("params");
                    // Default path is "<company>:tmg"; a value under key "141" in the response
                    // params replaces it.
                    String legacyWbPath = mCompany + ":" + "TMG".toLowerCase();
                    if ( respParams != null )
                        legacyWbPath = respParams.optString("141", legacyWbPath);

                    // The base URL must be set before RemoteProperties is built, because it is
                    // passed in as the source address.
                    S6URL._base = "https://" + MainActivity.environment + "-da.backend.example/nwa/r/" + legacyWbPath;

                    RemoteProperties remoteProperties = new RemoteProperties(S6URL._base, mCompany, mContext);
                    remoteProperties.load();

                    postPropertiesSetup();

                    return true;
                }

                return false;
            }
            catch ( Exception e ) {
                e.printStackTrace();
                return null;
            }
        }

        // not connected:
        return null;
    }

    @Override
    public void onPostExecute(final Boolean success) {

        if ( mContext instanceof LoginActivity )
            ( (LoginActivity) mContext ).showProgress(false);

        if (mCallback != null) {
            mCallback.success(success);
        } else if (success == null) {
            // null means the login request could not be completed -- fall back to cached auth:

            String sql = "SELECT (strftime('%s', logintime) + " + 28800 + " - strftime('%s', 'now')) AS time, " + "password_hash" + " FROM esda_user WHERE " + "login" + " = ?";

            // try-with-resources closes the cursor on every return path in this block.
            try (Cursor cursor = EsdaDbHelper.getDatabase(mContext, mCompany).rawQuery(sql, new String[]{ mUsername })) {

                cursor.moveToFirst();
                // Having no cached row for this user means offline login is not possible, and the
                // message shown depends on whether the network is up.
                if ( cursor.getCount() <= 0 )
                {
                    if ( S6Network.isConnected( mContext ) )
                        CollectionUtils.toast(mContext, mContext.getString( R.string.error_trouble_communicating ) );
                    else
                        CollectionUtils.toast(mContext, mContext.getString( R.string.error_network_required ) );

                    return;
                }

                int tokenExpirySeconds = cursor.getInt(cursor.getColumnIndex("time"));
                if ( tokenExpirySeconds < 0 ) {
                    CollectionUtils.toast(mContext, mContext.getString( R.string.password_expired ) );
                    return;
                }

                String passwordHash = cursor.getString(cursor.getColumnIndex("password_hash"));
                // An empty typed password or an empty stored hash never matches; otherwise the
                // hash of the typed password must equal the stored value.
                boolean passwordsMatch = !CollectionUtils.isNullOrEmpty(mPassword) && !CollectionUtils.isNullOrEmpty(passwordHash) && passwordHash.equals(CollectionUtils.hash(mPassword));

                if ( !passwordsMatch )
                {
                    CollectionUtils.toast(mContext, mContext.getString( R.string.password_invalid ) );
                    return;
                }

                // Copied into effectively final locals for the dialog's lambda.
                final String company = mCompany;
                final String username = mUsername;
                final String password = mPassword;

                // Outside LoginActivity the cached login is applied at once, with no confirmation
                // dialog.
                if ( mCallback != null || !(mContext instanceof LoginActivity) ) {
                    MainActivity.loggedIn = true;

                    RemoteProperties remoteProperties = new RemoteProperties(null, mCompany, mContext);
                    remoteProperties.loadCached();

                    postPropertiesSetup();

                    return;
                }

                // login against cached auth:
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.error_login_failed)
                        .setMessage(R.string.attempt_login_offline)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.login_offline, (dialog, which) -> {
                            MainActivity.loggedIn = true;

                            RemoteProperties remoteProperties = new RemoteProperties(null, company, mContext);
                            remoteProperties.loadCached();

                            postPropertiesSetup();

                            ((LoginActivity) mContext).doLogin(company, username, password, true);
                        }).show();
            }
        } else if ( success ) {
            if ( mContext instanceof LoginActivity )
                ( (LoginActivity) mContext ).doLogin(mCompany, mUsername, mPassword, false);
        } else {
            // When the server sent no body, a generic message about wrong credentials is shown
            // instead.
            if ( CollectionUtils.isNullOrEmpty( mResponseMsg ) )
                mResponseMsg = mContext.getString( R.string.error_incorrect_credentials );

            CollectionUtils.toast(mContext, mResponseMsg );
        }
    }

    @Override
    public void onPreExecute() {

        if ( mContext instanceof LoginActivity )
            ( (LoginActivity) mContext ).showProgress(true);
    }

    /**
     * With environment "" the internal URL key is "esda.base.internal.url"; with "dev" it is
     * "esda.dev.base.internal.url". The domain type falls back to "utm".
     */
    public final void postPropertiesSetup() {
        MainActivity.CUST = mCompany;
        MainActivity.mUsername = mUsername;

        S6URL._internal = S6Properties.get("esda." + ( "".equals(MainActivity.environment) ? "" : MainActivity.environment + "." ) + "base.internal.url");
        S6URL._domainType = S6Properties.get("esda." + MainActivity.CUST + ".domaintype", "utm");
    }
}
