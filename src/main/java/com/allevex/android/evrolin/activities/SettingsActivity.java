/*
 * Settings screen with four preference toggles mirrored on the shared DealerProfile, buttons to
 * refresh dates, clear the image cache and close, and a child-click handler for navigation and
 * actions. init fills navigationStrings, activityActions and listener, which are fields inherited
 * from the base activity, and then binds the widgets. Toggle clicks forward their new checked
 * state to application setters, while the restore-defaults action writes the profile and saved
 * preferences directly. onClick and the restore action both dereference widgets assigned in
 * initButtons.
 */
package com.allevex.android.evrolin.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ToggleButton;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.Client;
import com.evrolin.api.dom.DealerProfile;
import com.evrolin.fragments.CfsBaseActivity;

import java.util.ArrayList;

public class SettingsActivity extends CfsBaseActivity implements View.OnClickListener {

    private Button _clearImageCacheButton;
    private Button _refreshInventoryDates;
    private Button _doneButton;
    private CheckBox _saveImagesToggle;
    private CheckBox _defaultPriceToggle;
    private CheckBox _defaultMileageToggle;
    private ToggleButton _openClosedToggle;

    /**
     * Method from Activity lifecycle called when this class is started.
     *
     * @param savedInstanceState The saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activities_settings);
    }

    @Override
    protected int getTitleResource() {

        // String resource the base activity uses as this screen's title.
        return (R.string.Activities_Settings_Title);
    }

    @Override
    public void init() {

        // The listener only reads the toggles when a click arrives, so it can be built before
        // initButtons assigns them.
        initLists();
        initListener();
        initButtons();
    }

    /**
     * Initialize navigation/actions lists.
     */
    private void initLists() {

        // The array is copied in resource order. The listener matches group-0 children by index,
        // from 0 for the dashboard through 5 for quick add, so if this list backs that group its
        // order has to match those indices.
        this.navigationStrings = new ArrayList<String>();
        final String[] navigation = EvroLinApplication.getInst().getResources().getStringArray(R.array.ActivityNames);
        for (final String s : navigation) {

            this.navigationStrings.add(s);
        }

        this.activityActions = new ArrayList<String>();
        // Single action entry. The listener treats group 1, child 0 as restoring the defaults.
        this.activityActions.add("Restore Default Settings");
    }

