/*
 * Shows the dealer's company, name, address and phone as read-only labels. fetch stores the
 * profile from the application, and load then either closes the screen when no profile is held or
 * fills the labels on the UI thread.
 */
package com.allevex.android.evrolin.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.dom.DealerProfile;
import com.evrolin.extensions.StringEx;
import com.evrolin.fragments.CfsBaseActivity;

public class AccountActivity extends CfsBaseActivity {
    private volatile DealerProfile profile;
    private TextView companyTextView;
    private TextView firstNameTextView;
    private TextView lastNameTextView;
    private TextView addressOneTextView;
    private TextView addressTwoTextView;
    private TextView cityTextView;
    private TextView stateTextView;
    private TextView zipTextView;
    private TextView phoneView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_account);
    }

    @Override
    protected int getTitleResource() {
        return R.string.Activities_Account_Title;
    }

    @Override
    public void fetch() {
        super.fetch();
        // getDealerProfile returns an empty DealerProfile rather than null when the client yields
        // none.
        profile = EvroLinApplication.getInst().getDealerProfile();
    }

    @Override
    public void load() {
        if (profile == null) {
            finish();
        } else {
            super.load();
            // Posted to the UI thread because views may only be changed there.
            runOnUiThread(new Runnable() { public void run() { initLabels(); } });
        }
    }

    private void initLabels() {
        // Guards against a null profile when the posted runnable runs.
        if (profile == null) {
            return;
        }
        companyTextView = (TextView) findViewById(R.id.accountCompanyBlank);
        // Every field goes through StringEx.truncate before it is shown.
        companyTextView.setText(StringEx.truncate(profile.companyName));
        firstNameTextView = (TextView) findViewById(R.id.accountFirstNameBlank);
        firstNameTextView.setText(StringEx.truncate(profile.firstName));
        lastNameTextView = (TextView) findViewById(R.id.accountLastNameBlank);
        lastNameTextView.setText(StringEx.truncate(profile.lastName));
        addressOneTextView = (TextView) findViewById(R.id.accountAddressOneBlank);
        addressOneTextView.setText(StringEx.truncate(profile.address1));
        addressTwoTextView = (TextView) findViewById(R.id.accountAddressTwoBlank);
        addressTwoTextView.setText(StringEx.truncate(profile.address2));
        cityTextView = (TextView) findViewById(R.id.accountCityBlank);
        cityTextView.setText(StringEx.truncate(profile.city));
        stateTextView = (TextView) findViewById(R.id.accountStateBlank);
        stateTextView.setText(StringEx.truncate(profile.state));
        zipTextView = (TextView) findViewById(R.id.accountZipBlank);
        zipTextView.setText(StringEx.truncate(profile.zip));
        phoneView = (TextView) findViewById(R.id.accountPhoneBlank);
        phoneView.setText(StringEx.truncate(profile.phone));
    }
}
