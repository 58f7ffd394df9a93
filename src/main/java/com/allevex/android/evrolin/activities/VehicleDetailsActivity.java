/*
 * Drives the add, quick-add and edit screen for a single vehicle. The launching intent's action
 * and extras pick the mode. fetch loads the dealer lots and either the saved vehicle or a VIN
 * decode, and setVehicleInfo copies the result into the form. Each edit flows through text
 * watchers, focus handlers and selection popups into the shared vehicleChanges record, while
 * currentVehicle keeps the loaded copy. A decode walks a chain of postDecode steps (model,
 * package, body style, engine, fuel, mpg, transmission, features), taking single choices itself
 * and asking the user otherwise. Leaving or saving goes through exit and SaveVehicleTask, and
 * images flow through a gallery adapter registered with the upload manager.
 */
package com.allevex.android.evrolin.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.adapters.CfsExpandableAdapter;
import com.evrolin.adapters.GalleryImageAdapter;
import com.evrolin.api.Client;
import com.evrolin.api.decodedvin.dom.BodyStyle;
import com.evrolin.api.decodedvin.dom.DecodedVin;
import com.evrolin.api.decodedvin.dom.Engine;
import com.evrolin.api.decodedvin.dom.EngineCylinder;
import com.evrolin.api.decodedvin.dom.Feature;
import com.evrolin.api.decodedvin.dom.FeatureGroup;
import com.evrolin.api.decodedvin.dom.FuelType;
import com.evrolin.api.decodedvin.dom.Make;
import com.evrolin.api.decodedvin.dom.Model;
import com.evrolin.api.decodedvin.dom.Transmission;
import com.evrolin.api.decodedvin.dom.VehiclePackage;
import com.evrolin.api.dom.Lot;
import com.evrolin.api.dom.VehicleDetail;
import com.evrolin.api.dom.VehicleImage;
import com.evrolin.constants.ResultCodes;
import com.evrolin.database.TableNames;
import com.evrolin.database.dom.WhereClauseItem;
import com.evrolin.dialog.SelectionDialog;
import com.evrolin.extensions.VinEx;
import com.evrolin.fragments.CfsBaseActivity;
import com.evrolin.imaging.ImageCache;
import com.evrolin.imaging.upload.ImageUploadManager;
import com.evrolin.imaging.upload.impl.ImageUploadManagerImpl;
import com.evrolin.parser.DecodedVinParser;
import com.evrolin.tasks.QueryUploadImagesTask;
import com.evrolin.tasks.SaveVehicleTask;
import com.evrolin.tasks.dom.SaveVehicleTaskParameters;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * class VehicleDetailsActivity
 * <p>
 * This is the activity class for vehicle detail screen.
 */
public class VehicleDetailsActivity extends CfsBaseActivity implements View.OnClickListener, View.OnFocusChangeListener, QueryUploadImagesTask.OnQueryListener {
    /**
     * Exact length of a VIN. The VIN watcher cuts longer input down to this many characters, and
     * fetch accepts one extra leading 'I' on a passed-in VIN, removing it before validation.
     */
    private static final int VIN_LENGTH = 17;
    private static final String LOG_TAG = "VehicleDetailActivity";
    /**
     * Separator placed between option names in the option text. PIPE is the matching separator
     * between option ids, so two selected options 12 "Sunroof" and 40 "Tow" become "12|40" and
     * "Sunroof, Tow".
     */
    private static final String COMMA = ", ";
    private static final int TWO = 2;
    /**
     * ONE and ZERO serve as list indexes, as dialog item positions (Save is item ZERO and Exit is
     * item ONE in the exit prompt) and as the single-choice test in the decode chain, where a list
     * of size ONE is taken without asking.
     */
    private static final int ONE = 1;
    private static final int ZERO = 0;
    /**
     * These four zeros mean "not chosen". Custom entries and new parent selections reset dependent
     * ids to them, and trimPopup and warnRedecodePopup treat any id above them as a real
     * selection.
     */
    private static final int INVALID_PACKAGE_ID = 0;
    private static final int INVALID_MODEL_ID = 0;
    private static final int INVALID_MAKE_ID = 0;
    private static final int INVALID_YEAR = 0;
    /**
     * Static, so the value outlives this instance and is shared by every instance of the activity.
     * onCreate replaces it only when the intent has an action, so an intent without one keeps the
     * mode left by the previous instance, starting from "ADD". fetch compares it to "EDIT" and
     * "ADD"; any other value skips both branches.
     */
    public static String mode = "ADD";
    private static final char PIPE = '|';
    /**
     * Picker fields. onClick opens the matching popup for each one, and the popup writes the
     * chosen name both here and into vehicleChanges.
     */
    private TextView conditionText, yearText, makeText, modelText, typeText, engineTypeText, fuelTypeText, lotText, transmissionText, trimText;
    /**
     * Free-text and numeric fields. Each one has a tag that onFocusChange uses to recognise it and
     * a text watcher that copies its value into vehicleChanges.
     */
    private EditText vinEditText, mileageEditText, exteriorEditText, interiorEditText, mpgCityEditText, mpgHighwayEditText,
            engineDescriptionEditText, descriptionEditText, priceEditText, specialPriceEditText, wholesaleEditText, dealerCostEditText, stockEditText;
    private ToggleButton websiteToggle, soldToggle, displayVehicleToggle;
    private Button fillDetailsButton, optionsButton, addImageButton, doneButton, scanVinButton;
    private ImageView leftArrowImageButton, rightArrowImageButton;
    private Gallery imageGallery;
    private GalleryImageAdapter galImageAdapter;
    private CfsExpandableAdapter expandableListAdapter;
    private List<String> vehicleImageUrls;
    private View.OnClickListener imageClickListener;
    private List<String> years;
    /**
     * Snapshot of the selected features, taken when the options dialog opens. Cancel and back both
     * put a clone of it back into vehicleChanges, so checkboxes ticked in the dialog are dropped.
     */
    private volatile SparseArray<String> backupSelectedOptions;
    /**
     * Pattern "#" prints whole numbers only, rounding with the DecimalFormat default (half-even).
     * A price of 9999.5 shows as "10000". The other money fields are floored before formatting, so
     * the same value there shows as "9999".
     */
    private DecimalFormat mNoDecimalFormat = new DecimalFormat(
            "#");
    /**
     * Result of looking up the lot whose identifier equals vehicleChanges' lot id. setVehicleInfo
     * shows the display name of the first match, falling back to its name.
     */
    private volatile ArrayList<Lot> storedLots;
    /**
     * Every lot, ordered by displayName. When this is null or empty, the lot row is hidden.
     * lotPopup builds its choices from this list and maps the tapped index straight back into it.
     */
    private List<Lot> dealerLots;
    /**
     * isExiting is true while the unsaved-changes prompt is open. A second back press or Done tap
     * during that time does nothing. It is cleared by any choice in the prompt and by cancelling
     * it.
     */
    public volatile boolean isQuickAdd = false, isExiting = false;
    /**
     * Set by onRestoreInstanceState when a saved vehicle was found, so that fetch does not
     * overwrite the restored edits with a copy of the loaded vehicle.
     */
    public boolean restored = false;
    /**
     * decoding mutes the VIN text watcher while decode results and setVehicleInfo rewrite the VIN
     * field, and the end of setVehicleInfo clears it. decoded lets postDecode run once until
     * decodeTrigger resets it. It also stops fetch and load from resetting the record or its
     * changes-made flag after a decode.
     */
    private volatile boolean decoding = false, decoded = false;
    /**
     * One-popup-at-a-time guard. Each picker sets it before building its dialog and clears it in
     * dismiss and cancel listeners, so double taps do not stack dialogs.
     */
    private volatile boolean dialogShowing = false;
    /**
     * currentVehicle holds the vehicle as loaded for an edit and is not edited by the form.
     * vehicleChanges is the working copy that every field, popup and decode writes to and that
     * saving sends.
     */
    private volatile VehicleDetail currentVehicle = new VehicleDetail(), vehicleChanges = new VehicleDetail();
    /**
     * Images of a saved vehicle as returned by the client. initGallery turns them into thumbnail
     * URLs, and startImageManagement passes their URLs and ids on.
     */
    private volatile List<VehicleImage> vehicleImages = new ArrayList<VehicleImage>();
    /**
     * Options dialog built by optionsPopup; onCreateDialog hands back whichever one was last
     * built.
     */
    private Dialog vehicleOptionSelection;
    /**
     * Non-null while the "no vehicle" error dialog is shown, so repeated fetches do not open a
     * second copy. The OK handler clears it before finishing.
     */
    private Dialog invalidVehicleDialog;
    /**
     * Intent queued by scanVin; finishAndLaunchNewActivity starts it after this screen finishes.
     */
    private Intent nextIntent;

    /* * * * * * * * * * * * * * * * * *\
     * I N I T S  & O V E R R I D E S  *
    \* * * * * * * * * * * * * * * * * */

    /**
     * onCreate
     * <p>
     * sets the layout and reads the mode and quick add flag from the intent
     */
    @Override
    protected void onCreate(
            Bundle savedInstanceState) {
        // The base class is called first; it is expected to drive init, fetch and load, which read
        // the fields set below.
        super.onCreate(savedInstanceState);

        setContentView(
                R.layout.activities_vehicle_detail);

        // currentIntent is a base-class field that fetch, load and other methods read for the
        // vehicle id, VIN and flags.
        currentIntent = getIntent();
        // Only an intent with an action changes the mode and quick-add flag. Without one, the
        // static mode keeps its earlier value and isQuickAdd stays false.
        if (currentIntent != null && currentIntent.getAction() != null) {
            mode = currentIntent.getAction();
            isQuickAdd = currentIntent.getBooleanExtra(
                    "QUICK_ADD",
                    false);
        }
    }

