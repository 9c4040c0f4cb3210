package com.ralrevo.workbench_prod_esda_mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.common.util.CollectionUtils;
import com.ralrevo.workbench_prod_esda_mobile.authentication.Login;

/**
 * Takes the company, user and password and runs Login, which calls back showProgress and doLogin.
 */
public class LoginActivity extends Activity {

    public EditText mCompanyView;
    public EditText mUserView;
    public EditText mPasswordView;
    public View mProgressView;
    public View mLoginFormView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mCompanyView = findViewById(R.id.login_company);
        mUserView = findViewById(R.id.login_user);
        mPasswordView = findViewById(R.id.login_password);
        mProgressView = findViewById(R.id.login_progress);
        mLoginFormView = findViewById(R.id.login_form);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    public final void attemptLogin() {
        String company = mCompanyView.getText().toString().trim();
        String username = mUserView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        // The company names the database file, so none of the three may be empty.
        EditText missing = company.isEmpty() ? mCompanyView : username.isEmpty() ? mUserView : password.isEmpty() ? mPasswordView : null;
        if (missing != null) {
            missing.setError(getString(R.string.login_field_required));
            missing.requestFocus();
            return;
        }

        new Login(this, username, password, company).execute();
    }

    public void showProgress(final boolean show) {
        CollectionUtils.showView(getApplicationContext(), mProgressView, show);
        CollectionUtils.showView(getApplicationContext(), mLoginFormView, !show);
    }

    /**
     * Called by Login once the user is logged in. An online login stores the password hash and
     * the login time that a later offline login is checked against; an offline one leaves them.
     */
    public void doLogin(String company, String username, String password, boolean offline) {
        if (!offline) {
            SQLiteDatabase db = EsdaDbHelper.getDatabase(this, company);
            String passwordHash = CollectionUtils.hash(password);

            // Update first, so the row's lastjob is kept.
            SQLiteStatement update = db.compileStatement("UPDATE esda_user SET password_hash = ?, logintime = CURRENT_TIMESTAMP WHERE login = ?");
            update.bindString(1, passwordHash);
            update.bindString(2, username);
            int updated = update.executeUpdateDelete();
            update.close();

            if (updated == 0) {
                // logintime defaults to CURRENT_TIMESTAMP.
                ContentValues values = new ContentValues();
                values.put("login", username);
                values.put("password_hash", passwordHash);
                db.insert("esda_user", null, values);
            }
        }

        // Without the permission, JoblistActivity and MapActivity ask for it and start the service
        // once it is granted.
        if (CollectionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationManager.Instantiator.INSTANCE.instance.startService(this, username, company);
        }

        Intent intent = new Intent(this, JoblistActivity.class);
        intent.putExtra("com.ralrevo.workbench_prod_esda_mobile.USERNAME", username);
        startActivity(intent);
        finish();
    }
}
