package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;

import com.ralrevo.workbench_prod_esda_mobile.ClientDbHelper;
import com.ralrevo.workbench_prod_esda_mobile.EsdaDbHelper;
import com.ralrevo.workbench_prod_esda_mobile.GetCompletedReports;
import com.ralrevo.workbench_prod_esda_mobile.JoblistActivity;
import com.ralrevo.workbench_prod_esda_mobile.LoginActivity;
import com.ralrevo.workbench_prod_esda_mobile.MainActivity;
import com.ralrevo.workbench_prod_esda_mobile.MapActivity;
import com.ralrevo.workbench_prod_esda_mobile.MapData;
import com.ralrevo.workbench_prod_esda_mobile.R;
import com.ralrevo.workbench_prod_esda_mobile.S6Network;
import com.ralrevo.workbench_prod_esda_mobile.S6Properties;
import com.ralrevo.workbench_prod_esda_mobile.S6URL;
import com.ralrevo.workbench_prod_esda_mobile.authentication.Logout;

import java.util.ArrayList;
import java.util.List;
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
