/*
 * Exercises the vehicle screen in its EDIT, ADD, QUICK_ADD and fill-from-VIN flows through the
 * same pickers and popups a user taps. open() and openLaidOutBeforeLoad() sign in and load the
 * picker tables into the LocalDatabase once per test, then start the activity. pick, choose and
 * type always act on the latest AlertDialog and call idle() after each tap, so the screen's
 * handlers run before the next step. Because of that, a test's steps must follow the exact order
 * in which the screen opens its popups. Saved vehicles are read back through the client with
 * stored(), and fields the VehicleDetail getters here don't cover are read from the stub server.
 */
package com.allevex.android.evrolin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.TextView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.dom.VehicleDetail;
import com.evrolin.database.LocalDatabase;
import com.evrolin.database.TableNames;
import com.evrolin.testing.AppTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The vehicle screen against the stub server: the picker tables the dashboard loads, EDIT, ADD
 * (pickers, decode, options, checks), QUICK_ADD and fill from VIN. The stub gives a new vehicle
 * the id after its seeds (101-132).
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleDetailsActivityTest extends AppTestCase {
    /**
     * Each ADD test saves exactly one vehicle and reads it back under this id.
     */
    private static final long NEW_ID = 133;

    @Test
    public void dashboardLoadsPickerTablesOncePerTwelveHours() throws Exception {
        signIn();
        // Opening the dashboard is what fills the picker tables after sign-in.
        openDashboard();
        String[] tables = {TableNames.MAKES, TableNames.MODELS, TableNames.FEATURES, TableNames.FUEL_TYPES,
                TableNames.BODY_STYLES, TableNames.ENGINE_CYLINDERS, TableNames.LOT, TableNames.TRANSMISSIONS};
        // These row counts match the tables array by index, for example 3 makes and 6 models.
        long[] rows = {3, 6, 9, 3, 4, 3, 2, 3};
        for (int i = 0; i < tables.length; i++) {
            assertEquals(tables[i], rows[i], rows(tables[i]));
        }
        VehicleDetailsActivity add = open(new Intent().setAction("ADD"));
        // The make list shows the makes sorted, followed by a custom entry.
        assertEquals(Arrays.asList("Ford", "Honda", "Toyota", "- Custom Make -"), items(add, R.id.vehicleDetailMake));

        LocalDatabase db = EvroLinApplication.getInst().getLocalDatabase();
        // All make rows are deleted, and a dashboard opened within the window must leave the table
        // empty, which proves no reload happened.
        db.getWritableDatabase().delete(TableNames.MAKES, null, null);
        openDashboard();
        assertEquals(0, rows(TableNames.MAKES));
        // Moving dateCreated back 13 hours (46,800,000 ms) puts it past the twelve-hour window, so
        // the next dashboard open loads the makes again.
        db.dateCreated = new Date(System.currentTimeMillis() - 13 * 3600 * 1000L);
        openDashboard();
        assertEquals(3, rows(TableNames.MAKES));
    }

    /** Native graphics: as on a device, the first layout gives the first focusable view focus. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editShowsVehicleAndSaveUpdatesItKeepingOptions() throws Exception {
        // Here the vehicle is filled into views that were already laid out and focused, which must
        // give the same text as the normal open below.
        VehicleDetailsActivity laidOutFirst = openLaidOutBeforeLoad(vehicle(115));
        assertEquals("1HGCV1F15LA100518 Used 2020 Honda Accord LX Sedan CVT 25866 34995 Main Street Lot", shown(laidOutFirst));
        assertEquals(2, ((Gallery) laidOutFirst.findViewById(R.id.vehicleDetailGallery)).getAdapter().getCount());

        VehicleDetailsActivity edit = open(vehicle(103));
        assertEquals("2HKRW2H5XLA100074 Used 2020 Honda CR-V EX SUV CVT 20838 22995 Main Street Lot", shown(edit));
        Gallery gallery = edit.findViewById(R.id.vehicleDetailGallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(2, gallery.getAdapter().getCount());
        // Each entry is a group name followed by the count of its selected options; Cancel then
        // closes the dialog without changing the selection.
        assertEquals(Arrays.asList("Comfort 1", "Technology 2", "Exterior 0"), openOptions(edit));
        ShadowDialog.getLatestDialog().findViewById(R.id.vehicleOptionsCancelButton).performClick();
        idle();

        ((EditText) edit.findViewById(R.id.vehicleDetailPrice)).setText("21500");
        save(edit);
        waitFor(edit::isFinishing);

        // Saving an edit only finishes the screen, whereas a saved ADD starts InventoryActivity,
        // as a later test asserts.
        assertNull(shadowOf(edit).getNextStartedActivity());
        VehicleDetail saved = stored(103);
        assertEquals(21500, saved.getPrice(), 0);
        assertEquals("2HKRW2H5XLA100074", saved.getVin());
        // The option ids are stored pipe-joined, and they are the same three selected options
        // counted above as Comfort 1 and Technology 2.
        assertEquals("101|201|203", saved.getOptionIds());
    }

    @Test
    public void backWithChangesAsksSaveExitOrCancel() throws Exception {
        // With no changes, back finishes the screen at once without asking.
        VehicleDetailsActivity unchanged = open(vehicle(101));
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        VehicleDetailsActivity edit = open(vehicle(101));
        ((EditText) edit.findViewById(R.id.vehicleDetailExterior)).setText("Green");
        edit.onBackPressed();
        assertEquals(Arrays.asList("Save", "Exit", "Cancel"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // Cancel keeps the screen open with its edit, and Exit then finishes without saving, which
        // is why the stored colour is still Black.
        choose("Cancel");
        assertFalse(edit.isFinishing());
        edit.onBackPressed();
        choose("Exit");
        assertTrue(edit.isFinishing());
        assertEquals("Black", stored(101).getExteriorColor());
    }

    @Test
    public void addDecodesYearMakeModelTrimAndSavesWithOptions() throws Exception {
        VehicleDetailsActivity add = open(new Intent().setAction("ADD"));
        // Each pick narrows the list that the next picker offers, so condition, year, make, model
        // and trim must be picked in this order.
        pick(add, R.id.vehicleDetailCondition, "Used");
        pick(add, R.id.vehicleDetailYear, "2019");
        pick(add, R.id.vehicleDetailMake, "Honda");
        pick(add, R.id.vehicleDetailModel, "Accord");
        pick(add, R.id.vehicleDetailTrim, "LX");

        // Picking the trim decodes it and fills body, engine, fuel, transmission and city MPG.
        assertEquals("Sedan", text(add, R.id.vehicleDetailType));
        assertEquals("I4", text(add, R.id.vehicleDetailEngineType));
        assertEquals("1.5L I4 Turbo", text(add, R.id.vehicleDetailEngineDescription));
        assertEquals("Gasoline", text(add, R.id.vehicleDetailFuelType));
        assertEquals("CVT", text(add, R.id.vehicleDetailTransmission));
        assertEquals("30", text(add, R.id.vehicleDetailMpg_City));
        // Standard features of the decoded trim come preselected; Sunroof is added.
        assertEquals(Arrays.asList("Comfort 1", "Technology 2", "Exterior 0"), openOptions(add));
        Dialog options = ShadowDialog.getLatestDialog();
        ExpandableListView list = options.findViewById(R.id.vehicleOptionsList);
        // Child 0 of group 2 (Exterior) is tapped to select it before OK confirms the selection.
        list.getExpandableListAdapter().getChildView(2, 0, false, null, list).performClick();
        options.findViewById(R.id.vehicleOptionsOkButton).performClick();
        idle();
        pick(add, R.id.vehicleDetailLot, "North Lot");
        ((EditText) add.findViewById(R.id.vehicleDetailMileage)).setText("12000");
        ((EditText) add.findViewById(R.id.vehicleDetailPrice)).setText("15995");

        save(add);
        waitFor(add::isFinishing);

        // A saved ADD finishes the screen and opens the inventory.
        assertEquals(InventoryActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        VehicleDetail saved = stored(NEW_ID);
        // Condition is stored as the letter "U" although the picker shows "Used".
        assertEquals("U 2019 Honda Accord LX Sedan", saved.getCondition() + " " + saved.getYear() + " " + saved.getMake() + " "
                + saved.getModel() + " " + saved.getPackageName() + " " + saved.getBodyStyle());
        // These are the ids that the picker tables give CVT and North Lot.
        assertEquals(3, saved.getTransmissionId());
        assertEquals(2, saved.getLotId());
        assertEquals(12000, (int) saved.getMileage());
        // The added option's id, 301, comes after the three standard ones.
        assertEquals("101|201|203|301", saved.getOptionIds());
    }

    @Test
    public void decodedEngineChoiceAndCustomTrimOverADecodedOneAreSaved() throws Exception {
        VehicleDetailsActivity add = open(new Intent().setAction("ADD"));
        pick(add, R.id.vehicleDetailCondition, "Used");
        pick(add, R.id.vehicleDetailYear, "2019");
        pick(add, R.id.vehicleDetailMake, "Ford");
        pick(add, R.id.vehicleDetailModel, "F-150");
        pick(add, R.id.vehicleDetailTrim, "XLT");
        // This trim decodes to more than one engine, so the screen asks for one and V8 is chosen.
        choose("V8");
        // Choosing the custom trim after a decoded one first asks for confirmation; its positive
        // button opens the text popup.
        pick(add, R.id.vehicleDetailTrim, add.getString(R.string.General__Custom_Trim_));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        type("XLT Sport");
        pick(add, R.id.vehicleDetailLot, "North Lot");
        ((EditText) add.findViewById(R.id.vehicleDetailMileage)).setText("30000");
        ((EditText) add.findViewById(R.id.vehicleDetailPrice)).setText("27995");
        save(add);
        waitFor(add::isFinishing);

        VehicleDetail saved = stored(NEW_ID);
        // The chosen engine is kept with engine type id 3, while the typed trim has package id 0.
        assertEquals("V8 3 XLT Sport 0", saved.getEngine() + " " + saved.getEngineTypeId() + " " + saved.getPackageName() + " "
                + saved.getPackageId());
        // This checks the engine size as the server stored it for the new vehicle.
        assertEquals("50", server.vehicleField(NEW_ID, "EngineSizeId"));
    }

    @Test
    public void addWithoutPackagesUsesCustomTrimOwnPickersAndChecksBeforeSaving() throws Exception {
        VehicleDetailsActivity add = open(new Intent().setAction("ADD"));
        pick(add, R.id.vehicleDetailCondition, "New");
        // Saving with only a condition picked is refused, and the toast asks for a make.
        save(add);
        assertEquals(add.getString(R.string.General_Alert_Select_Make), ShadowToast.getTextOfLatestToast());

        pick(add, R.id.vehicleDetailYear, "2010");
        pick(add, R.id.vehicleDetailMake, "Honda");
        pick(add, R.id.vehicleDetailModel, "Accord");
        // For 2010 there are no packages, so tapping the trim shows this popup, and its positive
        // button opens the custom trim popup.
        add.findViewById(R.id.vehicleDetailTrim).performClick();
        AlertDialog noPackages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.Activities_VehicleDetails_Popup_Trim_NoPackages), shadowOf(noPackages).getTitle());
        noPackages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        type("Base");
        // With nothing decoded, body style, engine, fuel and transmission must be picked by hand.
        pick(add, R.id.vehicleDetailType, "Coupe");
        pick(add, R.id.vehicleDetailEngineType, "V6");
        pick(add, R.id.vehicleDetailFuelType, "Diesel");
        pick(add, R.id.vehicleDetailTransmission, "Manual");
        ((EditText) add.findViewById(R.id.vehicleDetailMileage)).setText("5000");
        // Saving with mileage but no price is refused with the no-zero-price toast and nothing is
        // saved.
        save(add);
        assertEquals(add.getString(R.string.General_Alert_NoZeroPrice), ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.vehicleDetailPrice)).setText("9999");
        save(add);
        waitFor(add::isFinishing);

        VehicleDetail saved = stored(NEW_ID);
        assertEquals("2010 Accord Base 0", saved.getYear() + " " + saved.getModel() + " " + saved.getPackageName() + " " + saved.getPackageId());
        // These are the table ids of Coupe, V6, Diesel and Manual, in that order.
        assertEquals("4 2 2 2", saved.getBodyStyleId() + " " + saved.getEngineTypeId() + " " + saved.getFuelTypeId() + " "
                + saved.getTransmissionId());
    }

    @Test
    public void customMakeAndModelAreTyped() throws Exception {
        VehicleDetailsActivity add = open(new Intent().setAction("ADD"));
        pick(add, R.id.vehicleDetailMake, "- Custom Make -");
        type("Lada");
        // After a custom make is typed, the model list offers only the custom entry.
        assertEquals(Arrays.asList("- Custom Model -"), items(add, R.id.vehicleDetailModel));
        choose("- Custom Model -");
        type("Niva");

        assertEquals("Lada Niva", text(add, R.id.vehicleDetailMake) + " " + text(add, R.id.vehicleDetailModel));
        // Year was never picked in this test, and the message still lists all three fields.
        add.findViewById(R.id.vehicleDetailTrim).performClick();
        assertEquals("To look up trims, please fill in:\nYear\nMake\nModel",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void quickAddSavesShortFormAndReloadsItInEdit() throws Exception {
        VehicleDetailsActivity quick = open(new Intent().setAction("ADD").putExtra("QUICK_ADD", true));
        // QUICK_ADD hides trim, engine type, lot, stock and the options button, so only the short
        // form is filled.
        for (int hidden : new int[] {R.id.vehicleDetailTrim, R.id.vehicleDetailEngineType, R.id.vehicleDetailLot,
                R.id.vehicleDetailStock, R.id.vehicleDetailButtonSelectOptions}) {
            assertEquals(View.GONE, quick.findViewById(hidden).getVisibility());
        }
        pick(quick, R.id.vehicleDetailCondition, "Used");
        pick(quick, R.id.vehicleDetailYear, "2018");
        pick(quick, R.id.vehicleDetailMake, "Ford");
        pick(quick, R.id.vehicleDetailModel, "Escape");
        pick(quick, R.id.vehicleDetailType, "SUV");
        ((EditText) quick.findViewById(R.id.vehicleDetailMileage)).setText("100");
        ((EditText) quick.findViewById(R.id.vehicleDetailPrice)).setText("8000");

        save(quick);
        waitFor(quick::isFinishing);

        // After a QUICK_ADD save, the screen restarts in EDIT on the new vehicle.
        Intent reload = shadowOf(quick).getNextStartedActivity();
        assertEquals("EDIT", reload.getAction());
        assertEquals(NEW_ID, reload.getLongExtra("VEHICLE_ID", -1));
        VehicleDetailsActivity edit = open(reload);
        assertEquals("2018 Ford Escape SUV 8000", text(edit, R.id.vehicleDetailYear) + " " + text(edit, R.id.vehicleDetailMake) + " "
                + text(edit, R.id.vehicleDetailModel) + " " + text(edit, R.id.vehicleDetailType) + " " + text(edit, R.id.vehicleDetailPrice));
    }

    @Test
    public void fillFromVinDecodesATypedVin() throws Exception {
        VehicleDetailsActivity add = open(new Intent().setAction("ADD"));
        EditText vin = add.findViewById(R.id.vehicleDetailVin);
        // This VIN has 16 characters, one short of the 17-character VIN below, so it is rejected
        // as invalid and the screen stays open.
        vin.setText("1HGCV2F94MA10003");
        add.findViewById(R.id.vehicleDetailButtonFillFromVin).performClick();
        idle();
        assertEquals(add.getString(R.string.General_Error_InvalidVin), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // Each fill finishes the current screen and starts a new one, so every call is chained
        // from the screen the previous call returned.
        VehicleDetailsActivity decoded = fillFromVin(add, "1HGCV2F94MA100037");
        assertEquals("1HGCV2F94MA100037 2021 Honda Accord EX-L Sedan", text(decoded, R.id.vehicleDetailVin) + " "
                + text(decoded, R.id.vehicleDetailYear) + " " + text(decoded, R.id.vehicleDetailMake) + " "
                + text(decoded, R.id.vehicleDetailModel) + " " + text(decoded, R.id.vehicleDetailTrim) + " "
                + text(decoded, R.id.vehicleDetailType));
        assertEquals("2.0L I4 Turbo Gasoline Automatic 22", text(decoded, R.id.vehicleDetailEngineDescription) + " "
                + text(decoded, R.id.vehicleDetailFuelType) + " " + text(decoded, R.id.vehicleDetailTransmission) + " "
                + text(decoded, R.id.vehicleDetailMpg_City));

        // A well-formed VIN that the server knows nothing about still starts a new screen, along
        // with the no-information toast.
        VehicleDetailsActivity none = fillFromVin(decoded, "ZZZZZZZZZZZZZZZZZ");
        assertEquals(add.getString(R.string.General_Error_NoInformationForVin), ShadowToast.getTextOfLatestToast());

        // A VIN that names the model but none of its trims, and a pickup, whose body style has no sub-types.
        VehicleDetailsActivity modelOnly = fillFromVin(none, "1HGCV3F13LA100000");
        assertEquals("2020 Honda Accord", text(modelOnly, R.id.vehicleDetailYear) + " "
                + text(modelOnly, R.id.vehicleDetailMake) + " " + text(modelOnly, R.id.vehicleDetailModel));
        VehicleDetailsActivity pickup = fillFromVin(modelOnly, "1FTEW1EP0KA100111");
        assertEquals("2019 Ford F-150 XLT Pickup", text(pickup, R.id.vehicleDetailYear) + " " + text(pickup, R.id.vehicleDetailMake) + " "
                + text(pickup, R.id.vehicleDetailModel) + " " + text(pickup, R.id.vehicleDetailTrim) + " "
                + text(pickup, R.id.vehicleDetailType));
    }

    /** Types the VIN, taps fill from VIN and opens the screen it starts. */
    private static VehicleDetailsActivity fillFromVin(VehicleDetailsActivity from, String vin) {
        ((EditText) from.findViewById(R.id.vehicleDetailVin)).setText(vin);
        from.findViewById(R.id.vehicleDetailButtonFillFromVin).performClick();
        // The screen finishes as soon as the button is tapped, without idle().
        assertTrue(from.isFinishing());
        VehicleDetailsActivity next = Robolectric.buildActivity(VehicleDetailsActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return next;
    }

    /**
     * Starts the screen, its load done before its first layout; first signs in and loads the
     * picker tables, unless already signed in.
     */
    private VehicleDetailsActivity open(Intent intent) throws Exception {
        signInWithTables();
        // The screen is created, started and resumed but not yet made visible, so its load ends
        // before the first layout; visible() follows afterwards.
        ActivityController<VehicleDetailsActivity> controller = Robolectric.buildActivity(VehicleDetailsActivity.class, intent)
                .create().start().postCreate(null).resume();
        VehicleDetailsActivity activity = controller.get();
        waitFor(() -> !activity.initialLoad);
        controller.visible().topActivityResumed(true);
        idle();
        return activity;
    }

    /** Starts the screen with its load (a serial AsyncTask) held until after its first layout, as on a slow network. */
    private VehicleDetailsActivity openLaidOutBeforeLoad(Intent intent) throws Exception {
        signInWithTables();
        // SERIAL_EXECUTOR runs one task at a time, so the screen's load is queued behind this
        // blocking task until countDown().
        CountDownLatch network = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that an interruption is not swallowed.
                Thread.currentThread().interrupt();
            }
        });
        VehicleDetailsActivity activity = Robolectric.buildActivity(VehicleDetailsActivity.class, intent).setup().get();
        // initialLoad still being true after setup proves the screen has been laid out while its
        // load is held.
        assertTrue(activity.initialLoad);
        network.countDown();
        waitFor(() -> !activity.initialLoad);
        idle();
        return activity;
    }

    private void signInWithTables() throws Exception {
        // The sign-in and table load happen only once per test; later opens find the client
        // already authenticated.
        if (!EvroLinApplication.getInst().getClient().isAuthenticated()) {
            signIn();
            // loadInitialData starts filling the picker tables, and waitForTables blocks until it
            // is done.
            EvroLinApplication.getInst().getClient().loadInitialData();
            waitForTables();
        }
    }

    /** The VIN and every picker and field that a loaded vehicle fills, in screen order. */
    private static String shown(VehicleDetailsActivity activity) {
        // The order of this array is the order of the expected strings in the edit test.
        int[] fields = {R.id.vehicleDetailVin, R.id.vehicleDetailCondition, R.id.vehicleDetailYear, R.id.vehicleDetailMake,
                R.id.vehicleDetailModel, R.id.vehicleDetailTrim, R.id.vehicleDetailType, R.id.vehicleDetailTransmission,
                R.id.vehicleDetailMileage, R.id.vehicleDetailPrice, R.id.vehicleDetailLot};
        StringJoiner shown = new StringJoiner(" ");
        for (int field : fields) {
            shown.add(text(activity, field));
        }
        return shown.toString();
    }

    /** As the inventory opens a vehicle. */
    private static Intent vehicle(long id) {
        return new Intent().setAction("EDIT").putExtra("VEHICLE_ID", id);
    }

    private static void openDashboard() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The dashboard's own load is awaited first, and then the table loading it starts.
        waitFor(() -> !dashboard.initialLoad);
        waitForTables();
    }

    private static long rows(String table) {
        // queryNumEntries counts every row of the table.
        return DatabaseUtils.queryNumEntries(EvroLinApplication.getInst().getLocalDatabase().getReadableDatabase(), table);
    }

    private static VehicleDetail stored(long id) {
        return EvroLinApplication.getInst().getClient().getVehicleDetails(id);
    }

    /** Taps a picker and returns the rows of the list it opens. */
    private static List<CharSequence> items(Activity activity, int field) {
        activity.findViewById(field).performClick();
        return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    private static void pick(Activity activity, int field, String item) {
        // The item is used as the failure message, so a missing entry is reported by name.
        assertTrue(item, items(activity, field).contains(item));
        choose(item);
    }

    /** Taps the row named item in the list dialog shown last. */
    private static void choose(String item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // indexOf gives -1 for a missing item; pick checks for the item first, but a direct call
        // to choose does not.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
        idle();
    }

    /** Types into the custom make, model or trim popup shown last and taps OK. */
    private static void type(String text) {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(popup).getView()).setText(text);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Done, then Save in the unsaved-changes prompt. */
    private static void save(Activity activity) {
        // Done asks with the Save, Exit and Cancel prompt, and choose then taps Save.
        activity.findViewById(R.id.vehicleDetailDone).performClick();
        choose("Save");
    }

    /** Opens the options dialog and returns each group's name and count of selected options. */
    private static List<String> openOptions(Activity activity) {
        activity.findViewById(R.id.vehicleDetailButtonSelectOptions).performClick();
        ExpandableListView list = ShadowDialog.getLatestDialog().findViewById(R.id.vehicleOptionsList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // With a null convertView, each header is built fresh for this group.
            View header = adapter.getGroupView(i, false, null, list);
            groups.add(((TextView) header.findViewById(R.id.vehicleOptionGroupName)).getText() + " "
                    + ((TextView) header.findViewById(R.id.vehicleOptionGroupSelected)).getText());
        }
        return groups;
    }
}
