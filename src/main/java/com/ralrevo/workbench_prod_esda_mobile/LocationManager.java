package com.ralrevo.workbench_prod_esda_mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;

import com.alnobex.mobile.location.BackgroundLocationService;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one holder of the bound BackgroundLocationService: starts and stops it, records
 * breadcrumbs while they are switched on, and sends the last location as a ping.
 */
public class LocationManager {

    public enum Instantiator {
        INSTANCE;

        public final LocationManager instance = new LocationManager();
    }

    /**
     * Switched by the map page; while true every fix is stored in breadcrumb_history.
     */
    public static boolean mBreadcrumbsOn;

    /**
     * Null until the service is bound.
     */
    public volatile BackgroundLocationService locationService;

    private Context mContext;
    private ServiceConnection mConnection;
    private Activity mPendingActivity;
    private String mUsername;
    private String mCompany;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mBreadcrumbsOn && location != null) {
                storeBreadcrumb(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public Location getLastKnownLocation() {
        BackgroundLocationService service = locationService;
        return service != null ? service.getLastKnownLocation() : null;
    }

    /**
     * Called once location permission is granted. Binds the service on the first call; later calls
     * subscribe again, which is what the service asks of its caller after a permission request.
     */
    public void startService(Activity activity, String username, String company) {
        mUsername = username;
        mCompany = company;

        if (locationService != null) {
            subscribe(activity);
            return;
        }

        // A bind is already under way; it subscribes when it connects.
        mPendingActivity = activity;
        if (mConnection != null) {
            return;
        }

        mContext = activity.getApplicationContext();
        // onBind reads these extras and fails without them.
        Intent intent = new Intent(mContext, BackgroundLocationService.class)
                .putExtra("notification_title", mContext.getString(R.string.app_name))
                .putExtra("notification_text", mContext.getString(R.string.location_notification_text))
                .putExtra("provider", "gps")
                .putExtra("interval", 5000)
                .putExtra("distance", 0f);

        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Activity pending = mPendingActivity;
                mPendingActivity = null;
                // Only the service's own binder leads to it; anything else leaves it unbound.
                if (!(binder instanceof BackgroundLocationService.ServiceBinder)) {
                    return;
                }
                locationService = ((BackgroundLocationService.ServiceBinder) binder).getService();
                subscribe(pending);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                locationService = null;
            }
        };
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Safe to call when nothing was started.
     */
    public void stopService() {
        mPendingActivity = null;

        BackgroundLocationService service = locationService;
        locationService = null;
        if (service != null && service.mLocationListener != null) {
            service.unsubscribeToLocationChanges();
        }

        if (mConnection != null) {
            try {
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mConnection = null;
        }
    }

    /**
     * Posts the last known location to the server once, without caching it on failure.
     */
    public void sendPingData() {
        Location location = getLastKnownLocation();
        if (location == null || mContext == null) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", mUsername == null ? "" : mUsername);
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));
        params.put("time", fixTime(location));
        params.put("datakey", currentDatakey() == null ? "" : currentDatakey());

        new Request.POST(mContext, S6URL.simplePing(), params, false).execute();
    }

    private void subscribe(Activity activity) {
        BackgroundLocationService service = locationService;
        if (service == null) {
            return;
        }
        // Permission has just been granted (see the service's class comment), so a request the
        // service started earlier is over.
        service.isRequestingPermission = false;
        service.subscribeToLocationChanges(mLocationListener, new BackgroundLocationService.PermissionCallback() {}, activity);
    }

    private void storeBreadcrumb(Location location) {
        if (mContext == null || CollectionUtils.isNullOrEmpty(mCompany)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("user", mUsername);
        values.put("lat", String.valueOf(location.getLatitude()));
        values.put("long", String.valueOf(location.getLongitude()));
        values.put("time", fixTime(location));
        values.put("datakey", currentDatakey());

        // user and time are the key, so a second fix within the same second replaces the first.
        EsdaDbHelper.getDatabase(mContext, mCompany)
                .insertWithOnConflict("breadcrumb_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in local time, which sorts as text; a fix without a time takes now.
     */
    private static String fixTime(Location location) {
        long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        return CollectionUtils.timeStamp(time, false);
    }

    private static String currentDatakey() {
        Job job = MapActivity.job;
        return job != null ? job._datakey : null;
    }
}
