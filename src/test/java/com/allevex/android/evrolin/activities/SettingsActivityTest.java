/*
 * Opens the settings screen after signing in and checks its four toggles, Refresh dates and Clear
 * image cache. The toggles are clicked in the order of TOGGLES, then checked on the DealerProfile
 * and on a freshly opened screen. Clear image cache runs against a folder on Robolectric's shadow
 * external storage. ImageCache.baseFolder is static and kept between tests, so it is cleared
 * before getBaseFolder and again after every test.
 */
package com.allevex.android.evrolin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CompoundButton;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.dom.DealerProfile;
import com.evrolin.imaging.ImageCache;
import com.evrolin.testing.AppTestCase;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen as the dashboard opens it: the four toggles, Refresh dates and Clear image
 * cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestCase {
    /**
     * assertToggles matches its arguments to these ids by index, so the order of this array fixes
     * the meaning of each boolean it checks.
     */
    private static final int[] TOGGLES = {R.id.SaveImageToggle, R.id.defaultPriceToggle,
            R.id.defaultMileageToggle, R.id.defaultExpandableListToggle};

    @Test
    public void togglesAreSavedAndReadBackAndDoneCloses() throws Exception {
        SettingsActivity settings = open();
        // These are the defaults: save images on, zero price off, zero mileage off, and the
        // expandable list open.
        assertToggles(settings, true, false, false, true);

        // One click flips each toggle, so every stored value becomes the opposite of its default.
        for (int toggle : TOGGLES) {
            settings.findViewById(toggle).performClick();
        }

        // The profile already holds the new values right after the clicks, with no idle(), so each
        // toggle is saved as it changes.
        DealerProfile profile = EvroLinApplication.getInst().getDealerProfile();
        assertFalse(profile.saveImagesToPhone);
        assertTrue(profile.defaultPriceZero);
        assertTrue(profile.defaultMileageZero);
        assertFalse(profile.expandableListDefaultOpen);
        // A second screen proves that the values are read back from the profile and not just left
        // in the first screen's views.
        SettingsActivity reopened = open();
        assertToggles(reopened, false, true, true, false);
        reopened.findViewById(R.id.settingsDoneButton).performClick();
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void refreshDatesChangesInventoryDatesOnTheServer() throws Exception {
        SettingsActivity settings = open();
        // The dates are saved before the tap so the test can check that the server's value
        // changed.
        String before = server.inventoryDates();

        settings.findViewById(R.id.refreshAccountButton).performClick();
        // The refresh runs asynchronously; idle() lets it finish and show its toast.
        idle();

        assertNotEquals(before, server.inventoryDates());
        assertEquals("Dates Refreshed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearImageCacheAsksThenEmptiesTheCache() throws Exception {
        // Marking storage as mounted lets getBaseFolder return a folder on external storage;
        // clearing baseFolder first makes it compute that folder again under this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageCache.baseFolder = null;
        File folder = ImageCache.getBaseFolder();
        // Registers StatFs values for the folder so that size queries on it return these counts.
        ShadowStatFs.registerStats(folder, 1000, 1000, 1000);
        File image = new File(folder, "1.jpg");
        assertTrue(image.createNewFile());
        SettingsActivity settings = open();

        settings.findViewById(R.id.clearImageCacheButton).performClick();
        // The button only asks for confirmation, so the file must still exist until the positive
        // button is tapped.
        assertTrue(image.exists());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear Image Cache", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs after the confirmation, and idle() lets it complete before the folder is
        // listed.
        idle();

        assertEquals(0, folder.list().length);
    }

    /** getBaseFolder keeps this test's external storage folder, which goes with the test. */
    @After
    public void forgetImageFolder() {
        ImageCache.baseFolder = null;
    }

    private SettingsActivity open() throws Exception {
        // Every open signs in again, including the reopen in the toggle test, and the toggle
        // values still survive it.
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> !settings.initialLoad);
        return settings;
    }

    /**
     * The checked array must hold at least TOGGLES.length values; fewer values make the loop
     * throw.
     */
    private static void assertToggles(SettingsActivity settings, boolean... checked) {
        for (int i = 0; i < TOGGLES.length; i++) {
            assertEquals(checked[i], ((CompoundButton) settings.findViewById(TOGGLES[i])).isChecked());
        }
    }
}
