/*
 * Ends the user's session. It sends a location ping, posts a logout request, and then clears the
 * shared static session state whatever the request's outcome. The location service is stopped and
 * the login flag, customer, username and both tokens are reset.
 */
package com.ralrevo.workbench_prod_esda_mobile.authentication;

import android.content.Context;

import com.ralrevo.workbench_prod_esda_mobile.Callback;
import com.ralrevo.workbench_prod_esda_mobile.LocationManager;
import com.ralrevo.workbench_prod_esda_mobile.MainActivity;
import com.ralrevo.workbench_prod_esda_mobile.Request;
import com.ralrevo.workbench_prod_esda_mobile.S6Network;
import com.ralrevo.workbench_prod_esda_mobile.S6URL;

import java.util.HashMap;
import java.util.Map;

public class Logout {

    public final Context _context;
    public final Map<String, String> _params = new HashMap<String, String>();

    /**
     * Shared with RefreshToken so that only one session-expired dialog is open at a time.
     */
    public static boolean mLoginAlertShown;

    public Logout(Context ctx, String employeeNumber, String app )
    {
        // Keeps the application context, so this object does not hold on to an activity.
        _context = ctx.getApplicationContext();
        _params.put( "username", employeeNumber );
        _params.put( "app", app );
    }

    public void execute()
    {
        LocationManager.Instantiator.INSTANCE.instance.sendPingData();

        // Both callbacks call finishLogout, so local state is cleared even when the server request
        // fails.
        Request.POST request = new Request.POST(_context, S6URL.logout(), _params, new Callback() {
            @Override
            public void failure() {
                finishLogout();
            }

            @Override
            public void success() {
                finishLogout();
            }
        });

        request.execute();
    }

    public final void finishLogout()
    {
        LocationManager.Instantiator.INSTANCE.instance.stopService();

        MainActivity.loggedIn = false;

        MainActivity.CUST = null;
        MainActivity.mUsername = null;

        S6Network.accessToken = null;
        S6Network.refreshToken = null;
    }

}