    /* * * * * * * * *\
     * L I F E C Y C L E   M E T H O D S *
    \* * * * * * * * */

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // initGallery registers each new adapter with the shared upload manager. Unregistering
        // here stops upload callbacks from reaching an adapter of a destroyed screen.
        if (galImageAdapter != null) {
            ImageUploadManagerImpl.getInstance(getApplicationContext())
                                  .unregisterUploadListener(this,
                                          galImageAdapter);
        }
    }

    @Override
    public void onSaveInstanceState(
            Bundle savedInstanceState) {
        // Only the working record is saved. Views are rebuilt from it on restore, and
        // currentVehicle is not saved.
        savedInstanceState.putSerializable(
                "vehicle",
                vehicleChanges);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(
            Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A restored record replaces vehicleChanges, and restored is set so that fetch keeps these
        // edits instead of copying the loaded vehicle over them.
        if (savedInstanceState != null && savedInstanceState.getSerializable("vehicle") != null) {
            vehicleChanges = (VehicleDetail) savedInstanceState.getSerializable(
                    "vehicle");
            restored = true;
        }

        // Views are set up again and refilled from the restored record. initGallery unregisters
        // any earlier adapter before it registers a new one, so repeating init does not leave two
        // listeners.
        init();
        setVehicleInfo();
    }

    /**
     * init
     * <p>
     * override to set up the views, listeners, image folder and gallery
     */
    @Override
    public void init() {
        // The order matters. initButtons finds the arrow views before initGallery changes their
        // visibility. initText finds the fields before initListeners attaches watchers to them.
        // initListeners creates imageClickListener before initGallery passes it to the adapter.
        super.init();
        initConstants();
        initLists();
        initButtons();
        initText();
        initListeners();
        initLabels();
        initFolder();
        initGallery();
    }

    /**
     * fetch
     * <p>
     * loads the dealer lots and the vehicle to show
     */
    @Override
    public void fetch() {
        // Uses runOnUiThread for every UI change it makes (titles, the error dialog), so it works
        // whichever thread the base class calls it on.
        super.fetch();

        // A null where clause reads every lot, ordered by displayName; lotPopup and setVehicleInfo
        // use this list.
        dealerLots = EvroLinApplication.getInst()
                                         .getLocalDatabase()
                                         .getItems_SingleWhere(
                                                 TableNames.LOT,
                                                 null,
                                                 "displayName",
                                                 null,
                                                 Lot.class,
                                                 this,
                                                 this);

        // Edit mode loads the saved vehicle by id. An id of -1 (missing extra) or a null client
        // leaves currentVehicle as the empty record created with the field.
        if (mode.equals("EDIT")) {
            setActionBarTitleOnMainThread(R.string.Activities_VehicleDetails_Title);

            if (currentIntent.hasExtra("VEHICLE_ID")) {
                long vehicleId = currentIntent.getLongExtra(
                        "VEHICLE_ID",
                        -1);
                if (vehicleId != -1) {
                    Client client = EvroLinApplication.getInst()
                                                        .getClient(this);
                    if (client != null) {
                        currentVehicle = client.getVehicleDetails(vehicleId);
                        // The client found no vehicle for the id, so a non-cancelable error dialog
                        // opens and its OK button finishes the activity. The dialog must go
                        // through runOnUiThread because this may be off the main thread.
                        if (currentVehicle == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only one error dialog at a time; its OK handler nulls the
                                    // field before finishing.
                                    if (invalidVehicleDialog == null) {
                                        invalidVehicleDialog = new AlertDialog.Builder(
                                                VehicleDetailsActivity.this)
                                                                             .setTitle(
                                                                                     R.string.General_Error_NoVehicle)
                                                                             .setPositiveButton(
                                                                                     R.string.General_Ok,
                                                                                     new DialogInterface.OnClickListener() {
                                                                                         @Override
                                                                                         public void onClick(
                                                                                                 DialogInterface dialog,
                                                                                                 int which) {
                                                                                             invalidVehicleDialog = null;
                                                                                             finish();
                                                                                         }
                                                                                     })
                                                                             .setCancelable(
                                                                                     false)
                                                                             .show();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else if (mode.equals("ADD")) {
            isQuickAdd = currentIntent.getBooleanExtra(
                    "QUICK_ADD",
                    false);

            if (isQuickAdd) {
                setActionBarTitleOnMainThread(R.string.Activities_VehicleDetails_Title_QuickAdd);
            } else {
                setActionBarTitleOnMainThread(R.string.Activities_VehicleDetails_Title_Add);
            }

            if (currentIntent.hasExtra("VEHICLE_VIN")) {
                String vin = currentIntent.getStringExtra(
                        "VEHICLE_VIN");
                if (!TextUtils.isEmpty(vin)) {
                    // A passed VIN of 18 characters that starts with 'I' loses that first
                    // character, so an input of 'I' followed by 17 characters is checked as those
                    // 17. Other lengths go to validation unchanged.
                    if (vin.length() == VIN_LENGTH + 1 && vin.charAt(0) == 'I') {
                        vin = vin.substring(1);
                    }
                    // A valid VIN is decoded with preserveData false, so postDecode replaces
                    // vehicleChanges with a new record filled from the decode. A missing client
                    // skips the decode with no message.
                    if (VinEx.verifyValidVin(vin)) {
                        Client client = EvroLinApplication.getInst()
                                                            .getClient(this);
                        if (client != null) {
                            DecodedVinParser parser = client.getVehicleDetails(
                                    vin);
                            if (parser != null) {
                                postDecode(
                                        parser,
                                        false);
                            } else {
                                EvroLinApplication.getInst()
                                                    .makeToast(
                                                            R.string.General_Error_NoInformationForVin,
                                                            this);
                            }
                        }
                    } else {
                        EvroLinApplication.getInst()
                                            .makeToast(
                                                    R.string.General_Error_InvalidVin,
                                                    this);
                    }
                }
            }
        }

        // A fresh record is seeded only when there is no restored state, no saved id and no
        // decode. If nothing has been edited, it becomes a copy of the loaded vehicle (or an empty
        // one), so currentVehicle itself is never modified by the form.
        if (!this.restored && this.vehicleChanges.getVehicleId() <= 0 && !decoded) {
            if (!this.vehicleChanges.isChangesMade()) {
                if (currentVehicle != null) {
                    this.vehicleChanges = new VehicleDetail(
                            currentVehicle);
                } else {
                    this.vehicleChanges = new VehicleDetail();
                }
            }
            this.restored = false;
        }

        // Looks up the vehicle's own lot by identifier. A lot id of 0 on a new vehicle simply
        // looks for identifier "0".
        ArrayList<WhereClauseItem> whereArray = new ArrayList<WhereClauseItem>();
        WhereClauseItem where = new WhereClauseItem();
        where.column = "identifier";
        where.equals = true;
        where.value = String.valueOf(vehicleChanges.getLotId());
        whereArray.add(where);

        storedLots = EvroLinApplication.getInst()
                                         .getLocalDatabase()
                                         .getItems(
                                                 TableNames.LOT,
                                                 whereArray,
                                                 null,
                                                 null,
                                                 Lot.class,
                                                 this,
                                                 this);

        // Builds currentVehicle's option id and text strings in the same pipe and comma format
        // that vehicleOptionTextUpdate writes into vehicleChanges, so the two can be compared.
        convertOptionsForComparison();
        // Only a saved vehicle has images to ask for. loadImages also clears that vehicle's cached
        // images before the client call.
        if (vehicleChanges.getVehicleId() > 0) {
            vehicleImages = loadImages();
        }
    }

    /**
     * onResume
     * <p>
     * Re-creates the gallery if needed and queries the images that are still uploading.
     */
    @Override
    public void onResume() {
        // The gallery is rebuilt only when this instance has not built one yet; on other resumes
        // the existing adapter is kept.
        super.onResume();
        //Only reinit the gallery when necessary
        if (imageGallery == null) {
            this.initGallery();
        }

        //requery the db for images that should be uploading.
        if (vehicleChanges != null && vehicleChanges.getVehicleId() > 0) {
            QueryUploadImagesTask task = new QueryUploadImagesTask(this);
            task.execute(new Long[]{vehicleChanges.getVehicleId()});
        }
    }

    /**
     * load
     * <p>
     * override to load the contents of the intent to display
     */
    @Override
    public void load() {
        // Runs after fetch, so the images and record it loaded are in place when the gallery and
        // form are built here.
        super.load();

        // A saved vehicle gets a gallery built from the images fetch just loaded. An unsaved one
        // keeps the hidden gallery from init.
        if (this.vehicleChanges.getVehicleId() > 0) {
            this.initGallery();
        }

        // The form is filled through runOnUiThread, because setVehicleInfo touches views.
        refreshVehicleInfo();

        // On the first load, a record that was not produced by a decode is marked unchanged, so
        // leaving straight away does not prompt to save. A decode keeps its changes-made flag so
        // the prompt still appears.
        if (this.initialLoad && !decoded) {
            this.vehicleChanges.setChangesMade(false);
        }

        // Set by reloadLaunchImageManagement after a save that was started to add images, so image
        // management opens as soon as the saved vehicle is shown.
        if (currentIntent.getBooleanExtra("LAUNCH_IMAGEMANAGEMENT", false)) {
            imageManagementPrep(true);
        }
    }

    /* * * * * * * * * * * * *\
     *  G E N E R A L   M E T H O D S  *
    \ * * * * * * * * * * * * */

    public void convertOptionsForComparison() {
        // Only a vehicle that has a feature skeleton gets its option strings rebuilt; otherwise
        // whatever strings it came with are kept.
        if (currentVehicle != null && currentVehicle.getFeatureSkeleton() != null && currentVehicle.getFeatureSkeleton().length > 0) {
            currentVehicle.setOptionIds("");
            currentVehicle.setOptionText("");
            StringBuilder optionIdBuilder = new StringBuilder();
            StringBuilder optionTextBuilder = new StringBuilder();
            // SparseArray keeps keys in ascending order, so the ids come out sorted. With
            // {12:"Sunroof", 40:"Tow"} the result is "12|40" and "Sunroof, Tow"; a separator is
            // added after every entry except the last.
            for (int i = 0; i < currentVehicle.getSelectedFeatures()
                                              .size(); i++) {
                optionIdBuilder.append(currentVehicle.getSelectedFeatures()
                                                     .keyAt(i));
                optionTextBuilder.append(currentVehicle.getSelectedFeatures()
                                                       .valueAt(i));
                if (i < (currentVehicle.getSelectedFeatures()
                                       .size() - 1)) {
                    optionIdBuilder.append(PIPE);
                    optionTextBuilder.append(COMMA);
                }
            }
            currentVehicle.setOptionIds(optionIdBuilder.toString());
            currentVehicle.setOptionText(optionTextBuilder.toString());
        }
    }

    /**
     * Posts the title change to the main thread so fetch can call it whatever thread it runs on.
     */
    private void setActionBarTitleOnMainThread(
            final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActionBar().setTitle(
                        resourceId);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit with no follow-up, so unsaved changes are offered for Save, Exit
        // or Cancel instead of being dropped.
        exit(null);
    }

    @Override
    protected Dialog onCreateDialog(
            int id) {
        // Returns the last options dialog built by optionsPopup, whatever the id, or null if that
        // popup has not been opened yet.
        return vehicleOptionSelection;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // Images are reloaded only for a successful result. Request code CAPTURE_IMAGE is
        // excluded, and IMAGE_GALLERY is the code used for image management.
        if (vehicleChanges != null &&
                requestCode != ResultCodes.CAPTURE_IMAGE &&
                resultCode == Activity.RESULT_OK && EvroLinApplication.getInst() != null) {
            // Runs ImageLoadTask, which empties the gallery, fetches the current image list and
            // rebuilds the gallery when it finishes.
            this.refreshImages();
        }
    }

    /**
     * func runs after a save or a discard. When it is null, a save in ADD mode returns to the
     * inventory screen, a quick add is reopened in EDIT by SaveVehicleTask, and other cases just
     * finish.
     */
    protected void exit(
            final Callable<Void> func) {
        // The prompt appears only when there are unsaved changes and no prompt is already open.
        // With changes and a prompt already open, nothing happens at all.
        if (vehicleChanges.isChangesMade() && !isExiting) {
            isExiting = true;
            final VehicleDetailsActivity activity = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle(
                    this.getResources()
                        .getString(
                                R.string.Activities_VehicleDetails_Popup_ChangesDetected))
                   .setItems(
                           new String[]{
                                   this.getResources()
                                       .getString(
                                               R.string.General_Save),
                                   this.getResources()
                                       .getString(
                                               R.string.General_Exit),
                                   this.getResources()
                                       .getString(
                                               R.string.General_Cancel)},
                           new DialogInterface.OnClickListener() {

                               @Override
                               public void onClick(
                                       DialogInterface dialog,
                                       int which) {
                                   // Item positions follow the array above: 0 is Save, 1 is Exit
                                   // (discard) and 2 is Cancel, which falls to default and only
                                   // closes the prompt.
                                   switch(which) {
                                       case ZERO:
                                           // Validation comes first. On failure isReadyForUpload
                                           // shows a toast and nothing is saved, but the prompt
                                           // still closes, so the user stays on the screen with
                                           // the edits.
                                           if (isReadyForUpload()) {
                                               SaveVehicleTask task = new SaveVehicleTask(
                                                       activity,
                                                       VehicleDetailsActivity.this);
                                               SaveVehicleTaskParameters params = new SaveVehicleTaskParameters();
                                               params.mode = mode;
                                               params.currentVehicle = vehicleChanges;
                                               params.isQuickAdd = isQuickAdd;
                                               if (func == null && !isQuickAdd) {
                                                   params.func = new Callable<Void>() {
                                                       @Override
                                                       public Void call()
                                                               throws Exception {
                                                           runOnUiThread(new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   // The mode is read when the callable runs after the
                                                                   // save, not when the prompt was answered.
                                                                   if ("ADD".equals(mode)) {
                                                                       Intent inventoryIntent = new Intent(
                                                                               VehicleDetailsActivity.this,
                                                                               InventoryActivity.class);
                                                                       inventoryIntent.setFlags(
                                                                               Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                       startActivity(
                                                                               inventoryIntent);
                                                                   }
                                                                   // Every path that reaches this runnable finishes
                                                                   // this screen; in ADD mode the inventory screen is
                                                                   // started first.
                                                                   finish();
                                                               }
                                                           });
                                                           return null;
                                                       }
                                                   };
                                               } else {
                                                   params.func = func;
                                               }
                                               // The save runs asynchronously, so the prompt closes
                                               // and isExiting is cleared below before the save
                                               // ends.
                                               task.execute(
                                                       new SaveVehicleTaskParameters[]{
                                                               params});
                                           }
                                           break;
                                       case ONE:
                                           // Exit discards the edits and runs the caller's
                                           // follow-up, such as scanVin launching the scanner.
                                           // With no follow-up, the screen simply finishes.
                                           if (func != null) {
                                               try {
                                                   func.call();
                                               } catch(Exception e) {
                                                   EvroLinApplication.handleException(
                                                           LOG_TAG,
                                                           e);
                                               }
                                           } else {
                                               VehicleDetailsActivity.this.finish();
                                           }
                                           break;
                                       default:
                                   }
                                   // Cleared for every choice, including Cancel, so a later back
                                   // press can prompt again.
                                   isExiting = false;
                                   try {
                                       dialog.dismiss();
                                   } catch(Exception e) {
                                       EvroLinApplication.handleException(
                                               LOG_TAG,
                                               e);
                                   }
                               }
                           });
            Dialog dialog = builder.create();
            // Cancelling with back or an outside tap does not reach the item listener, so the
            // guard flag is cleared here too.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface dialog) {
                    isExiting = false;
                }
            });
            dialog.show();
        } else if (!isExiting) {
            if (func != null) {
                try {
                    func.call();
                } catch(Exception e) {
                    EvroLinApplication.handleException(
                            LOG_TAG,
                            e);
                }
            } else {
                this.finish();
            }
        }
    }

    /**
     * The folder path ends in the vehicle id, so an unsaved vehicle (id 0) uses "<base>/upload/0".
     * Nothing is created when there is no SD card, and an existing folder is left alone.
     */
    private void initFolder() {
        //Create the upload folder for this vehicle on the SD card
        if (ImageCache.hasSdCard()) {
            ImageCache cache = EvroLinApplication.getInst()
                                                   .getImageCache();
            String outputFile = cache.getBaseFolder()
                                     .getAbsolutePath() + "/upload/" +
                    vehicleChanges.getVehicleId();
            File outputFolder = new File(
                    outputFile);
            if (!outputFolder.isDirectory()) {
                outputFolder.mkdirs();
            }
        }
    }

    private void refreshImages() {
        new ImageLoadTask(this).execute();
    }

    /**
     * Must run on the UI thread because it notifies the adapter. ImageLoadTask calls it from
     * onPreExecute.
     */
    private void clearImages() {
        vehicleImageUrls.clear();
        galImageAdapter.notifyDataSetChanged();
    }

    /**
     * Returns an empty list when the vehicle is unsaved or no client is available. Otherwise it
     * clears the vehicle's cached images, when an image cache exists, and returns the client's
     * list. Both fetch and ImageLoadTask's background step call it.
     */
    private List<VehicleImage> loadImages() {
        List<VehicleImage> images = new LinkedList<VehicleImage>();
        if (vehicleChanges != null && vehicleChanges.getVehicleId() > 0) {
            if (EvroLinApplication.getInst()
                                    .getImageCache() != null) {
                EvroLinApplication.getInst()
                                    .getImageCache()
                                    .deleteVehicleImages(
                                            vehicleChanges.getVehicleId());
            }
            Client client = EvroLinApplication.getInst()
                                                .getClient(this);
            if (client != null) {
                images = client.getVehicleImages(vehicleChanges.getVehicleId());
            }
        }
        return images;
    }

    /**
     * Rebuilds the gallery from vehicleImages each time it is called. The selection listener does
     * nothing; it is set to satisfy the Gallery API.
     */
    private void initGallery() {
        imageGallery = (Gallery) findViewById(
                R.id.vehicleDetailGallery);
        imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int pos,
                    long id) {
            }

            @Override
            public void onNothingSelected(
                    AdapterView<?> arg0) {
            }
        });
        // URLs are rewritten to their thumbnail path in place on the VehicleImage objects. For
        // example, "img/7/a.jpg" becomes "img/7/thumbs/a.jpg". A URL that already contains
        // "thumbs", is empty, or has its last slash at index 0 or none at all is kept as is.
        // Because the objects are changed, startImageManagement later sends these rewritten URLs.
        vehicleImageUrls = new ArrayList<String>();
        for (VehicleImage image : vehicleImages) {
            if (!TextUtils.isEmpty(image.ImageUrl) && !image.ImageUrl.contains(
                    "thumbs")) {
                int place = image.ImageUrl.lastIndexOf("/");
                if (place > 0)
                    image.ImageUrl = image.ImageUrl.substring(
                            0,
                            place) + "/thumbs/" +
                            image.ImageUrl.substring(
                                    place + 1);
            }
            vehicleImageUrls.add(image.ImageUrl);
        }
        // The old adapter is unregistered before it is replaced, so the upload manager never holds
        // more than one adapter from this screen.
        if (galImageAdapter != null) {
            ImageUploadManagerImpl.getInstance(getApplicationContext())
                                  .unregisterUploadListener(this,
                                          galImageAdapter);
        }
        galImageAdapter = new GalleryImageAdapter(
                this,
                vehicleChanges.getVehicleId(),
                vehicleImageUrls,
                imageClickListener);
        ImageUploadManagerImpl.getInstance(getApplicationContext())
                              .registerUploadListener(this,
                                      galImageAdapter);
        imageGallery.setAdapter(galImageAdapter);

        // The gallery and its arrows are hidden for an unsaved vehicle or when there are no
        // images, and shown otherwise.
        if (vehicleChanges.getVehicleId() <= 0 || vehicleImages == null || vehicleImages.size() <= 0) {
            leftArrowImageButton.setVisibility(View.GONE);
            rightArrowImageButton.setVisibility(View.GONE);
            imageGallery.setVisibility(View.GONE);
        } else {
            leftArrowImageButton.setVisibility(View.VISIBLE);
            rightArrowImageButton.setVisibility(View.VISIBLE);
            imageGallery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * initConstants
     * <p>
     * builds the list of selectable model years, from next year down to 1900
     */
    private void initConstants() {
        // If the current year is Y, the list runs Y+1, Y, Y-1 … 1900, which is Y−1898 entries,
        // newest first as yearPopup shows them.
        Calendar c = Calendar.getInstance();
        years = new ArrayList<String>();
        for (int year = c.get(Calendar.YEAR) + ONE; year >= 1900; year--) {
            years.add(String.valueOf(year));
        }
    }

    /**
     * Every button, arrow and toggle sends its clicks to this activity's onClick, which tells them
     * apart by view id.
     */
    public void initButtons() {
        fillDetailsButton = (Button) findViewById(R.id.vehicleDetailButtonFillFromVin);
        fillDetailsButton.setOnClickListener(this);
        scanVinButton = (Button) findViewById(R.id.vehicleDetailButtonScanVin);
        scanVinButton.setOnClickListener(this);
        optionsButton = (Button) findViewById(R.id.vehicleDetailButtonSelectOptions);
        optionsButton.setOnClickListener(this);
        doneButton = (Button) findViewById(R.id.vehicleDetailDone);
        doneButton.setOnClickListener(this);

        addImageButton = (Button) findViewById(R.id.addImage);
        addImageButton.setOnClickListener(this);

        leftArrowImageButton = (ImageView) findViewById(R.id.imageScrollLeft);
        leftArrowImageButton.setOnClickListener(this);

        rightArrowImageButton = (ImageView) findViewById(R.id.imageScrollRight);
        rightArrowImageButton.setOnClickListener(this);

        websiteToggle = (ToggleButton) findViewById(R.id.vehicleDetailWebsite);
        websiteToggle.setOnClickListener(this);

        soldToggle = (ToggleButton) findViewById(R.id.vehicleDetailSold);
        soldToggle.setOnClickListener(this);

        displayVehicleToggle = (ToggleButton) findViewById(R.id.vehicleDetailDisplayVehicle);
        displayVehicleToggle.setOnClickListener(this);

        // An unsaved vehicle has no images, so the scroll arrows start hidden; initGallery and
        // imageManagementPrep show them again later.
        if (vehicleChanges.getVehicleId() < 1) {
            leftArrowImageButton.setVisibility(View.GONE);
            rightArrowImageButton.setVisibility(View.GONE);
        }

        // Quick add hides the options button and the three toggles, and initText and initLabels
        // hide the matching fields and labels.
        if (isQuickAdd) {
            this.optionsButton.setVisibility(View.GONE);
            this.websiteToggle.setVisibility(View.GONE);
            this.soldToggle.setVisibility(View.GONE);
            this.displayVehicleToggle.setVisibility(View.GONE);
        }
    }

    /**
     * initText
     * <p>
     * override-set up all the text fields with views for user modification on
     * the vehicle detail activity screen
     */
    public void initText() {
        // Each tag is a fixed key that onFocusChange compares against to find the field that lost
        // focus. Picker fields send clicks to onClick, and edit fields send focus changes to
        // onFocusChange.
        conditionText = (TextView) findViewById(R.id.vehicleDetailCondition);
        conditionText.setOnClickListener(this);
        conditionText.setTag("Condition");

        yearText = (TextView) findViewById(R.id.vehicleDetailYear);
        yearText.setOnClickListener(this);
        yearText.setTag("ModelYear");

        makeText = (TextView) findViewById(R.id.vehicleDetailMake);
        makeText.setOnClickListener(this);
        makeText.setTag("Make");

        modelText = (TextView) findViewById(R.id.vehicleDetailModel);
        modelText.setOnClickListener(this);
        modelText.setTag("Model");

        typeText = (TextView) findViewById(R.id.vehicleDetailType);
        typeText.setOnClickListener(this);
        typeText.setTag("Type");

        engineTypeText = (TextView) findViewById(R.id.vehicleDetailEngineType);
        engineTypeText.setOnClickListener(this);
        engineTypeText.setTag("EngineType");

        fuelTypeText = (TextView) findViewById(R.id.vehicleDetailFuelType);
        fuelTypeText.setOnClickListener(this);
        fuelTypeText.setTag("FuelType");

        lotText = (TextView) findViewById(R.id.vehicleDetailLot);
        lotText.setOnClickListener(this);
        lotText.setTag("Lot");

        vinEditText = (EditText) findViewById(R.id.vehicleDetailVin);
        vinEditText.setTag("VIN");
        vinEditText.setOnFocusChangeListener(this);

        trimText = (TextView) findViewById(R.id.vehicleDetailTrim);
        trimText.setTag("Trim");
        trimText.setOnClickListener(this);

        mileageEditText = (EditText) findViewById(R.id.vehicleDetailMileage);
        mileageEditText.setTag("Mileage");
        mileageEditText.setOnFocusChangeListener(this);

        mpgCityEditText = (EditText) findViewById(R.id.vehicleDetailMpg_City);
        mpgCityEditText.setTag("MPGCity");
        mpgCityEditText.setOnFocusChangeListener(this);

        mpgHighwayEditText = (EditText) findViewById(R.id.vehicleDetailMpg_Highway);
        mpgHighwayEditText.setTag("MPGHighway");
        mpgHighwayEditText.setOnFocusChangeListener(this);
        // The Next action on highway mpg opens the engine type picker instead of moving on. Focus
        // then goes to the engine description field for every action, handled or not.
        mpgHighwayEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(
                    TextView v,
                    int actionId,
                    KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    engineTypePopup(engineTypeText);
                    handled = true;
                }
                engineDescriptionEditText.requestFocus();
                return handled;
            }
        });

        engineDescriptionEditText = (EditText) findViewById(R.id.vehicleDetailEngineDescription);
        engineDescriptionEditText.setTag("EngineDescription");
        engineDescriptionEditText.setOnFocusChangeListener(this);

        // The transmission field gets its click listener in setVehicleInfo, not here.
        transmissionText = (TextView) findViewById(R.id.vehicleDetailTransmission);
        transmissionText.setTag("Transmission");

        interiorEditText = (EditText) findViewById(R.id.vehicleDetailInterior);
        interiorEditText.setTag("InteriorColor");
        interiorEditText.setOnFocusChangeListener(this);

        exteriorEditText = (EditText) findViewById(R.id.vehicleDetailExterior);
        exteriorEditText.setTag("ExteriorColor");
        exteriorEditText.setOnFocusChangeListener(this);

        descriptionEditText = (EditText) findViewById(R.id.vehicleDetailDescription);
        descriptionEditText.setTag("Description");
        descriptionEditText.setOnFocusChangeListener(this);

        priceEditText = (EditText) findViewById(R.id.vehicleDetailPrice);
        priceEditText.setTag("Price");
        priceEditText.setOnFocusChangeListener(this);

        specialPriceEditText = (EditText) findViewById(R.id.vehicleDetailSpecialPrice);
        specialPriceEditText.setTag("SpecialPrice");
        specialPriceEditText.setOnFocusChangeListener(this);

        wholesaleEditText = (EditText) findViewById(R.id.vehicleDetailWholesale);
        wholesaleEditText.setTag("WholesalePrice");
        wholesaleEditText.setOnFocusChangeListener(this);

        dealerCostEditText = (EditText) findViewById(R.id.vehicleDetailDealerCost);
        dealerCostEditText.setTag("DealerCost");
        dealerCostEditText.setOnFocusChangeListener(this);

        stockEditText = (EditText) findViewById(R.id.vehicleDetailStock);
        stockEditText.setTag("StockEditText");
        stockEditText.setOnFocusChangeListener(this);

        // Quick add shows only the basic fields, aligned with the body style field
        if (isQuickAdd) {
            // Rules added here change the existing layout params objects of the fields, which are
            // then set again so the layout picks them up.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vinEditText.getLayoutParams();
            params.addRule(
                    RelativeLayout.ALIGN_LEFT,
                    typeText.getId());
            vinEditText.setLayoutParams(params);

            RelativeLayout.LayoutParams conditionParams = (RelativeLayout.LayoutParams) conditionText.getLayoutParams();
            conditionParams.addRule(
                    RelativeLayout.ALIGN_LEFT,
                    typeText.getId());
            conditionParams.setMargins(
                    0,
                    5,
                    5,
                    5);
            conditionText.setLayoutParams(conditionParams);

            RelativeLayout.LayoutParams yearParams = (RelativeLayout.LayoutParams) yearText.getLayoutParams();
            yearParams.setMargins(
                    0,
                    5,
                    5,
                    5);
            yearParams.addRule(
                    RelativeLayout.ALIGN_LEFT,
                    typeText.getId());
            yearText.setLayoutParams(yearParams);

            RelativeLayout.LayoutParams makeParams = (RelativeLayout.LayoutParams) makeText.getLayoutParams();
            makeParams.setMargins(
                    0,
                    5,
                    5,
                    5);
            makeParams.addRule(
                    RelativeLayout.ALIGN_LEFT,
                    typeText.getId());
            makeText.setLayoutParams(makeParams);

            RelativeLayout.LayoutParams modelParams = (RelativeLayout.LayoutParams) modelText.getLayoutParams();
            modelParams.setMargins(
                    0,
                    5,
                    5,
                    5);
            modelParams.addRule(
                    RelativeLayout.ALIGN_LEFT,
                    typeText.getId());
            modelText.setLayoutParams(modelParams);

            RelativeLayout.LayoutParams mileageParams = (RelativeLayout.LayoutParams) mileageEditText.getLayoutParams();
            mileageParams.setMargins(
                    0,
                    5,
                    5,
                    5);
            mileageParams.addRule(
                    RelativeLayout.ALIGN_LEFT,
                    typeText.getId());
            mileageEditText.setLayoutParams(mileageParams);

            RelativeLayout.LayoutParams priceParams = (RelativeLayout.LayoutParams) priceEditText.getLayoutParams();
            priceParams.setMargins(
                    0,
                    5,
                    5,
                    5);
            priceParams.addRule(
                    RelativeLayout.ALIGN_LEFT,
                    typeText.getId());
            // Replaces the bottom margin of 5 set by setMargins just above with 100 for the price
            // field.
            priceParams.bottomMargin = 100;
            priceEditText.setLayoutParams(priceParams);

            RelativeLayout.LayoutParams typeParams = (RelativeLayout.LayoutParams) typeText.getLayoutParams();
            typeParams.setMargins(
                    5,
                    5,
                    5,
                    5);
            typeText.setLayoutParams(typeParams);

            engineTypeText.setVisibility(View.GONE);
            fuelTypeText.setVisibility(View.GONE);
            lotText.setVisibility(View.GONE);
            trimText.setVisibility(View.GONE);

            mpgCityEditText.setVisibility(View.GONE);
            mpgHighwayEditText.setVisibility(View.GONE);

            engineDescriptionEditText.setVisibility(View.GONE);
            transmissionText.setVisibility(View.GONE);
            interiorEditText.setVisibility(View.GONE);
            exteriorEditText.setVisibility(View.GONE);

            descriptionEditText.setVisibility(View.GONE);
            specialPriceEditText.setVisibility(View.GONE);

            wholesaleEditText.setVisibility(View.GONE);
            dealerCostEditText.setVisibility(View.GONE);

            stockEditText.setVisibility(View.GONE);
        }
    }

    /**
     * initLabels
     * <p>
     * override set up for all the label fields on the vehicle detail
     * activity screen
     */
    private void initLabels() {
        // The image label is hidden in quick add and for any vehicle without an id, just like the
        // gallery.
        if (isQuickAdd || vehicleChanges.getVehicleId() < 1) {
            TextView imageLabel = (TextView) findViewById(R.id.imageLabel);
            imageLabel.setVisibility(View.GONE);
        }

        // Quick add hides each section and field label whose field initText or initButtons hid.
        if (isQuickAdd) {
            TextView quickfillLabel = (TextView) findViewById(R.id.quickFill);
            quickfillLabel.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vinEditText.getLayoutParams();
            // Changes the VIN field's params in place, setting its top margin to the medium
            // padding.
            params.topMargin = getResources().getDimensionPixelOffset(R.dimen.padding_medium);

            TextView basicDetailsLabel = (TextView) findViewById(R.id.basicDetailsLabel);
            basicDetailsLabel.setVisibility(View.GONE);

            TextView statisticsLabel = (TextView) findViewById(R.id.statisticsLabel);
            statisticsLabel.setVisibility(View.GONE);

            TextView engineSectionLabel = (TextView) findViewById(R.id.engineSectionLabel);
            engineSectionLabel.setVisibility(View.GONE);

            TextView colorLabel = (TextView) findViewById(R.id.colorLabel);
            colorLabel.setVisibility(View.GONE);

            TextView descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);
            descriptionLabel.setVisibility(View.GONE);

            TextView optionsLabel = (TextView) findViewById(R.id.optionsLabel);
            optionsLabel.setVisibility(View.GONE);

            TextView priceLabel = (TextView) findViewById(R.id.pricingLabel);
            priceLabel.setVisibility(View.GONE);

            TextView displayLabel = (TextView) findViewById(R.id.displayLabel);
            displayLabel.setVisibility(View.GONE);

            TextView interiorLabel = (TextView) findViewById(R.id.vehicleDetailInteriorLabel);
            interiorLabel.setVisibility(View.GONE);

            TextView exteriorLabel = (TextView) findViewById(R.id.vehicleDetailExteriorLabel);
            exteriorLabel.setVisibility(View.GONE);

            TextView trimLabel = (TextView) findViewById(R.id.vehicleDetailTrimLabel);
            trimLabel.setVisibility(View.GONE);

            TextView mpgCityLabel = (TextView) findViewById(R.id.vehicleDetailMpg_CityLabel);
            mpgCityLabel.setVisibility(View.GONE);

            TextView mpgHighwayLabel = (TextView) findViewById(R.id.vehicleDetailMpg_HighwayLabel);
            mpgHighwayLabel.setVisibility(View.GONE);

            TextView engineTypeLabel = (TextView) findViewById(R.id.vehicleDetailEngineTypeLabel);
            engineTypeLabel.setVisibility(View.GONE);

            TextView engineDescriptionLabel = (TextView) findViewById(R.id.vehicleDetailEngineDescriptionLabel);
            engineDescriptionLabel.setVisibility(View.GONE);

            TextView transmissionLabel = (TextView) findViewById(R.id.vehicleDetailTransmissionLabel);
            transmissionLabel.setVisibility(View.GONE);

            TextView fuelTypeLabel = (TextView) findViewById(R.id.vehicleDetailFuelTypeLabel);
            fuelTypeLabel.setVisibility(View.GONE);

            TextView specialPriceLabel = (TextView) findViewById(R.id.vehicleDetailSpecialPriceLabel);
            specialPriceLabel.setVisibility(View.GONE);

            TextView wholesaleLabel = (TextView) findViewById(R.id.vehicleDetailWholesaleLabel);
            wholesaleLabel.setVisibility(View.GONE);

            TextView dealerCostLabel = (TextView) findViewById(R.id.vehicleDetailDealerCostLabel);
            dealerCostLabel.setVisibility(View.GONE);

            TextView stockLabel = (TextView) findViewById(R.id.vehicleDetailStockLabel);
            stockLabel.setVisibility(View.GONE);

            TextView lotLabel = (TextView) findViewById(R.id.vehicleDetailLotLabel);
            lotLabel.setVisibility(View.GONE);

            TextView websiteLabel = (TextView) findViewById(R.id.vehicleDetailWebsiteLabel);
            websiteLabel.setVisibility(View.GONE);

            TextView soldLabel = (TextView) findViewById(R.id.vehicleDetailSoldLabel);
            soldLabel.setVisibility(View.GONE);

            TextView displayToggleLabel = (TextView) findViewById(R.id.vehicleDetailDisplayVehicleLabel);
            displayToggleLabel.setVisibility(View.GONE);
        }
    }

    /**
     * initLists
     * <p>
     * override to initialize the navigation lists of the vehicle detail activity screen
     */
    private void initLists() {
        // Fills the base class's navigation list from the ActivityNames resource array and leaves
        // its action list empty.
        navigationStrings = new ArrayList<>();
        String[] navigation = EvroLinApplication.getInst()
                                                  .getResources()
                                                  .getStringArray(
                                                          R.array.ActivityNames);
        for (String s : navigation) {
            navigationStrings.add(s);
        }
        activityActions = new ArrayList<>();
    }

    /**
     * setVehicleInfo is posted to the UI thread. A null record shows a load error, except in ADD
     * mode, where nothing happens.
     */
    private void refreshVehicleInfo() {
        if (vehicleChanges != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setVehicleInfo();
                }
            });
        } else if (!mode.equals("ADD")) {
            EvroLinApplication.getInst()
                                .makeToast(
                                        R.string.General_Error_LoadVehicle,
                                        this);
        }
    }

    private void initListeners() {
        // Tapping an image opens image management without the add flag. initGallery passes this
        // listener to the adapter, so it must exist before the gallery is built.
        imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(
                    View v) {
                startImageManagement(false);
            }
        };

        final VehicleDetailsActivity activity = this;
        vinEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                // While decoding is set, VIN text changes are not copied into vehicleChanges, so
                // the VIN written by a decode is not copied back raw.
                if (!decoding) {
                    // Input longer than 17 characters is cut to its first 17 and a toast is shown.
                    // Setting the text calls this watcher again with the 17-character value, which
                    // is then stored below.
                    if (s.length() > VIN_LENGTH) {
                        vinEditText.setText(
                                vinEditText.getText()
                                           .subSequence(
                                                   0,
                                                   VIN_LENGTH));
                        EvroLinApplication.getInst()
                                            .makeToast(
                                                    VehicleDetailsActivity.this.getResources()
                                                                               .getString(
                                                                                       R.string.Activities_VehicleDetails_Popup_SeventeenCharacters),
                                                    activity);
                    }

                    // The VIN is stored as typed; setVehicleInfo upper-cases it the next time the
                    // form is filled.
                    vehicleChanges.setVin(
                            vinEditText.getText()
                                       .toString());
                }
            }
        });
        stockEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                // The stock number is stored on every change, including the empty string.
                vehicleChanges.setStockNum(
                        stockEditText.getText()
                                     .toString());
            }
        });
        dealerCostEditText.addTextChangedListener(new TextWatcher() {

            // Text before the current edit, captured in beforeTextChanged, so an over-long value
            // can be rolled back.
            String oldText = "";

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
                oldText = s.toString();
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                // An empty field leaves the stored cost unchanged; onFocusChange writes -1 when
                // the field is left empty. Up to 7 characters is stored, so "1234567" passes. An
                // 8th character puts the old text back, which calls this watcher again with the
                // old value.
                if (!TextUtils.isEmpty(dealerCostEditText.getText()
                                                         .toString())) {
                    if (dealerCostEditText.getText()
                                          .toString()
                                          .length() < 8) {
                        vehicleChanges.setDealerCost(
                                Double.valueOf(
                                        dealerCostEditText.getText()
                                                          .toString()));
                    } else {
                        dealerCostEditText.setText(
                                oldText);
                    }
                }
            }
        });
        // Same rule as dealer cost: empty is ignored here, up to 7 characters is stored, and 8 or
        // more rolls back to the previous text.
        wholesaleEditText.addTextChangedListener(new TextWatcher() {

            String oldText = "";

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
                oldText = s.toString();
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                if (!TextUtils.isEmpty(wholesaleEditText.getText()
                                                        .toString())) {
                    if (wholesaleEditText.getText()
                                         .toString()
                                         .length() < 8) {
                        vehicleChanges.setWholesaleCost(
                                Double.valueOf(
                                        wholesaleEditText.getText()
                                                         .toString()));
                    } else {
                        wholesaleEditText.setText(
                                oldText);
                    }
                }
            }
        });
        // Same rule as dealer cost: empty is ignored, up to 7 characters is stored, and 8 or more
        // rolls back to the previous text.
        specialPriceEditText.addTextChangedListener(new TextWatcher() {

            String oldText = "";

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
                oldText = s.toString();
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                if (!TextUtils.isEmpty(specialPriceEditText.getText()
                                                           .toString())) {
                    if (specialPriceEditText.getText()
                                            .toString()
                                            .length() < 8) {
                        vehicleChanges.setSpecialPrice(
                                Double.valueOf(
                                        specialPriceEditText.getText()
                                                            .toString()));
                    } else {
                        specialPriceEditText.setText(
                                oldText);
                    }
                }
            }
        });
        // Same 7-character limit as the cost fields. A stored price of zero or less also brings
        // back the price hint.
        priceEditText.addTextChangedListener(new TextWatcher() {

            String oldText = "";

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
                oldText = s.toString();
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                if (!TextUtils.isEmpty(priceEditText.getText()
                                                    .toString())) {
                    if (priceEditText.getText()
                                     .toString()
                                     .length() < 8) {
                        vehicleChanges.setPrice(
                                Double.valueOf(
                                        priceEditText.getText()
                                                     .toString()));
                        if (vehicleChanges.getPrice() <= 0) {
                            priceEditText.setHint(
                                    VehicleDetailsActivity.this.getResources()
                                                               .getString(
                                                                       R.string.Activities_VehicleDetails_Hints_Price));
                        }
                    } else {
                        priceEditText.setText(
                                oldText);
                    }
                }
            }
        });
        descriptionEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                vehicleChanges.setDescription(
                        descriptionEditText.getText()
                                           .toString());
            }
        });
        // The trim field is a TextView whose text is set only by the trim popups, setMakeText,
        // setModelText and setVehicleInfo. This watcher copies every such change, including
        // clearing it to "", into the package name.
        trimText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                vehicleChanges.setPackageName(
                        trimText.getText()
                                    .toString());
            }
        });
        exteriorEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                vehicleChanges.setExteriorColor(
                        exteriorEditText.getText()
                                        .toString());
            }
        });
        interiorEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                vehicleChanges.setInteriorColor(
                        interiorEditText.getText()
                                        .toString());
            }
        });
        engineDescriptionEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                vehicleChanges.setEngineDescription(
                        engineDescriptionEditText.getText()
                                                 .toString());
            }
        });
        // An empty field leaves the stored mpg unchanged; onFocusChange sets -1 when the field is
        // left empty. These fields have no length limit.
        mpgHighwayEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                if (!TextUtils.isEmpty(mpgHighwayEditText.getText()
                                                         .toString())) {
                    vehicleChanges.setMpgHighway(
                            Integer.valueOf(
                                    mpgHighwayEditText.getText()
                                                      .toString()));
                }
            }
        });
        mpgCityEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                if (!TextUtils.isEmpty(mpgCityEditText.getText()
                                                      .toString())) {
                    vehicleChanges.setMpgCity(
                            Integer.valueOf(
                                    mpgCityEditText.getText()
                                                   .toString()));
                }
            }
        });
        // Works like the price watcher but parses an integer. A stored mileage of zero or less
        // also brings back the mileage hint.
        mileageEditText.addTextChangedListener(new TextWatcher() {

            String oldText = "";

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {
                oldText = s.toString();
            }

            @Override
            public void afterTextChanged(
                    Editable s) {
                if (!TextUtils.isEmpty(mileageEditText.getText()
                                                      .toString())) {
                    if (mileageEditText.getText()
                                       .toString()
                                       .length() < 8) {
                        vehicleChanges.setMileage(
                                Integer.valueOf(
                                        mileageEditText.getText()
                                                       .toString()));
                        if (vehicleChanges.getMileage() <= 0) {
                            mileageEditText.setHint(
                                    VehicleDetailsActivity.this.getResources()
                                                               .getString(
                                                                       R.string.Activities_VehicleDetails_Hints_Mileage));
                        }
                    } else {
                        mileageEditText.setText(
                                oldText);
                    }
                }
            }
        });
    }

    /**
     * setVehicleInfo
     * <p>
     * override to set up the vehicle information for the vehicle detail
     * activity screen
     */
    @SuppressLint("DefaultLocale")
    private void setVehicleInfo() {
        // Copies every value from vehicleChanges into the views. Setting text here calls the field
        // watchers, which write the same values straight back.
        vinEditText.setText(
                vehicleChanges.getVin());

        // Stored condition codes "u", "n" and "c" (any case) show as the localized Used, New and
        // Certified. Anything else, such as the localized name that conditionPopup stores, is
        // shown as is.
        if (vehicleChanges.getCondition()
                          .equalsIgnoreCase("u")) {
            conditionText.setText(this.getResources()
                                      .getString(R.string.General_Condition_Used));
        } else if (vehicleChanges.getCondition()
                                 .equalsIgnoreCase("n")) {
            conditionText.setText(this.getResources()
                                      .getString(R.string.General_Condition_New));
        } else if (vehicleChanges.getCondition()
                                 .equalsIgnoreCase("c")) {
            conditionText.setText(this.getResources()
                                      .getString(R.string.General_Condition_Certified));
        } else {
            conditionText.setText(vehicleChanges.getCondition());
        }

        // A year of zero or less leaves the field empty with the select-year hint.
        if (vehicleChanges.getYear() > 0) {
            yearText.setText(
                    String.valueOf(vehicleChanges.getYear()));
        } else {
            yearText.setHint(this.getResources()
                                 .getString(R.string.Activities_VehicleDetails_Hints_SelectYear));
        }
        makeText.setText(
                vehicleChanges.getMake());

        modelText.setText(
                vehicleChanges.getModel());

        typeText.setText(
                vehicleChanges.getBodyStyle());

        engineTypeText.setText(
                vehicleChanges.getEngine());

        fuelTypeText.setText(
                vehicleChanges.getFuelType());

        // The lot row is shown only outside quick add and when the dealer has at least one lot.
        // Its text is set only when the vehicle's lot was found with a non-empty name.
        if (isQuickAdd) {
            lotText.setVisibility(View.GONE);
            findViewById(R.id.vehicleDetailLotLabel).setVisibility(View.GONE);
        } else if (dealerLots == null || (dealerLots != null && dealerLots.size() == 0)) {
            lotText.setVisibility(View.GONE);
            findViewById(R.id.vehicleDetailLotLabel).setVisibility(View.GONE);
        } else {
            lotText.setVisibility(View.VISIBLE);
            findViewById(R.id.vehicleDetailLotLabel).setVisibility(View.VISIBLE);
            String lotName = "";
            if (storedLots != null && storedLots.size() > 0) {
                if (TextUtils.isEmpty(storedLots.get(
                        ZERO).displayName)) {
                    lotName = storedLots.get(
                            ZERO).name;
                } else {
                    lotName = storedLots.get(
                            ZERO).displayName;
                }

            }
            if (!TextUtils.isEmpty(lotName)) {
                lotText.setText(
                        lotName);
            }
        }

        typeText.setText(
                vehicleChanges.getBodyStyle());

        // The VIN is upper-cased with the default locale, and the record is updated only when that
        // changes it, so "1abc…" is stored as "1ABC…". A null VIN is shown as an empty field.
        String inVin = vehicleChanges.getVin();
        if (inVin == null) {
            inVin = "";
        }
        String newVin = inVin.toUpperCase(
                Locale.getDefault());
        if (!TextUtils.isEmpty(newVin) && !inVin.equals(
                newVin)) {
            vehicleChanges.setVin(
                    newVin);
        }
        vinEditText.setText(
                newVin);
        // All VIN writes for this pass are done, so the VIN watcher starts copying user edits
        // again.
        decoding = false;
        // Numeric fields show their value only when it is positive. Zero and the -1 that
        // onFocusChange writes for an empty field both leave the field showing its hint.
        if (vehicleChanges.getMileage() > 0) {
            mileageEditText.setText(
                    String.valueOf(vehicleChanges.getMileage()));
        } else {
            mileageEditText.setHint(this.getResources()
                                        .getString(R.string.Activities_VehicleDetails_Hints_Mileage));
        }
        if (vehicleChanges.getMpgCity() > 0) {
            mpgCityEditText.setText(
                    String.valueOf(vehicleChanges.getMpgCity()));
        } else {
            mpgCityEditText.setHint(
                    this.getResources()
                        .getString(R.string.General_N_A));
        }

        if (vehicleChanges.getMpgHighway() > 0) {
            mpgHighwayEditText.setText(
                    String.valueOf(vehicleChanges.getMpgHighway()));
        } else {
            mpgHighwayEditText.setHint(this.getResources()
                                           .getString(R.string.General_N_A));
        }
        engineDescriptionEditText.setText(
                vehicleChanges.getEngineDescription());

        // A transmission that equals the localized "Unspecified" string is shown as a hint rather
        // than as text. The color fields below follow the same rule.
        if (vehicleChanges.getTransmission()
                          .equals(this.getResources()
                                      .getString(R.string.General_Unspecified))) {
            transmissionText.setHint(this.getResources()
                                         .getString(R.string.General_Unspecified));
        } else {
            transmissionText.setText(vehicleChanges.getTransmission());
        }
        // The transmission click listener is attached here instead of in initText, so it is
        // attached again on every refresh.
        transmissionText.setOnClickListener(this);

        if (vehicleChanges.getInteriorColor()
                          .equals(this.getResources()
                                      .getString(R.string.General_Unspecified))) {
            interiorEditText.setHint(this.getResources()
                                         .getString(R.string.General_Unspecified));
        } else {
            interiorEditText.setText(
                    vehicleChanges.getInteriorColor());
        }

        if (vehicleChanges.getExteriorColor()
                          .equals(this.getResources()
                                      .getString(R.string.General_Unspecified))) {
            exteriorEditText.setHint(this.getResources()
                                         .getString(R.string.General_Unspecified));
        } else {
            exteriorEditText.setText(
                    vehicleChanges.getExteriorColor());
        }
        trimText.setText(
                vehicleChanges.getPackageName());

        descriptionEditText.setText(
                vehicleChanges.getDescription());

        // Price is formatted without a floor, so rounding applies. Special price, wholesale and
        // dealer cost are floored first, so 9999.5 shows as "10000" here and as "9999" in those
        // fields.
        if (vehicleChanges.getPrice() > 0) {
            priceEditText.setText(
                    mNoDecimalFormat.format(
                            vehicleChanges.getPrice()));
        } else {
            priceEditText.setHint(this.getResources()
                                      .getString(R.string.Activities_VehicleDetails_Hints_Price));
        }

        if (vehicleChanges.getSpecialPrice() > 0) {
            specialPriceEditText.setText(
                    mNoDecimalFormat.format(
                            Math.floor(
                                    vehicleChanges.getSpecialPrice())));
        } else {
            specialPriceEditText.setHint(this.getResources()
                                             .getString(R.string.General_N_A));
        }

        if (vehicleChanges.getWholesaleCost() > 0) {
            wholesaleEditText.setText(
                    mNoDecimalFormat.format(
                            Math.floor(
                                    vehicleChanges.getWholesaleCost())));
        } else {
            wholesaleEditText.setHint(this.getResources()
                                          .getString(R.string.General_N_A));
        }

        if (vehicleChanges.getDealerCost() > 0) {
            dealerCostEditText.setText(
                    mNoDecimalFormat.format(
                            Math.floor(
                                    vehicleChanges.getDealerCost())));
        } else {
            dealerCostEditText.setHint(this.getResources()
                                           .getString(R.string.General_N_A));
        }

        // A null or empty stock number is stored as "", so later reads of it always get a string.
        if (TextUtils.isEmpty(vehicleChanges.getStockNum())) {
            vehicleChanges.setStockNum("");
        }

        stockEditText.setText(
                vehicleChanges.getStockNum());

        // Rebuilds the option id and text strings from the current selection before the toggles
        // are set.
        this.vehicleOptionTextUpdate();

        websiteToggle.setChecked(
                vehicleChanges.isWebsiteSpecial());

        soldToggle.setChecked(
                vehicleChanges.isSold());

        displayVehicleToggle.setChecked(
                vehicleChanges.isDisplayVehicle());
    }

    /**
     * Decodes from year, make, model and trim only when all four are set: positive year, make id
     * and model id, and a non-empty package name. Clearing decoded lets postDecode run again, and
     * preserveData true keeps the user's other entries.
     */
    private void decodeTrigger() {
        if (vehicleChanges.getYear() > 0 && vehicleChanges.getMakeId() > 0 &&
                vehicleChanges.getModelId() > 0 && !TextUtils.isEmpty(
                vehicleChanges.getPackageName())) {
            decoded = false;
            Client client = EvroLinApplication.getInst()
                                                .getClient(this);
            if (client != null) {
                final DecodedVinParser parser = client.getVehicleDetails(
                        vehicleChanges.getYear(),
                        vehicleChanges.getMake(),
                        vehicleChanges.getModel(),
                        vehicleChanges.getPackageName());
                if (parser != null) {
                    this.postDecode(
                            parser,
                            true);
                }
            }
        }
    }

    private void postDecode(
            final DecodedVinParser parser,
            boolean preserveData) {
        // A decode runs only once until decodeTrigger clears decoded. decoding is set so the VIN
        // watcher stays quiet until setVehicleInfo at the end of the chain clears it.
        if (parser != null && !decoded) {
            decoding = true;
            decoded = true;

            final DecodedVin info = parser.getDecodedVin();

            // A VIN decode started in fetch replaces the whole record. A decode started from the
            // pickers keeps the current record and overwrites only the fields it fills.
            if (!preserveData) {
                vehicleChanges = new VehicleDetail();
            }

            if (info != null && info.modelYear != null && info.modelYear.year != null) {
                vehicleChanges.setYear(
                        Integer.parseInt(
                                info.modelYear.year));
            }

            // Make name and id are always copied when there is a decode result; info.make is read
            // without a null check.
            if (info != null) {
                vehicleChanges.setMake(
                        info.make.name);
                vehicleChanges.setMakeId(
                        info.make.identifier);
            }

            // Marks the record as changed, so leaving after a decode prompts to save, and load
            // does not clear the flag.
            vehicleChanges.setChangesMade(
                    true);

            if (info != null && !TextUtils.isEmpty(
                    info.vin)) {
                vehicleChanges.setVin(
                        info.vin);
            }

            if (info != null) {
                if (info.models != null) {
                    // Exactly one model is taken without asking, and the package step follows.
                    // With several models, the user picks from a dialog and the chain continues
                    // from its click. An empty list ends the chain here.
                    if (info.models.size() == VehicleDetailsActivity.ONE) {
                        vehicleChanges.setModel(
                                info.models.get(
                                        VehicleDetailsActivity.ZERO).name);
                        vehicleChanges.setModelId(
                                info.models.get(
                                        VehicleDetailsActivity.ZERO).identifier);
                        this.postDecode_Package(
                                info,
                                VehicleDetailsActivity.ZERO);
                    } else if (info.models.size() > VehicleDetailsActivity.ONE) {
                        final ArrayList<Model> models = info.models;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String[] modelStrings;
                                modelStrings = new String[models.size()];
                                int i = ZERO;
                                for (Model m : models) {
                                    modelStrings[i] = m.name;
                                    i++;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        VehicleDetailsActivity.this);
                                builder.setTitle(
                                        VehicleDetailsActivity.this.getResources()
                                                                   .getString(
                                                                           R.string.General_Vehicle_Models))
                                       .setItems(
                                               modelStrings,
                                               new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(
                                                           DialogInterface dialog,
                                                           final int which) {
                                                       vehicleChanges.setModel(
                                                               info.models.get(
                                                                       which).name);
                                                       vehicleChanges.setModelId(
                                                               info.models.get(
                                                                       which).identifier);
                                                       postDecode_Package(
                                                               info,
                                                               which);
                                                   }
                                               });
                                builder.create()
                                       .show();
                            }
                        });
                    }
                } else {
                    // With no model list, only body styles are set, through the overload that does
                    // not go on to engine and later steps, and the VIN watcher is turned back on.
                    this.postDecode_BodyStyles(
                            info);
                    decoding = false;
                }
            }
        } else if (parser == null) {
            // A null parser with decoded still false resets the record to an empty vehicle.
            vehicleChanges = new VehicleDetail();
        }
    }

    private void postDecode_Package(
            final DecodedVin info,
            final int selectedModel) {
        if (selectedModel > -1) {
            if (info.models.get(
                    selectedModel).packages != null) {
                if (info.models.get(
                        selectedModel).packages.size() == VehicleDetailsActivity.ONE) {
                    vehicleChanges.setPackageId(
                            info.models.get(
                                    selectedModel).packages.get(
                                    VehicleDetailsActivity.ZERO).identifier);
                    vehicleChanges.setPackageName(
                            info.models.get(
                                    selectedModel).packages.get(
                                    VehicleDetailsActivity.ZERO).name);
                    if (info.models.get(
                            selectedModel).packages.get(
                            VehicleDetailsActivity.ZERO).drivetrains != null &&
                            info.models.get(
                                    selectedModel).packages.get(
                                    VehicleDetailsActivity.ZERO).drivetrains.size() > 0) {
                        vehicleChanges.setDriveTrainId(
                                info.models.get(
                                        selectedModel).packages.get(
                                        VehicleDetailsActivity.ZERO).drivetrains.get(
                                        VehicleDetailsActivity.ZERO).identifier);
                    }
                    if (info.models.get(
                            selectedModel).packages.get(
                            VehicleDetailsActivity.ZERO).tonnages != null &&
                            info.models.get(
                                    selectedModel).packages.get(
                                    VehicleDetailsActivity.ZERO).tonnages.size() > 0) {
                        vehicleChanges.setTonnageId(
                                info.models.get(
                                        selectedModel).packages.get(
                                        VehicleDetailsActivity.ZERO).tonnages.get(
                                        VehicleDetailsActivity.ZERO).identifier);
                    }
                    this.postDecode_BodyStyles(
                            info,
                            selectedModel,
                            VehicleDetailsActivity.ZERO);
                } else if (info.models.get(
                        selectedModel).packages.size() > VehicleDetailsActivity.ONE) {

                    final ArrayList<VehiclePackage> packages = info.models.get(
                            selectedModel).packages;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String[] strings;
                            strings = new String[packages.size()];
                            int i = 0;
                            for (VehiclePackage item : packages) {
                                strings[i] = item.name;
                                i++;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    VehicleDetailsActivity.this);
                            builder.setTitle(
                                    VehicleDetailsActivity.this.getResources()
                                                               .getString(
                                                                       R.string.General_Vehicle_Packages))
                                   .setItems(
                                           strings,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(
                                                       DialogInterface dialog,
                                                       final int which) {
                                                   vehicleChanges.setPackageId(
                                                           info.models.get(
                                                                   selectedModel).packages.get(
                                                                   which).identifier);
                                                   vehicleChanges.setPackageName(
                                                           info.models.get(
                                                                   selectedModel).packages.get(
                                                                   which).name);
                                                   postDecode_BodyStyles(
                                                           info,
                                                           selectedModel,
                                                           which);
                                               }
                                           });
                            builder.create()
                                   .show();
                        }
                    });
                }
            } else {
                this.postDecode_BodyStyles(
                        info);
            }
        }
    }

    private void postDecode_BodyStyles(
            final DecodedVin info,
            final int selectedModel,
            final int selectedPackage) {
        // The full chain continues from here. A null body-style list or an empty one stops it
        // before the engine step. One style is taken without asking; several open a dialog whose
        // click carries on with the same model and package indexes.
        if (info.bodyStyles != null) {
            if (info.bodyStyles.size() == VehicleDetailsActivity.ONE) {
                vehicleChanges.setBodyStyle(
                        info.bodyStyles.get(
                                VehicleDetailsActivity.ZERO).name);
                vehicleChanges.setBodyStyleId(
                        info.bodyStyles.get(
                                VehicleDetailsActivity.ZERO).identifier);
                this.postDecode_Engine(
                        info,
                        selectedModel,
                        selectedPackage);
            } else if (info.bodyStyles.size() > VehicleDetailsActivity.ONE) {
                final ArrayList<BodyStyle> styles = info.bodyStyles;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] strings;
                        strings = new String[styles.size()];
                        int i = 0;
                        for (BodyStyle item : styles) {
                            strings[i] = item.name;
                            i++;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                VehicleDetailsActivity.this);
                        builder.setTitle(
                                VehicleDetailsActivity.this.getResources()
                                                           .getString(
                                                                   R.string.General_Vehicle_BodyStyle))
                               .setItems(
                                       strings,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(
                                                   DialogInterface dialog,
                                                   final int which) {
                                               vehicleChanges.setBodyStyleId(
                                                       info.bodyStyles.get(
                                                               which).identifier);
                                               vehicleChanges.setBodyStyle(
                                                       info.bodyStyles.get(
                                                               which).name);
                                               postDecode_Engine(
                                                       info,
                                                       selectedModel,
                                                       selectedPackage);
                                           }
                                       });
                        builder.create()
                               .show();
                    }
                });
            }
        }
    }

    private void postDecode_BodyStyles(
            final DecodedVin info) {
        // Used when the decode has no models or the chosen model has no packages. It sets or asks
        // for the body style and ends the decode, without the engine step or the final form
        // refresh.
        if (info.bodyStyles != null) {
            if (info.bodyStyles.size() == VehicleDetailsActivity.ONE) {
                vehicleChanges.setBodyStyle(
                        info.bodyStyles.get(
                                VehicleDetailsActivity.ZERO).name);
                vehicleChanges.setBodyStyleId(
                        info.bodyStyles.get(
                                VehicleDetailsActivity.ZERO).identifier);
            } else if (info.bodyStyles.size() > VehicleDetailsActivity.ONE) {
                final ArrayList<BodyStyle> styles = info.bodyStyles;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] strings;
                        strings = new String[styles.size()];
                        int i = 0;
                        for (BodyStyle item : styles) {
                            strings[i] = item.name;
                            i++;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                VehicleDetailsActivity.this);
                        builder.setTitle(
                                VehicleDetailsActivity.this.getResources()
                                                           .getString(
                                                                   R.string.General_Vehicle_BodyStyle))
                               .setItems(
                                       strings,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(
                                                   DialogInterface dialog,
                                                   final int which) {
                                               vehicleChanges.setBodyStyleId(
                                                       info.bodyStyles.get(
                                                               which).identifier);
                                               vehicleChanges.setBodyStyle(
                                                       info.bodyStyles.get(
                                                               which).name);
                                           }
                                       });
                        builder.create()
                               .show();
                    }
                });
            }
        }
    }

    private void postDecode_Engine(
            final DecodedVin info,
            final int selectedModel,
            final int selectedPackage) {
        // Only the first engine or the chosen one is used. Its cylinder gives the engine type id
        // and name, its toString gives the description, and its aspiration and size give their
        // ids. A null engine list stops the chain, and the picker labels each engine by cylinder
        // name.
        if (selectedPackage > -1) {
            if (info.models.get(
                    selectedModel).packages.get(
                    selectedPackage).engines != null) {
                if (info.models.get(
                        selectedModel).packages.get(
                        selectedPackage).engines.size() == VehicleDetailsActivity.ONE) {
                    vehicleChanges.setEngineTypeId(
                            info.models.get(
                                    selectedModel).packages.get(
                                    selectedPackage).engines.get(
                                    VehicleDetailsActivity.ZERO).cylinder.identifier);
                    vehicleChanges.setEngineDescription(
                            info.models.get(
                                    selectedModel).packages.get(
                                    selectedPackage).engines.get(
                                    VehicleDetailsActivity.ZERO).toString());
                    vehicleChanges.setEngine(
                            info.models.get(
                                    selectedModel).packages.get(
                                    selectedPackage).engines.get(
                                    VehicleDetailsActivity.ZERO).cylinder.name);
                    vehicleChanges.setEngineAspirationId(
                            info.models.get(
                                    selectedModel).packages.get(
                                    selectedPackage).engines.get(
                                    VehicleDetailsActivity.ZERO).aspiration.identifier);
                    vehicleChanges.setEngineSizeId(
                            info.models.get(
                                    selectedModel).packages.get(
                                    selectedPackage).engines.get(
                                    VehicleDetailsActivity.ZERO).size.identifier);
                    this.postDecode_FuelType(
                            info,
                            selectedModel,
                            selectedPackage);
                } else if (info.models.get(
                        selectedModel).packages.get(
                        selectedPackage).engines.size() > VehicleDetailsActivity.ONE) {
                    final ArrayList<Engine> engines = info.models.get(
                            selectedModel).packages.get(
                            selectedPackage).engines;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String[] strings;
                            strings = new String[engines.size()];
                            int i = 0;
                            for (Engine item : engines) {
                                strings[i] = item.cylinder.name;
                                i++;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    VehicleDetailsActivity.this);
                            builder.setTitle(
                                    VehicleDetailsActivity.this.getResources()
                                                               .getString(
                                                                       R.string.General_Vehicle_Engine))
                                   .setItems(
                                           strings,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(
                                                       DialogInterface dialog,
                                                       final int which) {
                                                   vehicleChanges.setEngineTypeId(
                                                           info.models.get(
                                                                   selectedModel).packages.get(
                                                                   selectedPackage).engines.get(
                                                                   which).cylinder.identifier);
                                                   vehicleChanges.setEngineDescription(
                                                           info.models.get(
                                                                   selectedModel).packages.get(
                                                                   selectedPackage).engines.get(
                                                                   which).toString());
                                                   vehicleChanges.setEngine(
                                                           info.models.get(
                                                                   selectedModel).packages.get(
                                                                   selectedPackage).engines.get(
                                                                   which).cylinder.name);
                                                   vehicleChanges.setEngineAspirationId(
                                                           info.models.get(
                                                                   selectedModel).packages.get(
                                                                   selectedPackage).engines.get(
                                                                   which).aspiration.identifier);
                                                   vehicleChanges.setEngineSizeId(
                                                           info.models.get(
                                                                   selectedModel).packages.get(
                                                                   selectedPackage).engines.get(
                                                                   which).size.identifier);
                                                   postDecode_FuelType(
                                                           info,
                                                           selectedModel,
                                                           selectedPackage);
                                               }
                                           });
                            builder.create()
                                   .show();
                        }
                    });
                }
            }
        }
    }

    private void postDecode_FuelType(
            final DecodedVin info,
            final int selectedModel,
            final int selectedPackage) {
        // A single fuel type is taken without asking and several open a picker; in both cases the
        // mpg step follows. A null fuel list stops the chain before mpg, transmission and
        // features.
        if (info.models.get(
                selectedModel).packages.get(
                selectedPackage).fueltypes != null) {
            if (info.models.get(
                    selectedModel).packages.get(
                    selectedPackage).fueltypes.size() == VehicleDetailsActivity.ONE) {
                vehicleChanges.setFuelType(
                        info.models.get(
                                selectedModel).packages.get(
                                selectedPackage).fueltypes.get(
                                VehicleDetailsActivity.ZERO).name);
                vehicleChanges.setFuelTypeId(
                        info.models.get(
                                selectedModel).packages.get(
                                selectedPackage).fueltypes.get(
                                VehicleDetailsActivity.ZERO).identifier);
                this.postDecode_Mpg(
                        info,
                        selectedModel,
                        selectedPackage);
            } else if (info.models.get(
                    selectedModel).packages.get(
                    selectedPackage).fueltypes.size() > VehicleDetailsActivity.ONE) {
                final ArrayList<FuelType> fuelTypes = info.models.get(
                        selectedModel).packages.get(
                        selectedPackage).fueltypes;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] strings;
                        strings = new String[fuelTypes.size()];
                        int i = 0;
                        for (FuelType item : fuelTypes) {
                            strings[i] = item.name;
                            i++;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                VehicleDetailsActivity.this);
                        builder.setTitle(
                                VehicleDetailsActivity.this.getResources()
                                                           .getString(
                                                                   R.string.General_Vehicle_FuelType))
                               .setItems(
                                       strings,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(
                                                   DialogInterface dialog,
                                                   final int which) {
                                               vehicleChanges.setFuelType(
                                                       info.models.get(
                                                               selectedModel).packages.get(
                                                               selectedPackage).fueltypes.get(
                                                               which).name);
                                               vehicleChanges.setFuelTypeId(
                                                       info.models.get(
                                                               selectedModel).packages.get(
                                                               selectedPackage).fueltypes.get(
                                                               which).identifier);
                                               postDecode_Mpg(
                                                       info,
                                                       selectedModel,
                                                       selectedPackage);
                                           }
                                       });
                        builder.create()
                               .show();
                    }
                });
            }
        }
    }

    private void postDecode_Mpg(
            final DecodedVin info,
            final int selectedModel,
            final int selectedPackage) {
        // Mpg values are copied only when present, and the transmission step follows in every
        // case.
        if (info.models.get(
                selectedModel).packages.get(
                selectedPackage).mpg != null) {
            vehicleChanges.setMpgCity(
                    info.models.get(
                            selectedModel).packages.get(
                            selectedPackage).mpg.city);
            vehicleChanges.setMpgHighway(
                    info.models.get(
                            selectedModel).packages.get(
                            selectedPackage).mpg.highway);
        }
        this.postDecode_Transmissions(
                info,
                selectedModel,
                selectedPackage);
    }

    private void postDecode_Transmissions(
            final DecodedVin info,
            final int selectedModel,
            final int selectedPackage) {
        // A single transmission is taken without asking and several open a picker; in both cases
        // the features step follows. A null list stops the chain before features and the form
        // refresh.
        if (info.models.get(
                selectedModel).packages.get(
                selectedPackage).transmissions != null) {
            if (info.models.get(
                    selectedModel).packages.get(
                    selectedPackage).transmissions.size() == VehicleDetailsActivity.ONE) {
                vehicleChanges.setTransmission(
                        info.models.get(
                                selectedModel).packages.get(
                                selectedPackage).transmissions.get(
                                VehicleDetailsActivity.ZERO).name);
                vehicleChanges.setTransmissionId(
                        info.models.get(
                                selectedModel).packages.get(
                                selectedPackage).transmissions.get(
                                VehicleDetailsActivity.ZERO).identifier);
                this.postDecode_Features(
                        info,
                        selectedModel,
                        selectedPackage);
            } else if (info.models.get(
                    selectedModel).packages.get(
                    selectedPackage).transmissions.size() > VehicleDetailsActivity.ONE) {
                final ArrayList<Transmission> transmissions = info.models.get(
                        selectedModel).packages.get(
                        selectedPackage).transmissions;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] strings;
                        strings = new String[transmissions.size()];
                        int i = 0;
                        for (Transmission item : transmissions) {
                            strings[i] = item.name;
                            i++;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                VehicleDetailsActivity.this);
                        builder.setTitle(
                                VehicleDetailsActivity.this.getResources()
                                                           .getString(
                                                                   R.string.General_Vehicle_Transmission))
                               .setItems(
                                       strings,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(
                                                   DialogInterface dialog,
                                                   final int which) {
                                               vehicleChanges.setTransmission(
                                                       info.models.get(
                                                               selectedModel).packages.get(
                                                               selectedPackage).transmissions.get(
                                                               which).name);
                                               vehicleChanges.setTransmissionId(
                                                       info.models.get(
                                                               selectedModel).packages.get(
                                                               selectedPackage).transmissions.get(
                                                               which).identifier);
                                               postDecode_Features(
                                                       info,
                                                       selectedModel,
                                                       selectedPackage);
                                           }
                                       });
                        builder.create()
                               .show();
                    }
                });
            }
        }
    }

    private void postDecode_Features(
            DecodedVin info,
            int selectedModel,
            int selectedPackage) {
        // The package's feature groups are flattened into a new list of Feature copies, each
        // carrying its group id and name, which becomes the feature skeleton optionsPopup groups
        // by. Standard features start selected, and the previous selection is replaced.
        if (info.models.get(
                selectedModel).packages.get(
                selectedPackage).featureGroups != null) {
            ArrayList<Feature> features = new ArrayList<Feature>();

            vehicleChanges.setSelectedFeatures(
                    new SparseArray<String>());
            for (FeatureGroup group : info.models.get(
                    selectedModel).packages.get(
                    selectedPackage).featureGroups) {
                if (group != null) {
                    for (Feature feature : group.features) {
                        Feature newFeature = new Feature();
                        newFeature.featureGroupIdentifier = group.identifier;
                        newFeature.featureGroupName = group.name;
                        newFeature.identifier = feature.identifier;
                        newFeature.name = feature.name;
                        features.add(
                                newFeature);
                        if (feature.isStandard) {
                            vehicleChanges.addSelectedFeature(
                                    feature.identifier,
                                    feature.name);
                        }
                    }
                }
            }
            vehicleChanges.setFeatureSkeleton(
                    features.toArray(
                            new Feature[features.size()]));
            this.vehicleOptionTextUpdate();
        }
        // The last step of the chain refreshes the whole form on the UI thread, even when the
        // package has no feature groups. That refresh is also what clears decoding.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVehicleInfo();
            }
        });
    }

    private void conditionPopup(
            final View clicked) {
        if (!dialogShowing) {
            dialogShowing = true;
            // The order New, Used, Certified sets the stored condition id to index plus one: New
            // is 1, Used 2, Certified 3. The localized name is stored as the condition itself, so
            // setVehicleInfo later shows it as is.
            final String[] choices = {this.getResources()
                                          .getString(
                                                  R.string.General_Condition_New),
                    this.getResources()
                        .getString(
                                R.string.General_Condition_Used),
                    this.getResources()
                        .getString(
                                R.string.General_Condition_Certified)};
            final TextView view = (TextView) clicked;
            final Dialog dialog = SelectionDialog.onCreateDialog(
                    this.getResources()
                        .getString(
                                R.string.General_Condition),
                    choices,
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            view.setText(
                                    choices[which]);
                            vehicleChanges.setCondition(
                                    choices[which]);
                            vehicleChanges.setConditionId(
                                    which + 1);
                            try {
                                dialog.dismiss();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        LOG_TAG,
                                        e);
                            }
                        }
                    });
            // Both dismiss and cancel clear the guard, so closing the dialog by any route lets the
            // next picker open.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
            dialog.setCanceledOnTouchOutside(
                    true);
            dialog.show();
        }
    }

    private void yearPopup(
            final View clicked) {
        if (!dialogShowing) {
            dialogShowing = true;
            // Offers the years built in initConstants, newest first.
            final String[] choices = years.toArray(
                    new String[years.size()]);
            final TextView view = (TextView) clicked;
            final Dialog dialog = SelectionDialog.onCreateDialog(
                    this.getResources()
                        .getString(
                                R.string.General_Vehicle_Year),
                    choices,
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                final DialogInterface dialog,
                                final int which) {
                            // The year change is wrapped in a callable so that warnRedecodePopup
                            // can ask for confirmation before running it, or run it at once.
                            final Callable<Void> call = new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    setYearText(
                                            choices[which]);
                                    return null;
                                }
                            };
                            try {
                                // The picker closes after warnRedecodePopup has either run the
                                // change or opened its confirmation dialog.
                                warnRedecodePopup(
                                        R.id.vehicleDetailYear,
                                        call);
                                dialog.dismiss();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        LOG_TAG,
                                        e);
                            }
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
            dialog.setCanceledOnTouchOutside(
                    true);
            dialog.show();
        }
    }

    /**
     * The value comes from the years list, so it always parses. Decoding starts only if make,
     * model and trim are already set.
     */
    private void setYearText(
            String year) {
        yearText.setText(
                year);
        vehicleChanges.setYear(
                Integer.parseInt(
                        year));
        decodeTrigger();
    }

    private void makePopup(
            final View clicked) {
        if (!dialogShowing) {
            dialogShowing = true;
            final String[] choices;
            // Makes are read ordered by name, and the array has one extra slot at the end for the
            // custom-make entry.
            final List<Make> makes = EvroLinApplication.getInst()
                                                         .getLocalDatabase()
                                                         .getItems_SingleWhere(
                                                                 TableNames.MAKES,
                                                                 null,
                                                                 "name",
                                                                 null,
                                                                 Make.class,
                                                                 this,
                                                                 this);

            String[] makeStringArray = new String[makes.size() + 1];
            int i = ZERO;
            for (Make choice : makes) {
                if (!Arrays.asList(
                        makeStringArray)
                           .contains(
                                   "choice")) {
                    makeStringArray[i] = choice.name;
                    i++;
                }
            }
            // The last slot always holds the custom-make label, so with three makes the array has
            // four items and index 3 is custom.
            makeStringArray[makeStringArray.length - 1] = this.getResources()
                                                              .getString(
                                                                      R.string.General__Custom_Make_);
            final TextView view = (TextView) clicked;
            choices = makeStringArray;
            final Dialog dialog = SelectionDialog.onCreateDialog(
                    this.getResources()
                        .getString(
                                R.string.General_Vehicle_Make),
                    makeStringArray,
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                final DialogInterface dialog,
                                final int which) {
                            Callable<Void> call;
                            // Every index before the last maps straight to makes.get(which); the
                            // last opens custom entry.
                            if (which < choices.length - 1) {
                                call = new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        setMakeText(
                                                makes.get(
                                                        which));
                                        return null;
                                    }
                                };
                            } else {
                                call = new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        customMakePopup();
                                        return null;
                                    }
                                };
                            }
                            try {
                                // The guard is cleared before the follow-up runs, and the dismiss
                                // listener clears it again when the picker closes.
                                dialogShowing = false;
                                warnRedecodePopup(
                                        R.id.vehicleDetailMake,
                                        call);
                                dialog.dismiss();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        LOG_TAG,
                                        e);
                            }
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
            dialog.setCanceledOnTouchOutside(
                    true);
            dialog.show();
        }
    }

    /**
     * A new make invalidates the model and trim, so both are cleared, with their ids set to the
     * "not chosen" zeros. No decode starts, because the model is now empty.
     */
    private void setMakeText(
            Make make) {
        makeText.setText(
                make.name);
        vehicleChanges.setMakeId(
                make.identifier);
        vehicleChanges.setMake(
                make.name);
        makeText.setText(
                make.name);
        modelText.setText(
                "");
        vehicleChanges.setModelId(
                INVALID_MODEL_ID);
        vehicleChanges.setModel(
                "");
        trimText.setText(
                "");
        vehicleChanges.setPackageId(
                INVALID_PACKAGE_ID);
        vehicleChanges.setPackageName(
                "");
    }

    /**
     * A typed make is stored with make id 0 and clears the model and trim. This dialog does not
     * check or set dialogShowing.
     */
    private void customMakePopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                this);
        alert.setTitle(
                this.getResources()
                    .getString(
                            R.string.General_Custom_Make));
        alert.setMessage(
                this.getResources()
                    .getString(
                            R.string.Activities_VehicleDetails_Popup_EnterMake));
        final EditText input = new EditText(
                this);
        input.setInputType(
                InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        input.setSingleLine(
                true);
        alert.setView(
                input);
        alert.setPositiveButton(
                this.getResources()
                    .getString(
                            R.string.General_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface popupDialog,
                            int whichButton) {
                        // Empty input is accepted and stored as an empty make name.
                        Make newMake = new Make();
                        newMake.identifier = INVALID_MAKE_ID;
                        newMake.name = input.getText()
                                            .toString();
                        vehicleChanges.setMakeId(
                                INVALID_MAKE_ID);
                        vehicleChanges.setMake(
                                newMake.name);

                        modelText.setText(
                                "");
                        vehicleChanges.setModelId(
                                INVALID_MODEL_ID);
                        vehicleChanges.setModel(
                                "");

                        trimText.setText(
                                "");
                        vehicleChanges.setPackageId(
                                INVALID_PACKAGE_ID);
                        vehicleChanges.setPackageName(
                                "");

                        makeText.setText(
                                newMake.name);
                        try {
                            popupDialog.dismiss();
                        } catch(Exception e) {
                            EvroLinApplication.handleException(
                                    LOG_TAG,
                                    e);
                        }
                    }
                });

        alert.setNegativeButton(
                this.getResources()
                    .getString(
                            R.string.General_Cancel),
                null);
        alert.show();
    }

    private void modelPopup(
            final View clicked) {
        if (!dialogShowing) {
            dialogShowing = true;
            // Models can be picked once a make id is set, or when the make field has text (a
            // custom make). For a custom make the lookup runs with make id 0.
            int makeId = vehicleChanges.getMakeId();
            if (makeId > INVALID_MAKE_ID || !TextUtils.isEmpty(
                    makeText.getText()
                            .toString())) {
                final List<Model> models;
                WhereClauseItem where = new WhereClauseItem();
                where.column = "makeIdentifier";
                where.equals = true;
                where.value = "" + makeId;
                models = EvroLinApplication.getInst()
                                             .getLocalDatabase()
                                             .getItems_SingleWhere(
                                                     TableNames.MODELS,
                                                     where,
                                                     "name",
                                                     null,
                                                     Model.class,
                                                     this,
                                                     this);

                // Models are read for the make id and ordered by name; the custom-model label
                // takes the last slot.
                String[] modelStringArray = new String[models.size() + 1];
                int i = ZERO;
                for (Model choice : models) {
                    modelStringArray[i] = choice.name;
                    i++;
                }
                modelStringArray[modelStringArray.length - 1] = this.getResources()
                                                                    .getString(
                                                                            R.string.General__Custom_Model_);
                final TextView view = (TextView) clicked;
                final Dialog dialog = SelectionDialog.onCreateDialog(
                        this.getResources()
                            .getString(
                                    R.string.General_Vehicle_Models),
                        modelStringArray,
                        this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                Callable<Void> call;
                                // Index models.size() is the custom entry. With four models, index
                                // 4 opens custom entry and indexes 0 to 3 pick a model.
                                if (which == models.size()) {
                                    call = new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            customModelPopup();
                                            return null;
                                        }
                                    };
                                } else {
                                    call = new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            setModelText(
                                                    models.get(
                                                            which));
                                            return null;
                                        }
                                    };
                                }
                                try {
                                    warnRedecodePopup(
                                            R.id.vehicleDetailModel,
                                            call);
                                    dialog.dismiss();
                                } catch(Exception e) {
                                    EvroLinApplication.handleException(
                                            LOG_TAG,
                                            e);
                                }
                            }
                        });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(
                            DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface arg0) {
                        dialogShowing = false;
                    }
                });
                dialog.setCanceledOnTouchOutside(
                        true);
                dialog.show();
            } else {
                // No make yet, so the guard is cleared at once and a toast asks for a make instead
                // of opening a dialog.
                dialogShowing = false;
                EvroLinApplication.getInst()
                                    .makeToast(
                                            this.getResources()
                                                .getString(
                                                        R.string.General_Alert_Select_Make),
                                            this);
            }
        }
    }

    /**
     * A new model invalidates the trim, so the trim is cleared. Because decodeTrigger needs a
     * non-empty package name, no decode starts here; it waits until a trim is chosen.
     */
    private void setModelText(
            Model model) {
        modelText.setText(
                model.name);
        vehicleChanges.setModelId(
                model.identifier);
        vehicleChanges.setModel(
                model.name);
        trimText.setText(
                "");
        vehicleChanges.setPackageId(
                INVALID_PACKAGE_ID);
        vehicleChanges.setPackageName(
                "");
        decodeTrigger();
    }

    /**
     * A typed model gets model id 0, so trimPopup will not ask the client for packages and offers
     * only a custom trim through noPackagesPopup. This dialog does not check dialogShowing.
     */
    private void customModelPopup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                this);
        alert.setTitle(
                this.getResources()
                    .getString(
                            R.string.General_Custom_Model));
        alert.setMessage(
                this.getResources()
                    .getString(
                            R.string.Activities_VehicleDetails_Popup_EnterModel));
        final EditText input = new EditText(
                this);
        input.setInputType(
                InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        input.setSingleLine(
                true);
        alert.setView(
                input);

        alert.setPositiveButton(
                this.getResources()
                    .getString(
                            R.string.General_Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {

                        vehicleChanges.setModelId(
                                INVALID_MODEL_ID);
                        vehicleChanges.setModel(
                                input.getText()
                                     .toString());

                        modelText.setText(
                                input.getText()
                                     .toString());

                        trimText.setText(
                                "");
                        vehicleChanges.setPackageId(
                                INVALID_PACKAGE_ID);
                        vehicleChanges.setPackageName(
                                "");
                    }
                });

        alert.setNegativeButton(
                this.getResources()
                    .getString(
                            R.string.General_Cancel),
                null);
        alert.show();
    }

    /**
     * A missing client does nothing. Packages are fetched only when year, make id and model id are
     * all set; otherwise noPackagesPopup names the missing fields.
     */
    private void trimPopup() {
        Client client = EvroLinApplication.getInst()
                                            .getClient(this);
        if (client != null) {
            final VehiclePackage[] packages;

            boolean hasYear = false, hasMake = false, hasModel = false;

            int year = vehicleChanges.getYear();
            int makeId = vehicleChanges.getMakeId();
            int modelId = vehicleChanges.getModelId();

            if (year > INVALID_YEAR) {
                hasYear = true;
            }

            if (makeId > INVALID_MAKE_ID) {
                hasMake = true;
            }

            if (modelId > INVALID_MODEL_ID) {
                hasModel = true;
            }

            if (hasYear && hasMake && hasModel) {
                if (!dialogShowing) {
                    dialogShowing = true;
                    packages = client.getPackages(
                            year,
                            makeId,
                            modelId);
                    if (packages != null) {
                        // One slot more than the packages. After the loop i equals
                        // packages.length, so the custom-trim label lands in the last slot: three
                        // packages give indexes 0 to 2 and custom at 3.
                        final String[] packageStringArray = new String[packages.length + 1];
                        int i = ZERO;
                        for (i = 0; i < packages.length; i++) {
                            packageStringArray[i] = packages[i].name;
                        }

                        packageStringArray[i] = this.getResources()
                                                    .getString(
                                                            R.string.General__Custom_Trim_);

                        final Dialog dialog = SelectionDialog.onCreateDialog(
                                this.getResources()
                                    .getString(
                                            R.string.General_Vehicle_Trim),
                                packageStringArray,
                                this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        Callable<Void> call;
                                        // Indexes below the last pick packages[which]; the last
                                        // opens custom trim entry.
                                        if (which < packageStringArray.length - 1) {
                                            call = new Callable<Void>() {
                                                @Override
                                                public Void call() throws Exception {
                                                    setTrimText(
                                                            packages[which]);
                                                    return null;
                                                }
                                            };
                                        } else {
                                            // The custom path clears the guard before opening
                                            // customTrimPopup, which refuses to open while
                                            // dialogShowing is set.
                                            call = new Callable<Void>() {
                                                @Override
                                                public Void call() throws Exception {
                                                    dialog.dismiss();
                                                    dialogShowing = false;
                                                    customTrimPopup();
                                                    return null;
                                                }
                                            };
                                        }
                                        try {
                                            dialogShowing = false;
                                            warnRedecodePopup(
                                                    R.id.vehicleDetailTrim,
                                                    call);
                                            dialog.dismiss();
                                        } catch(Exception e) {
                                            EvroLinApplication.handleException(
                                                    LOG_TAG,
                                                    e);
                                        }
                                    }
                                });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(
                                    DialogInterface dialog) {
                                dialogShowing = false;
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface arg0) {
                                dialogShowing = false;
                            }
                        });
                        dialog.setCanceledOnTouchOutside(
                                true);
                        dialog.show();
                    } else {
                        // The guard is cleared first because noPackagesPopup refuses to open while
                        // it is set.
                        dialogShowing = false;
                        this.noPackagesPopup(
                                hasYear,
                                hasMake,
                                hasModel);
                    }
                }
            } else {
                this.noPackagesPopup(
                        hasYear,
                        hasMake,
                        hasModel);
            }
        }
    }

    /**
     * trimPopup has already required year, make id and model id, and the package name is now set,
     * so decodeTrigger runs a decode that can overwrite body style, engine, fuel, mpg,
     * transmission and features.
     */
    private void setTrimText(
            VehiclePackage pack) {
        vehicleChanges.setPackageId(
                pack.identifier);
        vehicleChanges.setPackageName(
                pack.name);
        trimText.setText(
                vehicleChanges.getPackageName());
        decodeTrigger();
    }


    /**
     * noPackagesPopup
     * <p>
     * shown when no trim packages are found or year, make or model is missing; offers a custom trim
     */
    private void noPackagesPopup(
            boolean hasYear,
            boolean hasMake,
            boolean hasModel) {
        // The message lists only the missing parts after the "please fill" prompt. With only the
        // year set, it ends with the make and model texts; with all three set (packages came back
        // null), it is the prompt alone.
        if (!dialogShowing) {
            dialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle(
                    this.getResources()
                        .getString(
                                R.string.Activities_VehicleDetails_Popup_Trim_NoPackages))
                   .setMessage(
                           new StringBuilder().append(this.getResources()
                                                          .getString(
                                                                  R.string.Activities_VehicleDetails_Popup_Trim_PleaseFill))
                                              .append(
                                                      hasYear ? "" : this.getResources()
                                                                         .getString(
                                                                                 R.string.Activities_VehicleDetails_Popup_Trim_Year))
                                              .append(
                                                      hasMake ? "" : this.getResources()
                                                                         .getString(
                                                                                 R.string.Activities_VehicleDetails_Popup_Trim_Make))
                                              .append(
                                                      hasModel ? "" : this.getResources()
                                                                          .getString(
                                                                                  R.string.Activities_VehicleDetails_Popup_Trim_Model))
                                              .toString())
                   .setCancelable(
                           true)
                   .setPositiveButton(
                           this.getResources()
                               .getString(
                                       R.string.General_Custom_Trim),
                           new DialogInterface.OnClickListener() {
                               public void onClick(
                                       DialogInterface dialog,
                                       int which) {
                                   // Cleared before customTrimPopup runs because that popup checks
                                   // the guard. Waiting for the dismiss listener could still find
                                   // it set.
                                   dialogShowing = false;
                                   dialog.dismiss();
                                   customTrimPopup();
                               }
                           })
                   .setNegativeButton(
                           this.getResources()
                               .getString(
                                       R.string.General_Cancel),
                           new DialogInterface.OnClickListener() {
                               public void onClick(
                                       DialogInterface dialog,
                                       int which) {
                                   // Cancel goes through cancel(), so the cancel listener below
                                   // clears the guard.
                                   dialog.cancel();
                               }
                           });
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
            dialog.show();
        }
    }

    private void typePopup(
            final View clicked) {
        if (!dialogShowing) {
            dialogShowing = true;
            // Body styles are read without ordering, so the dialog lists them in table order, and
            // the tapped index maps straight back into bodyStyles.
            final List<BodyStyle> bodyStyles = EvroLinApplication.getInst()
                                                                   .getLocalDatabase()
                                                                   .getItems_SingleWhere(
                                                                           TableNames.BODY_STYLES,
                                                                           null,
                                                                           null,
                                                                           null,
                                                                           BodyStyle.class,
                                                                           this,
                                                                           this);

            String[] styleStringArray = new String[bodyStyles.size()];
            int i = ZERO;
            for (BodyStyle choice : bodyStyles) {
                styleStringArray[i] = choice.name;
                i++;
            }
            final TextView view = (TextView) clicked;
            final String[] choices = styleStringArray;
            final Dialog dialog = SelectionDialog.onCreateDialog(
                    this.getResources()
                        .getString(
                                R.string.General_Vehicle_BodyStyle),
                    styleStringArray,
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            view.setText(
                                    choices[which]);
                            vehicleChanges.setBodyStyleId(
                                    bodyStyles.get(
                                            which).identifier);
                            vehicleChanges.setBodyStyle(
                                    bodyStyles.get(
                                            which).name);
                            try {
                                dialog.dismiss();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        LOG_TAG,
                                        e);
                            }
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
            dialog.setCanceledOnTouchOutside(
                    true);
            dialog.show();
        }
    }

    private void engineTypePopup(
            final View clicked) {
        if (!dialogShowing) {
            dialogShowing = true;
            // Cylinders are read ordered by name, and each index maps to the same entry for the id
            // and name.
            final List<EngineCylinder> engineCylinders = EvroLinApplication.getInst()
                                                                             .getLocalDatabase()
                                                                             .getItems(
                                                                                     TableNames.ENGINE_CYLINDERS,
                                                                                     null,
                                                                                     "name",
                                                                                     null,
                                                                                     EngineCylinder.class,
                                                                                     this,
                                                                                     this);

            String[] engineStringArray = new String[engineCylinders.size()];
            int i = ZERO;
            for (EngineCylinder choice : engineCylinders) {
                engineStringArray[i] = choice.name;
                i++;
            }
            final TextView view = (TextView) clicked;
            final String[] choices = engineStringArray;
            final Dialog dialog = SelectionDialog.onCreateDialog(
                    this.getResources()
                        .getString(
                                R.string.General_Vehicle_EngineType),
                    engineStringArray,
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            view.setText(
                                    choices[which]);
                            vehicleChanges.setEngineTypeId(
                                    engineCylinders.get(
                                            which).identifier);
                            vehicleChanges.setEngine(
                                    engineCylinders.get(
                                            which).name);
                            try {
                                dialog.dismiss();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        LOG_TAG,
                                        e);
                            }
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
            dialog.setCanceledOnTouchOutside(
                    true);
            dialog.show();
        }
    }

    private void fuelTypePopup(
            final View clicked) {
        if (!dialogShowing) {
            dialogShowing = true;
            // Fuel types are read without ordering; the tapped index maps straight back into
            // fuelTypes.
            final List<FuelType> fuelTypes = EvroLinApplication.getInst()
                                                                 .getLocalDatabase()
                                                                 .getItems_SingleWhere(
                                                                         TableNames.FUEL_TYPES,
                                                                         null,
                                                                         null,
                                                                         null,
                                                                         FuelType.class,
                                                                         this,
                                                                         this);

            String[] fuelStringArray = new String[fuelTypes.size()];
            int i = ZERO;
            for (FuelType choice : fuelTypes) {
                fuelStringArray[i] = choice.name;
                i++;
            }
            final TextView view = (TextView) clicked;
            final String[] choices = fuelStringArray;
            final Dialog dialog = SelectionDialog.onCreateDialog(
                    this.getResources()
                        .getString(
                                R.string.General_Vehicle_FuelType),
                    fuelStringArray,
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            view.setText(
                                    choices[which]);
                            vehicleChanges.setFuelTypeId(
                                    fuelTypes.get(
                                            which).identifier);
                            vehicleChanges.setFuelType(
                                    fuelTypes.get(
                                            which).name);
                            try {
                                dialog.dismiss();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        LOG_TAG,
                                        e);
                            }
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
            dialog.setCanceledOnTouchOutside(
                    true);
            dialog.show();
        }
    }

    private void lotPopup(
            final View clicked) {
        if (!dialogShowing) {
            dialogShowing = true;
            // Builds labels from dealerLots, which setVehicleInfo requires to be non-empty before
            // it shows the lot row. Each label is the display name, or the name when that is
            // empty, just as setVehicleInfo shows it.
            String[] lotStringArray = new String[dealerLots.size()];
            int i = ZERO;
            for (Lot choice : dealerLots) {
                lotStringArray[i] = TextUtils.isEmpty(choice.displayName) ? choice.name : choice.displayName;
                i++;
            }
            final TextView view = (TextView) clicked;
            final String[] choices = lotStringArray;
            final Dialog dialog = SelectionDialog.onCreateDialog(
                    this.getResources()
                        .getString(
                                R.string.General_Vehicle_Lot),
                    lotStringArray,
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            view.setText(
                                    choices[which]);
                            vehicleChanges.setLotId(
                                    dealerLots.get(
                                            which).identifier);
                            try {
                                dialog.dismiss();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        LOG_TAG,
                                        e);
                            }

                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
            dialog.setCanceledOnTouchOutside(
                    true);
            dialog.show();
        }
    }

    private void transmissionPopup(
            final View clicked) {
        if (!dialogShowing) {
            dialogShowing = true;
            // Transmissions are read ordered by name. A pick sets both name and id, which replaces
            // the localized "Unspecified" value that setVehicleInfo shows as a hint.
            final List<Transmission> transmissions = EvroLinApplication.getInst()
                                                                         .getLocalDatabase()
                                                                         .getItems_SingleWhere(
                                                                                 TableNames.TRANSMISSIONS,
                                                                                 null,
                                                                                 "name",
                                                                                 null,
                                                                                 Transmission.class,
                                                                                 this,
                                                                                 this);

            String[] transmissionStringArray = new String[transmissions.size()];
            int i = ZERO;
            for (Transmission choice : transmissions) {
                transmissionStringArray[i] = choice.name;
                i++;
            }
            final TextView view = (TextView) clicked;
            final String[] choices = transmissionStringArray;
            final Dialog dialog = SelectionDialog.onCreateDialog(
                    this.getResources()
                        .getString(
                                R.string.General_Vehicle_Transmission),
                    transmissionStringArray,
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            view.setText(
                                    choices[which]);
                            vehicleChanges.setTransmission(
                                    transmissions.get(
                                            which).name);
                            vehicleChanges.setTransmissionId(
                                    transmissions.get(
                                            which).identifier);
                            try {
                                dialog.dismiss();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        LOG_TAG,
                                        e);
                            }
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
            dialog.setCanceledOnTouchOutside(
                    true);
            dialog.show();
        }
    }

    /**
     * optionsPopup
     * <p>
     * shows the vehicle option selection dialog, grouped by feature group
     */
    private void optionsPopup() {
        if (!dialogShowing) {
            dialogShowing = true;

            // Back up the current selection so that cancelling can restore it
            backupSelectedOptions = vehicleChanges.getSelectedFeatures()
                                                  .clone();

            List<Feature> options;
            // Uses the skeleton from the last decode when it has entries, and otherwise every
            // feature in the local table.
            if (vehicleChanges.getFeatureSkeleton() != null && vehicleChanges.getFeatureSkeleton().length != ZERO) {
                options = Arrays.asList(
                        vehicleChanges.getFeatureSkeleton());
            } else {
                options = EvroLinApplication.getInst()
                                              .getLocalDatabase()
                                              .getItems_SingleWhere(
                                                      TableNames.FEATURES,
                                                      null,
                                                      null,
                                                      null,
                                                      Feature.class,
                                                      this,
                                                      this);
            }

            // the list of group objects
            List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
            // list of lists of child objects
            List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
            // a generic map for current group
            Map<String, String> currentGroup = new HashMap<String, String>();
            // a generic list for children
            List<Map<String, String>> children = new ArrayList<Map<String, String>>();
            // a string to hold the featureGroupName
            String optionGroup = "";
            List<Integer> standardOptions = new ArrayList<Integer>();

            int numberOfOptions = ZERO;
            int numberOfSelected = ZERO;
            if (options != null) {
                // Features are grouped by runs of the same group name. For example, groups A, A, B
                // give two groups, A and B, each with its children and a count of selected
                // features. A group name that comes back after a different one starts a new group.
                // The group and child lists stay index-aligned.
                for (Feature choice : options) {
                    if (!choice.featureGroupName.equals(
                            optionGroup)) {
                        // The first feature finds optionGroup still "", so there is no earlier
                        // group to add yet.
                        if (!optionGroup.equals(
                                "")) {
                            currentGroup.put(
                                    "NAME",
                                    optionGroup);
                            currentGroup.put(
                                    "SELECTED",
                                    "" +
                                            numberOfSelected);
                            groupData.add(
                                    currentGroup);
                            currentGroup = new HashMap<String, String>();
                            numberOfSelected = 0;

                            childData.add(
                                    children);
                            children = new ArrayList<Map<String, String>>();
                        }
                        optionGroup = choice.featureGroupName;
                    }
                    // Counts features of this group that are already in the selection, so the
                    // group header can show how many are selected.
                    if (vehicleChanges.getSelectedFeatures()
                                      .get(
                                              choice.identifier) != null) {
                        numberOfSelected++;
                    }

                    if (choice.isStandard) {
                        standardOptions.add(
                                choice.identifier);
                    }

                    Map<String, String> currentChild = new HashMap<String, String>();
                    currentChild.put(
                            "NAME",
                            choice.name);
                    currentChild.put(
                            "ID",
                            "" +
                                    choice.identifier);
                    children.add(
                            currentChild);
                    numberOfOptions++;
                }
            }
            // Adds the last open group. With no options at all, this adds one group named "" with
            // no children.
            currentGroup.put(
                    "NAME",
                    optionGroup);
            currentGroup.put(
                    "SELECTED",
                    String.valueOf(
                            numberOfSelected));
            groupData.add(
                    currentGroup);
            childData.add(
                    children);

            vehicleOptionSelection = new Dialog(
                    this,
                    R.style.VehicleOptionsSelectScreen);

            vehicleOptionSelection.setTitle(
                    R.string.Activities_VehicleDetails_Button_SelectOptions);
            vehicleOptionSelection.setContentView(
                    R.layout.vehicle_options_dialog);
            ExpandableListView vehicleOptionList = (ExpandableListView) vehicleOptionSelection.findViewById(
                    R.id.vehicleOptionsList);
            Button vehicleOptionOkButton = (Button) vehicleOptionSelection.findViewById(
                    R.id.vehicleOptionsOkButton);
            Button vehicleOptionCancelButton = (Button) vehicleOptionSelection.findViewById(
                    R.id.vehicleOptionsCancelButton);

            // The adapter receives the live selection. OK reads its result back, and Cancel
            // restores the backup.
            expandableListAdapter = new CfsExpandableAdapter(
                    this,
                    groupData,
                    childData,
                    vehicleChanges.getSelectedFeatures());
            vehicleOptionList.setAdapter(
                    expandableListAdapter);
            vehicleOptionList.setChoiceMode(
                    ExpandableListView.CHOICE_MODE_MULTIPLE);

            // Groups start expanded when the dealer profile says so, and collapsed otherwise.
            if (EvroLinApplication.getInst()
                                    .getDealerProfile().expandableListDefaultOpen) {
                for (int groupLoop = ZERO; groupLoop < groupData.size(); groupLoop++) {
                    vehicleOptionList.expandGroup(
                            groupLoop);
                }
            }
            // OK stores the adapter's checked options, rebuilds the option id and text strings,
            // and clears the guard before closing.
            vehicleOptionOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(
                        View v) {
                    vehicleChanges.setSelectedFeatures(
                            expandableListAdapter.getCheckOptions());
                    vehicleOptionTextUpdate();
                    dialogShowing = false;
                    try {
                        vehicleOptionSelection.dismiss();
                    } catch(Exception e) {
                        EvroLinApplication.handleException(
                                LOG_TAG,
                                e);
                    }
                }
            });
            // Cancel puts back a clone of the backup, so the backup stays unchanged if the dialog
            // is opened and cancelled again.
            vehicleOptionCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(
                        View v) {
                    vehicleChanges.clearSelectedFeatures();
                    vehicleChanges.setSelectedFeatures(
                            backupSelectedOptions.clone());
                    dialogShowing = false;
                    try {
                        vehicleOptionSelection.dismiss();
                    } catch(Exception e) {
                        EvroLinApplication.handleException(
                                LOG_TAG,
                                e);
                    }
                }
            });

            // Back or an outside tap restores the selection just like the Cancel button.
            vehicleOptionSelection.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(
                        DialogInterface dialog) {
                    vehicleChanges.clearSelectedFeatures();
                    vehicleChanges.setSelectedFeatures(
                            backupSelectedOptions.clone());
                    dialogShowing = false;
                    try {
                        vehicleOptionSelection.dismiss();
                    } catch(Exception e) {
                        EvroLinApplication.handleException(
                                LOG_TAG,
                                e);
                    }
                }
            });

            vehicleOptionSelection.show();
        }
    }

    private void customTrimPopup() {
        // Guarded by dialogShowing, so callers clear the flag before opening it.
        if (!dialogShowing) {
            dialogShowing = true;
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    this);
            alert.setTitle(
                    this.getResources()
                        .getString(
                                R.string.General_Custom_Trim));
            alert.setMessage(
                    this.getResources()
                        .getString(
                                R.string.Activities_VehicleDetails_Popup_EnterTrim));
            final EditText input = new EditText(
                    this);
            input.setInputType(
                    InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
            input.setSingleLine(
                    true);
            alert.setView(
                    input);
            alert.setPositiveButton(
                    this.getResources()
                        .getString(
                                R.string.General_Ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface popupDialog,
                                int whichButton) {
                            try {
                                // Empty input leaves the trim as it was. Non-empty input is stored
                                // with package id 0 and does not start a decode.
                                if (input.getText() != null && !TextUtils.isEmpty(
                                        input.getText()
                                             .toString())) {
                                    vehicleChanges.setPackageId(
                                            INVALID_PACKAGE_ID);
                                    vehicleChanges.setPackageName(
                                            input.getText()
                                                 .toString());
                                    trimText.setText(
                                            vehicleChanges.getPackageName());
                                }
                                popupDialog.dismiss();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        LOG_TAG,
                                        e);
                            }
                        }
                    });
            alert.setNegativeButton(
                    this.getResources()
                        .getString(
                                R.string.General_Cancel),
                    null);
            // OK and Cancel dismiss without cancelling, so the flag is cleared on dismiss.
            alert.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(
                        DialogInterface arg0) {
                    dialogShowing = false;
                }
            });
        }
    }

    /**
     * Asks before a change that could replace data from an earlier pick or decode, based on the
     * field: make when a make id is set, model when a package id is set, and year or trim when
     * make, model, package and year are all set. Otherwise func runs at once, and any exception it
     * throws goes to the caller.
     */
    private void warnRedecodePopup(
            final int id,
            final Callable<Void> func) throws Exception {
        boolean showPopup = false;
        if (id == R.id.vehicleDetailMake) {
            if (vehicleChanges.getMakeId() > VehicleDetailsActivity.ZERO) {
                showPopup = true;
            }
        } else if (id == R.id.vehicleDetailModel) {
            if (vehicleChanges.getPackageId() > VehicleDetailsActivity.ZERO) {
                showPopup = true;
            }
        } else if (id == R.id.vehicleDetailYear) {
            if (vehicleChanges.getMakeId() > VehicleDetailsActivity.ZERO && vehicleChanges.getModelId() > VehicleDetailsActivity.ZERO && vehicleChanges.getPackageId() > VehicleDetailsActivity.ZERO && vehicleChanges.getYear() > VehicleDetailsActivity.ZERO) {
                showPopup = true;
            }
        } else if (id == R.id.vehicleDetailTrim) {
            if (vehicleChanges.getMakeId() > VehicleDetailsActivity.ZERO && vehicleChanges.getModelId() > VehicleDetailsActivity.ZERO && vehicleChanges.getYear() > VehicleDetailsActivity.ZERO && vehicleChanges.getPackageId() > VehicleDetailsActivity.ZERO) {
                showPopup = true;
            }
        }

        if (showPopup) {
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    this);
            alert.setTitle(this.getResources()
                                   .getString(R.string.General_Alert_MakingChangesTitle));
            alert.setMessage(this.getResources()
                                   .getString(R.string.General_Alert_MakingChanges));
            // Proceed runs the change, and exceptions are logged. Cancel leaves everything
            // unchanged.
            alert.setPositiveButton(
                    R.string.General_Proceed,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            try {
                                func.call();
                            } catch(Exception e) {
                                EvroLinApplication.handleException(
                                        VehicleDetailsActivity.LOG_TAG,
                                        e);
                            }
                        }
                    });
            alert.setNegativeButton(
                    R.string.General_Cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                        }
                    });
            alert.show();
        } else {
            func.call();
        }
    }

    @Override
    public void onClick(
            View clicked) {
        // Dispatches by view id to the picker, toggle or action for the view that was clicked.
        if (clicked.getId() == conditionText.getId()) {
            conditionPopup(clicked);
        } else if (clicked.getId() == yearText.getId()) {
            yearPopup(clicked);
        } else if (clicked.getId() == makeText.getId()) {
            makePopup(clicked);
        } else if (clicked.getId() == modelText.getId()) {
            modelPopup(clicked);
        } else if (clicked.getId() == trimText.getId()) {
            trimPopup();
        } else if (clicked.getId() == typeText.getId()) {
            typePopup(clicked);
        } else if (clicked.getId() == engineTypeText.getId()) {
            engineTypePopup(clicked);
        } else if (clicked.getId() == fuelTypeText.getId()) {
            fuelTypePopup(clicked);
        } else if (clicked.getId() == lotText.getId()) {
            lotPopup(clicked);
        } else if (clicked.getId() == transmissionText.getId()) {
            transmissionPopup(clicked);
        } else if (clicked.getId() == websiteToggle.getId()) {
            // Each toggle writes its new checked state straight into the record.
            vehicleChanges.setWebsiteSpecial(
                    websiteToggle.isChecked());
        } else if (clicked.getId() == soldToggle.getId()) {
            vehicleChanges.setSold(
                    soldToggle.isChecked());
        } else if (clicked.getId() == displayVehicleToggle.getId()) {
            vehicleChanges.setDisplayVehicle(
                    displayVehicleToggle.isChecked());
        } else if (clicked.getId() == optionsButton.getId()) {
            optionsPopup();
        } else if (clicked.getId() == addImageButton.getId()) {
            imageManagementPrep(
                    true);
        } else if (clicked.getId() == scanVinButton.getId()) {
            scanVin();
        } else if (clicked.getId() == fillDetailsButton.getId()) {
            fillFromVin();
        } else if (clicked.getId() == leftArrowImageButton.getId()) {
            // The left arrow moves one image back when the current position is at least 1. The
            // right arrow moves forward only while the position is below count − 1, so neither one
            // wraps.
            if (imageGallery.getSelectedItemPosition() >= 1) {
                imageGallery.setSelection(
                        imageGallery.getSelectedItemPosition() - 1,
                        false);
            }
        } else if (clicked.getId() == rightArrowImageButton.getId()) {
            if (imageGallery.getSelectedItemPosition() < galImageAdapter.getCount() - ONE) {
                imageGallery.setSelection(
                        imageGallery.getSelectedItemPosition() + 1,
                        false);
            }
        } else if (clicked.getId() == doneButton.getId()) {
            // Done behaves like back: it prompts when there are changes and otherwise finishes.
            exit(
                    null);
        }
    }

    /**
     * The scanner intent carries the quick-add flag. With unsaved changes, exit prompts first and
     * launches the scanner after Save or Exit; with none, the screen finishes and the scanner
     * starts at once.
     */
    public void scanVin() {
        nextIntent = new Intent(
                this,
                ZbarScanActivity.class);
        nextIntent.putExtra(
                "QUICK_ADD",
                isQuickAdd);
        if (vehicleChanges.isChangesMade()) {
            exit(new Callable<Void>() {
                @Override
                public Void call() {
                    return finishAndLaunchNewActivity();
                }
            });
        } else {
            finishAndLaunchNewActivity();
        }
    }

    /**
     * A valid VIN restarts this screen in ADD mode with that VIN, so the new instance's fetch
     * decodes it. The current screen finishes without the unsaved-changes prompt, and an invalid
     * VIN only shows a toast.
     */
    public void fillFromVin() {
        if (VinEx.verifyValidVin(
                vinEditText.getText()
                           .toString())) {
            Intent navigationIntent = new Intent(
                    this,
                    VehicleDetailsActivity.class);
            navigationIntent.putExtra(
                    "VEHICLE_VIN",
                    vinEditText.getText()
                               .toString());
            navigationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            navigationIntent.setAction(
                    "ADD");
            navigationIntent.putExtra(
                    "SPLASH",
                    false);
            this.finish();
            this.startActivity(
                    navigationIntent);
        } else {
            EvroLinApplication.getInst()
                                .makeToast(
                                        R.string.General_Error_InvalidVin,
                                        this);
        }
    }


    public void imageManagementPrep(
            boolean addImage) {
        // A saved vehicle shows the gallery and opens image management. An unsaved but valid one
        // is offered a save with launchImages set. Failed validation shows a toast and nothing
        // more.
        if (vehicleChanges.getVehicleId() > 0) {
            leftArrowImageButton.setVisibility(View.VISIBLE);
            rightArrowImageButton.setVisibility(View.VISIBLE);
            imageGallery.setVisibility(View.VISIBLE);
            startImageManagement(
                    addImage);
        } else if (isReadyForUpload()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            final VehicleDetailsActivity activity = this;
            builder.setTitle(
                    this.getResources()
                        .getString(
                                R.string.Activities_VehicleDetails_Popup_MustSave))
                   .setItems(
                           new String[]{
                                   this.getResources()
                                       .getString(
                                               R.string.General_Save),
                                   this.getResources()
                                       .getString(
                                               R.string.General_Cancel)},
                           new DialogInterface.OnClickListener() {

                               @Override
                               public void onClick(
                                       DialogInterface dialog,
                                       int which) {
                                   // Position 0 is Save. Cancel falls to default and only closes
                                   // the dialog.
                                   switch(which) {
                                       case 0:
                                           SaveVehicleTask task = new SaveVehicleTask(
                                                   activity,
                                                   VehicleDetailsActivity.this);
                                           SaveVehicleTaskParameters params = new SaveVehicleTaskParameters();
                                           params.mode = mode;
                                           params.currentVehicle = vehicleChanges;
                                           params.isQuickAdd = isQuickAdd;
                                           params.launchImages = true;
                                           params.func = null;
                                           task.execute(
                                                   new SaveVehicleTaskParameters[]{
                                                           params});
                                           break;
                                       default:
                                   }

                                   try {
                                       dialog.dismiss();
                                   } catch(Exception e) {
                                       EvroLinApplication.handleException(
                                               LOG_TAG,
                                               e);
                                   }
                               }
                           });
            builder.create()
                   .show();

        }
    }

    public void startImageManagement(
            boolean addImage) {
        // The add flag is sent only when true. URLs and ids go as two parallel arrays of the same
        // length, empty when there are no images. The URLs are the ones initGallery may already
        // have turned into thumbnail paths.
        Intent imageManagementIntent = new Intent(
                this,
                ImageManagementActivity.class);
        if (addImage) {
            imageManagementIntent.putExtra(
                    "ADD_IMAGE",
                    addImage);
        }

        int size = 0;
        if (vehicleImages != null) {
            size = vehicleImages.size();
        }
        String[] vehicleUrls = new String[size];
        long[] imageIds = new long[size];
        int i = 0;
        if (vehicleImages != null) {
            for (VehicleImage image : vehicleImages) {
                vehicleUrls[i] = image.ImageUrl;
                imageIds[i] = image.ImageId;
                i++;
            }
        }
        imageManagementIntent.putExtra(
                "DESCRIPTION",
                vehicleChanges.getYear() + " " + vehicleChanges.getMake() + " " + vehicleChanges.getModel());

        imageManagementIntent.putExtra(
                "VEHICLE_IMAGES",
                vehicleUrls);
        imageManagementIntent.putExtra(
                "IMAGE_IDS",
                imageIds);
        imageManagementIntent.putExtra(
                "VEHICLE_ID",
                vehicleChanges.getVehicleId());
        // Request code IMAGE_GALLERY marks the image-management result in onActivityResult.
        startActivityForResult(
                imageManagementIntent,
                ResultCodes.IMAGE_GALLERY);
    }

    /**
     * Restarts this screen in EDIT mode for the given id. It returns null so it can be used where
     * a Callable<Void> result is expected.
     */
    public Callable<Void> reloadWithVehicle(
            long vehicleId) {
        Intent intent = new Intent(
                this,
                VehicleDetailsActivity.class);
        intent.setAction(
                "EDIT");
        intent.putExtra(
                "VEHICLE_ID",
                vehicleId);
        this.finish();
        this.startActivity(
                intent);
        return null;
    }

    /**
     * Like reloadWithVehicle, but it also sets the flag that makes load open image management once
     * the vehicle is shown.
     */
    public Callable<Void> reloadLaunchImageManagement(
            long vehicleId) {
        Intent reloadIntent = new Intent(
                this,
                VehicleDetailsActivity.class);
        reloadIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        reloadIntent.putExtra(
                "LAUNCH_IMAGEMANAGEMENT",
                true);
        reloadIntent.setAction(
                "EDIT");
        reloadIntent.putExtra(
                "VEHICLE_ID",
                vehicleId);
        this.finish();
        this.startActivity(
                reloadIntent);
        return null;
    }

    /**
     * Returns -1 when validation fails or there is no client; otherwise it returns whatever id the
     * client returns for the insert.
     */
    public long insertVehicle() {
        long vehicleId = -1;
        if (isReadyForUpload()) {
            Client client = EvroLinApplication.getInst()
                                                .getClient(this);
            if (client != null) {
                vehicleId = client.insertVehicle(
                        vehicleChanges,
                        isQuickAdd);
            }
        }
        return vehicleId;
    }

    /**
     * Starts by copying price and mileage from their fields. An empty field stores -1 and clears
     * the field through the UI thread. It then checks fields in order, and the first failure sets
     * the message: condition, make, model, body style, positive year, and for an unsaved vehicle a
     * non-negative mileage.
     */
    private boolean isReadyForUpload() {
        String message = "";

        if (!TextUtils.isEmpty(
                priceEditText.getText()
                             .toString())) {
            vehicleChanges.setPrice(
                    Double.valueOf(
                            priceEditText.getText()
                                         .toString()));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    priceEditText.setText(
                            "");
                }
            });
            vehicleChanges.setPrice(
                    -1.0);
        }

        if (!TextUtils.isEmpty(
                mileageEditText.getText()
                               .toString())) {
            vehicleChanges.setMileage(
                    Integer.valueOf(
                            mileageEditText.getText()
                                           .toString()));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mileageEditText.setText(
                            "");
                }
            });
            vehicleChanges.setMileage(
                    -1);
        }

        String condition = vehicleChanges.getCondition();
        String make = vehicleChanges.getMake();
        String model = vehicleChanges.getModel();
        String bodyStyle = vehicleChanges.getBodyStyle();
        int year = vehicleChanges.getYear();
        Double price = vehicleChanges.getPrice();
        int mileage = vehicleChanges.getMileage();

        if (TextUtils.isEmpty(
                condition)) {
            message = this.getResources()
                          .getString(
                                  R.string.General_Alert_Select_Condition);
        } else if (TextUtils.isEmpty(
                make)) {
            message = this.getResources()
                          .getString(
                                  R.string.General_Alert_Select_Make);
        } else if (TextUtils.isEmpty(
                model)) {
            message = this.getResources()
                          .getString(
                                  R.string.General_Alert_Select_Model);
        } else if (TextUtils.isEmpty(
                bodyStyle)) {
            message = this.getResources()
                          .getString(
                                  R.string.General_Alert_Select_BodyStyle);
        } else if (year <= 0) {
            message = this.getResources()
                          .getString(
                                  R.string.General_Alert_Select_Year);
        } else if (mileage < 0 && vehicleChanges.getVehicleId() <= 0) {
            // For an unsaved vehicle with no mileage, the dealer profile decides: the default-zero
            // setting stores 0 and passes, and otherwise validation fails with the no-mileage
            // message.
            if (!EvroLinApplication.getInst().getDealerProfile().defaultMileageZero) {
                message = this.getResources()
                              .getString(
                                      R.string.General_Alert_NoZeroMileage);
            } else {
                vehicleChanges.setMileage(ZERO);
            }
        }

        // Price is checked only when nothing earlier failed, and only for an unsaved vehicle. It
        // follows the same default-zero rule, so a new vehicle with an empty price and
        // defaultPriceZero set is saved with price 0.0.
        if (TextUtils.isEmpty(
                message) && price < 0.0 && vehicleChanges.getVehicleId() <= ZERO) {
            if (!EvroLinApplication.getInst().getDealerProfile().defaultPriceZero) {
                message = this.getResources()
                              .getString(
                                      R.string.General_Alert_NoZeroPrice);
            } else {
                vehicleChanges.setPrice(0.0);
            }
        }

        // Only the first failure is shown as a toast; the result is true when no message was set.
        boolean ready = true;
        if (!TextUtils.isEmpty(
                message)) {
            EvroLinApplication.getInst()
                                .makeToast(
                                        message,
                                        this);
            ready = false;
        }
        return ready;
    }

    /**
     * A saved vehicle is validated and sent through the client, and the result is the client's
     * answer. An unsaved one gets a save-or-cancel dialog whose Save inserts the vehicle; this
     * method still returns false right away in that case.
     */
    public boolean updateVehicle() {
        boolean updated = false;
        if (vehicleChanges.getVehicleId() > 0) {
            if (isReadyForUpload()) {
                Client client = EvroLinApplication.getInst()
                                                    .getClient(this);
                if (client != null) {
                    updated = client.updateVehicle(
                            vehicleChanges);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle(
                    this.getResources()
                        .getString(
                                R.string.Activities_VehicleDetails_Popup_MustSave))
                   .setItems(
                           new String[]{
                                   this.getResources()
                                       .getString(
                                               R.string.General_Save),
                                   this.getResources()
                                       .getString(
                                               R.string.General_Cancel)},
                           new DialogInterface.OnClickListener() {

                               @Override
                               public void onClick(
                                       DialogInterface dialog,
                                       int which) {
                                   switch(which) {
                                       case ZERO:
                                           insertVehicle();
                                           break;
                                       default:
                                   }
                                   try {
                                       dialog.dismiss();
                                   } catch(Exception e) {
                                       EvroLinApplication.handleException(
                                               LOG_TAG,
                                               e);
                                   }
                               }
                           });
            builder.create()
                   .show();
        }
        return updated;
    }

    /**
     * Writes the selected features as pipe-joined ids and comma-joined names. SparseArray keeps
     * keys sorted, so {40:"Tow", 12:"Sunroof"} gives "12|40" and "Sunroof, Tow". An empty
     * selection clears both strings, and a null selection leaves them unchanged.
     */
    private void vehicleOptionTextUpdate() {
        if (vehicleChanges.getSelectedFeatures() != null && vehicleChanges.getSelectedFeatures()
                                                                          .size() > ZERO) {
            vehicleChanges.setOptionIds(
                    "");
            vehicleChanges.setOptionText(
                    "");
            StringBuilder optionIdBuilder = new StringBuilder();
            StringBuilder optionTextBuilder = new StringBuilder();
            for (int i = 0; i < vehicleChanges.getSelectedFeatures()
                                              .size(); i++) {
                optionIdBuilder.append(
                        vehicleChanges.getSelectedFeatures()
                                      .keyAt(
                                              i));
                optionTextBuilder.append(
                        vehicleChanges.getSelectedFeatures()
                                      .valueAt(
                                              i));
                if (i < (vehicleChanges.getSelectedFeatures()
                                       .size() - ONE)) {
                    optionIdBuilder.append(PIPE);
                    optionTextBuilder.append(COMMA);
                }
            }
            vehicleChanges.setOptionIds(
                    optionIdBuilder.toString());
            vehicleChanges.setOptionText(
                    optionTextBuilder.toString());
        } else if (vehicleChanges.getSelectedFeatures() != null && vehicleChanges.getSelectedFeatures()
                                                                                 .size() == ZERO) {
            vehicleChanges.setOptionIds(
                    "");
            vehicleChanges.setOptionText(
                    "");
        }
    }

    /**
     * Does nothing when no intent is queued. It returns null so it can serve as a Callable<Void>
     * body.
     */
    public Void finishAndLaunchNewActivity() {
        if (nextIntent != null) {
            finish();
            startActivity(
                    nextIntent);
        }

        return null;
    }

    @Override
    public void onFocusChange(
            View currentView,
            boolean hasFocus) {
        // When an edit field gains focus, its text is cleared and appended again, which leaves the
        // cursor after the last character.
        if (currentView instanceof EditText && hasFocus) {
            String oldText = ((EditText) currentView).getText()
                                                     .toString();
            ((EditText) currentView).setText(
                    "");
            ((EditText) currentView).append(
                    oldText);
        } else if (currentView.getTag() != null && currentView.getTag()
                                                              .equals(
                                                                      mileageEditText.getTag()) && !hasFocus) {
            // When a field is left empty as it loses focus, its value is stored as -1.
            // isReadyForUpload treats a negative price or mileage as missing, and setVehicleInfo
            // shows the hint for any value that is not positive.
            if (TextUtils.isEmpty(
                    ((EditText) currentView).getText()
                                            .toString())) {
                ((EditText) currentView).setText(
                        this.getResources()
                            .getString(
                                    R.string.Activities_VehicleDetails_Hints_Mileage));
                vehicleChanges.setMileage(
                        -1);
            }
        } else if (currentView.getTag() != null && currentView.getTag()
                                                              .equals(
                                                                      priceEditText.getTag()) && !hasFocus) {
            if (TextUtils.isEmpty(
                    ((EditText) currentView).getText()
                                            .toString())) {
                ((EditText) currentView).setText(
                        this.getResources()
                            .getString(
                                    R.string.Activities_VehicleDetails_Hints_Price));
                vehicleChanges.setPrice(
                        -1.0);
            }
        } else if (currentView.getTag() != null && currentView.getTag()
                                                              .equals(
                                                                      mpgCityEditText.getTag()) && !hasFocus) {
            if (TextUtils.isEmpty(
                    ((EditText) currentView).getText()
                                            .toString())) {
                ((EditText) currentView).setText(
                        "");
                vehicleChanges.setMpgCity(
                        -1);
            }
        } else if (currentView.getTag() != null && currentView.getTag()
                                                              .equals(
                                                                      mpgHighwayEditText.getTag()) && !hasFocus) {
            if (TextUtils.isEmpty(
                    ((EditText) currentView).getText()
                                            .toString())) {
                ((EditText) currentView).setText(
                        "");
                vehicleChanges.setMpgHighway(
                        -1);
            }
        } else if (currentView.getTag() != null && currentView.getTag()
                                                              .equals(
                                                                      specialPriceEditText.getTag()) && !hasFocus) {
            if (TextUtils.isEmpty(
                    ((EditText) currentView).getText()
                                            .toString())) {
                ((EditText) currentView).setText(
                        "");
                vehicleChanges.setSpecialPrice(
                        -1.0);
            }
        } else if (currentView.getTag() != null && currentView.getTag()
                                                              .equals(
                                                                      wholesaleEditText.getTag()) && !hasFocus) {
            if (TextUtils.isEmpty(
                    ((EditText) currentView).getText()
                                            .toString())) {
                ((EditText) currentView).setText(
                        "");
                vehicleChanges.setWholesaleCost(
                        -1.0);
            }
        } else if (currentView.getTag() != null && currentView.getTag()
                                                              .equals(
                                                                      dealerCostEditText.getTag()) && !hasFocus) {
            if (TextUtils.isEmpty(
                    ((EditText) currentView).getText()
                                            .toString())) {
                ((EditText) currentView).setText(
                        "");
                vehicleChanges.setDealerCost(
                        -1.0);
            }
        }
    }

    @Override
    public void onQueryFinished(
            ImageUploadManager.ResultSet result) {
        // Only uploads that have not succeeded are passed to the adapter, so it can show them as
        // pending or failed. -1L is sent in the argument position after the local URI.
        while (result.moveToNext()) {
            if (result.getState() != ImageUploadManager.UploadState.SUCCEEDED) {
                if (galImageAdapter != null) {
                    galImageAdapter.onStateChanged(
                            result.getId(),
                            result.getVehicleId(),
                            result.getTag(),
                            result.getLocalUri(),
                            -1L,
                            result.getState());
                }
            }
        }
    }

    /**
     * Reloads the image list in the background and rebuilds the gallery with the result on the UI
     * thread.
     */
    private class ImageLoadTask extends AsyncTask<Void, Void, List<VehicleImage>> {

        private WeakReference<Activity> mActivityWeakReference;

        /**
         * A null activity is rejected. Only a weak reference is kept, and doInBackground checks it
         * before loading.
         */
        private ImageLoadTask(
                Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException(
                        "Activity cannot be null");
            }
            mActivityWeakReference = new WeakReference<Activity>(
                    activity);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading. It empties both the image list and the
            // gallery, so old images do not stay on screen during the reload.
            vehicleImages = new ArrayList<VehicleImage>();
            clearImages();
        }

        @Override
        protected List<VehicleImage> doInBackground(
                Void... voids) {
            // If the referenced activity has been collected, no load happens and the result is
            // null.
            Activity activity = mActivityWeakReference.get();
            if (activity == null) {
                return null;
            }
            return loadImages();
        }

        @Override
        protected void onPostExecute(
                List<VehicleImage> images) {
            // On the UI thread, the loaded list replaces vehicleImages and initGallery builds a
            // new adapter from it.
            vehicleImages = images;
            initGallery();
        }
    }
}
