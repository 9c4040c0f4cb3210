package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import android.widget.TextView;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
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

    private Session() {
    }

    /** A fresh device and backend: the app's statics as at a cold start. */
    public static Application device() {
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

    /** Waits until the job list's rows are all green and its downloads, clean-up and report sync are over. */
    public static List<String> settled(JoblistActivity list) {
        waitFor(() -> !rows(list).isEmpty() && rows(list).stream().noneMatch(row -> row.contains("[red]") || row.contains("[yellow]"))
                && GetCompletedReports.GET_COMPLETED_REPORTS_IN_PROGRESS.isEmpty() && !MapData._clearDataRunning);
        return rows(list);
    }

    /** Pulls the job list down, as a swipe does, and waits until it has drawn its rows again. */
    public static void refresh(JoblistActivity list) {
        TableLayout table = list.findViewById(R.id.joblist);
        View first = table.getChildAt(0);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(list.mSwipeLayout, "mListener")).onRefresh();
        waitFor(() -> table.getChildAt(0) != first);
    }

    /** Lets the requests still in flight end, callbacks included, so that none runs into the next test. */
    public static void quiet() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            waitFor(() -> pool.getActiveCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (pool.getActiveCount() != 0);
    }

    /** Taps the name of the job's row once the list has settled and opens the map it starts, once its page loads. */
    public static MapActivity openMap(JoblistActivity list, String jobName) {
        settled(list);
        find(list.findViewById(R.id.joblist), jobName).performClick();
        MapActivity map = start(MapActivity.class, next(list));
        waitFor(() -> "file:///android_asset/index.html".equals(shadowOf(map.mWebView).getLastLoadedUrl()));
        return map;
    }

    /** The first TextView (or Button) under view that shows the text. */
    public static View find(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
    }

    /**
     * Calls the map page's bridge object "Android" as the page's script does: a @JavascriptInterface method
     * by name and argument count, on a thread with a looper of its own (a WebView's JavaBridge thread),
     * while the main looper runs.
     */
    public static Object bridge(MapActivity map, String method, Object... args) {
        Object android = shadowOf(map.mWebView).getJavascriptInterface("Android");
        for (Method m : android.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                HandlerThread thread = new HandlerThread("JavaBridge");
                thread.start();
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(android, args));
                new Handler(thread.getLooper()).post(call);
                try {
                    waitFor(call::isDone);
                    return call.get();
                } catch (InterruptedException | ExecutionException e) {
                    Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e;
                    throw new AssertionError("Android." + method + " threw " + cause, cause);
                } finally {
                    thread.quitSafely();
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
