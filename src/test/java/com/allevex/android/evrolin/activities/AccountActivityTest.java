/*
 * Signs in against the stub server and opens the account screen directly. It waits until the
 * screen's first load has cleared initialLoad, then checks each profile field against the seed
 * dealer's record.
 */
package com.allevex.android.evrolin.activities;

import static org.junit.Assert.assertEquals;


import com.allevex.android.evrolin.R;
import com.evrolin.testing.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The account screen, as the dashboard opens it, shows the seed dealer's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends AppTestCase {

    @Test
    public void showsTheDealerProfile() throws Exception {
        signIn();
        // Built with no intent data, so the screen must find the profile by itself.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor(() -> !account.initialLoad);

        // Each field is read by view id through the shared text helper: company, first and last
        // name, two address lines, city, state, zip and phone must all match the seed values.
        assertEquals("Lakeside Motors", text(account, R.id.accountCompanyBlank));
        assertEquals("Dana", text(account, R.id.accountFirstNameBlank));
        assertEquals("Whitfield", text(account, R.id.accountLastNameBlank));
        assertEquals("120 Lake Road", text(account, R.id.accountAddressOneBlank));
        assertEquals("Suite 4", text(account, R.id.accountAddressTwoBlank));
        assertEquals("Springfield", text(account, R.id.accountCityBlank));
        assertEquals("IL", text(account, R.id.accountStateBlank));
        assertEquals("62704", text(account, R.id.accountZipBlank));
        assertEquals("217-555-0100", text(account, R.id.accountPhoneBlank));
    }
}
