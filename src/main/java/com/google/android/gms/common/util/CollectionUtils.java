package com.google.android.gms.common.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleSignatureVerifier;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.wrappers.InstantApps;
import com.google.android.gms.common.wrappers.Wrappers;
import com.google.android.gms.internal.clearcut.zzay;
import com.google.android.gms.internal.clearcut.zzbb;
import com.google.android.gms.internal.clearcut.zzcg;
import com.google.android.gms.internal.clearcut.zzch;
import com.google.android.gms.internal.clearcut.zzci;
import com.google.android.gms.internal.clearcut.zzcn;
import com.google.android.gms.internal.clearcut.zzco;
import com.google.android.gms.internal.clearcut.zzdo;
import com.google.android.gms.internal.clearcut.zzey;
import com.google.android.gms.internal.clearcut.zzfz;
import com.google.android.gms.internal.measurement.zzdb;
import com.google.android.gms.internal.measurement.zzdc;
import com.google.android.gms.internal.measurement.zzdd;
import com.google.android.gms.internal.measurement.zzdk;
import com.google.android.gms.internal.measurement.zzdp;
import com.google.android.gms.internal.measurement.zzez;
import com.google.android.gms.internal.measurement.zzfa;
import com.google.android.gms.internal.measurement.zzff;
import com.google.android.gms.internal.measurement.zzfi;
import com.google.android.gms.internal.measurement.zzge;
import com.google.android.gms.internal.measurement.zzgi;
import com.google.android.gms.internal.measurement.zzgm;
import com.google.android.gms.internal.measurement.zzgp;
import com.google.android.gms.internal.measurement.zzgq;
import com.google.android.gms.internal.measurement.zzgx;
import com.google.android.gms.internal.measurement.zzhs;
import com.google.android.gms.internal.measurement.zzhv;
import com.google.android.gms.internal.measurement.zzhy;
import com.google.android.gms.internal.measurement.zziw;
import com.google.android.gms.internal.vision.zzeo;
import com.google.android.gms.internal.vision.zzfy;
import com.google.android.gms.internal.vision.zzgf;
import com.google.android.gms.internal.vision.zzhf;
import com.google.android.gms.internal.vision.zzip;
import com.google.android.gms.internal.vision.zzjt;
import com.google.android.gms.measurement.internal.zzef;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks$zza;
import com.google.android.gms.tasks.zzu;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.analytics.connector.AnalyticsConnectorImpl;
import com.google.firebase.components.Component;
import com.google.firebase.components.Component$$Lambda$3;
import com.google.firebase.messaging.zzb;
import com.google.firebase.platforminfo.AutoValue_LibraryVersion;
import com.google.firebase.platforminfo.LibraryVersion;
import com.ralrevo.workbench_prod_esda_mobile.Callback;
import com.ralrevo.workbench_prod_esda_mobile.Dimensions;
import com.ralrevo.workbench_prod_esda_mobile.EsdaDbHelper;
import com.ralrevo.workbench_prod_esda_mobile.Job;
import com.ralrevo.workbench_prod_esda_mobile.MainActivity;
import com.ralrevo.workbench_prod_esda_mobile.MapData;
import com.ralrevo.workbench_prod_esda_mobile.FeaturesRunnable;
import com.ralrevo.workbench_prod_esda_mobile.TilesRunnable;
import com.ralrevo.workbench_prod_esda_mobile.PromptEnableLocationDialog;
import com.ralrevo.workbench_prod_esda_mobile.R;
import com.ralrevo.workbench_prod_esda_mobile.TokenRefreshCallback;
import com.ralrevo.workbench_prod_esda_mobile.S6URL;
import com.ralrevo.workbench_prod_esda_mobile.ShowViewAnimatorListener;
import com.ralrevo.workbench_prod_esda_mobile.SimpleProgressDialog;
import com.ralrevo.workbench_prod_esda_mobile.authentication.RefreshToken;

import io.fabric.sdk.android.services.common.ExecutorUtils$1;
import io.fabric.sdk.android.services.common.ExecutorUtils$2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.JSONAware;
import org.locationtech.jts.algorithm.NotRepresentableException;
import org.locationtech.jts.algorithm.RayCrossingCounter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFactory;
import org.locationtech.jts.geom.CoordinateXY;
import org.locationtech.jts.geom.CoordinateXYM;
import org.locationtech.jts.geom.CoordinateXYZM;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryCollectionIterator;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.impl.CoordinateArraySequence;
import org.locationtech.jts.geom.impl.CoordinateArraySequenceFactory;
import org.locationtech.jts.math.DD;
import org.locationtech.jts.util.AssertionFailedException;

public final class CollectionUtils {
    public static Boolean zzgp;
    public static Boolean zzgq;
    public static Boolean zzgs;
    public static Context zzhv_2;
    public static Boolean zzhw;

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean shouldUploadMetrics(Intent intent) {
        if (intent == null) {
            return false;
        }
        String stringExtra = intent.getStringExtra("google.c.a.e");
        if ("com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(intent.getAction())) {
            return false;
        }
        return "1".equals(stringExtra);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }

    @TargetApi(21)
    public static boolean isSidewinder(Context context) {
        if (zzgq == null) {
            int i = Build.VERSION.SDK_INT;
            zzgq = Boolean.valueOf(context.getPackageManager().hasSystemFeature("cn.google"));
        }
        return zzgq;
    }

