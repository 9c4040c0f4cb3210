/*
 * Runs as a bound foreground service that tracks the device's location and its heading relative to
 * true north. On binding it reads the provider, interval and distance settings from the intent
 * extras and posts an ongoing notification. A subscribed LocationListener is wrapped so that each
 * fix first updates the magnetic declination and is then forwarded. Subscribing also registers a
 * rotation-vector sensor listener that keeps the azimuth current. getOrientation sums azimuth,
 * declination and screen rotation, three radian fields written by sensor callbacks, location
 * callbacks and configuration changes. While isRequestingPermission is set, subscribing,
 * unsubscribing and last-location queries do nothing.
 */
package com.alnobex.mobile.location;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Foreground service that handles location updates.
 * You have subscribe for updates so you can unsubscribe when the updates are no longer needed.
 *
 * Make sure location permissions are granted before subscribing for updates.
 * You can request for permissions using requestPermissions(Activity).
 * You also have to override onRequestPermissionsResult(int, String[], int[]) in your activity with:
 *
 * if(requestCode == 0) {
 *   if(grantResults != null) {
 *     if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
 *       mBackgroundLocationService.isRequestingPermission = false;
 *     }
 *     for(int j = 0; j < grantResults.length; j++) {
 *       Log.d("LOCATION_SERVICES", "MainActivity: " + permissions[j] + " = " + grantResults[j]);
 *       if(grantResults[j] != PackageManager.PERMISSION_GRANTED) {
 *          Log.e("LOCATION_SERVICES", "MainActivity: This app will not be able to process GPS data!");
 *          return;
 *       }
 *     }
 *     mBackgroundLocationService.subscribeToLocationChanges(mLocationListener, mPermissionCallback, this);
 *   }
 *   mBackgroundLocationService.isRequestingPermission = false;
 * }
 */
public class BackgroundLocationService extends Service {

    public static abstract class PermissionCallback{
    }

    /**
     * onBind returns this binder, so a client in the same process can call getService and use this
     * instance directly.
     */
    public class ServiceBinder extends Binder {
        public BackgroundLocationService getService() {
            return BackgroundLocationService.this;
        }
    }

    private class MySensorEventListener implements SensorEventListener  {

        /**
         * Reused across events: getRotationMatrixFromVector writes a 3x3 matrix into these 9
         * slots, and getOrientation then reads it.
         */
        public float[] mRotationMatrix = new float[9];

        @Override
        public void onSensorChanged(SensorEvent event) {
            if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // Copies the event's values so the matrix is computed from a snapshot of this one
                // event.
                float[] values = event.values.clone();
                float[] orientation = new float[3];
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, values);
                // orientation[0] is the azimuth in -π..π. Adding 2π and taking the remainder maps
                // it into 0..2π: -1.571 becomes 4.712, and 1.0 becomes 7.283 mod 6.283, which is
                // 1.0.
                SensorManager.getOrientation(mRotationMatrix, orientation);
                // Normalize between 0 - 2π radians
                mAzimuth = (float) ((orientation[0] + 2 * Math.PI) % (2 * Math.PI));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Sits between the LocationManager and the caller's listener, so declination is recomputed
     * from every fix before the caller sees it.
     */
    private class LocationListenerWrapper implements LocationListener {

        public LocationListener primaryListener;

