package host;

import com.ralrevo.workbench_prod_esda_mobile.JoblistActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;

import backend.Backend;

/**
 * The start: the app from MainActivity in its host, Robolectric, against the backend stand-in in this JVM.
 * It logs in on the login screen with the company, user and password of -Dstart.login (default the
 * stand-in's acme crew1) and prints what the job list screen shows once the map data downloads end.
 */
@RunWith(AppTestRunner.class)
public class Start {

    public static void main(String[] args) {
        int status = new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1;
        Backend.stop();
        System.exit(status);
    }

    @Test
    public void run() {
        String[] login = System.getProperty("start.login", "acme crew1 fieldwork1").trim().split("\\s+");
        Session.device();
        JoblistActivity list = Session.jobList(login[0], login[1], login[2]);
        Session.waitFor(() -> !Session.rows(list).isEmpty() && Session.rows(list).stream().noneMatch(
                row -> row.contains("[red]") || row.contains("[yellow]")));
        System.out.println("Job list of " + login[1] + " (" + login[0] + "):");
        for (String row : Session.rows(list)) {
            System.out.println("  " + row);
        }
    }
}