    public static void zza(String str, Intent intent) {
        Bundle bundle = new Bundle();
        String stringExtra = intent.getStringExtra("google.c.a.c_id");
        if (stringExtra != null) {
            bundle.putString("_nmid", stringExtra);
        }
        String stringExtra2 = intent.getStringExtra("google.c.a.c_l");
        if (stringExtra2 != null) {
            bundle.putString("_nmn", stringExtra2);
        }
        String stringExtra3 = intent.getStringExtra("google.c.a.m_l");
        if (!TextUtils.isEmpty(stringExtra3)) {
            bundle.putString("label", stringExtra3);
        }
        String stringExtra4 = intent.getStringExtra("google.c.a.m_c");
        if (!TextUtils.isEmpty(stringExtra4)) {
            bundle.putString("message_channel", stringExtra4);
        }
        String stringExtra5 = intent.getStringExtra("from");
        if (stringExtra5 != null && stringExtra5.startsWith("/topics/")) {
            bundle.putString("_nt", stringExtra5);
        }
        if (intent.hasExtra("google.c.a.ts")) {
            try {
                bundle.putInt("_nmt", Integer.parseInt(intent.getStringExtra("google.c.a.ts")));
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "Error while parsing timestamp in GCM event", e);
            }
        }
        if (intent.hasExtra("google.c.a.udt")) {
            try {
                bundle.putInt("_ndt", Integer.parseInt(intent.getStringExtra("google.c.a.udt")));
            } catch (NumberFormatException e2) {
                Log.w("FirebaseMessaging", "Error while parsing use_device_time in GCM event", e2);
            }
        }
        if ("_nr".equals(str) || "_nf".equals(str)) {
            String str2 = "data";
            if (intent.getExtras() != null && zzb.zzh(intent.getExtras())) {
                str2 = "display";
            }
            bundle.putString("_nmc", str2);
        }
        if (Log.isLoggable("FirebaseMessaging", 3)) {
            String valueOf = String.valueOf(bundle);
            StringBuilder sb = new StringBuilder(valueOf.length() + str.length() + 22);
            sb.append("Sending event=");
            sb.append(str);
            sb.append(" params=");
            sb.append(valueOf);
            Log.d("FirebaseMessaging", sb.toString());
        }
        AnalyticsConnector analyticsConnector = (AnalyticsConnector) FirebaseApp.getInstance().get(AnalyticsConnector.class);
        if (analyticsConnector != null) {
            ((AnalyticsConnectorImpl) analyticsConnector).logEvent("fcm", str, bundle);
            return;
        }
        Log.w("FirebaseMessaging", "Unable to log event: analytics library is missing");
    }

    public static final ThreadFactory getNamedThreadFactory(String str) {
        return new ExecutorUtils$1(str, new AtomicLong(1L));
    }

    public static final void addDelayedShutdownHook(String str, ExecutorService executorService) {
        Runtime.getRuntime().addShutdownHook(new Thread(new ExecutorUtils$2(str, executorService, 2L, TimeUnit.SECONDS), "Crashlytics Shutdown Hook for " + str));
    }

    public static <V> V zza(com.google.android.gms.internal.measurement.zzcg<V> call) {
        try {
            return call.zzrj();
        } catch (SecurityException unused) {
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                return call.zzrj();
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    }

    public static <V> V zza(Callable<V> callable) throws Exception {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        try {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            return callable.call();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public static void shouldNeverReachHere(String str) {
        StringBuilder sb = new StringBuilder("Should never reach here");
        if (str != null) {
            String valueOf = String.valueOf(str);
            sb.append(": ");
            sb.append(valueOf);
        }
        throw new AssertionFailedException(sb.toString());
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void promptLocationEnabled(Activity activity) {
        int locationMode;
        if (activity == null) {
            return;
        }
        try {
            locationMode = Settings.Secure.getInt(activity.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            locationMode = Settings.Secure.LOCATION_MODE_OFF;
        }
        if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
            PromptEnableLocationDialog promptEnableLocationDialog = new PromptEnableLocationDialog();
            promptEnableLocationDialog.setCancelable(false);
            promptEnableLocationDialog.show(activity.getFragmentManager(), "PromptLocationEnabledDialog");
        }
        if (!isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    @TargetApi(20)
    public static boolean isWearable(Context context) {
        if (zzgp == null) {
            int i = Build.VERSION.SDK_INT;
            zzgp = Boolean.valueOf(context.getPackageManager().hasSystemFeature("android.hardware.type.watch"));
        }
        return zzgp;
    }

    @TargetApi(26)
    public static boolean isWearableWithoutPlayStore(Context context) {
        if (!isWearable(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            return isSidewinder(context) && !isAtLeastO();
        }
        return true;
    }

    public static boolean isGooglePlayServicesUid(Context context, int i) {
        if (!Wrappers.packageManager(context).zzb(i, "com.google.android.gms")) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo("com.google.android.gms", 64);
        } catch (PackageManager.NameNotFoundException unused) {
            if (Log.isLoggable("UidVerifier", 3)) {
                Log.d("UidVerifier", "Package manager can't find google play services package, defaulting to false");
            }
            return false;
        }
        return GoogleSignatureVerifier.getInstance(context).isGooglePublicSignedPackage(packageInfo);
    }

    public static boolean isInstantApp(Context context) {
        synchronized (InstantApps.class) {
            Context applicationContext = context.getApplicationContext();
            if (!(zzhv_2 == null || zzhw == null || zzhv_2 != applicationContext)) {
                return zzhw.booleanValue();
            }
            zzhw = null;
            if (isAtLeastO()) {
                zzhw = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
            } else {
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    zzhw = Boolean.TRUE;
                } catch (ClassNotFoundException unused) {
                    zzhw = Boolean.FALSE;
                }
            }
            zzhv_2 = applicationContext;
            return zzhw.booleanValue();
        }
    }

    public static String toJSONString(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            StringBuffer quoted = new StringBuffer().append("\"");
            StringBuffer escaped = new StringBuffer();
            escape((String) value, escaped);
            return quoted.append(escaped.toString()).append("\"").toString();
        }
        if (value instanceof Double) {
            Double number = (Double) value;
            if (!number.isInfinite() && !number.isNaN()) {
                return value.toString();
            }
            return "null";
        }
        if (value instanceof Float) {
            Float number = (Float) value;
            if (!number.isInfinite() && !number.isNaN()) {
                return value.toString();
            }
            return "null";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof JSONAware) {
            return ((JSONAware) value).toJSONString();
        }
        if (value instanceof Map) {
            return org.json.simple.JSONObject.toJSONString((Map) value);
        }
        if (value instanceof List) {
            return org.json.simple.JSONArray.toJSONString((List) value);
        }
        return value.toString();
    }

    public static String zzc(zzbb bytes) {
        StringBuilder sb = new StringBuilder(bytes.size());
        for (int i = 0; i < bytes.size(); i++) {
            int value = bytes.zzj(i);
            if (value == 34) {
                sb.append("\\\"");
            } else if (value == 39) {
                sb.append("\\'");
            } else if (value != 92) {
                switch (value) {
                    case 7:
                        sb.append("\\a");
                        continue;
                    case 8:
                        sb.append("\\b");
                        continue;
                    case 9:
                        sb.append("\\t");
                        continue;
                    case 10:
                        sb.append("\\n");
                        continue;
                    case 11:
                        sb.append("\\v");
                        continue;
                    case 12:
                        sb.append("\\f");
                        continue;
                    case 13:
                        sb.append("\\r");
                        continue;
                    default:
                        if (value < 32 || value > 126) {
                            sb.append('\\');
                            sb.append((char) (((value >>> 6) & 3) + 48));
                            sb.append((char) (((value >>> 3) & 7) + 48));
                            value = (value & 7) + 48;
                        }
                        sb.append((char) value);
                        continue;
                }
            } else {
                sb.append("\\\\");
            }
        }
        return sb.toString();
    }

    public static String zzd(zzdp bytes) {
        StringBuilder sb = new StringBuilder(bytes.size());
        for (int i = 0; i < bytes.size(); i++) {
            byte value = bytes.zzaq(i);
            if (value == 34) {
                sb.append("\\\"");
            } else if (value == 39) {
                sb.append("\\'");
            } else if (value != 92) {
                switch (value) {
                    case 7:
                        sb.append("\\a");
                        continue;
                    case 8:
                        sb.append("\\b");
                        continue;
                    case 9:
                        sb.append("\\t");
                        continue;
                    case 10:
                        sb.append("\\n");
                        continue;
                    case 11:
                        sb.append("\\v");
                        continue;
                    case 12:
                        sb.append("\\f");
                        continue;
                    case 13:
                        sb.append("\\r");
                        continue;
                    default:
                        if (value < 32 || value > 126) {
                            sb.append('\\');
                            sb.append((char) (((value >>> 6) & 3) + 48));
                            sb.append((char) (((value >>> 3) & 7) + 48));
                            sb.append((char) ((value & 7) + 48));
                            break;
                        } else {
                            sb.append((char) value);
                            continue;
                        }
                }
            } else {
                sb.append("\\\\");
            }
        }
        return sb.toString();
    }

    public static String zzd(zzeo bytes) {
        StringBuilder sb = new StringBuilder(bytes.size());
        for (int i = 0; i < bytes.size(); i++) {
            byte value = bytes.zzai(i);
            if (value == 34) {
                sb.append("\\\"");
            } else if (value == 39) {
                sb.append("\\'");
            } else if (value != 92) {
                switch (value) {
                    case 7:
                        sb.append("\\a");
                        continue;
                    case 8:
                        sb.append("\\b");
                        continue;
                    case 9:
                        sb.append("\\t");
                        continue;
                    case 10:
                        sb.append("\\n");
                        continue;
                    case 11:
                        sb.append("\\v");
                        continue;
                    case 12:
                        sb.append("\\f");
                        continue;
                    case 13:
                        sb.append("\\r");
                        continue;
                    default:
                        if (value < 32 || value > 126) {
                            sb.append('\\');
                            sb.append((char) (((value >>> 6) & 3) + 48));
                            sb.append((char) (((value >>> 3) & 7) + 48));
                            sb.append((char) ((value & 7) + 48));
                            break;
                        } else {
                            sb.append((char) value);
                            continue;
                        }
                }
            } else {
                sb.append("\\\\");
            }
        }
        return sb.toString();
    }

    public static void zza(zzdo message, StringBuilder sb, int indent) {
        Map<String, Method> noArgMethods = new HashMap<>();
        Map<String, Method> allMethods = new HashMap<>();
        Set<String> getterNames = new TreeSet<>();
        for (Method method : message.getClass().getDeclaredMethods()) {
            allMethods.put(method.getName(), method);
            if (method.getParameterTypes().length == 0) {
                noArgMethods.put(method.getName(), method);
                if (method.getName().startsWith("get")) {
                    getterNames.add(method.getName());
                }
            }
        }
        for (String getterName : getterNames) {
            String suffix = getterName.replaceFirst("get", "");
            boolean print = true;
            if (suffix.endsWith("List") && !suffix.endsWith("OrBuilderList") && !suffix.equals("List")) {
                String fieldName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - 4);
                Method method = noArgMethods.get(getterName);
                if (method != null && method.getReturnType().equals(List.class)) {
                    zza(sb, indent, zzj(fieldName), zzcg.zza(method, message));
                    continue;
                }
            }
            if (suffix.endsWith("Map") && !suffix.equals("Map")) {
                String fieldName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - 3);
                Method method = noArgMethods.get(getterName);
                if (method != null && method.getReturnType().equals(Map.class)
                        && !method.isAnnotationPresent(Deprecated.class) && Modifier.isPublic(method.getModifiers())) {
                    zza(sb, indent, zzj(fieldName), zzcg.zza(method, message));
                    continue;
                }
            }
            if (allMethods.get("set" + suffix) != null) {
                if (suffix.endsWith("Bytes")
                        && noArgMethods.containsKey("get" + suffix.substring(0, suffix.length() - 5))) {
                    continue;
                }
                String fieldName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1);
                Method getter = noArgMethods.get("get" + suffix);
                Method hasMethod = noArgMethods.get("has" + suffix);
                if (getter != null) {
                    Object value = zzcg.zza(getter, message);
                    if (hasMethod == null) {
                        boolean isDefault;
                        if (value instanceof Boolean) {
                            isDefault = !((Boolean) value);
                        } else if (value instanceof Integer) {
                            isDefault = ((Integer) value).intValue() == 0;
                        } else if (value instanceof Float) {
                            isDefault = ((Float) value).floatValue() == 0.0F;
                        } else if (value instanceof Double) {
                            isDefault = ((Double) value).doubleValue() == 0.0;
                        } else if (value instanceof String) {
                            isDefault = value.equals("");
                        } else if (value instanceof zzbb) {
                            isDefault = value.equals(zzbb.zzfi);
                        } else if (value instanceof zzdo) {
                            isDefault = value == ((zzdo) value).zzbe();
                        } else {
                            isDefault = value instanceof Enum && ((Enum) value).ordinal() == 0;
                        }
                        if (isDefault) {
                            print = false;
                        }
                    } else {
                        print = (Boolean) zzcg.zza(hasMethod, message);
                    }
                    if (print) {
                        zza(sb, indent, zzj(fieldName), value);
                    }
                }
            }
        }
        if (message instanceof zzcg.zzd) {
            for (Iterator iterator = ((zzcg.zzd) message).zzjv.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                int number = ((zzcg.zze) entry.getKey()).number;
                zza(sb, indent, "[" + number + "]", entry.getValue());
            }
        }
        zzey unknownFields = ((zzcg) message).zzjp;
        if (unknownFields != null) {
            for (int i = 0; i < unknownFields.count; i++) {
                zza(sb, indent, String.valueOf(unknownFields.zzpa[i] >>> 3), unknownFields.zzmj[i]);
            }
        }
    }

    public static final void zza(StringBuilder sb, int indent, String name, Object value) {
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                zza(sb, indent, name, item);
            }
            return;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                zza(sb, indent, name, entry);
            }
            return;
        }
        sb.append('\n');
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
        sb.append(name);
        if (value instanceof String) {
            sb.append(": \"");
            sb.append(zzc(zzbb.zzf((String) value)));
            sb.append('"');
        } else if (value instanceof zzbb) {
            sb.append(": \"");
            sb.append(zzc((zzbb) value));
            sb.append('"');
        } else if (value instanceof zzcg) {
            sb.append(" {");
            zza((zzcg) value, sb, indent + 2);
            sb.append("\n");
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
            sb.append("}");
        } else if (value instanceof Map.Entry) {
            sb.append(" {");
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
            int childIndent = indent + 2;
            zza(sb, childIndent, "key", entry.getKey());
            zza(sb, childIndent, "value", entry.getValue());
            sb.append("\n");
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
            sb.append("}");
        } else {
            sb.append(": ");
            sb.append(value.toString());
        }
    }

    public static final String zzj(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (Character.isUpperCase(charAt)) {
                sb.append("_");
            }
            sb.append(Character.toLowerCase(charAt));
        }
        return sb.toString();
    }

    public static void zza(zzgi message, StringBuilder sb, int indent) {
        Map<String, Method> noArgMethods = new HashMap<>();
        Map<String, Method> allMethods = new HashMap<>();
        Set<String> getterNames = new TreeSet<>();
        for (Method method : message.getClass().getDeclaredMethods()) {
            allMethods.put(method.getName(), method);
            if (method.getParameterTypes().length == 0) {
                noArgMethods.put(method.getName(), method);
                if (method.getName().startsWith("get")) {
                    getterNames.add(method.getName());
                }
            }
        }
        for (String getterName : getterNames) {
            String suffix = getterName.replaceFirst("get", "");
            boolean print = true;
            if (suffix.endsWith("List") && !suffix.endsWith("OrBuilderList") && !suffix.equals("List")) {
                String fieldName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - 4);
                Method method = noArgMethods.get(getterName);
                if (method != null && method.getReturnType().equals(List.class)) {
                    zzb(sb, indent, zzdv(fieldName), com.google.android.gms.internal.measurement.zzey.zza(method, message));
                    continue;
                }
            }
            if (suffix.endsWith("Map") && !suffix.equals("Map")) {
                String fieldName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - 3);
                Method method = noArgMethods.get(getterName);
                if (method != null && method.getReturnType().equals(Map.class)
                        && !method.isAnnotationPresent(Deprecated.class) && Modifier.isPublic(method.getModifiers())) {
                    zzb(sb, indent, zzdv(fieldName), com.google.android.gms.internal.measurement.zzey.zza(method, message));
                    continue;
                }
            }
            if (allMethods.get("set" + suffix) != null) {
                if (suffix.endsWith("Bytes")
                        && noArgMethods.containsKey("get" + suffix.substring(0, suffix.length() - 5))) {
                    continue;
                }
                String fieldName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1);
                Method getter = noArgMethods.get("get" + suffix);
                Method hasMethod = noArgMethods.get("has" + suffix);
                if (getter != null) {
                    Object value = com.google.android.gms.internal.measurement.zzey.zza(getter, message);
                    if (hasMethod == null) {
                        boolean isDefault;
                        if (value instanceof Boolean) {
                            isDefault = !((Boolean) value);
                        } else if (value instanceof Integer) {
                            isDefault = ((Integer) value).intValue() == 0;
                        } else if (value instanceof Float) {
                            isDefault = ((Float) value).floatValue() == 0.0F;
                        } else if (value instanceof Double) {
                            isDefault = ((Double) value).doubleValue() == 0.0;
                        } else if (value instanceof String) {
                            isDefault = value.equals("");
                        } else if (value instanceof zzdp) {
                            isDefault = value.equals(zzdp.zzadh);
                        } else if (value instanceof zzgi) {
                            isDefault = value == ((zzgi) value).zzuh();
                        } else {
                            isDefault = value instanceof Enum && ((Enum) value).ordinal() == 0;
                        }
                        if (isDefault) {
                            print = false;
                        }
                    } else {
                        print = (Boolean) com.google.android.gms.internal.measurement.zzey.zza(hasMethod, message);
                    }
                    if (print) {
                        zzb(sb, indent, zzdv(fieldName), value);
                    }
                }
            }
        }
        if (message instanceof com.google.android.gms.internal.measurement.zzey.zzb) {
            Iterator iterator = ((com.google.android.gms.internal.measurement.zzey.zzb) message).zzaic.iterator();
            if (iterator.hasNext()) {
                ((Map.Entry) iterator.next()).getKey();
                throw new NoSuchMethodError();
            }
        }
        zzhs unknownFields = ((com.google.android.gms.internal.measurement.zzey) message).zzahz;
        if (unknownFields != null) {
            for (int i = 0; i < unknownFields.count; i++) {
                zzb(sb, indent, String.valueOf(unknownFields.zzalz[i] >>> 3), unknownFields.zzakk[i]);
            }
        }
    }

    public static final void zzb(StringBuilder sb, int indent, String name, Object value) {
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                zzb(sb, indent, name, item);
            }
            return;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                zzb(sb, indent, name, entry);
            }
            return;
        }
        sb.append('\n');
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
        sb.append(name);
        if (value instanceof String) {
            sb.append(": \"");
            sb.append(zzd(zzdp.zzdq((String) value)));
            sb.append('"');
        } else if (value instanceof zzdp) {
            sb.append(": \"");
            sb.append(zzd((zzdp) value));
            sb.append('"');
        } else if (value instanceof com.google.android.gms.internal.measurement.zzey) {
            sb.append(" {");
            zza((com.google.android.gms.internal.measurement.zzey) value, sb, indent + 2);
            sb.append("\n");
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
            sb.append("}");
        } else if (value instanceof Map.Entry) {
            sb.append(" {");
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
            int childIndent = indent + 2;
            zzb(sb, childIndent, "key", entry.getKey());
            zzb(sb, childIndent, "value", entry.getValue());
            sb.append("\n");
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
            sb.append("}");
        } else {
            sb.append(": ");
            sb.append(value.toString());
        }
    }

    public static final String zzdv(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (Character.isUpperCase(charAt)) {
                sb.append("_");
            }
            sb.append(Character.toLowerCase(charAt));
        }
        return sb.toString();
    }

    public static void zza(zzhf message, StringBuilder sb, int indent) {
        Map<String, Method> noArgMethods = new HashMap<>();
        Map<String, Method> allMethods = new HashMap<>();
        Set<String> getterNames = new TreeSet<>();
        for (Method method : message.getClass().getDeclaredMethods()) {
            allMethods.put(method.getName(), method);
            if (method.getParameterTypes().length == 0) {
                noArgMethods.put(method.getName(), method);
                if (method.getName().startsWith("get")) {
                    getterNames.add(method.getName());
                }
            }
        }
        for (String getterName : getterNames) {
            String suffix = getterName.replaceFirst("get", "");
            boolean print = true;
            if (suffix.endsWith("List") && !suffix.endsWith("OrBuilderList") && !suffix.equals("List")) {
                String fieldName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - 4);
                Method method = noArgMethods.get(getterName);
                if (method != null && method.getReturnType().equals(List.class)) {
                    zza1(sb, indent, zzq(fieldName), zzfy.zza(method, message));
                    continue;
                }
            }
            if (suffix.endsWith("Map") && !suffix.equals("Map")) {
                String fieldName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - 3);
                Method method = noArgMethods.get(getterName);
                if (method != null && method.getReturnType().equals(Map.class)
                        && !method.isAnnotationPresent(Deprecated.class) && Modifier.isPublic(method.getModifiers())) {
                    zza1(sb, indent, zzq(fieldName), zzfy.zza(method, message));
                    continue;
                }
            }
            if (allMethods.get("set" + suffix) != null) {
                if (suffix.endsWith("Bytes")
                        && noArgMethods.containsKey("get" + suffix.substring(0, suffix.length() - 5))) {
                    continue;
                }
                String fieldName = suffix.substring(0, 1).toLowerCase() + suffix.substring(1);
                Method getter = noArgMethods.get("get" + suffix);
                Method hasMethod = noArgMethods.get("has" + suffix);
                if (getter != null) {
                    Object value = zzfy.zza(getter, message);
                    if (hasMethod == null) {
                        boolean isDefault;
                        if (value instanceof Boolean) {
                            isDefault = !((Boolean) value);
                        } else if (value instanceof Integer) {
                            isDefault = ((Integer) value).intValue() == 0;
                        } else if (value instanceof Float) {
                            isDefault = ((Float) value).floatValue() == 0.0F;
                        } else if (value instanceof Double) {
                            isDefault = ((Double) value).doubleValue() == 0.0;
                        } else if (value instanceof String) {
                            isDefault = value.equals("");
                        } else if (value instanceof zzeo) {
                            isDefault = value.equals(zzeo.zzrx);
                        } else if (value instanceof zzhf) {
                            isDefault = value == ((zzhf) value).zzfb();
                        } else {
                            isDefault = value instanceof Enum && ((Enum) value).ordinal() == 0;
                        }
                        if (isDefault) {
                            print = false;
                        }
                    } else {
                        print = (Boolean) zzfy.zza(hasMethod, message);
                    }
                    if (print) {
                        zza1(sb, indent, zzq(fieldName), value);
                    }
                }
            }
        }
        if (message instanceof zzfy.zzd) {
            for (Iterator iterator = ((zzfy.zzd) message).zzwp.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                int number = ((zzfy.zze) entry.getKey()).number;
                zza1(sb, indent, "[" + number + "]", entry.getValue());
            }
        }
        zzip unknownFields = ((zzfy) message).zzwj;
        if (unknownFields != null) {
            for (int i = 0; i < unknownFields.count; i++) {
                zza1(sb, indent, String.valueOf(unknownFields.zzaat[i] >>> 3), unknownFields.zzze[i]);
            }
        }
    }

    public static final String zzq(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (Character.isUpperCase(charAt)) {
                sb.append("_");
            }
            sb.append(Character.toLowerCase(charAt));
        }
        return sb.toString();
    }

    public static final void zza1(StringBuilder sb, int indent, String name, Object value) {
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                zza1(sb, indent, name, item);
            }
            return;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                zza1(sb, indent, name, entry);
            }
            return;
        }
        sb.append('\n');
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
        sb.append(name);
        if (value instanceof String) {
            sb.append(": \"");
            sb.append(zzd(zzeo.zzl((String) value)));
            sb.append('"');
        } else if (value instanceof zzeo) {
            sb.append(": \"");
            sb.append(zzd((zzeo) value));
            sb.append('"');
        } else if (value instanceof zzfy) {
            sb.append(" {");
            zza((zzfy) value, sb, indent + 2);
            sb.append("\n");
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
            sb.append("}");
        } else if (value instanceof Map.Entry) {
            sb.append(" {");
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
            int childIndent = indent + 2;
            zza1(sb, childIndent, "key", entry.getKey());
            zza1(sb, childIndent, "value", entry.getValue());
            sb.append("\n");
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
            sb.append("}");
        } else {
            sb.append(": ");
            sb.append(value.toString());
        }
    }

    public static <TResult> TResult await(Task<TResult> task, long j, TimeUnit timeUnit) throws ExecutionException, InterruptedException, TimeoutException {
        Preconditions.checkNotMainThread("Must not be called on the main application thread");
        Preconditions.checkNotNull(task, "Task must not be null");
        Preconditions.checkNotNull(timeUnit, "TimeUnit must not be null");
        if (task.isComplete()) {
            return zzb(task);
        }
        Tasks$zza listener = new Tasks$zza(null);
        task.addOnSuccessListener(TaskExecutors.zzw, listener);
        task.addOnFailureListener(TaskExecutors.zzw, listener);
        task.addOnCanceledListener(TaskExecutors.zzw, listener);
        if (listener.zzaf.await(j, timeUnit)) {
            return zzb(task);
        }
        throw new TimeoutException("Timed out waiting for Task");
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        Preconditions.checkNotMainThread("Must not be called on the main application thread");
        Preconditions.checkNotNull(task, "Task must not be null");
        if (task.isComplete()) {
            return zzb(task);
        }
        Tasks$zza listener = new Tasks$zza(null);
        task.addOnSuccessListener(TaskExecutors.zzw, listener);
        task.addOnFailureListener(TaskExecutors.zzw, listener);
        task.addOnCanceledListener(TaskExecutors.zzw, listener);
        listener.zzaf.await();
        return zzb(task);
    }

    public static <TResult> TResult zzb(Task<TResult> task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (((zzu) task).zzz) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(task.getException());
    }

    public static <TResult> Task<TResult> forResult(TResult tresult) {
        zzu<TResult> task = new zzu<>();
        task.setResult(tresult);
        return task;
    }

    public static String zza(String str, String[] strArr, String[] strArr2) {
        Preconditions.checkNotNull(strArr);
        Preconditions.checkNotNull(strArr2);
        int min = Math.min(strArr.length, strArr2.length);
        for (int i = 0; i < min; i++) {
            if (str == null ? strArr[i] == null : str.equals(strArr[i])) {
                return strArr2[i];
            }
        }
        return null;
    }

    public static void zza(Bundle bundle, Object obj) {
        if (obj instanceof Double) {
            bundle.putDouble("value", ((Double) obj).doubleValue());
        } else if (obj instanceof Long) {
            bundle.putLong("value", ((Long) obj).longValue());
        } else {
            bundle.putString("value", obj.toString());
        }
    }

    public static <T> T zza(Bundle bundle, String str, Class<T> cls, T t) {
        Object obj = bundle.get(str);
        if (obj == null) {
            return t;
        }
        if (cls.isAssignableFrom(obj.getClass())) {
            return cls.cast(obj);
        }
        throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]", str, cls.getCanonicalName(), obj.getClass().getCanonicalName()));
    }

    public static List<View> getAllViewsByTag(ViewGroup viewGroup, String tag) {
        List<View> views = new ArrayList<>();
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                Object childTag = child.getTag();
                if (child instanceof ViewGroup) {
                    views.addAll(getAllViewsByTag((ViewGroup) child, tag));
                } else if (childTag != null && childTag.equals(tag)) {
                    views.add(child);
                }
            }
        }
        return views;
    }

    public static int dpToPixels(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void compressImage(File file, Activity activity) throws IOException {
        Bitmap bitmap;
        try (InputStream input = activity.getContentResolver().openInputStream(Uri.fromFile(file))) {
            bitmap = BitmapFactory.decodeStream(input);
        }
        if (bitmap != null) {
            Dimensions scaledDimensions = getScaledDimensions(bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledDimensions.width, scaledDimensions.height, true);
            int rotation = 0;
            int orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            file.createNewFile();
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
            }
            return;
        }
        throw new IOException(activity.getString(R.string.null_bitmap));
    }

    public static void galleryAddPic(String path, Activity activity) {
        File file = new File(path);
        try {
            compressImage(file, activity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        activity.sendBroadcast(intent);
    }

    public static File createImageFile(Activity activity) throws IOException {
        String prefix = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/FieldCapture/");
        if (!directory.mkdir() && !directory.isDirectory()) {
            Toast.makeText(activity, activity.getString(R.string.fail_open_camera), Toast.LENGTH_SHORT).show();
            return null;
        }
        return File.createTempFile(prefix, ".jpg", directory);
    }

    public static void toast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        TextView textView = toast.getView().findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        toast.show();
    }

    public static String utcTimeStamp() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    public static String timeStamp(long millis, boolean twelveHour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int amPm = calendar.get(Calendar.AM_PM);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        if (twelveHour) {
            if (hour == 0) {
                hour = 12;
            } else if (hour > 12) {
                hour -= 12;
            }
        }
        String monthPad = month < 10 ? "0" : "";
        String dayPad = day < 10 ? "0" : "";
        String hourPad = hour < 10 ? "0" : "";
        String minutePad = minute < 10 ? "0" : "";
        String secondPad = second < 10 ? "0" : "";
        String amPmSuffix = twelveHour ? amPm == Calendar.AM ? " AM" : " PM" : "";
        return year + "-" + monthPad + month + "-" + dayPad + day
                + " " + hourPad + hour + ":" + minutePad + minute + ":" + secondPad + second + amPmSuffix;
    }

    public static void showView(Context context, View view, boolean z) {
        if (context != null && view != null) {
            int integer = context.getApplicationContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
            view.animate().setDuration((long) integer).alpha(z ? 1.0f : 0.0f).setListener(new ShowViewAnimatorListener(view, z));
        }
    }

    public static void downloadJobData(Activity activity, Set<Job> jobs, DialogInterface.OnDismissListener onDismissListener, Callback callback) {
        if (jobs != null && jobs.size() > 0) {
            ProgressDialog simpleProgressDialog = new SimpleProgressDialog(activity, activity.getString(R.string.downloading_job_data));
            simpleProgressDialog.setOnDismissListener(onDismissListener);
            simpleProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            simpleProgressDialog.setMax(jobs.size() * 2);
            simpleProgressDialog.show();
            for (Job job : jobs) {
                MapData mapData = new MapData(activity, job, simpleProgressDialog);
                new Thread(new FeaturesRunnable(mapData, callback)).start();
                new Thread(new TilesRunnable(mapData)).start();
            }
        }
    }

    public static void zza(zzef monitor, SQLiteDatabase database, String table, String createSql, String requiredColumns,
            String[] upgradeColumns) throws SQLiteException {
        if (monitor == null) {
            throw new IllegalArgumentException("Monitor must not be null");
        }
        Cursor cursor = null;
        boolean tableExists;
        try {
            cursor = database.query("SQLITE_MASTER", new String[]{"name"}, "name=?", new String[]{table}, null, null, null);
            tableExists = cursor.moveToFirst();
        } catch (SQLiteException e) {
            monitor.zzkl.zza("Error querying for table", table, e);
            tableExists = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!tableExists) {
            database.execSQL(createSql);
        }
        try {
            Set<String> columns = zza(database, table);
            for (String column : requiredColumns.split(",")) {
                if (!columns.remove(column)) {
                    throw new SQLiteException("Table " + table + " is missing required column: " + column);
                }
            }
            if (upgradeColumns != null) {
                // Pairs of column name and the statement that adds it.
                for (int i = 0; i < upgradeColumns.length; i += 2) {
                    if (!columns.remove(upgradeColumns[i])) {
                        database.execSQL(upgradeColumns[i + 1]);
                    }
                }
            }
            if (!columns.isEmpty()) {
                monitor.zzkl.zza("Table has extra columns. table, columns", table, TextUtils.join(", ", columns));
            }
        } catch (SQLiteException e) {
            monitor.zzki.zza("Failed to verify columns on table that was just created", table);
            throw e;
        }
    }

    public static void zza(zzef monitor, SQLiteDatabase database) {
        if (monitor == null) {
            throw new IllegalArgumentException("Monitor must not be null");
        }
        File file = new File(database.getPath());
        if (!file.setReadable(false, false)) {
            monitor.zzkl.zzao("Failed to turn off database read permission");
        }
        if (!file.setWritable(false, false)) {
            monitor.zzkl.zzao("Failed to turn off database write permission");
        }
        if (!file.setReadable(true, true)) {
            monitor.zzkl.zzao("Failed to turn on database read permission for owner");
        }
        if (!file.setWritable(true, true)) {
            monitor.zzkl.zzao("Failed to turn on database write permission for owner");
        }
    }

    public static Set<String> zza(SQLiteDatabase database, String table) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = database.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            Collections.addAll(columns, cursor.getColumnNames());
        } finally {
            cursor.close();
        }
        return columns;
    }

    public static boolean isInteger(String value) {
        boolean result = false;
        if (!isNullOrEmpty(value)) {
            Scanner scanner = new Scanner(value.trim());
            if (scanner.hasNextInt(10)) {
                scanner.nextInt(10);
                if (!scanner.hasNext()) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean zzh(byte b) {
        return b >= 0;
    }

    public static boolean zzh1(byte b) {
        return b >= 0;
    }

    public static boolean zzg1(byte b) {
        return b > -65;
    }

    public static void zzb1(byte b, byte b2, char[] cArr, int i) throws zzgf {
        if (b < -62 || zzg1(b2)) {
            throw zzgf.zzfp();
        }
        cArr[i] = (char) (((b & 31) << 6) | (b2 & 63));
    }

    public static boolean zzg(byte b) {
        return b > -65;
    }

    public static void zzb(byte b, byte b2, char[] cArr, int i) throws zzfi {
        if (b < -62 || zzg(b2)) {
            throw zzfi.zzvb();
        }
        cArr[i] = (char) (((b & 31) << 6) | (b2 & 63));
    }

    public static void zzb1(byte b, byte b2, byte b3, char[] cArr, int i) throws zzgf {
        if (zzg1(b2) || ((b == -32 && b2 < -96) || ((b == -19 && b2 >= -96) || zzg1(b3)))) {
            throw zzgf.zzfp();
        }
        cArr[i] = (char) (((b & 15) << 12) | ((b2 & 63) << 6) | (b3 & 63));
    }

    public static void zzb1(byte b, byte b2, byte b3, byte b4, char[] cArr, int i) throws zzgf {
        if (zzg1(b2) || (((b << 28) + (b2 + 112)) >> 30) != 0 || zzg1(b3) || zzg1(b4)) {
            throw zzgf.zzfp();
        }
        int i2 = ((b & 7) << 18) | ((b2 & 63) << 12) | ((b3 & 63) << 6) | (b4 & 63);
        cArr[i] = (char) ((i2 >>> 10) + 55232);
        cArr[i + 1] = (char) ((i2 & 1023) + 56320);
    }

    public static void zzb(byte b, byte b2, byte b3, byte b4, char[] cArr, int i) throws zzfi {
        if (zzg(b2) || (((b << 28) + (b2 + 112)) >> 30) != 0 || zzg(b3) || zzg(b4)) {
            throw zzfi.zzvb();
        }
        int i2 = ((b & 7) << 18) | ((b2 & 63) << 12) | ((b3 & 63) << 6) | (b4 & 63);
        cArr[i] = (char) ((i2 >>> 10) + 55232);
        cArr[i + 1] = (char) ((i2 & 1023) + 56320);
    }

    public static void zzb(byte b, byte b2, byte b3, char[] cArr, int i) throws zzfi {
        if (zzg(b2) || ((b == -32 && b2 < -96) || ((b == -19 && b2 >= -96) || zzg(b3)))) {
            throw zzfi.zzvb();
        }
        cArr[i] = (char) (((b & 15) << 12) | ((b2 & 63) << 6) | (b3 & 63));
    }

    public static int zza(int i, byte[] bArr, int i2, zzdk registers) {
        int i3;
        int i4 = i & 127;
        int i5 = i2 + 1;
        byte b = bArr[i2];
        if (b >= 0) {
            registers.zzada = i4 | (b << 7);
            return i5;
        }
        int i6 = i4 | ((b & Byte.MAX_VALUE) << 7);
        int i7 = i5 + 1;
        byte b2 = bArr[i5];
        if (b2 >= 0) {
            registers.zzada = i6 | (b2 << 14);
            return i7;
        }
        int i8 = i6 | ((b2 & Byte.MAX_VALUE) << 14);
        int i9 = i7 + 1;
        byte b3 = bArr[i7];
        if (b3 >= 0) {
            registers.zzada = i8 | (b3 << 21);
            return i9;
        }
        int i10 = i8 | ((b3 & Byte.MAX_VALUE) << 21);
        int i11 = i9 + 1;
        byte b4 = bArr[i9];
        if (b4 >= 0) {
            i3 = b4 << 28;
        } else {
            int i12 = i10 | ((b4 & Byte.MAX_VALUE) << 28);
            while (true) {
                int i13 = i11 + 1;
                if (bArr[i11] >= 0) {
                    registers.zzada = i12;
                    return i13;
                }
                i11 = i13;
            }
        }
        registers.zzada = i10 | i3;
        return i11;
    }

    public static double zzc(byte[] bArr, int i) {
        return Double.longBitsToDouble(zzb1(bArr, i));
    }

    public static float zzd(byte[] bArr, int i) {
        return Float.intBitsToFloat(zza1(bArr, i));
    }

    public static int zza(byte[] bArr, int i, zzay registers) {
        int i2 = i + 1;
        byte b = bArr[i];
        if (b >= 0) {
            registers.zzfd = b;
            return i2;
        }
        return zza(b, bArr, i2, registers);
    }

    public static double zze(byte[] bArr, int i) {
        return Double.longBitsToDouble(zzd_2(bArr, i));
    }

    public static float zzf(byte[] bArr, int i) {
        return Float.intBitsToFloat(zzc_2(bArr, i));
    }

    public static int zzc_2(byte[] bArr, int i) {
        int low = (bArr[i] & 0xff) | ((bArr[i + 1] & 0xff) << 8) | ((bArr[i + 2] & 0xff) << 16);
        return ((bArr[i + 3] & 0xff) << 24) | low;
    }

    public static int zza(byte[] bArr, int i) {
        int low = (bArr[i] & 0xff) | ((bArr[i + 1] & 0xff) << 8) | ((bArr[i + 2] & 0xff) << 16);
        return ((bArr[i + 3] & 0xff) << 24) | low;
    }

    public static int zza1(byte[] bArr, int i) {
        int low = (bArr[i] & 0xff) | ((bArr[i + 1] & 0xff) << 8) | ((bArr[i + 2] & 0xff) << 16);
        return ((bArr[i + 3] & 0xff) << 24) | low;
    }

    public static long zzd_2(byte[] bArr, int i) {
        long low = (bArr[i] & 0xffL) | ((bArr[i + 1] & 0xffL) << 8) | ((bArr[i + 2] & 0xffL) << 16)
                | ((bArr[i + 3] & 0xffL) << 24) | ((bArr[i + 4] & 0xffL) << 32) | ((bArr[i + 5] & 0xffL) << 40)
                | ((bArr[i + 6] & 0xffL) << 48);
        return ((bArr[i + 7] & 0xffL) << 56) | low;
    }

    public static long zzb1(byte[] bArr, int i) {
        long low = (bArr[i] & 0xffL) | ((bArr[i + 1] & 0xffL) << 8) | ((bArr[i + 2] & 0xffL) << 16)
                | ((bArr[i + 3] & 0xffL) << 24) | ((bArr[i + 4] & 0xffL) << 32) | ((bArr[i + 5] & 0xffL) << 40)
                | ((bArr[i + 6] & 0xffL) << 48);
        return ((bArr[i + 7] & 0xffL) << 56) | low;
    }

    public static long zzb(byte[] bArr, int i) {
        ByteBuffer buffer = ByteBuffer.wrap(bArr, i, 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
    }

    public static int zza(zzgx<?> schema, int tag, byte[] bArr, int i2, int i3, zzff<?> list, zzdk registers) throws IOException {
        int current = zza(schema, bArr, i2, i3, registers);
        ((List) list).add(registers.zzadc);
        while (current < i3) {
            int next = zza(bArr, current, registers);
            if (tag != registers.zzada) {
                break;
            }
            current = zza(schema, bArr, next, i3, registers);
            ((List) list).add(registers.zzadc);
        }
        return current;
    }

    public static int zza(byte[] bArr, int i, zzcn<?> list, zzay registers) throws IOException {
        zzch intList = (zzch) list;
        int position = zza(bArr, i, registers);
        int end = registers.zzfd + position;
        while (position < end) {
            position = zza(bArr, position, registers);
            intList.zzo(intList.size, registers.zzfd);
        }
        if (position == end) {
            return position;
        }
        throw zzco.zzbl();
    }

    public static int zza(int tag, byte[] bArr, int i, int limit, zzcn<?> list, zzay registers) {
        zzch intList = (zzch) list;
        int position = zza(bArr, i, registers);
        while (true) {
            intList.zzo(intList.size, registers.zzfd);
            if (position >= limit) {
                return position;
            }
            int next = zza(bArr, position, registers);
            if (tag != registers.zzfd) {
                break;
            }
            position = zza(bArr, next, registers);
        }
        return position;
    }

    public static int zze(byte[] bArr, int i, zzdk registers) throws zzfi {
        int position = zza(bArr, i, registers);
        int length = registers.zzada;
        if (length >= 0) {
            int end = position + length;
            if (length <= bArr.length - position) {
                if (length == 0) {
                    registers.zzadc = zzdp.zzadh;
                } else {
                    registers.zzadc = zzdp.zzb(bArr, position, length);
                }
                return end;
            }
            throw zzfi.zzut();
        }
        throw zzfi.zzuu();
    }

    public static int zzc(byte[] bArr, int i, zzdk registers) throws zzfi {
        int position = zza(bArr, i, registers);
        int length = registers.zzada;
        if (length < 0) {
            throw zzfi.zzuu();
        }
        if (length == 0) {
            registers.zzadc = "";
            return position;
        }
        registers.zzadc = new String(bArr, position, length, zzez.UTF_8);
        return position + length;
    }

    public static int zzd(byte[] bArr, int i, zzdk registers) throws zzfi {
        int position = zza(bArr, i, registers);
        int length = registers.zzada;
        if (length < 0) {
            throw zzfi.zzuu();
        }
        if (length == 0) {
            registers.zzadc = "";
            return position;
        }
        registers.zzadc = zzhy.zzamz.zzh(bArr, position, length);
        return position + length;
    }

    public static int zza(byte[] bArr, int i, zzdk registers) {
        int i2 = i + 1;
        byte b = bArr[i];
        if (b >= 0) {
            registers.zzada = b;
            return i2;
        }
        return zza(b, bArr, i2, registers);
    }

    public static int zzb(byte[] bArr, int i, zzdk registers) {
        int i2 = i + 1;
        long j = (long) bArr[i];
        if (j >= 0) {
            registers.zzadb = j;
            return i2;
        }
        int i3 = i2 + 1;
        byte b = bArr[i2];
        long j2 = (j & 127) | (((long) (b & Byte.MAX_VALUE)) << 7);
        int i4 = 7;
        while (b < 0) {
            b = bArr[i3];
            i4 += 7;
            j2 |= ((long) (b & Byte.MAX_VALUE)) << i4;
            i3++;
        }
        registers.zzadb = j2;
        return i3;
    }

    public static int zza(int tag, byte[] bArr, int pos, int limit, zzhs unknownFields, zzdk registers) throws zzfi {
        if (tag >>> 3 == 0) {
            throw zzfi.zzuw();
        }
        switch (tag & 7) {
            case 0: {
                int position = zzb(bArr, pos, registers);
                unknownFields.zzb(tag, Long.valueOf(registers.zzadb));
                return position;
            }
            case 1:
                unknownFields.zzb(tag, Long.valueOf(zzb1(bArr, pos)));
                return pos + 8;
            case 2: {
                int position = zza(bArr, pos, registers);
                int length = registers.zzada;
                if (length < 0) {
                    throw zzfi.zzuu();
                }
                if (length > bArr.length - position) {
                    throw zzfi.zzut();
                }
                if (length == 0) {
                    unknownFields.zzb(tag, zzdp.zzadh);
                } else {
                    unknownFields.zzb(tag, zzdp.zzb(bArr, position, length));
                }
                return position + length;
            }
            case 3: {
                zzhs group = zzhs.zzwr();
                int endTag = (tag & ~7) | 4;
                int lastTag = 0;
                while (pos < limit) {
                    pos = zza(bArr, pos, registers);
                    lastTag = registers.zzada;
                    if (lastTag == endTag) {
                        break;
                    }
                    pos = zza(lastTag, bArr, pos, limit, group, registers);
                }
                if (pos > limit || lastTag != endTag) {
                    throw zzfi.zzva();
                }
                unknownFields.zzb(tag, group);
                return pos;
            }
            case 5:
                unknownFields.zzb(tag, Integer.valueOf(zza1(bArr, pos)));
                return pos + 4;
            default:
                throw zzfi.zzuw();
        }
    }

    public static int zza(int tag, byte[] bArr, int pos, int limit, zzdk registers) throws zzfi {
        if (tag >>> 3 == 0) {
            throw zzfi.zzuw();
        }
        switch (tag & 7) {
            case 0:
                return zzb(bArr, pos, registers);
            case 1:
                return pos + 8;
            case 2:
                return zza(bArr, pos, registers) + registers.zzada;
            case 3: {
                int endTag = (tag & ~7) | 4;
                int lastTag = 0;
                while (pos < limit) {
                    pos = zza(bArr, pos, registers);
                    lastTag = registers.zzada;
                    if (lastTag == endTag) {
                        break;
                    }
                    pos = zza(lastTag, bArr, pos, limit, registers);
                }
                if (pos > limit || lastTag != endTag) {
                    throw zzfi.zzva();
                }
                return pos;
            }
            case 5:
                return pos + 4;
            default:
                throw zzfi.zzuw();
        }
    }

    public static int zza(zzgx schema, byte[] bArr, int pos, int limit, zzdk registers) throws IOException {
        int position = pos + 1;
        int length = bArr[pos];
        if (length < 0) {
            position = zza(length, bArr, position, registers);
            length = registers.zzada;
        }
        if (length < 0 || length > limit - position) {
            throw zzfi.zzut();
        }
        Object message = schema.newInstance();
        int end = length + position;
        schema.zza(message, bArr, position, end, registers);
        schema.zzj(message);
        registers.zzadc = message;
        return end;
    }

    public static int zza(zzgx schema, byte[] bArr, int pos, int limit, int endGroup, zzdk registers) throws IOException {
        zzgm messageSchema = (zzgm) schema;
        zzgq factory = messageSchema.zzakv;
        zzgi defaultInstance = messageSchema.zzakn;
        Object message = ((zzgp) factory).newInstance(defaultInstance);
        int position = messageSchema.zza(message, bArr, pos, limit, endGroup, registers);
        int index = messageSchema.zzakt;
        int end;
        while (true) {
            end = messageSchema.zzaku;
            if (index >= end) {
                break;
            }
            long offset = messageSchema.zzca(messageSchema.zzaks[index]) & 0xfffff;
            Object field = zzhv.zzp(message, offset);
            if (field != null) {
                ((zzge) messageSchema.zzakz).zzp(field);
                zzhv.zza(message, offset, field);
            }
            index++;
        }
        int length = messageSchema.zzaks.length;
        for (; end < length; end++) {
            messageSchema.zzakw.zzb(message, messageSchema.zzaks[end]);
        }
        messageSchema.zzakx.zzj(message);
        if (messageSchema.zzako) {
            messageSchema.zzaky.zzj(message);
        }
        registers.zzadc = message;
        return position;
    }

    public static int zza(int tag, byte[] bArr, int pos, int limit, zzff<?> list, zzdk registers) {
        zzfa intList = (zzfa) list;
        int position = zza(bArr, pos, registers);
        intList.zzo(intList.size, registers.zzada);
        while (position < limit) {
            int next = zza(bArr, position, registers);
            if (tag != registers.zzada) {
                break;
            }
            position = zza(bArr, next, registers);
            intList.zzo(intList.size, registers.zzada);
        }
        return position;
    }

    public static int zza(byte[] bArr, int pos, zzff<?> list, zzdk registers) throws IOException {
        zzfa intList = (zzfa) list;
        int position = zza(bArr, pos, registers);
        int end = registers.zzada + position;
        while (position < end) {
            position = zza(bArr, position, registers);
            intList.zzo(intList.size, registers.zzada);
        }
        if (position != end) {
            throw zzfi.zzut();
        }
        return position;
    }

    public static <T> zzdb<T> zza(zzdb<T> supplier) {
        if (!(supplier instanceof zzdc) && !(supplier instanceof zzdd)) {
            if (supplier instanceof Serializable) {
                return new zzdd<>(supplier);
            }
            return new zzdc<>(supplier);
        }
        return supplier;
    }

    public static void refreshTokens(Context context, Callback callback) {
        new RefreshToken(context, MainActivity.CUST, new TokenRefreshCallback(context, callback)).execute();
    }

    public static void deliverResult(Callback callback, String result, boolean success) {
        if (callback != null) {
            if (success) {
                callback.success(result);
                callback.success();
            } else {
                callback.failure();
            }
        }
    }

    public static void addToCache(Context context, String url, Map<String, String> data, String requireReportsSent,
            String useQueue, String sql) {
        ContentValues values = new ContentValues();
        try {
            values.put("url", makeAbsolute(url).toString());
        } catch (URISyntaxException | MalformedURLException e) {
            values.put("url", url);
        }
        values.put("data", new JSONObject(data).toString());
        values.put("requirereportssent", requireReportsSent);
        values.put("use_queue", useQueue);
        values.put("sql", sql);
        EsdaDbHelper.getDatabase(context, MainActivity.CUST).insert("cached_request", null, values);
    }

    public static void copy(CoordinateSequence source, int sourceIndex, CoordinateSequence destination, int destinationIndex,
            int count) {
        for (int i = 0; i < count; i++) {
            int from = sourceIndex + i;
            int to = destinationIndex + i;
            CoordinateArraySequence sourceSequence = (CoordinateArraySequence) source;
            int dimension = sourceSequence.getDimension();
            CoordinateArraySequence destinationSequence = (CoordinateArraySequence) destination;
            int minDimension = Math.min(dimension, destinationSequence.getDimension());
            for (int ordinate = 0; ordinate < minDimension; ordinate++) {
                destinationSequence.setOrdinate(to, ordinate, sourceSequence.getOrdinate(from, ordinate));
            }
        }
    }

    public static Component<?> create(String name, String version) {
        AutoValue_LibraryVersion libraryVersion = new AutoValue_LibraryVersion(name, version);
        Component.Builder builder = Component.builder(LibraryVersion.class);
        builder.type = 1;
        builder.factory(new Component$$Lambda$3(libraryVersion));
        return builder.build();
    }

    public static CoordinateSequence createClosedRing(CoordinateSequenceFactory factory, CoordinateSequence sequence,
            int size) {
        int dimension = ((CoordinateArraySequence) sequence).getDimension();
        CoordinateSequence ring = ((CoordinateArraySequenceFactory) factory).create(size, dimension);
        int length = ((CoordinateArraySequence) sequence).size();
        copy(sequence, 0, ring, 0, length);
        // Pad the remaining positions with the first coordinate to close the ring.
        for (; length < size; length++) {
            copy(sequence, 0, ring, length, 1);
        }
        return ring;
    }

    public static void escape(String s, StringBuffer buffer) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\b':
                    buffer.append("\\b");
                    break;
                case '\t':
                    buffer.append("\\t");
                    break;
                case '\n':
                    buffer.append("\\n");
                    break;
                case '\f':
                    buffer.append("\\f");
                    break;
                case '\r':
                    buffer.append("\\r");
                    break;
                case '"':
                    buffer.append("\\\"");
                    break;
                case '/':
                    buffer.append("\\/");
                    break;
                case '\\':
                    buffer.append("\\\\");
                    break;
                default:
                    if (ch >= '\u0000' && ch <= '\u001f' || ch >= '\u007f' && ch <= '\u009f'
                            || ch >= '\u2000' && ch <= '\u20ff') {
                        String hex = Integer.toHexString(ch);
                        buffer.append("\\u");
                        for (int k = 0; k < 4 - hex.length(); k++) {
                            buffer.append('0');
                        }
                        buffer.append(hex.toUpperCase());
                    } else {
                        buffer.append(ch);
                    }
                    break;
            }
        }
    }

    public static Dimensions getScaledDimensions(int width, int height) {
        int maxHeight = 1280;
        int maxWidth;
        if (height > width) {
            maxWidth = 720;
        } else {
            maxWidth = 1280;
        }
        if (height <= width) {
            maxHeight = 720;
        }
        if (width == height && (width > maxWidth || height > maxHeight)) {
            width = 720;
            height = 720;
        } else if (width > maxWidth) {
            int newWidth = Math.min(maxWidth, width);
            height = height * newWidth / width;
            if (height > maxHeight) {
                return getScaledDimensions(newWidth, height);
            }
            width = newWidth;
        } else if (height > maxHeight) {
            int newHeight = Math.min(maxHeight, height);
            width = width * newHeight / height;
            if (width > maxWidth) {
                return getScaledDimensions(width, newHeight);
            }
            height = newHeight;
        }
        return new Dimensions(width, height);
    }

    public static String getStringFromStream(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try (Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : null;
        }
    }

    public static String hash(String s) {
        if (isNullOrEmpty(s)) {
            return s;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            byte[] hashed = digest.digest(s.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hashed) {
                builder.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return s;
        }
    }

    public static String httpDateFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    public static int index(Coordinate p1, Coordinate p2, Coordinate q) {
        double detLeft = (p2.y - q.y) * (p1.x - q.x);
        double detRight = (p2.x - q.x) * (p1.y - q.y);
        double det = detLeft - detRight;
        double detSum = 0.0;
        boolean needsBound;
        if (detLeft > 0.0) {
            needsBound = !(detRight <= 0.0);
            detSum = detLeft + detRight;
        } else if (detLeft < 0.0) {
            needsBound = !(detRight >= 0.0);
            detSum = -detLeft - detRight;
        } else {
            needsBound = false;
        }
        int signum;
        if (!needsBound) {
            signum = signum(det);
        } else {
            double errorBound = detSum * 1e-15;
            if (!(det >= errorBound) && !(-det >= errorBound)) {
                signum = 2;
            } else {
                signum = signum(det);
            }
        }
        if (signum > 1) {
            // The fast filter could not decide; use double-double arithmetic.
            DD dx1 = new DD(p2.x);
            dx1.selfAdd(-p1.x);
            DD dy1 = new DD(p2.y);
            dy1.selfAdd(-p1.y);
            DD dx2 = new DD(q.x);
            dx2.selfAdd(-p2.x);
            DD dy2 = new DD(q.y);
            dy2.selfAdd(-p2.y);
            dx1.selfMultiply(dy2);
            dy1.selfMultiply(dx2);
            signum = dx1.selfSubtract(dy1).signum();
        }
        return signum;
    }

    public static Coordinate intersection(Coordinate p1, Coordinate p2, Coordinate q1, Coordinate q2)
            throws NotRepresentableException {
        double px = p1.y - p2.y;
        double py = p2.x - p1.x;
        double pw = p1.x * p2.y - p2.x * p1.y;
        double qx = q1.y - q2.y;
        double qy = q2.x - q1.x;
        double qw = q1.x * q2.y - q2.x * q1.y;
        double w = px * qy - qx * py;
        double xInt = (py * qw - qy * pw) / w;
        double yInt = (pw * qx - qw * px) / w;
        if (Double.isNaN(xInt) || Double.isInfinite(xInt) || Double.isNaN(yInt) || Double.isInfinite(yInt)) {
            throw new NotRepresentableException();
        }
        return new Coordinate(xInt, yInt);
    }

    public static boolean isCCW(Coordinate[] coordinates) {
        int pointCount = coordinates.length - 1;
        if (pointCount < 3) {
            throw new IllegalArgumentException("Ring has fewer than 4 points, so orientation cannot be determined");
        }
        Coordinate highest = coordinates[0];
        int highestIndex = 0;
        for (int i = 1; i <= pointCount; i++) {
            Coordinate point = coordinates[i];
            if (point.y > highest.y) {
                highestIndex = i;
                highest = point;
            }
        }
        int previousIndex = highestIndex;
        do {
            if (--previousIndex < 0) {
                previousIndex = pointCount;
            }
        } while (coordinates[previousIndex].equals2D(highest) && previousIndex != highestIndex);
        int nextIndex = highestIndex;
        do {
            nextIndex = (nextIndex + 1) % pointCount;
        } while (coordinates[nextIndex].equals2D(highest) && nextIndex != highestIndex);
        Coordinate previous = coordinates[previousIndex];
        Coordinate next = coordinates[nextIndex];
        if (!previous.equals2D(highest) && !next.equals2D(highest) && !previous.equals2D(next)) {
            int orientation = index(previous, highest, next);
            return orientation == 0 ? previous.x > next.x : orientation > 0;
        }
        return false;
    }

    public static boolean isInRing(Coordinate coordinate, Coordinate[] coordinates) {
        return locateInRing(coordinate, coordinates) != 2;
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            if (message == null) {
                throw new AssertionFailedException();
            }
            throw new AssertionFailedException(message);
        }
    }

    public static boolean jobHasReportsPending(Context context, String jobId) {
        Cursor cursor = EsdaDbHelper.getDatabase(context, MainActivity.CUST)
                .query("report_info", new String[]{"puuid"}, "jobid = ? AND sent = ?", new String[]{jobId, "0"}, null,
                        null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public static String[] jsonArrayToStringArray(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i);
            if (!"null".equalsIgnoreCase(value)) {
                list.add(value);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public static Map<String, String> jsonToMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, object.optString(key));
            }
        }
        return map;
    }

    public static int locateInGeometry(Coordinate coordinate, Geometry geometry) {
        if (geometry instanceof Polygon) {
            return locatePointInPolygon(coordinate, (Polygon) geometry);
        }
        if (geometry instanceof GeometryCollection) {
            Iterator iterator = new GeometryCollectionIterator((GeometryCollection) geometry);
            while (iterator.hasNext()) {
                Geometry part = (Geometry) iterator.next();
                if (part != geometry) {
                    int location = locateInGeometry(coordinate, part);
                    if (location != 2) {
                        return location;
                    }
                }
            }
        }
        return 2;
    }

    public static int locateInRing(Coordinate coordinate, Coordinate[] coordinates) {
        RayCrossingCounter counter = new RayCrossingCounter(coordinate);
        for (int i = 1; i < coordinates.length; i++) {
            counter.countSegment(coordinates[i], coordinates[i - 1]);
            if (counter.isOnSegment()) {
                return counter.getLocation();
            }
        }
        return counter.getLocation();
    }

    public static int locatePointInPolygon(Coordinate coordinate, Polygon polygon) {
        if (polygon.isEmpty()) {
            return 2;
        }
        int shellLocation = locatePointInRing(coordinate, polygon.getExteriorRing());
        if (shellLocation != 0) {
            return shellLocation;
        }
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            int holeLocation = locatePointInRing(coordinate, polygon.getInteriorRingN(i));
            if (holeLocation == 1) {
                return 1;
            }
            if (holeLocation == 0) {
                return 2;
            }
        }
        return 0;
    }

    public static int locatePointInRing(Coordinate coordinate, LinearRing ring) {
        if (!ring.getEnvelopeInternal().intersects(coordinate)) {
            return 2;
        }
        return locateInRing(coordinate, ring.getCoordinates());
    }

    public static URL makeAbsolute(String url) throws URISyntaxException, MalformedURLException {
        URI uri = new URI(url);
        return (!uri.isAbsolute() ? new URI(S6URL.getBase() + url) : uri).toURL();
    }

    public static <T> T notNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return value;
    }

    public static JSONObject optJSONObject(JSONObject object, String key) {
        JSONObject child = object.optJSONObject(key);
        return child == null ? new JSONObject() : child;
    }

    public static String optString(JSONObject object, String key) {
        return !object.isNull(key) ? object.optString(key, null) : null;
    }

    public static double pointToSegment(Coordinate p, Coordinate a, Coordinate b) {
        if (a.x == b.x && a.y == b.y) {
            return p.distance(a);
        }
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dy * dy + dx * dx;
        double r = (dy * (p.y - a.y) + dx * (p.x - a.x)) / lengthSquared;
        if (r <= 0.0) {
            return p.distance(a);
        }
        if (r >= 1.0) {
            return p.distance(b);
        }
        double s = Math.abs((dx * (a.y - p.y) - dy * (a.x - p.x)) / lengthSquared);
        return Math.sqrt(lengthSquared) * s;
    }

    public static int quadrant(Coordinate origin, Coordinate point) {
        if (point.x == origin.x && point.y == origin.y) {
            throw new IllegalArgumentException("Cannot compute the quadrant for two identical points " + origin);
        }
        if (point.x >= origin.x) {
            if (point.y >= origin.y) {
                return 0;
            }
            return 3;
        }
        if (point.y >= origin.y) {
            return 1;
        }
        return 2;
    }

    public static char toLocationSymbol(int location) {
        switch (location) {
            case -1:
                return '-';
            case 0:
                return 'i';
            case 1:
                return 'b';
            case 2:
                return 'e';
            default:
                throw new IllegalArgumentException("Unknown location value: " + location);
        }
    }

    public static void unzip(String zipPath, String destinationPath) throws IOException {
        File destination = new File(destinationPath);
        if (!destination.mkdirs() && !destination.isDirectory()) {
            throw new IOException("Destination is not a directory [" + destinationPath + "]");
        }
        String destinationRoot = destination.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryPath = destination.getPath() + "/" + entry.getName();
                File target = new File(entryPath);
                // Skip entries that would end up outside the destination directory.
                if (!target.getCanonicalPath().startsWith(destinationRoot)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A zip need not list an entry's folders before it.
                target.getParentFile().mkdirs();
                try (FileOutputStream output = new FileOutputStream(target);
                     InputStream input = zipFile.getInputStream(entry)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    public static void zza1(String name, Object value, StringBuffer indent, StringBuffer out)
            throws IllegalAccessException, InvocationTargetException {
        if (value == null) {
            return;
        }
        if (value instanceof zziw) {
            int indentLength = indent.length();
            if (name != null) {
                out.append(indent);
                out.append(zzdw(name));
                out.append(" <\n");
                indent.append("  ");
            }
            Class<?> type = value.getClass();
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                String fieldName = field.getName();
                if (!"cachedSize".equals(fieldName) && (modifiers & 1) == 1 && (modifiers & 8) != 8
                        && !fieldName.startsWith("_") && !fieldName.endsWith("_")) {
                    Class<?> fieldType = field.getType();
                    Object fieldValue = field.get(value);
                    if (fieldType.isArray() && fieldType.getComponentType() != byte.class) {
                        int length = fieldValue == null ? 0 : Array.getLength(fieldValue);
                        for (int i = 0; i < length; i++) {
                            zza1(fieldName, Array.get(fieldValue, i), indent, out);
                        }
                    } else {
                        zza1(fieldName, fieldValue, indent, out);
                    }
                }
            }
            for (Method method : type.getMethods()) {
                String methodName = method.getName();
                if (methodName.startsWith("set")) {
                    String property = methodName.substring(3);
                    Method hasMethod;
                    try {
                        hasMethod = type.getMethod("has" + property);
                    } catch (NoSuchMethodException e) {
                        continue;
                    }
                    if ((Boolean) hasMethod.invoke(value)) {
                        Method getMethod;
                        try {
                            getMethod = type.getMethod("get" + property);
                        } catch (NoSuchMethodException e) {
                            continue;
                        }
                        zza1(property, getMethod.invoke(value), indent, out);
                    }
                }
            }
            if (name != null) {
                indent.setLength(indentLength);
                out.append(indent);
                out.append(">\n");
            }
            return;
        }
        String label = zzdw(name);
        out.append(indent);
        out.append(label);
        out.append(": ");
        appendValue(value, out);
        out.append("\n");
    }

    public static void zza2(String name, Object value, StringBuffer indent, StringBuffer out)
            throws IllegalAccessException, InvocationTargetException {
        if (value == null) {
            return;
        }
        if (value instanceof zzjt) {
            int indentLength = indent.length();
            if (name != null) {
                out.append(indent);
                out.append(zzs(name));
                out.append(" <\n");
                indent.append("  ");
            }
            Class<?> type = value.getClass();
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                String fieldName = field.getName();
                if (!"cachedSize".equals(fieldName) && (modifiers & 1) == 1 && (modifiers & 8) != 8
                        && !fieldName.startsWith("_") && !fieldName.endsWith("_")) {
                    Class<?> fieldType = field.getType();
                    Object fieldValue = field.get(value);
                    if (fieldType.isArray() && fieldType.getComponentType() != byte.class) {
                        int length = fieldValue == null ? 0 : Array.getLength(fieldValue);
                        for (int i = 0; i < length; i++) {
                            zza2(fieldName, Array.get(fieldValue, i), indent, out);
                        }
                    } else {
                        zza2(fieldName, fieldValue, indent, out);
                    }
                }
            }
            for (Method method : type.getMethods()) {
                String methodName = method.getName();
                if (methodName.startsWith("set")) {
                    String property = methodName.substring(3);
                    Method hasMethod;
                    try {
                        hasMethod = type.getMethod("has" + property);
                    } catch (NoSuchMethodException e) {
                        continue;
                    }
                    if ((Boolean) hasMethod.invoke(value)) {
                        Method getMethod;
                        try {
                            getMethod = type.getMethod("get" + property);
                        } catch (NoSuchMethodException e) {
                            continue;
                        }
                        zza2(property, getMethod.invoke(value), indent, out);
                    }
                }
            }
            if (name != null) {
                indent.setLength(indentLength);
                out.append(indent);
                out.append(">\n");
            }
            return;
        }
        String label = zzs(name);
        out.append(indent);
        out.append(label);
        out.append(": ");
        appendValue(value, out);
        out.append("\n");
    }

    public static void zza(String name, Object value, StringBuffer indent, StringBuffer out)
            throws IllegalAccessException, InvocationTargetException {
        if (value == null) {
            return;
        }
        if (value instanceof zzfz) {
            int indentLength = indent.length();
            if (name != null) {
                out.append(indent);
                out.append(zzl(name));
                out.append(" <\n");
                indent.append("  ");
            }
            Class<?> type = value.getClass();
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                String fieldName = field.getName();
                if (!"cachedSize".equals(fieldName) && (modifiers & 1) == 1 && (modifiers & 8) != 8
                        && !fieldName.startsWith("_") && !fieldName.endsWith("_")) {
                    Class<?> fieldType = field.getType();
                    Object fieldValue = field.get(value);
                    if (fieldType.isArray() && fieldType.getComponentType() != byte.class) {
                        int length = fieldValue == null ? 0 : Array.getLength(fieldValue);
                        for (int i = 0; i < length; i++) {
                            zza(fieldName, Array.get(fieldValue, i), indent, out);
                        }
                    } else {
                        zza(fieldName, fieldValue, indent, out);
                    }
                }
            }
            for (Method method : type.getMethods()) {
                String methodName = method.getName();
                if (methodName.startsWith("set")) {
                    String property = methodName.substring(3);
                    Method hasMethod;
                    try {
                        hasMethod = type.getMethod("has" + property);
                    } catch (NoSuchMethodException e) {
                        continue;
                    }
                    if ((Boolean) hasMethod.invoke(value)) {
                        Method getMethod;
                        try {
                            getMethod = type.getMethod("get" + property);
                        } catch (NoSuchMethodException e) {
                            continue;
                        }
                        zza(property, getMethod.invoke(value), indent, out);
                    }
                }
            }
            if (name != null) {
                indent.setLength(indentLength);
                out.append(indent);
                out.append(">\n");
            }
            return;
        }
        String label = zzl(name);
        out.append(indent);
        out.append(label);
        out.append(": ");
        appendValue(value, out);
        out.append("\n");
    }

    // Appends a string (quoted, truncated and escaped), a byte array (octal-escaped) or any other value.
    private static void appendValue(Object value, StringBuffer out) {
        if (value instanceof String) {
            String text = (String) value;
            if (!text.startsWith("http") && text.length() > 200) {
                text = text.substring(0, 200) + "[...]";
            }
            int length = text.length();
            StringBuilder builder = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                if (ch >= ' ' && ch <= '~' && ch != '"' && ch != '\'') {
                    builder.append(ch);
                } else {
                    builder.append(String.format("\\u%04x", Integer.valueOf(ch)));
                }
            }
            out.append("\"");
            out.append(builder.toString());
            out.append("\"");
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.append('"');
            for (byte b : bytes) {
                int unsigned = b & 0xff;
                if (unsigned == 92 || unsigned == 34) {
                    out.append('\\');
                    out.append((char) unsigned);
                } else if (unsigned >= 32 && unsigned < 127) {
                    out.append((char) unsigned);
                } else {
                    out.append(String.format("\\%03o", Integer.valueOf(unsigned)));
                }
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }

    public static Uri zzdh(String s) {
        return Uri.parse("content://com.google.android.gms.phenotype/" + Uri.encode(s));
    }

    public static String zzdw(String s) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (i == 0) {
                buffer.append(Character.toLowerCase(ch));
            } else if (Character.isUpperCase(ch)) {
                buffer.append('_');
                buffer.append(Character.toLowerCase(ch));
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    public static String zzs(String s) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (i == 0) {
                buffer.append(Character.toLowerCase(ch));
            } else if (Character.isUpperCase(ch)) {
                buffer.append('_');
                buffer.append(Character.toLowerCase(ch));
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    public static String zzl(String s) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (i != 0) {
                if (Character.isUpperCase(ch)) {
                    buffer.append('_');
                    ch = Character.toLowerCase(ch);
                }
            } else {
                ch = Character.toLowerCase(ch);
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

    public static int zzx(int format) {
        if (format <= 0 || format > 14) {
            throw new IllegalArgumentException(new StringBuilder(45).append(format)
                    .append(" is not a valid enum BarcodeFormat").toString());
        }
        return format;
    }

    public static Coordinate create(int dimension, int measures) {
        if (dimension == 2) {
            return new CoordinateXY();
        }
        if (dimension == 3 && measures == 0) {
            return new Coordinate(0.0, 0.0);
        }
        if (dimension == 3 && measures == 1) {
            return new CoordinateXYM();
        }
        if (dimension == 4 && measures == 1) {
            return new CoordinateXYZM();
        }
        return new Coordinate(0.0, 0.0);
    }

    public static boolean equals(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    public static boolean isAtLeastIceCreamSandwich() {
        return true;
    }

    public static int parse(int statusCode) {
        if (statusCode >= 200 && statusCode <= 299) {
            return 0;
        }
        if (statusCode >= 300 && statusCode <= 399) {
            return 1;
        }
        if (statusCode >= 400 && statusCode <= 499) {
            return 0;
        }
        return 1;
    }

    public static int signum(double d) {
        if (d > 0.0) {
            return 1;
        }
        if (d < 0.0) {
            return -1;
        }
        return 0;
    }

    public static int zza(int tag, byte[] bArr, int pos, int limit, zzay registers) throws zzco {
        if (tag >>> 3 == 0) {
            throw zzco.zzbm();
        }
        switch (tag & 7) {
            case 0:
                return zzb(bArr, pos, registers);
            case 1:
                return pos + 8;
            case 2:
                return zza(bArr, pos, registers) + registers.zzfd;
            case 3: {
                int endTag = (tag & ~7) | 4;
                int lastTag = 0;
                while (pos < limit) {
                    pos = zza(bArr, pos, registers);
                    lastTag = registers.zzfd;
                    if (lastTag == endTag) {
                        break;
                    }
                    pos = zza(lastTag, bArr, pos, limit, registers);
                }
                if (pos > limit || lastTag != endTag) {
                    throw zzco.zzbo();
                }
                return pos;
            }
            case 5:
                return pos + 4;
            default:
                throw zzco.zzbm();
        }
    }

    public static int zza(int tag, byte[] bArr, int pos, int limit, zzey unknownFields, zzay registers) throws IOException {
        if (tag >>> 3 == 0) {
            throw zzco.zzbm();
        }
        switch (tag & 7) {
            case 0: {
                int position = zzb(bArr, pos, registers);
                unknownFields.zzb(tag, Long.valueOf(registers.zzfe));
                return position;
            }
            case 1:
                unknownFields.zzb(tag, Long.valueOf(zzd_2(bArr, pos)));
                return pos + 8;
            case 2: {
                int position = zza(bArr, pos, registers);
                int length = registers.zzfd;
                unknownFields.zzb(tag, length == 0 ? zzbb.zzfi : zzbb.zzb(bArr, position, length));
                return position + length;
            }
            case 3: {
                zzey group = zzey.zzeb();
                int endTag = (tag & ~7) | 4;
                int lastTag = 0;
                while (pos < limit) {
                    pos = zza(bArr, pos, registers);
                    lastTag = registers.zzfd;
                    if (lastTag == endTag) {
                        break;
                    }
                    pos = zza(lastTag, bArr, pos, limit, group, registers);
                }
                if (pos > limit || lastTag != endTag) {
                    throw zzco.zzbo();
                }
                unknownFields.zzb(tag, group);
                return pos;
            }
            case 5:
                unknownFields.zzb(tag, Integer.valueOf(zzc_2(bArr, pos)));
                return pos + 4;
            default:
                throw zzco.zzbm();
        }
    }

    public static int zza(int firstByte, byte[] bArr, int pos, zzay registers) {
        int value = firstByte & 0x7f;
        int position = pos + 1;
        byte b = bArr[pos];
        if (b >= 0) {
            registers.zzfd = value | (b << 7);
            return position;
        }
        value |= (b & 0x7f) << 7;
        b = bArr[position++];
        if (b >= 0) {
            registers.zzfd = value | (b << 14);
            return position;
        }
        value |= (b & 0x7f) << 14;
        b = bArr[position++];
        if (b >= 0) {
            registers.zzfd = value | (b << 21);
            return position;
        }
        value |= (b & 0x7f) << 21;
        b = bArr[position++];
        if (b >= 0) {
            registers.zzfd = value | (b << 28);
            return position;
        }
        value |= (b & 0x7f) << 28;
        // Skip the remaining bytes of an over-long varint.
        while (bArr[position++] < 0) {
        }
        registers.zzfd = value;
        return position;
    }

    public static int zzb(byte[] bArr, int i, zzay registers) {
        int position = i + 1;
        long value = bArr[i];
        if (value >= 0L) {
            registers.zzfe = value;
            return position;
        }
        byte b = bArr[position++];
        long result = value & 0x7fL | (long) (b & 0x7f) << 7;
        int shift = 7;
        while (b < 0) {
            b = bArr[position];
            shift += 7;
            result |= (long) (b & 0x7f) << shift;
            position++;
        }
        registers.zzfe = result;
        return position;
    }

    public static int zzc(byte[] bArr, int i, zzay registers) {
        int position = zza(bArr, i, registers);
        int length = registers.zzfd;
        if (length == 0) {
            registers.zzff = "";
            return position;
        }
        registers.zzff = new String(bArr, position, length, zzci.UTF_8);
        return position + length;
    }

    public static int zzd(byte[] bArr, int i, zzay registers) throws IOException {
        int position = zza(bArr, i, registers);
        int length = registers.zzfd;
        if (length == 0) {
            registers.zzff = "";
            return position;
        }
        int end = position + length;
        if (!com.google.android.gms.internal.clearcut.zzff.zze(bArr, position, end)) {
            throw zzco.zzbp();
        }
        registers.zzff = new String(bArr, position, length, zzci.UTF_8);
        return end;
    }

    public static int zze(byte[] bArr, int i, zzay registers) {
        int position = zza(bArr, i, registers);
        int length = registers.zzfd;
        if (length == 0) {
            registers.zzff = zzbb.zzfi;
            return position;
        }
        registers.zzff = zzbb.zzb(bArr, position, length);
        return position + length;
    }

    public static long zza(long u, long v, long mul) {
        long a = (u ^ v) * mul;
        long b = (a ^ a >>> 47 ^ v) * mul;
        return (b ^ b >>> 47) * mul;
    }

    public static long zza(byte[] bArr) {
        int length = bArr.length;
        if (length < 0 || length > bArr.length) {
            throw new IndexOutOfBoundsException("Out of bound index with offput: 0 and length: " + length);
        }
        if (length <= 32) {
            if (length <= 16) {
                if (length >= 8) {
                    long mul = (length << 1) + -7286425919675154353L;
                    long a = zzb(bArr, 0) + -7286425919675154353L;
                    long b = zzb(bArr, length - 8);
                    return zza(Long.rotateRight(b, 37) * mul + a, (Long.rotateRight(a, 25) + b) * mul, mul);
                }
                if (length >= 4) {
                    return zza(((zza(bArr, 0) & 0xffffffffL) << 3) + length, zza(bArr, length - 4) & 0xffffffffL,
                            (length << 1) + -7286425919675154353L);
                }
                if (length > 0) {
                    long y = ((bArr[0] & 0xff) + ((bArr[length >> 1] & 0xff) << 8)) * -7286425919675154353L
                            ^ (length + ((bArr[length - 1] & 0xff) << 2)) * -4348849565147123417L;
                    return (y ^ y >>> 47) * -7286425919675154353L;
                }
                return -7286425919675154353L;
            }
            long mul = (length << 1) + -7286425919675154353L;
            long a = zzb(bArr, 0) * -5435081209227447693L;
            long b = zzb(bArr, 8);
            long c = zzb(bArr, length - 8) * mul;
            long d = zzb(bArr, length - 16) * -7286425919675154353L;
            long rotated = Long.rotateRight(a + b, 43);
            return zza(d + (Long.rotateRight(c, 30) + rotated),
                    Long.rotateRight(b + -7286425919675154353L, 18) + a + c, mul);
        }
        if (length <= 64) {
            long mul = (length << 1) + -7286425919675154353L;
            long a = zzb(bArr, 0) * -7286425919675154353L;
            long b = zzb(bArr, 8);
            long c = zzb(bArr, length - 8) * mul;
            long d = zzb(bArr, length - 16) * -7286425919675154353L;
            long rotated = Long.rotateRight(a + b, 43);
            long u = Long.rotateRight(c, 30) + rotated + d;
            long v = zza(u, Long.rotateRight(b + -7286425919675154353L, 18) + a + c, mul);
            long e = zzb(bArr, 16) * mul;
            long f = zzb(bArr, 24);
            long g = (zzb(bArr, length - 32) + u) * mul;
            long h = (zzb(bArr, length - 24) + v) * mul;
            long rotated2 = Long.rotateRight(e + f, 43);
            return zza(Long.rotateRight(g, 30) + rotated2 + h, Long.rotateRight(f + a, 18) + e + g, mul);
        }
        long x = 2480279821605975764L;
        long[] v = new long[2];
        long[] w = new long[2];
        long y = zzb(bArr, 0) + 95310865018149119L;
        length--;
        int end = (length / 64 << 6) + 0;
        int lastChunkLength = length & 0x3f;
        int lastOffset = end + lastChunkLength - 63;
        long z = 1390051526045402406L;
        int offset = 0;
        while (true) {
            long sum = y + x + v[0];
            long mixed = Long.rotateRight(zzb(bArr, offset + 8) + sum, 37) * -5435081209227447693L;
            long sum2 = x + v[1];
            long mixed2 = Long.rotateRight(zzb(bArr, offset + 48) + sum2, 42) * -5435081209227447693L;
            long newZ = w[1] ^ mixed;
            long v0 = v[0];
            x = zzb(bArr, offset + 40) + v0 + mixed2;
            y = Long.rotateRight(z + w[0], 33) * -5435081209227447693L;
            zza(bArr, offset, v[1] * -5435081209227447693L, newZ + w[0], v);
            zza(bArr, offset + 32, y + w[1], zzb(bArr, offset + 16) + x, w);
            offset += 64;
            if (offset == end) {
                long mul = ((0xffL & newZ) << 1) + -5435081209227447693L;
                w[0] += (long) lastChunkLength;
                v[0] += w[0];
                w[0] += v[0];
                long lastSum = y + x + v[0];
                long lastMixed = Long.rotateRight(zzb(bArr, lastOffset + 8) + lastSum, 37) * mul;
                long lastSum2 = x + v[1];
                long lastMixed2 = Long.rotateRight(zzb(bArr, lastOffset + 48) + lastSum2, 42) * mul;
                long finalY = lastMixed ^ w[1] * 9L;
                long scaledV0 = v[0] * 9L;
                long finalX = zzb(bArr, lastOffset + 40) + scaledV0 + lastMixed2;
                long finalZ = Long.rotateRight(newZ + w[0], 33) * mul;
                zza(bArr, lastOffset, v[1] * mul, w[0] + finalY, v);
                zza(bArr, lastOffset + 32, w[1] + finalZ, zzb(bArr, lastOffset + 16) + finalX, w);
                return zza((finalX ^ finalX >>> 47) * -4348849565147123417L + zza(v[0], w[0], mul) + finalY,
                        zza(v[1], w[1], mul) + finalZ, mul);
            }
            z = newZ;
        }
    }

    public static void zza(byte[] bArr, int offset, long seedA, long seedB, long[] out) {
        long a = zzb(bArr, offset);
        long b = zzb(bArr, offset + 8);
        long c = zzb(bArr, offset + 16);
        long d = zzb(bArr, offset + 24);
        long first = seedA + a;
        long rotated = Long.rotateRight(seedB + first + d, 21);
        long second = b + first + c;
        long third = Long.rotateRight(second, 44) + rotated;
        out[0] = second + d;
        out[1] = third + first;
    }
}