        public LocationListenerWrapper(LocationListener primaryListener){
            this.primaryListener = primaryListener;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Evaluates the geomagnetic model at the fix's latitude, longitude, altitude in metres
            // and time in epoch milliseconds.
            GeomagneticField field = new GeomagneticField(
                    (float)location.getLatitude(),
                    (float)location.getLongitude(),
                    (float)location.getAltitude(),
                    location.getTime());

            mDeclination = field.getDeclination();
            // getDeclination gives degrees east of true north. These are converted to radians so
            // they can be summed with mAzimuth; for example, 10° becomes 0.1745.
            mDeclination = (float)Math.toRadians(mDeclination);
            // Forwarded only after mDeclination is set, so a listener that calls getOrientation
            // inside its callback sees the declination for this fix.
            primaryListener.onLocationChanged(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            primaryListener.onProviderDisabled(provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            primaryListener.onProviderEnabled(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            primaryListener.onStatusChanged(provider, status, extras);
        }
    }

    /**
     * Requested together with request code 0. hasPermission requires both to be granted.
     */
    public static final String[] permissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so all instances share them. Each onCreate replaces both, and onDestroy and
     * unsubscribe unregister whichever listener the field holds at that moment.
     */
    public static MySensorEventListener mSensorEventListener;
    public static SensorManager mSensorManager;
    public ServiceBinder mBinder = new ServiceBinder();
    public LocationListener mLocationListener;
    public LocationManager mLocationManager;

    /**
     * Set from the bind extras. Matched case-insensitively against the gps, network and passive
     * names. Any other value, including null before onBind, selects the criteria-based provider.
     */
    public String mProvider;
    public int mInterval;
    public float mDistance;
    /**
     * Set by requestPermissions and cleared only from outside this class, by the activity's
     * permission-result handling.
     */
    public boolean isRequestingPermission = false;

    /**
     * All three are in radians. mAzimuth comes from the rotation sensor, mDeclination from
     * location fixes, and mRotation from the display rotation.
     */
    public float mAzimuth = 0;
    public float mDeclination = 0;
    public float mRotation = 0;

    /**
     * Retrieves the last known bearing (rotation to north)
     * @return Bearing in degrees converted to radians
     */
    public float getLastKnownBearing() {
        Location location = getLastKnownLocation();
        if(location != null) {
            // Location.getBearing reports 0 when the fix has no bearing, so 0 here can mean either
            // no location or no bearing.
            return (float)Math.toRadians(location.getBearing());
        } else {
            return 0;
        }
    }

    /**
     * Retrieves the last known location
     * @return Location
     */
    public Location getLastKnownLocation() {
        Location location = null;
        if(!isRequestingPermission) {
            if (hasPermission()) {
                // A named provider is queried directly. Its cached fix is returned even if it is
                // stale.
                if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(mProvider)) {
                    location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } else if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(mProvider)) {
                    location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else if (LocationManager.PASSIVE_PROVIDER.equalsIgnoreCase(mProvider)) {
                    location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } else {
                    // Only enabled providers are considered, and the fix with the smallest
                    // accuracy radius wins. With gps at 12 m and network at 40 m, gps is chosen.
                    // The first non-null fix is always taken because location is still null, and
                    // the result is null if no provider has a fix.
                    List<String> providers = mLocationManager.getProviders(true);
                    float bestAccuracy = Float.MAX_VALUE;
                    for (String provider : providers) {
                        Location candidate = mLocationManager.getLastKnownLocation(provider);
                        if (candidate != null) {
                            if (location == null || candidate.getAccuracy() < bestAccuracy) {
                                location = candidate;
                                bestAccuracy = candidate.getAccuracy();
                            }
                        }
                    }
                }
            } else {
                Log.e("LOCATION_SERVICES", "BackgroundLocationService: Attempted to retrieve last known location without permissions!");
            }
        }
        return location;
    }

    /**
     * Gets our phone's orientation relative to the north and accounting for screen rotation.
     * Returns in radians.
     * @return Orientation in radians
     */
    public float getOrientation() {
        // The sum is not wrapped. An azimuth of 6.0, declination of 0.2 and rotation of π/2 give
        // 7.771, so callers needing 0..2π must reduce it modulo 2π.
        return (mAzimuth + mDeclination + mRotation);
    }

    public final int getRotation(Context context) {
        // Maps the display's Surface rotation constant to degrees. ROTATION_0 and any unlisted
        // value give 0.
        int rotation = ((WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch(rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        return degrees;
    }

    public final boolean hasPermission() {
        for(String permission : permissions) {
            // Returns false at the first permission not granted, so true means fine and coarse
            // location are both held.
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("LOCATION_SERVICES", "BackgroundLocationService: Service Bound");

        // The binding intent must carry an extras Bundle, because getExtras() is dereferenced
        // directly. Missing keys fall back to the defaults shown.
        String title = intent.getExtras().getString("notification_title", "Location Services");
        String text = intent.getExtras().getString("notification_text", "Location Services are active");

        mProvider = intent.getExtras().getString("provider", LocationManager.GPS_PROVIDER);
        // The interval is passed to requestLocationUpdates as minimum time in milliseconds, and
        // the distance as minimum metres. The defaults are 5000 ms and 0 m.
        mInterval = intent.getExtras().getInt("interval", 5000);
        mDistance = intent.getExtras().getFloat("distance", 0);

        Bitmap iconBitmap = null;
        // Decodes the app's launcher icon for the large notification icon. If the package lookup
        // fails, iconBitmap stays null and the large icon is skipped below.
        try {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Resources resources = packageManager.getResourcesForApplication(info);
            iconBitmap = BitmapFactory.decodeResource(resources, info.icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A tap brings the app back as its launcher icon does; the binding intent names this
        // service, which no activity can start. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

        String channelID = "location_channel";
        // On Android O and later every notification needs a channel. Creating one again with the
        // same ID on a later bind does not add a duplicate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelID, "Channel for location services", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // On versions before O, the compat builder ignores the channel ID.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID);
        notificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(getResources().getIdentifier("arcos_notification", "drawable",this.getPackageName()))
                .setContentIntent(pendingIntent);
        if(iconBitmap != null) {
            notificationBuilder.setLargeIcon(iconBitmap);
        }
        Notification notification = notificationBuilder.build();
        // These flags keep the notification from being swiped away or removed by clear-all while
        // the service is in the foreground.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
        // A fixed notification ID, so each call replaces the same notification rather than posting
        // another.
        startForeground(24321973, notification);

        return mBinder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes mRotation whenever the configuration changes, so getOrientation follows screen
        // turns between subscriptions.
        mRotation = (float)Math.toRadians(getRotation(this.getApplicationContext()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // System services are fetched once here, before any bind. Every other method relies on
        // these fields.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mSensorEventListener = new MySensorEventListener();
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Location updates are removed only if a listener was ever wrapped. The sensor listener is
        // unregistered in either case.
        if(mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mSensorManager.unregisterListener(mSensorEventListener);
        Log.d("LOCATION_SERVICES", "BackgroundLocationService: Stopped");
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("LOCATION_SERVICES", "BackgroundLocationService: Service Re-bound");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("LOCATION_SERVICES", "BackgroundLocationService: Service Unbound");
        // Returning true makes Android call onRebind for clients that bind after all have unbound.
        // onBind is not called again for them, so the first bind's extras and notification remain
        // in effect.
        return true;
    }

    /**
     * Requests permission to read GPS/Network
     * @param activity
     */
    public void requestPermissions(Activity activity) {
        Log.d("LOCATION_SERVICES", "BackgroundLocationService: Requesting permissions!");
        // Set before asking, so that subscribe, unsubscribe and last-location queries are skipped
        // until the activity clears it. Request code 0 must match the activity's check.
        isRequestingPermission = true;
        ActivityCompat.requestPermissions(activity, permissions, 0);
    }

    /**
     * Subsribe to location changes
     * @param locationListener
     * @param callback Call to check user's response to granting permissions
     * @param activity Call after user grants permissions to you can subscribe to location changes after permissions.
     */
    public void subscribeToLocationChanges(LocationListener locationListener, PermissionCallback callback, Activity activity) {
        // Any existing subscription is removed first, so only one wrapped listener receives
        // updates at a time.
        if(mLocationListener != null) {
            unsubscribeToLocationChanges();
            mLocationListener = null;
        }
        mLocationListener = new LocationListenerWrapper(locationListener);

        if(!isRequestingPermission) {
            if (hasPermission()) {
                Log.d("LOCATION_SERVICES", "BackgroundLocationService: Subscribing to Location changes");
                Log.d("LOCATION_SERVICES", "BackgroundLocationService: Requesting location updates.");
                if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(mProvider)) {
                    Log.d("LOCATION_SERVICES", "BackgroundLocationService: GPS Provider");
                    // A null Looper delivers callbacks on the calling thread's Looper, so this
                    // must be called from a thread that has one, such as the main thread.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mInterval, mDistance, mLocationListener, null);
                } else if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(mProvider)) {
                    Log.d("LOCATION_SERVICES", "BackgroundLocationService: Network Provider");
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mInterval, mDistance, mLocationListener, null);
                } else if (LocationManager.PASSIVE_PROVIDER.equalsIgnoreCase(mProvider)) {
                    Log.d("LOCATION_SERVICES", "BackgroundLocationService: Passive Provider");
                    mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, mInterval, mDistance, mLocationListener, null);
                } else {
                    Log.d("LOCATION_SERVICES", "BackgroundLocationService: Fused Provider");
                    // For any other provider value, LocationManager picks the best enabled
                    // provider matching these criteria: high horizontal accuracy, altitude and
                    // bearing required, cost allowed.
                    Criteria criteria = new Criteria();
                    criteria.setAltitudeRequired(true);
                    criteria.setBearingRequired(true);
                    criteria.setSpeedRequired(false);
                    criteria.setCostAllowed(true);
                    criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                    mLocationManager.requestLocationUpdates(mInterval, mDistance, criteria, mLocationListener, null);
                }

                // The rotation is sampled now and afterwards kept current by
                // onConfigurationChanged.
                mRotation = (float)Math.toRadians(getRotation(this.getApplicationContext()));
                // SENSOR_DELAY_UI sets the rate at which MySensorEventListener refreshes mAzimuth.
                mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);

            } else {
                // Without permission, only the request is made. The activity must call subscribe
                // again after a grant, since nothing here retries.
                if(activity != null) {
                    requestPermissions(activity);
                } else {
                    Log.e("LOCATION_SERVICES", "BackgroundLocationService: Unable to subscribe to Location changes: No Permissions.");
                }
            }
        }
    }

    public void unsubscribeToLocationChanges() {
        // Does nothing while a permission request is pending, which leaves both listeners
        // registered.
        if(!isRequestingPermission) {
            Log.d("LOCATION_SERVICES", "BackgroundLocationService: Unsubscribing to Location changes");
            // Location updates are removed only while permission is held and a listener was
            // subscribed. The sensor listener is unregistered in either case.
            if (hasPermission() && mLocationListener != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }
}
