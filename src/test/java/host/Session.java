package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.ralrevo.workbench_prod_esda_mobile.ClientDbHelper;
import com.ralrevo.workbench_prod_esda_mobile.EsdaDbHelper;
import com.ralrevo.workbench_prod_esda_mobile.GetCompletedReports;
import com.ralrevo.workbench_prod_esda_mobile.JoblistActivity;
import com.ralrevo.workbench_prod_esda_mobile.LocationManager;
import com.ralrevo.workbench_prod_esda_mobile.LoginActivity;
import com.ralrevo.workbench_prod_esda_mobile.MainActivity;
import com.ralrevo.workbench_prod_esda_mobile.MapActivity;
import com.ralrevo.workbench_prod_esda_mobile.MapData;
import com.ralrevo.workbench_prod_esda_mobile.PhotoActivity;
import com.ralrevo.workbench_prod_esda_mobile.PhotoPickerActivity;
import com.ralrevo.workbench_prod_esda_mobile.R;
import com.ralrevo.workbench_prod_esda_mobile.S6Network;
import com.ralrevo.workbench_prod_esda_mobile.S6Properties;
import com.ralrevo.workbench_prod_esda_mobile.S6URL;
import com.ralrevo.workbench_prod_esda_mobile.TimesheetActivity;
import com.ralrevo.workbench_prod_esda_mobile.authentication.Logout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import backend.Backend;

/**
 * The host's part of a session: the device settings a phone has, the app's static state put back between
 * tests, activities started the way the system starts them, and the main looper run while the app's
 * background work goes on.
 */
public final class Session {

    /** Request tasks started and not yet done (their results posted to the main looper). */
    private static final AtomicInteger tasks = new AtomicInteger();

    /** The JavaBridge thread the map page's calls run on; like a WebView's, it lives on (until the next device()). */
    private static HandlerThread javaBridge;

    private Session() {
    }

    /** A fresh device and backend: the app's statics as at a cold start, its request tasks counted. */
    public static Application device() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        if (javaBridge != null) {
            javaBridge.quitSafely();
            javaBridge = null;
        }
        Backend.start();
        Backend.reset();
        S6Properties.mInstance.clear();
        EsdaDbHelper.mInstanceMap.clear();
        ClientDbHelper.mInstance = null;
        MainActivity.CUST = "";
        MainActivity.mUsername = "";
        MainActivity.loggedIn = false;
        S6URL._base = "https://app.example";
        S6URL._internal = "";
        S6Network.accessToken = null;
        S6Network.refreshToken = null;
        MapData._clearDataRunning = false;
        GetCompletedReports.GET_COMPLETED_REPORTS_IN_PROGRESS.clear();
        MapActivity.job = null;
        Logout.mLoginAlertShown = false;
        PhotoActivity.active = false;
        PhotoPickerActivity.active = false;
        TimesheetActivity.sSending = false;
        LocationManager.mBreadcrumbsOn = false;
        // The app's one location holder forgets the service an earlier test bound (or began to bind).
        LocationManager.Instantiator.INSTANCE.instance.stopService();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-device");
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", 3);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /** A fresh device whose spinners and service binding behave as on a phone. */
    public static Application host() {
        // A spinner tells its listener of a new selection after layout, with the row's view; a bound
        // service is created and its binder handed to the connection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        System.setProperty("robolectric.bindRealServices", "true");
        return device();
    }

    /** Ends what host() began, once the requests in flight are over. */
    public static void unhost() {
        quiet();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        System.clearProperty("robolectric.bindRealServices");
        LocationManager.Instantiator.INSTANCE.instance.stopService();
    }

    /** The app's database of the company logged in. */
    public static SQLiteDatabase db() {
        return EsdaDbHelper.getDatabase(RuntimeEnvironment.getApplication(), MainActivity.CUST);
    }

