/*
 * Reports a completed or unassigned job to the server and records the outcome in the local
 * completed_jobs table. execute shows a progress dialog and posts the username, job id and
 * unassign flag. PushJobStatus handles either outcome before the dialog is dismissed. After a
 * success with an empty response, the matching local row is deleted. After a failure, the request
 * is stored as a row unless the job type's properties require online completion, in which case an
 * error toast is shown instead.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class CompleteJob {

    public final Context _context;
    public final Job _job;
    public final ProgressDialog _progress;

    public final String _username;

    public final Callback _callback;

    public final boolean _unassign;

    public String _assignmentResponse;

    public CompleteJob(Context ctx, Job job, String username, boolean unassign, Callback callback) {
        _job = job;
        _username = username;
        _unassign = unassign;
        _context = ctx;
        _callback = callback;

        int progressMessage = _unassign ? R.string.unassigning_job : R.string.completing_job;


       _progress = new SimpleProgressDialog(_context,
               _context.getString(progressMessage)
       );
    }

    public void execute() {
        _progress.show();

        Map<String, String> res = new HashMap<>();
        res.put("username", _username);
        res.put("jobid", _job._id);
        res.put("unassign", String.valueOf(_unassign));

        Request.POST request = new Request.POST(_context, S6URL.completePatrol(), res, new Callback(){
            @Override
            public void success(Object assignResponse) {
                _assignmentResponse = assignResponse != null ? assignResponse.toString() : null;

                // The response is stored before PushJobStatus runs because that method reads it
                // from the field.
                PushJobStatus(true, _username, _job, _unassign, _context, _callback);
                _progress.dismiss();
            }
            @Override
            public void failure() {
                PushJobStatus(false, _username, _job, _unassign, _context, _callback);
                _progress.dismiss();
            }
        });

        request.execute();
    }

    private void PushJobStatus(Boolean success, String username, Job job, boolean unassign, Context ctx, Callback callback) {
        SQLiteDatabase db = EsdaDbHelper.getDatabase(ctx, MainActivity.CUST);
        ContentValues values = new ContentValues();

        if (success) {

            // A success reply that carries text is only shown as a toast, so the local row stays
            // and the callback is not invoked.
            if (!CollectionUtils.isNullOrEmpty(_assignmentResponse)) {
                CollectionUtils.toast(_context, _assignmentResponse);
                return;
            }

            String table = "completed_jobs";
            String selection = "user = ? and jobid = ?";
            String[] selectionArgs = new String[] {username, job._id};
            db.delete(table, selection, selectionArgs);

            // The callback runs only after the matching local row has been removed.
            if(callback != null)
                callback.success();
        } else {
            // The property key is built from the job type, so job type 3 gives
            // esda.jobtype.3.requireonlinejobcompletion.
            boolean requireOnline = S6Properties.getBoolean("esda.jobtype." + job._jobtype + ".requireonlinejobcompletion");

            if (requireOnline) {
                CollectionUtils.toast(ctx, ctx.getString(R.string.error_complete_job_network));
                return;
            }

            values.put("user", username);
            values.put("jobid", job._id);
            values.put("unassign", unassign);

            // An existing row that conflicts with a table constraint is replaced instead of making
            // the insert fail.
            db.insertWithOnConflict("completed_jobs", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            if (callback != null)
                callback.success();
        }
    }

}
