/*
 * Main menu screen: its button grid opens the account, vehicle add (full or quick), leads,
 * inventory and settings screens, or logs out. On creation, unless debugging, it registers with
 * cloud push messaging or re-sends an existing registration id to the backend. fetch starts the
 * initial data load when nothing has loaded yet or the local database reports a refresh is due.
 * Back goes to the login activity with an EXIT action.
 */
package com.allevex.android.evrolin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.Client;
import com.evrolin.fragments.CfsBaseActivity;
import com.google.android.gcm.GCMRegistrar;

import java.util.Date;

public class DashboardActivity extends CfsBaseActivity implements View.OnClickListener {
    private static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    private RelativeLayout accountButton;
    private RelativeLayout addVehicleButton;
    private RelativeLayout addVehicle_QuickButton;
    private RelativeLayout leadsButton;
    private RelativeLayout settingsButton;
    private RelativeLayout inventoryButton;
    private RelativeLayout logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_dashboard);
        
        if(EvroLinApplication.isDebugging == false){
            try {
                // checkDevice and checkManifest throw when the device or manifest cannot use cloud
                // messaging; the catch reports the failure instead of crashing the screen.
                GCMRegistrar.checkDevice(this);
                GCMRegistrar.checkManifest(this);
    
                String regId = GCMRegistrar.getRegistrationId(this);
    
                // An empty id means the device has not registered yet. register works
                // asynchronously and the token arrives in GCMIntentService.onRegistered, which
                // sends it on. An existing id is re-sent here, with a no-network toast when
                // offline.
                if (regId.equals("")) {
                    GCMRegistrar.register(this, SENDER_ID);
                } else {
                    Client client = EvroLinApplication.getInst().getClient(this);
                    if (client != null) {
                        client.PushRegistration(regId);
                    }
                }
            } catch (Exception e) {
                EvroLinApplication.handleException("DashboardActivity", e);
            }
        }
    }
    
    @Override
    protected boolean isRootActivity() {
        return true;
    }

    @Override
    public void fetch() {
        super.fetch();

        // Loads when this process has not flagged its initial load as done, or when the database
        // says its data is stale as of now.
        if (EvroLinApplication.getInst().initialLoaded == false || EvroLinApplication.getInst().getLocalDatabase().shouldRefresh(new Date())) { 
            Client client = EvroLinApplication.getInst().getClient(this);
            if (client != null) {
                client.loadInitialData();
            }
        }
    }

    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        // Back opens LoginActivity with CLEAR_TOP and action EXIT, which removes the activities
        // above it; the base key handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent navigationIntent = new Intent(getApplicationContext(), LoginActivity.class);
            navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            navigationIntent.setAction("EXIT");
            startActivity(navigationIntent);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Must run after setContentView so findViewById can find the dashboard buttons.
     */
    public void init() {
        initButtons();
    }

    private void initButtons() {
        accountButton = (RelativeLayout) findViewById(R.id.dashboardButtonAccount);
        accountButton.setOnClickListener(this);

        addVehicleButton = (RelativeLayout) findViewById(R.id.dashboardButtonAddVehicle);
        addVehicleButton.setOnClickListener(this);
        
        addVehicle_QuickButton = (RelativeLayout) findViewById(R.id.dashboardButtonAddVehicle_Quick);
        addVehicle_QuickButton.setOnClickListener(this);

        leadsButton = (RelativeLayout) findViewById(R.id.dashboardButtonLeads);
        leadsButton.setOnClickListener(this);

        inventoryButton = (RelativeLayout) findViewById(R.id.dashboardButtonInventory);
        inventoryButton.setOnClickListener(this);

        settingsButton = (RelativeLayout) findViewById(R.id.dashboardButtonSettings);
        settingsButton.setOnClickListener(this);

        logoutButton = (RelativeLayout) findViewById(R.id.dashboardButtonLogout);
        logoutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compares the clicked view with the stored buttons' ids, so initButtons must have run
        // before any click.
        if (v.getId() == accountButton.getId()) {
            Intent accountIntent = new Intent(this, AccountActivity.class);
            startActivity(accountIntent);
        } else if (v.getId() == addVehicleButton.getId()) {
            Intent addVehicleIntent = new Intent(this, VehicleDetailsActivity.class);
            addVehicleIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Both add buttons open VehicleDetailsActivity with action ADD; the quick variant only
            // adds a QUICK_ADD extra set to true. SINGLE_TOP reuses the details activity if it is
            // already on top.
            addVehicleIntent.setAction("ADD");
            startActivity(addVehicleIntent);
        } else if (v.getId() == addVehicle_QuickButton.getId()) {
            Intent addVehicleIntent = new Intent(this, VehicleDetailsActivity.class);
            addVehicleIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            addVehicleIntent.setAction("ADD");
            addVehicleIntent.putExtra("QUICK_ADD", true);
            startActivity(addVehicleIntent);
        } else if (v.getId() == leadsButton.getId()) {
            Intent leadsIntent = new Intent(this, LeadsActivity.class);
            startActivity(leadsIntent);
        } else if (v.getId() == inventoryButton.getId()) {
            Intent inventoryIntent = new Intent(this, InventoryActivity.class);
            startActivity(inventoryIntent);
        } else if (v.getId() == settingsButton.getId()) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
        } else if (v.getId() == logoutButton.getId()) {
            logout();
        }
    }
}
