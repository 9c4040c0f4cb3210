/*
 * Builds the request paths and addresses for the app's server calls. Most methods append an
 * endpoint to the fixed service() prefix and return a relative path, leaving the host to the
 * caller. login and refreshToken return full HTTPS addresses whose first host label is the
 * lower-cased MainActivity.environment name. getBase chooses between the internal and public base
 * by probing the network. User-supplied parts are escaped with Uri.encode, and a few endpoints
 * change shape according to S6Properties flags.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.location.Location;
import android.net.Uri;

public class S6URL {
    public static String _base = "https://app.example";
    /**
     * Domain type that mapFeatures uses when the job type has no DomainType property.
     */
    public static String _domainType = "utm";
    /**
     * S6Network.detectNetwork probes this base, and getBase returns it only when that probe
     * succeeds.
     */
    public static String _internal = "";

    public static String addTimesheetEntry() {
        return service() + "/addTimesheetEntry";
    }

    public static String completePatrol() {
        return service() + "/completePatrol";
    }

    public static String feederDamageReports(String feederNumber, String jobid) {
        // OnDemand defaults to true, so the per-job /reports?jobid= path is used. Only an explicit
        // false selects the feeder query.
        if (!S6Properties.getBoolean("ESDA.DamageSync.OnDemand", true)) {
            return service() + "/feederDamageReports?feeder=" + Uri.encode(feederNumber) + "&ignoretimestamp=false";
        } else {
            return service() + "/reports?jobid=" + Uri.encode(jobid);
        }
    }

    public static String getBase() {
        // Each call makes a live network request first, which can block for up to the connection's
        // connect and read timeouts.
        return S6Network.detectNetwork() ? _internal : _base;
    }

    public static String getBreadcrumbHistory(String datakey) {
        return service() + "/locationHistory?datakey=" + Uri.encode(datakey);
    }

    /**
     * Uses its own prefix instead of service().
     */
    public static String getCustomerData (String query) {
        return "/services/ameren/customerData/" + Uri.encode(query);
    }

    public static String getDatakeys(String login) {
        return service() + "/datakeys/" + Uri.encode(login);
    }

    public static String getDatakeysAtLocation(Location location) {
        // Coordinates are inserted as Double's default text, unescaped; latitude 38.5 and
        // longitude -90.25 give .../38.5/-90.25.
        return service() + "/datakeysAtLocation/" + location.getLatitude() + "/" + location.getLongitude();
    }

    public static String getDatakeysForUser(String login) {
        return service() + "/datakeysForUser/" + Uri.encode(login);
    }

    public static String getEditables() {
        return service() + "/editables";
    }

    public static String getFeeders() {
        return service() + "/feeders";
    }

    public static String getJobFeatureUUIDs(String jobid) {
        return service() + "/jobFeatureUUIDs/" + Uri.encode(jobid);
    }

    public static String getJobFeatures(String jobid) {
        return service() + "/jobFeatures/" + Uri.encode(jobid);
    }

    public static String getJobStatus(String jobid) {
        return service() + "/status?jobid=" + Uri.encode(jobid);
    }

    public static String getJobs(String login) {
        return service() + "/get?login=" + Uri.encode(login);
    }

    public static String getMessages() {
        return service() + "/messages";
    }

    public static String getNetworkTreeForJobId(String jobid) {
        return "/services/ameren/networkTreeForJobid/" + Uri.encode(jobid);
    }

    public static String getPatrollers(String jobid) {
        return service() + "/patrollers?jobid=" + Uri.encode(jobid);
    }

    public static String getStorms() {
        return service() + "/storms";
    }

    public static String getSymbols() {
        return service() + "/symbols";
    }

    public static String login() {
        // The host comes from the lower-cased environment enum name, so a constant named PROD
        // gives prod as the first label.
        return "https://" + MainActivity.environment.name().toLowerCase() + ".rostermonster.com/arcos/rest/jwtauth/login";
    }

    public static String logout() {
        return service() + "/logout";
    }

    public static String mapFeatures(Job job) {
        // When UseJobIDforFeatures is true the path ends /<domainType>/jobid/<job._id>; otherwise
        // it ends /<domainType>/<job._datakey>.
        boolean useJobId = S6Properties.getBoolean("ESDA." + MainActivity.environment.name() + ".UseJobIDforFeatures", false);
        String id = useJobId ? job._id : job._datakey;
        // A DomainType set for the job's type overrides _domainType.
        String domainType = S6Properties.get("ESDA.Jobtype." + job._jobtype + ".DomainType", _domainType);
        return "/services/module/esda/client/mapFeatures/" + Uri.encode(domainType) + (useJobId ? "/jobid/" : "/") + Uri.encode(id);
    }

    public static String mapTiles(String fileName) {
        return "/services/module/esda/client/mapTiles/" + Uri.encode(fileName);
    }

    public static String notificationTokens() {
        return service() + "/notification/tokens";
    }

    public static String patrolAssignment() {
        return service() + "/patrolAssignment";
    }

    public static String properties() {
        return service() + "/properties";
    }

    public static String refreshToken() {
        return "https://" + MainActivity.environment.name().toLowerCase() + ".rostermonster.com/arcos/rest/jwtauth/refreshToken";
    }

    public static String removeTimesheetEntry() {
        return service() + "/removeTimesheetEntry";
    }

    public static String repairDamage() {
        return service() + "/repairDamage";
    }

    public static String reportDamage() {
        return service() + "/reportdamage";
    }

    public static String resetUserStatus() {
        return service() + "/resetUserStatus";
    }

    public static String setJobStatus() {
        return service() + "/setJobStatus";
    }

    public static String setUserStatus() {
        return service() + "/setUserStatus";
    }

    public static String simplePing() {
        return service() + "/simplePing";
    }

    public static String timesheetEntries(String login) {
        return service() + "/timesheetEntries/" + Uri.encode(login);
    }

    /**
     * Shared relative prefix for the mobile endpoints; callers add the host.
     */
    public static String service() {
        return "/services/module/esda/mobile";
    }
}
