package com.evrolin.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.decodedvin.dom.DecodedVin;
import com.evrolin.api.decodedvin.dom.Model;
import com.evrolin.api.decodedvin.dom.VehiclePackage;
import com.evrolin.api.dom.InventoryVehicle;
import com.evrolin.api.dom.Lead;
import com.evrolin.api.dom.VehicleDetail;
import com.evrolin.api.dom.VehicleImage;
import com.evrolin.database.LocalCache;
import com.evrolin.database.TableNames;
import com.evrolin.imaging.upload.ImageUploader;
import com.evrolin.parser.NestedMakeModelParser;
import com.evrolin.tasks.dom.InventoryParameters;
import com.evrolin.testing.AppTestCase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each Client member against the stub server, and the error paths its callers rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest extends AppTestCase {

    private static Client client() {
        return EvroLinApplication.getInst().getClient();
    }

    private static String stored(int key) {
        EvroLinApplication app = EvroLinApplication.getInst();
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null);
    }

    @Test
    public void signInStoresTokensAndAWrongPasswordGetsTheServersMessage() {
        assertEquals(server.invalidLoginMessage(), client().authenticate("dealer", "wrong"));
        assertFalse(client().isAuthenticated());
        assertNull(stored(R.string.SharedPreferences_AccessToken));

        signIn();
        assertTrue(client().isAuthenticated());
        assertEquals(client().accessToken.access_token, stored(R.string.SharedPreferences_AccessToken));
        assertEquals(client().accessToken.refresh_token, stored(R.string.SharedPreferences_RefreshToken));
    }

    @Test
    public void aStaleTokenIsRefreshedOnceAndAStaleRefreshTokenEndsTheSession() {
        signIn();
        String first = client().accessToken.access_token;
        server.expireAccessTokens();

        assertEquals("Lakeside Motors", client().getDealerProfile().companyName);
        assertNotEquals(first, client().accessToken.access_token);
        assertEquals(client().accessToken.access_token, stored(R.string.SharedPreferences_AccessToken));

        server.expireAccessTokens();
        server.expireRefreshTokens();
        assertNull(client().getDealerProfile());
        assertFalse(client().refreshToken());
    }

    @Test
    public void versionCheckComparesWithTheInstalledVersionCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(client().getLatestAppVersion(activity));
        server.setAndroidVersion(42);
        assertTrue(client().getLatestAppVersion(activity));
    }

    @Test
    public void offlineGivesNoClient() {
        ConnectivityManager connectivity = (ConnectivityManager) EvroLinApplication.getInst().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(EvroLinApplication.getInst().getClient());
    }

    @Test
    public void dealerCallsAndReferenceLists() throws Exception {
        signIn();
        client().PushRegistration("reg-1");
        assertEquals(Arrays.asList("reg-1"), server.pushRegistrations());
        String dates = server.inventoryDates();
        assertTrue(client().refreshDates());
        assertNotEquals(dates, server.inventoryDates());

        client().loadInitialData();
        assertTrue(EvroLinApplication.getInst().initialLoaded);
        LocalCache cache = EvroLinApplication.getInst().getLocalDatabase().temporaryCache;
        waitFor(() -> TableNames.sqlTables.stream().allMatch(t -> cache.getValues(t.first, Object.class).isEmpty()));
        SQLiteDatabase db = EvroLinApplication.getInst().getLocalDatabase().getReadableDatabase();
        assertEquals(9, DatabaseUtils.queryNumEntries(db, TableNames.FEATURES));
        assertEquals(6, DatabaseUtils.queryNumEntries(db, TableNames.MODELS));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, TableNames.LOT));

        assertEquals("Accord", client().getModels(1)[0].name);
        assertNull(client().getModels(99));
        VehiclePackage[] packages = client().getPackages(2019, 1, 11);
        assertEquals("LX", packages[0].name);
        assertEquals("EX-L", packages[1].name);
        assertNull(client().getPackages(2019, 2, 11));

        NestedMakeModelParser makes = client().getDealerMakesModels();
        assertEquals(3, makes.getMakes().length);
        assertEquals(2, makes.getModels(0, "Ford").length);
    }

    @Test
    public void inventoryPagesSortsSearchesFiltersAndDeletes() {
        signIn();
        InventoryParameters parameters = new InventoryParameters();
        assertEquals(30, client().getInventory(parameters).length);
        parameters.page = 2;
        assertEquals(2, client().getInventory(parameters).length);

        parameters = new InventoryParameters();
        parameters.orderBy = "Price";
        parameters.descending = false;
        InventoryVehicle[] byPrice = client().getInventory(parameters);
        assertTrue(byPrice[0].price <= byPrice[1].price);

        parameters = new InventoryParameters();
        parameters.searchString = "s105";
        InventoryVehicle found = client().getInventory(parameters)[0];
        assertEquals(105, found.vehicleId);
        assertEquals("Ford", found.make);

        parameters = new InventoryParameters();
        parameters.make = "Toyota";
        parameters.condition = "Used";
        parameters.availability = "False";
        InventoryVehicle[] toyotas = client().getInventory(parameters);
        assertTrue(toyotas.length > 0);
        for (InventoryVehicle vehicle : toyotas) {
            assertEquals("Toyota", vehicle.make);
            assertEquals("Used", vehicle.condition());
            assertFalse(vehicle.sold);
        }

        assertEquals("S101", client().getInventoryDetails(101).stockNum);
        assertTrue(client().deleteVehicle(101));
        assertNull(client().getInventoryDetails(101));
        assertFalse(client().deleteVehicle(101));
    }

    @Test
    public void vehicleDetailsKeepTheirFeaturesThroughUpdateAndInsert() {
        signIn();
        VehicleDetail vehicle = client().getVehicleDetails(103);
        assertEquals("2HKRW2H5XLA100074", vehicle.getVin());
        assertEquals("CR-V", vehicle.getModel());
        assertFalse(vehicle.isChangesMade());
        assertEquals(9, vehicle.getFeatureSkeleton().length);
        assertEquals("Backup Camera", vehicle.getSelectedFeatures().get(203));
        assertEquals(3, vehicle.getSelectedFeatures().size());

        VehicleDetail changes = new VehicleDetail(vehicle);
        changes.setPrice(19500);
        assertTrue(client().updateVehicle(changes));
        VehicleDetail reloaded = client().getVehicleDetails(103);
        assertEquals(19500, reloaded.getPrice(), 0);
        assertEquals(3, reloaded.getSelectedFeatures().size());

        VehicleDetail added = new VehicleDetail();
        added.setVin("1HGCV1F19KA999999");
        added.setCondition("Used");
        added.setYear(2019);
        added.setMakeId(1);
        added.setModelId(11);
        added.setOptionIds("101|301");
        long id = client().insertVehicle(added, true);
        assertTrue(id > 0);
        VehicleDetail inserted = client().getVehicleDetails(id);
        assertEquals("Accord", inserted.getModel());
        assertEquals("U", inserted.getCondition());
        assertEquals("Sunroof", inserted.getSelectedFeatures().get(301));

        assertNull(client().getVehicleDetails(9999));
        VehicleDetail missing = new VehicleDetail();
        missing.setVehicleId(9999);
        assertFalse(client().updateVehicle(missing));
    }

    @Test
    public void decodesByVinAndByYearMakeModelTrim() {
        signIn();
        DecodedVin byVin = client().getVehicleDetails("1HGCV1F19KA100259").getDecodedVin();
        assertEquals("Honda", byVin.make.name);
        assertEquals("2019", byVin.modelYear.year);
        assertEquals("Accord", byVin.models.get(0).name);
        assertEquals("LX", byVin.models.get(0).packages.get(0).name);
        assertEquals("1.5L I4 Turbo", byVin.models.get(0).packages.get(0).engines.get(0).toString());
        assertEquals("Sedan", byVin.bodyStyles.get(0).name);
        assertNull(client().getVehicleDetails("ZZZZZZZZZZZZZZZZZ"));

        Model camry = client().getVehicleDetails(2020, "Toyota", "Camry", "XSE").getDecodedVin().models.get(0);
        assertEquals(31, camry.identifier);
        assertEquals("XSE", camry.packages.get(0).name);
        assertNull(client().getVehicleDetails(2018, "Toyota", "Camry", "XSE"));
    }

    @Test
    public void leadsPageNewestFirstAndAreMarkedAndDeleted() {
        signIn();
        ArrayList<Lead> first = client().getLeads(1, 20);
        assertEquals(20, first.size());
        assertTrue(first.get(0).dateEntered.compareTo(first.get(19).dateEntered) >= 0);
        assertEquals(2, client().getLeads(2, 20).size());

        Lead lead = first.get(0);
        assertTrue(client().markAsRead(lead.leadId, !lead.isRead));
        assertEquals(!lead.isRead, client().getLeads(1, 20).get(0).isRead);
        client().deleteLead(lead.leadId);
        assertNotEquals(lead.leadId, client().getLeads(1, 20).get(0).leadId);
        assertFalse(client().markAsRead(lead.leadId, true));
    }

    @Test
    public void imagesUploadWithProgressAndAreServedReorderedAndDeleted() throws Exception {
        signIn();
        File file = File.createTempFile("upload", ".jpg");
        byte[] bytes = new byte[20000];
        Arrays.fill(bytes, (byte) 7);
        Files.write(file.toPath(), bytes);

        long first = client().uploadImage(103, file.getPath());
        assertTrue(first > 0);
        final List<Float> progress = new ArrayList<>();
        final long[] completed = {0};
        client().uploadImage(103, "tag", file.getPath(), new ImageUploader.ProgressListener() {
            @Override
            public boolean onProgressChanged(long vehicleId, String tag, String uri, float percent) {
                progress.add(percent);
                return true;
            }

            @Override
            public void onComplete(long vehicleId, String tag, String uri, long imageId, boolean success) {
                completed[0] = success ? imageId : -1;
            }
        });
        assertEquals(0f, progress.get(0), 0);
        assertEquals(100f, progress.get(progress.size() - 1), 0);
        assertTrue(progress.size() > 2);

        List<VehicleImage> images = client().getVehicleImages(103);
        assertEquals(first, images.get(2).ImageId);
        assertEquals(completed[0], images.get(3).ImageId);
        String url = images.get(3).ImageUrl;
        String thumb = url.substring(0, url.lastIndexOf('/')) + "/thumbs" + url.substring(url.lastIndexOf('/'));
        try (InputStream in = new URL(thumb).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        client().reorderImages(103, Arrays.asList(completed[0], first));
        client().deleteImage(first);
        images = client().getVehicleImages(103);
        assertEquals(3, images.size());
        assertEquals(completed[0], images.get(0).ImageId);
        assertTrue(client().getVehicleImages(9999).isEmpty());
        assertTrue(client().uploadImage(9999, file.getPath()) <= 0);
    }
}
