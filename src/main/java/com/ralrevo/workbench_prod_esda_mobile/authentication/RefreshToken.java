/*
 * Exchanges the stored refresh token for new tokens off the UI thread. A refused refresh clears
 * both tokens and, if the user was logged in, shows a single session-expired dialog. Closing the
 * dialog logs out, opens LoginActivity and finishes the current activity. The callback is then
 * told the result in every case, including null for no network or an exception.
 */
package com.ralrevo.workbench_prod_esda_mobile.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.ralrevo.workbench_prod_esda_mobile.Callback;
import com.ralrevo.workbench_prod_esda_mobile.LoginActivity;
import com.ralrevo.workbench_prod_esda_mobile.MainActivity;
import com.ralrevo.workbench_prod_esda_mobile.R;
import com.ralrevo.workbench_prod_esda_mobile.S6Network;
import com.ralrevo.workbench_prod_esda_mobile.S6URL;
import com.ralrevo.workbench_prod_esda_mobile.WorkbenchMobileApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RefreshToken extends AsyncTask<Void, Void, Boolean>
{
    public final Context mContext;
    public final String mCompany;
    public final Callback mCallback;

    public RefreshToken( Context context, String company, Callback callback )
    {
        mContext = context;
        mCompany = company;
        mCallback = callback;
    }

    /**
     * Returns true when new tokens are stored, false when the server refuses, and null when there
     * is no network or the call throws.
     */
    public Boolean doInBackground(Void... params)
    {
        if ( S6Network.isConnected( mContext ) )
        {
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put( "company", mCompany );
            // Sends the current static refresh token, which may already be null after a logout.
            requestParams.put( "refreshToken", S6Network.refreshToken );

            try
            {
                URL url = new URL( S6URL.refreshToken() );
                URLConnection connection = S6Network.getNewURLConnection(url, "POST");
                S6Network.addParams( connection, requestParams );
                connection.connect();

                final int responseCode = ((HttpURLConnection) connection).getResponseCode();

                if ( !S6Network.isAcceptableResponse( responseCode ) )
                    return false;

                final JSONObject jsonResponse = new JSONObject( S6Network.getStringFromURLConnection( connection ) );
                S6Network.setTokens(jsonResponse);
                return true;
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
    public void onPostExecute(final Boolean success)
    {
        // Only an explicit FALSE ends the session; a null result leaves the tokens and the session
        // untouched.
        if(Boolean.FALSE.equals(success)){
            S6Network.accessToken = null;
            S6Network.refreshToken = null;

            // Requires the application object to be WorkbenchMobileApplication; with no current
            // activity the dialog is skipped and only the tokens are cleared.
            final Activity activity = ((WorkbenchMobileApplication) mContext.getApplicationContext()).getCurrentActivity();

            // The shared flag stops a second dialog while one is open, and loggedIn stops the
            // dialog after a logout.
            if ( activity != null && !Logout.mLoginAlertShown && MainActivity.loggedIn )
            {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Set on the UI thread before the dialog is shown, so a later refresh
                        // failure sees it.
                        Logout.mLoginAlertShown = true;

                        new AlertDialog.Builder(activity)
                            .setTitle(R.string.session_expired_title)
                            .setMessage(R.string.session_expired)
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Cleared before the logout, so a new session can show the
                                    // dialog again.
                                    Logout.mLoginAlertShown = false;

                                    new Logout(activity, MainActivity.mUsername, "TMG").execute();

                                    Intent start = new Intent(activity, LoginActivity.class);
                                    activity.startActivity(start);
                                    activity.finish();
                                }
                            }).show();
                    }
                });
            }
        }
        // Runs after any session-expired handling and passes the result as it is, which may be
        // null.
        if ( mCallback != null )
            mCallback.success(success);
    }
}