    /**
     * Initialize listener.
     */
    private void initListener() {

        // The group and child checks are independent ifs, and at most one matches per click.
        // Positions without a match do nothing. Returning false reports the click as not handled.
        this.listener = new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {

                if (groupPosition == 0) {

                    if (childPosition == 0) {

                        final Intent navigationIntent = new Intent(SettingsActivity.this, DashboardActivity.class);
                        SettingsActivity.this.startActivity(navigationIntent);
                    }
                    if (childPosition == 1) {

                        final Intent navigationIntent = new Intent(SettingsActivity.this, AccountActivity.class);
                        SettingsActivity.this.startActivity(navigationIntent);
                    }

                    if (childPosition == 2) {

                        final Intent navigationIntent = new Intent(SettingsActivity.this, LeadsActivity.class);
                        SettingsActivity.this.startActivity(navigationIntent);
                    }

                    if (childPosition == 3) {
                        final Intent navigationIntent = new Intent(SettingsActivity.this, InventoryActivity.class);
                        SettingsActivity.this.startActivity(navigationIntent);
                    }

                    // Opens vehicle details in ADD mode and finishes this screen. Child 5 below
                    // differs only in setting QUICK_ADD and keeping settings on the back stack.
                    if (childPosition == 4) {
                        final Intent navigationIntent = new Intent(SettingsActivity.this, VehicleDetailsActivity.class);
                        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        navigationIntent.setAction("ADD");
                        SettingsActivity.this.startActivity(navigationIntent);
                        SettingsActivity.this.finish();
                    }

                    if (childPosition == 5) {

                        final Intent addVehicleIntent = new Intent(SettingsActivity.this, VehicleDetailsActivity.class);
                        addVehicleIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        addVehicleIntent.setAction("ADD");
                        addVehicleIntent.putExtra("QUICK_ADD", true);
                        SettingsActivity.this.startActivity(addVehicleIntent);
                    }
                }

                if (groupPosition == 1) {

                    if (childPosition == 0) {

                        // The defaults are: save images on, price zero off, mileage zero off,
                        // lists open. Each step sets the widget, copies its state into the
                        // profile, and persists it as the text "true" or "false". setChecked does
                        // not fire click listeners, so the application setters used by onClick are
                        // not called here.
                        _saveImagesToggle.setChecked(true);
                        EvroLinApplication.getInst().getDealerProfile().saveImagesToPhone = _saveImagesToggle.isChecked();
                        EvroLinApplication.getInst().savePreference(getResources().getString(R.string.SharedPreferences_SaveToPhone), EvroLinApplication.getInst().getDealerProfile().saveImagesToPhone + "");

                        _defaultPriceToggle.setChecked(false);
                        EvroLinApplication.getInst().getDealerProfile().defaultPriceZero = _defaultPriceToggle.isChecked();
                        EvroLinApplication.getInst().savePreference(getResources().getString(R.string.SharedPreferences_DefaultPrice), EvroLinApplication.getInst().getDealerProfile().defaultPriceZero + "");

                        _defaultMileageToggle.setChecked(false);
                        EvroLinApplication.getInst().getDealerProfile().defaultMileageZero = _defaultMileageToggle.isChecked();
                        EvroLinApplication.getInst().savePreference(getResources().getString(R.string.SharedPreferences_DefaultMileage), EvroLinApplication.getInst().getDealerProfile().defaultMileageZero + "");

                        _openClosedToggle.setChecked(true);
                        EvroLinApplication.getInst().getDealerProfile().expandableListDefaultOpen = _openClosedToggle.isChecked();
                        EvroLinApplication.getInst().savePreference(getResources().getString(R.string.SharedPreferences_ExpandableList), EvroLinApplication.getInst().getDealerProfile().expandableListDefaultOpen + "");
                    }
                }

                if (groupPosition == 2) {

                    if (childPosition == 0) {

                        // Group 2, child 0 logs out through the inherited logout method.
                        logout();
                    }
                }

                return false;
            }
        };
    }

    /**
     * Initialize buttons.
     */
    private void initButtons() {

        // The profile is read once and must be non-null. Every toggle starts from the value stored
        // on it.
        final DealerProfile profile = EvroLinApplication.getInst().getDealerProfile();

        _saveImagesToggle = (CheckBox) findViewById(R.id.SaveImageToggle);
        _saveImagesToggle.setOnClickListener(this);
        _saveImagesToggle.setChecked(profile.saveImagesToPhone);

        _defaultPriceToggle = (CheckBox) findViewById(R.id.defaultPriceToggle);
        _defaultPriceToggle.setOnClickListener(this);
        _defaultPriceToggle.setChecked(profile.defaultPriceZero);

        _defaultMileageToggle = (CheckBox) findViewById(R.id.defaultMileageToggle);
        _defaultMileageToggle.setOnClickListener(this);
        _defaultMileageToggle.setChecked(profile.defaultMileageZero);

        _openClosedToggle = (ToggleButton) findViewById(R.id.defaultExpandableListToggle);
        _openClosedToggle.setOnClickListener(this);
        _openClosedToggle.setChecked(profile.expandableListDefaultOpen);

        _clearImageCacheButton = (Button) findViewById(R.id.clearImageCacheButton);
        _clearImageCacheButton.setOnClickListener(this);

        _refreshInventoryDates = (Button) findViewById(R.id.refreshAccountButton);
        _refreshInventoryDates.setOnClickListener(this);

        _doneButton = (Button) this.findViewById(R.id.settingsDoneButton);
        _doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // CompoundButton toggles its state before calling the click listener, so isChecked already
        // holds the new value the user chose.
        if (view.getId() == _saveImagesToggle.getId()) { EvroLinApplication.getInst().saveImagesToDevice(_saveImagesToggle.isChecked()); }
        else if (view.getId() == _defaultPriceToggle.getId()) { EvroLinApplication.getInst().defaultPriceZero(_defaultPriceToggle.isChecked()); }
        else if (view.getId() == _defaultMileageToggle.getId()) { EvroLinApplication.getInst().defaultMileageZero(_defaultMileageToggle.isChecked()); }
        else if (view.getId() == _openClosedToggle.getId()) { EvroLinApplication.getInst().defaultOpen(_openClosedToggle.isChecked()); }
        else if (view.getId() == _refreshInventoryDates.getId()) {
            final Client client = EvroLinApplication.getInst().getClient(this);
            if (client != null) {
                // The toast appears only when refreshDates returns true. A null client or a false
                // result gives no feedback.
                final boolean isReset = client.refreshDates();
                if (isReset) {

                    EvroLinApplication.getInst().makeToast("Dates Refreshed", this);
                }
            }
        }
        else if (view.getId() == _clearImageCacheButton.getId()) {

            // TODO: String resource needs pulled out here.
            new AlertDialog.Builder(this)
                    .setTitle("Clear Image Cache")
                    .setMessage("Are you sure you want to clear the image cache?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The cache is cleared only after confirmation. The "No" button has a
                            // null listener, so it just dismisses the dialog.
                            EvroLinApplication.getInst().getImageCache().clearCache();
                        }})
                    .setNegativeButton("No", null)
                    .show();
        }
        else if (view.getId() == _doneButton.getId()) { this.finish(); }
    }
}
