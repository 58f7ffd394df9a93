/*
 * Login screen that, on each resume, either shows credential entry, goes straight to the
 * dashboard, or holds the user at an upgrade prompt. onResume asks the application singleton for
 * network state and the latest app version, then branches on the launching intent's action before
 * falling back to an existing authenticated session. A connectivity receiver is registered in
 * onResume and removed in onPause, and it keeps input enabled only while a network is available. A
 * login press disables the fields and runs LoginTask, which authenticates in the background and
 * re-enables them unless login succeeded.
 */
package com.allevex.android.evrolin.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.Client;
import com.evrolin.fragments.SplashActivity;

public class LoginActivity extends SplashActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private Button _loginButton;
    private EditText _usernameEditText;
    private EditText _passwordEditText;
    /**
     * Set only from the version check in onResume. While it is true, onResume disables input, a
     * login press opens the upgrade dialog, and a stored session is cleared rather than resumed.
     */
    private boolean forceUpgrade = false;

    /**
     * Method from Activity lifecycle called when this class is started.
     *
     * @param savedInstanceState The saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookup made inside the superclass's
        // onCreate can find the login widgets.
        setContentView(R.layout.activities_login);
        super.onCreate(savedInstanceState);
        getActionBar().hide();
    }

    /**
     * Binds the button and both fields to this listener. toggleFields and onClick dereference
     * these widgets, so init must have run before either is reached. It runs again from onResume
     * on LOGOUT.
     */
    @Override
    public void init() {
        initButtons();
        initFields();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The version check is skipped on this branch, so once forceUpgrade becomes true it stays
        // true for the life of this activity instance.
        if ((!EvroLinApplication.getInst().isNetworkAvailable()) || forceUpgrade) {
            toggleFields(false);
            findViewById(R.id.loginLabelError).setVisibility(View.VISIBLE);
        }
        else {
            // The boolean returned here becomes forceUpgrade and drives the branches below and the
            // login button.
            forceUpgrade = EvroLinApplication.getInst().getClient().getLatestAppVersion(this);
        }

        // Registered on every resume and unregistered in onPause, so connectivity updates arrive
        // only while the activity is in the foreground.
        final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(_connectivityReceiver, intentFilter);
        // The actions are checked in order, so a stored session is considered only when the action
        // is none of EXIT, LOGOUT or UPGRADE.
        if ((getIntent().getAction() != null) && getIntent().getAction().equals("EXIT")) {
            this.finish();
        }
        else if ((getIntent().getAction() != null) && getIntent().getAction().equals("LOGOUT")) {
            // The null checks cover a resume in which init has not yet assigned the fields.
            // Clearing them together with the stored credentials forces a fresh login.
            if (_usernameEditText != null) { _usernameEditText.setText(""); }
            if (_passwordEditText != null) { _passwordEditText.setText(""); }
            EvroLinApplication.getInst().clearStoredAuthCredentials();
            init();
        }
        else if ((getIntent().getAction() != null) && getIntent().getAction().equals("UPGRADE")) {
            if (_usernameEditText != null) { _usernameEditText.setText(""); }
            if (_passwordEditText != null) { _passwordEditText.setText(""); }
            EvroLinApplication.getInst().clearStoredAuthCredentials();
            upgradePopup();
        }
        else if (isAuthenticated()) {
            if (!forceUpgrade) {
                launchDashboard();
            }
            else {
                if (_usernameEditText != null) { _usernameEditText.setText(""); }
                if (_passwordEditText != null) { _passwordEditText.setText(""); }
                EvroLinApplication.getInst().clearStoredAuthCredentials();
                upgradePopup();
            }
        }
    }

    /**
     * Method from Activity lifecycle called when this activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered. That failure is passed to
        // handleException so that onPause still completes.
        try {
            this.unregisterReceiver(_connectivityReceiver);
        } catch (Exception exception) {
            EvroLinApplication.handleException(TAG, exception);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopActivity in onStop.
        EvroLinApplication.startActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EvroLinApplication.stopActivity(this);
    }

    /**
     * Initialize buttons.
     */
    private void initButtons() {
        _loginButton = (Button) findViewById(R.id.loginButtonLogin);
        _loginButton.setOnClickListener(this);
    }

    /**
     * Initialize fields.
     */
    private void initFields() {
        _usernameEditText = (EditText) findViewById(R.id.loginEditTextUsername);
        // The fields share this click listener, but onClick acts only on the login button's id.
        _usernameEditText.setOnClickListener(this);
        _passwordEditText = (EditText) findViewById(R.id.loginEditTextPassword);
        _passwordEditText.setOnClickListener(this);
    }

    /**
     * Enable/disable the input fields and the login button.
     *
     * @param enabled True to enable, false to disable.
     */
    private void toggleFields(final boolean enabled) {
        _usernameEditText.setEnabled(enabled);
        _passwordEditText.setEnabled(enabled);
        _loginButton.setEnabled(enabled);
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == _loginButton.getId()) {
            // Disabling input first stops the credentials from being edited or submitted again
            // while authentication runs. onPostExecute decides whether input comes back.
            if (!forceUpgrade) {
                toggleFields(false);
                new LoginTask().execute();
            }
            else {
                upgradePopup();
            }

        }
    }

    private void upgradePopup() {
        // The dialog has only a positive button, which opens the app's store listing through a
        // market URI. This activity is not finished, so the form remains behind the store.
        new AlertDialog.Builder(this)
                .setTitle("New Version Available")
                .setMessage("Please update the application before contininuing. Press ok to be directed to the new application.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.allevex.android.evrolin")));
                    }})
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Initiate intent to go to 'dashboard'.
     */
    private void launchDashboard() {
        // This activity is not finished here, so it stays on the back stack beneath the dashboard.
        final Intent dashboardIntent = new Intent(this, DashboardActivity.class);
        dashboardIntent.putExtra("SPLASH", true);
        this.startActivity(dashboardIntent);
    }

    private final BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Only network state is consulted here. After a connectivity change the fields follow
            // the network even when forceUpgrade is set, and in that case a login press still
            // opens the upgrade dialog.
            final boolean hasNetwork = EvroLinApplication.getInst().isNetworkAvailable();
            toggleFields(hasNetwork);
            findViewById(R.id.loginLabelError).setVisibility(hasNetwork ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * The Boolean result means "re-enable the fields". It is false after a successful login,
     * because the dashboard has been launched, and true after a failed login or when getClient
     * returns null.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            findViewById(R.id.loginProgress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // A null client skips authentication entirely, and the task returns true so the form
            // becomes usable again.
            final Client client = EvroLinApplication.getInst().getClient(LoginActivity.this);
            if (client != null) {

                String response = client.authenticate(_usernameEditText.getText().toString(), _passwordEditText.getText().toString());
                // Only the exact string "Success" counts as a login. Any other response is shown
                // to the user as toast text.
                if (response.equals("Success")) {

                    launchDashboard();
                    return false;
                } else {

                    EvroLinApplication.getInst().makeToast(response, LoginActivity.this);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean enableFields) {

            findViewById(R.id.loginProgress).setVisibility(View.GONE);
            // Input returns only if the task asked for it and a network is present. For example, a
            // failed login while offline gives true && false, so the fields stay disabled until
            // the connectivity receiver enables them.
            toggleFields(enableFields && EvroLinApplication.getInst().isNetworkAvailable());
        }
    }
}