    /** The app's preferences (download flags, symbol info). */
    public static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    public static long count(String table) {
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    public static long count(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(db(), table, where, args);
    }

    /** Inserts a row given as column, value pairs. */
    public static void insert(String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        db().insertOrThrow(table, null, values);
    }

    /** The first column of the query's first row, or null when it has none. */
    public static String one(String sql, String... args) {
        try (Cursor row = db().rawQuery(sql, args)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /** Runs the main looper until done holds; background threads run meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The next activity that from started, once it has started one. */
    public static Intent next(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the app at MainActivity and logs in on the login screen it opens. */
    public static LoginActivity login(String company, String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = start(LoginActivity.class, next(main));
        ((TextView) login.findViewById(R.id.login_company)).setText(company);
        ((TextView) login.findViewById(R.id.login_user)).setText(user);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Logs in and opens the job list the login screen starts. */
    public static JoblistActivity jobList(String company, String user, String password) {
        LoginActivity login = login(company, user, password);
        Intent list = next(login);
        return start(JoblistActivity.class, list);
    }

    /** Waits until the job list's rows are all green and its downloads, clean-up, report sync and requests are over. */
    public static List<String> settled(JoblistActivity list) {
        waitFor(() -> !rows(list).isEmpty() && rows(list).stream().noneMatch(row -> row.contains("[red]") || row.contains("[yellow]"))
                && GetCompletedReports.GET_COMPLETED_REPORTS_IN_PROGRESS.isEmpty() && !MapData._clearDataRunning);
        quiet();
        return rows(list);
    }

    /** Logs in, switches the pre-download off (and any further property pairs on), opens the list and lets it load. */
    public static JoblistActivity open(String company, String user, String password, String... props) {
        Intent intent = next(login(company, user, password));
        S6Properties.set("ESDA.LoadAllData.Enabled", "false");
        for (int i = 0; i < props.length; i += 2) {
            S6Properties.set(props[i], props[i + 1]);
        }
        JoblistActivity list = start(JoblistActivity.class, intent);
        quiet();
        return list;
    }

    /** Pulls the job list down, as a swipe does, and waits until it has drawn its rows again. */
    public static void refresh(JoblistActivity list) {
        TableLayout table = list.findViewById(R.id.joblist);
        View first = table.getChildAt(0);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(list.mSwipeLayout, "mListener")).onRefresh();
        waitFor(() -> table.getChildAt(0) != first);
    }

    /**
     * Runs the main looper, its clock moving, until no request task is running or waiting to call back,
     * so that none runs into the next step or test.
     */
    public static void quiet() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        waitFor(() -> {
            main.idleFor(Duration.ofMillis(50));
            return tasks.get() == 0 && main.isIdle();
        });
    }

    /** Taps the name of the job's row once the list has settled and opens the map it starts, once its page loads. */
    public static MapActivity openMap(JoblistActivity list, String jobName) {
        settled(list);
        find(list.findViewById(R.id.joblist), TextView.class, jobName).performClick();
        MapActivity map = start(MapActivity.class, next(list));
        waitFor(() -> "file:///android_asset/index.html".equals(shadowOf(map.mWebView).getLastLoadedUrl()));
        return map;
    }

    /** The first view of the type under view (itself included) that shows the text (any text when null), or null. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the job list's row named name that find(row, type, text) finds, or null. */
    public static <T extends View> T inRow(JoblistActivity list, String name, Class<T> type, String text) {
        TableLayout table = list.findViewById(R.id.joblist);
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow
                    && name.equals(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText().toString())) {
                return find(table.getChildAt(i), type, text);
            }
        }
        return null;
    }

    public static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The last request the backend was sent at the endpoint. */
    public static Map<String, String> last(String endpoint) {
        List<Map<String, String>> sent = Backend.requests(endpoint);
        return sent.get(sent.size() - 1);
    }

    /**
     * Calls the map page's bridge object "Android" as the page's script does: a @JavascriptInterface method
     * by name and argument count, on the WebView's JavaBridge thread (with a looper of its own, so that
     * dialogs made there work), while the main looper runs.
     */
    public static Object bridge(MapActivity map, String method, Object... args) {
        Object android = shadowOf(map.mWebView).getJavascriptInterface("Android");
        for (Method m : android.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                if (javaBridge == null) {
                    javaBridge = new HandlerThread("JavaBridge");
                    javaBridge.start();
                }
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(android, args));
                new Handler(javaBridge.getLooper()).post(call);
                try {
                    waitFor(call::isDone);
                    return call.get();
                } catch (InterruptedException | ExecutionException e) {
                    Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e;
                    throw new AssertionError("Android." + method + " threw " + cause, cause);
                }
            }
        }
        throw new AssertionError("the bridge has no method " + method + " of " + args.length + " arguments");
    }

    /** What the job list shows, a line a row: its texts and the colour of its download square. */
    public static List<String> rows(JoblistActivity activity) {
        List<String> rows = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.joblist);
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof ViewGroup) {
                StringBuilder line = new StringBuilder();
                describe(table.getChildAt(i), line);
                rows.add(line.toString().trim());
            } else if (table.getChildAt(i) instanceof TextView) {
                rows.add(((TextView) table.getChildAt(i)).getText().toString());
            }
        }
        return rows;
    }

    private static void describe(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), line);
            }
        } else if (view.getBackground() instanceof ColorDrawable) {
            int color = ((ColorDrawable) view.getBackground()).getColor();
            line.append(color == 0xFF00CC00 ? "[green] " : color == 0xFFFFCC00 ? "[yellow] " : color == 0xFFCC0000 ? "[red] " : "");
        } else if (view instanceof TextView) {
            line.append(((TextView) view).getText()).append(view instanceof android.widget.Button ? " (button) " : " ");
        }
    }
}
