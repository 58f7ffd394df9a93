/*
 * Drives InventoryActivity through Robolectric against the stub server and checks what the list
 * holds after each user action. The setup method signs in, builds the activity up to resumed, then
 * waits until the initialLoad flag clears, so every test starts on the loaded first page. Tests
 * use the screen's own buttons and dialogs: the private helpers open a menu, click dialog items by
 * index, and read the adapter's InventoryVehicle items back. Each step that starts a load is
 * followed by a wait on isLoading, because the list is only final once that flag clears.
 */
package com.allevex.android.evrolin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.Client;
import com.evrolin.api.dom.InventoryVehicle;
import com.evrolin.api.dom.VehicleDetail;
import com.evrolin.testing.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The inventory screen against the stub server (32 seeded vehicles, 30 a page): paging, search,
 * filters, sort, reset, opening a vehicle and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryActivityTest extends AppTestCase {
    /**
     * Kept as a field so a test can drive the activity's lifecycle after setup.
     */
    private ActivityController<InventoryActivity> controller;
    private InventoryActivity activity;
    private ListView list;

    @Before
    public void openInventory() throws Exception {
        // Sign in before setup(), because setup() runs through onResume and the first load starts
        // there.
        signIn();
        EvroLinApplication app = EvroLinApplication.getInst();
        controller = Robolectric.buildActivity(InventoryActivity.class, new Intent(app, InventoryActivity.class)).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.inventoryList);
        // idle() then runs queued main-looper work, so rows are laid out before tests read
        // getChildAt.
        waitFor(() -> !activity.initialLoad);
        idle();
    }

    @Test
    public void listsFirstPageWithRowsAndPagesOnScrollUntilShortPage() throws Exception {
        // One full page of 30 out of the 32 vehicles.
        assertEquals(30, list.getCount());
        // Newest first: 105 (2018 Ford Escape, sold, one red image) was added last.
        View row = list.getChildAt(0);
        assertEquals("2018 Ford Escape", text(row, R.id.inventoryItemName));
        assertEquals("36676 miles", text(row, R.id.inventoryItemMileage));
        assertEquals("Stock #: S105", text(row, R.id.inventoryItemStock));
        assertEquals("52", text(row, R.id.inventoryItemViews));
        assertEquals("Sold", text(row, R.id.inventoryItemAvailability));
        assertEquals("$32,995.00", text(row, R.id.inventoryItemPrice));
        assertEquals("Used", text(row, R.id.inventoryItemCondition));
        // Posted time is relative, so only its shape is checked, e.g. "3 Months", "1 Day" or
        // "Today".
        assertTrue(text(row, R.id.inventoryItemPosted).matches("\\d+ (Year|Month|Day)s?|Today"));
        ImageView picture = row.findViewById(R.id.inventoryItemPicture);
        int size = activity.getResources().getDimensionPixelSize(R.dimen.inventory_list_image_size);
        // The picture arrives later, so the test waits until it is a bitmap scaled to the list
        // image size dimension, not just any drawable.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == size);

        // Selecting the last row triggers the next page: 30 + 2 = 32.
        scrollToEnd();
        waitFor(() -> !activity.isLoading);
        assertEquals(32, list.getCount());
        // The second page held 2 rows, fewer than 30, so scrolling again must not start another
        // load; this is checked at once, without waiting.
        scrollToEnd();
        assertFalse(activity.isLoading);
    }

    @Test
    public void searchListsMatchesAndResetBringsBackDefaultList() throws Exception {
        // The hardware search key opens the same Search prompt as the menu button; it is dismissed
        // so the next latest dialog is the menu's prompt.
        activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Search", shadowOf(prompt).getTitle().toString());
        prompt.dismiss();

        activity.findViewById(R.id.inventoryMenuSearch).performClick();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("camry");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !activity.isLoading);
        assertEquals(4, names().size());
        for (String name : names()) {
            assertTrue(name, name.endsWith("Toyota Camry"));
        }

        // Refresh drops the search and reloads the default first page, newest first.
        activity.findViewById(R.id.inventoryMenuRefresh).performClick();
        waitFor(() -> !activity.isLoading);
        assertEquals(30, list.getCount());
        assertEquals("2018 Ford Escape", names().get(0));
    }

    @Test
    public void filtersByConditionMakeModelAndAvailability() throws Exception {
        // The first value picks a section of the filter dialog, and any later values pick items in
        // the dialogs that section opens.
        filter(0, 2); // Condition: Used
        for (InventoryVehicle vehicle : vehicles()) {
            assertEquals("Used", vehicle.condition());
        }
        assertEquals(21, vehicles().size());

        filter(1, 2, 1); // Make/Model: Honda (makes come sorted: Any, Ford, Honda, Toyota), Accord
        for (String name : names()) {
            assertTrue(name, name.endsWith("Honda Accord"));
        }
        assertEquals(7, names().size());

        filter(2, 2); // Availability: Sold
        assertEquals(1, vehicles().size());
        // Checked by id because exactly one vehicle remains.
        assertEquals(123, vehicles().get(0).vehicleId);
    }

    @Test
    public void anotherMakeWithModelDialogCancelledListsEveryModelOfIt() throws Exception {
        filter(1, 3, 1); // Make/Model: Toyota, Camry
        assertEquals(4, names().size());
        for (String name : names()) {
            assertTrue(name, name.endsWith("Toyota Camry"));
        }

        filter(1, 2); // Make/Model: Honda, then the Model dialog is cancelled
        // Cancelling the model dialog keeps the make alone, so all 15 Hondas are listed rather
        // than the 7 Accords.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        waitFor(() -> !activity.isLoading);
        assertEquals(15, vehicles().size());
        for (InventoryVehicle vehicle : vehicles()) {
            assertEquals("Honda", vehicle.make);
        }
    }

    @Test
    public void sortsByChosenFieldAndOrderAndCancelledOrderTakesTheDefault() throws Exception {
        // Picking a field opens a second dialog for the order, answered by the following pick or
        // cancel.
        sort(4); // Price
        pick(0); // Low to High
        waitFor(() -> !activity.isLoading);
        assertEquals("Price Ascending", text(activity.getWindow().getDecorView(), R.id.SortByDescription));
        List<InventoryVehicle> sorted = vehicles();
        for (int i = 1; i < sorted.size(); i++) {
            // Order is checked only across the rows loaded so far.
            assertTrue(sorted.get(i - 1).price <= sorted.get(i).price);
        }

        sort(2); // Mileage
        // A cancelled order dialog takes that field's default order, which differs by field:
        // Mileage falls back to Descending, Make to Ascending.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        waitFor(() -> !activity.isLoading);
        assertEquals("Mileage Descending", text(activity.getWindow().getDecorView(), R.id.SortByDescription));
        // A full page of 30 shows the sort reloaded from page one.
        assertEquals(30, list.getCount());
        assertEquals(92109, vehicles().get(0).mileage);

        sort(1); // Make
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        waitFor(() -> !activity.isLoading);
        assertEquals("Make Ascending", text(activity.getWindow().getDecorView(), R.id.SortByDescription));
        assertEquals("Ford", vehicles().get(0).make);
    }

    @Test
    public void tapOpensVehicleInEditAndReturnRefreshesTheRow() throws Exception {
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("EDIT", opened.getAction());
        // The -1 default makes a missing extra fail the next equality.
        long id = opened.getLongExtra("VEHICLE_ID", -1);
        assertEquals(vehicles().get(1).vehicleId, id);

        // The price is changed on the server through the app's own client, standing in for an edit
        // made on the detail screen.
        Client client = EvroLinApplication.getInst().getClient();
        VehicleDetail detail = client.getVehicleDetails(id);
        detail.setPrice(9999);
        assertTrue(client.updateVehicle(detail));
        // Walks the lifecycle as on returning from another screen, which must reload the row from
        // the server.
        controller.pause().stop().restart().start().resume();
        idle();

        assertEquals("$9,999.00", text(list.getChildAt(1), R.id.inventoryItemPrice));
    }

    @Test
    public void longPressAsksThenDeletesVehicleAndReloads() throws Exception {
        long id = vehicles().get(0).vehicleId;
        // The long-click listener is called directly for row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the delete and the reload that follows it.
        waitFor(() -> !activity.isLoading && !activity.deleting);

        // Still 30, because the 31 vehicles left still fill a first page.
        assertEquals(30, list.getCount());
        for (InventoryVehicle vehicle : vehicles()) {
            assertTrue(vehicle.vehicleId != id);
        }
        // Null from the server confirms the vehicle itself was deleted, not just hidden.
        assertNull(EvroLinApplication.getInst().getClient().getInventoryDetails(id));
    }

    private void filter(int... choices) throws Exception {
        activity.findViewById(R.id.inventoryMenuFilter).performClick();
        for (int choice : choices) {
            pick(choice);
        }
        waitFor(() -> !activity.isLoading);
    }

    private void sort(int field) {
        activity.findViewById(R.id.inventoryMenuSort).performClick();
        pick(field);
    }

    /**
     * Clicks on whatever dialog is latest, then idles so any dialog that click opens becomes the
     * latest for the next pick.
     */
    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private void scrollToEnd() {
        list.setSelection(list.getCount() - 1);
        idle();
    }

    /**
     * Reads every adapter position, not only the visible child views.
     */
    private List<InventoryVehicle> vehicles() {
        List<InventoryVehicle> vehicles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            vehicles.add((InventoryVehicle) list.getItemAtPosition(i));
        }
        return vehicles;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (InventoryVehicle vehicle : vehicles()) {
            // Same "year make model" form as the row's name text, e.g. "2018 Ford Escape".
            names.add(vehicle.year + " " + vehicle.make + " " + vehicle.model);
        }
        return names;
    }
}
