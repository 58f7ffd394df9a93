/*
 * Drives the vehicle screen, image management, the image picker and the upload service together
 * under Robolectric, against the stub server from AppTestCase. Each test starts in openVehicle,
 * which signs in, fetches the vehicle's images through the Client as the expected list, and opens
 * the vehicle screen in EDIT. Helpers move through the app as a user would: tapImage or addImages
 * opens image management, and pick feeds files through a fake MediaStore to the picker and hands
 * back its result. startUploads runs the service the upload manager asked for, and done returns
 * image management's result to the vehicle screen and waits for its gallery to be rebuilt. The
 * upload tests swap the service's uploader through the static sTestUploader field, which
 * dropTestUploader clears after each test.
 */
package com.allevex.android.evrolin.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.dom.VehicleImage;
import com.evrolin.constants.ResultCodes;
import com.evrolin.imaging.upload.ImageUploadManager;
import com.evrolin.imaging.upload.ImageUploader;
import com.evrolin.imaging.upload.impl.ImageUploadManagerImpl;
import com.evrolin.imaging.upload.impl.ImageUploaderImpl;
import com.evrolin.imaging.upload.impl.ImageUploaderService;
import com.evrolin.testing.AppTestCase;
import com.evrolin.views.ProgressImageView;
import com.evrolin.views.SelectableImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Vehicle images, from the vehicle screen in EDIT for stub vehicle 103 (two images): image
 * management shows, reorders and deletes them, saves and emails chosen ones, and queues picked
 * files for the upload service, which sends them through the Client to the stub server; on Done
 * the vehicle screen reloads its gallery. Then the upload chain's notification and failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageManagementActivityTest extends AppTestCase {
    /**
     * The vehicle every test edits, and the filter for every server and upload-queue query.
     */
    private static final long VEHICLE = 103;
    /**
     * PNG bytes used as picked file content; the upload test reads them back from the server and
     * compares them byte for byte.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /**
     * The vehicle's images as the server held them before the test, in server order; expectations
     * index into this list.
     */
    private List<VehicleImage> images;
    /**
     * The vehicle screen opened in openVehicle; image management's result is handed back to it.
     */
    private VehicleDetailsActivity vehicle;
    /**
     * The intent that started image management, kept so done can hand back the result as the
     * answer to that same request.
     */
    private Intent opened;

    @Before
    public void openVehicle() throws Exception {
        signIn();
        images = EvroLinApplication.getInst().getClient().getVehicleImages(VEHICLE);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), VehicleDetailsActivity.class)
                .setAction("EDIT").putExtra("VEHICLE_ID", VEHICLE);
        vehicle = Robolectric.buildActivity(VehicleDetailsActivity.class, edit).setup().get();
        // The gallery is read only after the screen's first load has cleared initialLoad.
        waitFor(() -> !vehicle.initialLoad);
    }

    @Test
    public void tappedImageOpensImageManagementShowingTheImages() throws Exception {
        ImageManagementActivity management = tapImage();

        // The title is the vehicle's name as the stub server has it.
        assertEquals("2020 Honda CR-V", management.getActionBar().getTitle());
        GridView grid = management.findViewById(R.id.draggableGrid);
        // The grid holds the thumbs/ URLs of both images in server order, read from each item's
        // url field.
        assertEquals(Arrays.asList(thumb(images.get(0)), thumb(images.get(1))), Arrays.asList(url(grid, 0), url(grid, 1)));
        // Waits until both tiles show a loaded bitmap cut to the tile's width, not the
        // placeholder.
        waitFor(() -> shown(grid.getChildAt(0)) && shown(grid.getChildAt(1)));
    }

    @Test
    public void draggedImageMovesAndTheVehicleScreenShowsTheNewOrder() throws Exception {
        ImageManagementActivity management = tapImage();

        // Long-presses tile 0 and drops it on tile 1.
        drag(management.findViewById(R.id.draggableGrid), 0, 1);
        done(management);

        // The server changes only on Done, so the new order is read after done has returned.
        assertEquals(Arrays.asList(images.get(1).ImageId, images.get(0).ImageId), serverIds());
        // The rebuilt gallery starts with the image that was second before.
        assertEquals(thumb(images.get(1)), gallery().getItem(0));
    }

    @Test
    public void chosenImageIsDeletedOnDone() throws Exception {
        ImageManagementActivity management = tapImage();
        // Enters select mode and marks the first image.
        choose(management, 0);

        management.findViewById(R.id.ImageManagement_TextView_Delete).performClick();
        // Confirms the delete dialog. The grid drops the tile at once, but the server is changed
        // only on Done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((GridView) management.findViewById(R.id.draggableGrid)).getCount());
        done(management);

        assertEquals(Arrays.asList(images.get(1).ImageId), serverIds());
        assertEquals(1, gallery().getCount());
    }

    @Test
    public void pickedImagesAreUploadedAndShown() throws Exception {
        // On a device whose digits are not ASCII.
        Locale.setDefault(new Locale("ar", "EG"));
        ImageManagementActivity management = addImages();
        // Two files with the same bytes still get separate paths from createTempFile.
        List<String> files = pick(management, PNG, PNG);
        GridView grid = management.findViewById(R.id.draggableGrid);
        // Two server images plus the two picked files waiting to upload.
        assertEquals(4, grid.getCount());
        // A tile waiting to upload is drawn at half opacity.
        assertEquals(0.5f, grid.getChildAt(3).getAlpha(), 0);
        // A long press on a pending tile shows this toast instead of starting a drag.
        longPress(grid, 3);
        assertEquals("Images can't be reordered while uploading", ShadowToast.getTextOfLatestToast());

        // Picking only asked for the service; nothing uploads until startUploads runs it.
        ServiceController<ImageUploaderService> service = startUploads();
        // Finished when the server has all four images and the vehicle's upload queue is empty.
        waitFor(() -> serverIds().size() == 4 && pendingUploads() == 0);
        // Lets the service's main-thread messages reach the grid before it is checked.
        idle();
        service.destroy();
        // The tile returns to full opacity once its upload is done.
        assertEquals(1f, grid.getChildAt(3).getAlpha(), 0);
        // Before Done, the vehicle screen's gallery already lists the uploads at positions 2 and 3
        // by their local paths. They are compared as sets because either upload may finish first.
        assertEquals(new HashSet<>(files), new HashSet<>(Arrays.asList(gallery().getItem(2), gallery().getItem(3))));

        done(management);
        List<VehicleImage> uploaded = EvroLinApplication.getInst().getClient().getVehicleImages(VEHICLE);
        // After Done the gallery is rebuilt from the server: each upload now appears as a thumbs/
        // URL, and the full image holds the picked bytes.
        for (int i = 2; i < 4; i++) {
            assertArrayEquals(PNG, read(uploaded.get(i).ImageUrl));
            assertEquals(thumb(uploaded.get(i)), gallery().getItem(i));
        }
    }

    @Test
    public void saveAddsTheChosenImageToTheDeviceGallery() throws Exception {
        ImageManagementActivity management = tapImage();
        choose(management, 1);

        management.findViewById(R.id.ImageManagement_TextView_Save).performClick();
        // Saving runs in the background; the toast marks its end.
        waitFor(() -> "Image Saved".equals(ShadowToast.getTextOfLatestToast()));

        // The first insert into the content resolver is the saved image's MediaStore row.
        ContentValues saved = shadowOf(management.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("2020 Honda CR-V", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));

        // Gone from the server meanwhile: not saved, and not told so.
        ShadowToast.reset();
        // Removes the chosen image from the server behind the screen's back.
        EvroLinApplication.getInst().getClient().deleteImage(images.get(1).ImageId);
        management.findViewById(R.id.ImageManagement_TextView_Save).performClick();
        // The second save has ended once its dialog closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ShadowToast.shownToastCount());
        // Still only the one insert from the first save.
        assertEquals(1, shadowOf(management.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void emailSendsTheChosenImage() throws Exception {
        ImageManagementActivity management = tapImage();
        choose(management, 0);

        management.findViewById(R.id.ImageManagement_TextView_Email).performClick();
        // The email intent is started after a background step, so the test waits until one is
        // recorded.
        waitFor(() -> shadowOf(management).peekNextStartedActivity() != null);

        // The started intent is a chooser, and the send intent is inside it as EXTRA_INTENT.
        Intent send = shadowOf(management).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("2020 Honda CR-V", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a local file holding the bytes of the image's thumbs/ copy.
        assertArrayEquals(read(thumb(images.get(0))), Files.readAllBytes(new File(image.getPath()).toPath()));
    }

    @Test
    public void pickerCapCountsPicksKeptWhenTheScreenIsRecreated() throws Exception {
        // Two paths that the fake MediaStore lists as rows 1 and 2.
        List<String> files = Arrays.asList("/sdcard/DCIM/a.png", "/sdcard/DCIM/b.png");
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore(files));
        ActivityController<ImagePickerActivity> controller = Robolectric.buildActivity(ImagePickerActivity.class,
                new Intent().putExtra(ImagePickerActivity.MAX_IMAGES_KEY, 1)).setup();
        GridView grid = controller.get().findViewById(R.id.imagePickerGrid);
        waitFor(() -> grid.getChildCount() == 2);
        // Picks the first file before the screen is recreated.
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        // recreate rebuilds the picker as on a configuration change, so the earlier pick must
        // survive in saved state.
        ImagePickerActivity picker = controller.recreate().get();
        GridView shown = picker.findViewById(R.id.imagePickerGrid);
        waitFor(() -> shown.getChildCount() == 2);
        shown.performItemClick(shown.getChildAt(1), 1, 1);
        // The second tap would go over the cap of one, so the tile stays unchecked; this shows
        // that the kept pick still counts.
        assertFalse(((SelectableImageView) shown.getChildAt(1)).isChecked());
        shadowOf(picker).getOptionsMenu().performIdentifierAction(R.id.action_done, 0);
        // The result holds only the pick made before recreation.
        assertEquals(files.subList(0, 1), shadowOf(picker).getResultIntent().getStringArrayListExtra(ImagePickerActivity.EXTRA_URI_LIST));
    }

    // --- the upload chain: progress in the notification and the gallery, a failure

    @Test
    public void uploadShowsItsProgressInTheNotificationAndTheGallery() throws Exception {
        // midway opens when the upload first reports progress above 0, and resume lets it go on.
        CountDownLatch midway = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        // Puts the pausing uploader into the service's static test hook before the service is
        // created.
        ReflectionHelpers.setStaticField(ImageUploaderService.class, "sTestUploader", pausingUploader(midway, resume));
        // Picks one file of 20000 zero bytes.
        List<String> files = pick(addImages(), new byte[20000]);
        ServiceController<ImageUploaderService> service = startUploads();
        // finally releases the paused upload even when an assertion fails, so its thread is not
        // left waiting on resume.
        try {
            assertTrue(midway.await(10, TimeUnit.SECONDS));
            View item = uploadItem(service.get());
            assertEquals("Uploading image 1 of 1 for 2020 Honda CR-V", ((TextView) item.findViewById(R.id.title)).getText());
            // The notification's bar and the gallery tile must both show the progress value at
            // which the upload paused.
            assertEquals(41, ((ProgressBar) item.findViewById(R.id.progress)).getProgress());
            // Lets the progress message reach the vehicle screen's gallery.
            idle();
            ProgressImageView shown = scrollGallery(files.get(0));
            // The tile's second child is visible while the upload runs and hidden once it ends.
            assertEquals(View.VISIBLE, shown.getChildAt(1).getVisibility());
            assertEquals(41, shown.getProgress());
        } finally {
            resume.countDown();
        }
        waitFor(() -> pendingUploads() == 0);
        idle();
        service.destroy();

        // Once the upload is done, that child is hidden again.
        assertEquals(View.GONE, scrollGallery(files.get(0)).getChildAt(1).getVisibility());
    }

    @Test
    public void failedUploadShowsAsFailed() throws Exception {
        ImageManagementActivity management = addImages();
        List<String> files = pick(management, PNG);
        // With both kinds of token expired, the upload cannot succeed.
        server.expireAccessTokens();
        server.expireRefreshTokens();

        ServiceController<ImageUploaderService> service = startUploads();
        GridView grid = management.findViewById(R.id.draggableGrid);
        // The failed upload leaves the grid, and only the two server images remain.
        waitFor(() -> grid.getCount() == 2);
        service.destroy();

        ProgressImageView failed = scrollGallery(files.get(0));
        assertEquals(View.GONE, failed.getChildAt(1).getVisibility());
        // The tile's picture becomes the image_error drawable.
        waitFor(() -> pictureIs(failed.getImageView(), R.drawable.image_error));
    }

    /** Done while the upload starts: the vehicle screen's new gallery hears of it first by progress. */
    @Test
    public void galleryReloadedDuringAnUploadShowsItsProgress() throws Exception {
        // running opens when the upload starts, and reloaded opens after Done has rebuilt the
        // gallery; midway and resume work as in the pausing uploader.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch reloaded = new CountDownLatch(1);
        CountDownLatch midway = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        ImageUploader pausing = pausingUploader(midway, resume);
        // The hook holds the upload at its start until the gallery is rebuilt, so the new gallery
        // first hears of the upload through a progress report.
        ReflectionHelpers.setStaticField(ImageUploaderService.class, "sTestUploader", (ImageUploader) (id, tag, uri, listener) -> {
            running.countDown();
            try {
                reloaded.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pausing.uploadImage(id, tag, uri, listener);
        });
        ImageManagementActivity management = addImages();
        List<String> files = pick(management, new byte[20000]);
        ServiceController<ImageUploaderService> service = startUploads();
        try {
            assertTrue(running.await(10, TimeUnit.SECONDS));
            // Done while the upload is held, which makes the vehicle screen build a new gallery.
            done(management);
            reloaded.countDown();
            assertTrue(midway.await(10, TimeUnit.SECONDS));
            idle();
            ProgressImageView shown = scrollGallery(files.get(0));
            assertEquals(View.VISIBLE, shown.getChildAt(1).getVisibility());
            assertEquals(41, shown.getProgress());
        } finally {
            // Both latches are released again in finally so that no wait can hang after an
            // assertion failure; counting down an open latch has no effect.
            reloaded.countDown();
            resume.countDown();
        }
        waitFor(() -> pendingUploads() == 0);
        idle();
        service.destroy();
    }

    /** Offline the uploader has no Client and throws: the upload ends as failed, not left running. */
    @Test
    public void uploadWhileOfflineEndsAsFailed() throws Exception {
        ImageManagementActivity management = addImages();
        pick(management, PNG);
        // Removing the active network leaves the device offline.
        shadowOf(EvroLinApplication.getInst().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        ServiceController<ImageUploaderService> service = startUploads();
        GridView grid = management.findViewById(R.id.draggableGrid);
        // The failed upload leaves both the grid and the queue.
        waitFor(() -> grid.getCount() == 2 && pendingUploads() == 0);
        service.destroy();
    }

    @After
    public void dropTestUploader() {
        // The hook is static and would outlive the test, so it is cleared after each one.
        ReflectionHelpers.setStaticField(ImageUploaderService.class, "sTestUploader", null);
    }

    private ImageManagementActivity tapImage() throws Exception {
        ((Gallery) vehicle.findViewById(R.id.vehicleDetailGallery)).getChildAt(0).performClick();
        return openImageManagement();
    }

    private ImageManagementActivity addImages() throws Exception {
        // The add button opens the same screen.
        vehicle.findViewById(R.id.addImage).performClick();
        return openImageManagement();
    }

    private ImageManagementActivity openImageManagement() throws Exception {
        // Both ways of opening must use request code 4101; the intent is kept in opened for done.
        assertEquals(4101, shadowOf(vehicle).getNextStartedActivityForResult().requestCode);
        opened = shadowOf(vehicle).getNextStartedActivity();
        ImageManagementActivity management = Robolectric.buildActivity(ImageManagementActivity.class, opened).setup().get();
        // Waits until image management's first load has cleared initialLoad.
        waitFor(() -> !management.initialLoad);
        return management;
    }

    /**
     * The files, in the device's MediaStore, show in the picker the screen started; each is tapped,
     * then Done, whose result goes back to the screen.
     */
    private static List<String> pick(ImageManagementActivity management, byte[]... contents) throws Exception {
        // Each content is written to its own temp file in the cache folder, and the paths are what
        // the picker will return.
        List<String> files = new ArrayList<String>();
        for (byte[] content : contents) {
            File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
            Files.write(file.toPath(), content);
            files.add(file.getPath());
        }
        // Registered before the picker opens, so its query lists these files.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore(files));
        // Image management has already asked for the picker with PICK_IMAGE.
        ShadowActivity.IntentForResult started = shadowOf(management).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ResultCodes.PICK_IMAGE, started.requestCode);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, started.intent).setup().get();
        GridView grid = picker.findViewById(R.id.imagePickerGrid);
        // The tiles appear as the picker's load finishes.
        waitFor(() -> grid.getChildCount() == files.size());
        for (int i = 0; i < files.size(); i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            assertTrue(((SelectableImageView) grid.getChildAt(i)).isChecked());
        }
        shadowOf(picker).getOptionsMenu().performIdentifierAction(R.id.action_done, 0);
        assertTrue(picker.isFinishing());
        // Hands the picker's result back as the answer to image management's request, as the host
        // would.
        shadowOf(management).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Lets image management add the picked files to its grid.
        idle();
        return files;
    }

    /** Images in the device's MediaStore: an _ID and the file path (DATA) for each file. */
    private static ContentProvider mediaStore(List<String> files) {
        return new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor images = new MatrixCursor(columns);
                for (int i = 0; i < files.size(); i++) {
                    // addRow needs exactly one value per requested column, so this serves queries
                    // that ask for three columns; ids start at 1.
                    images.addRow(new Object[] {i + 1, files.get(i), i});
                }
                return images;
            }

            @Override
            public boolean onCreate() {
                // Returning true lets the resolver use the provider.
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
    }

    /** Runs the service as the host does on the upload manager's startService. */
    private static ServiceController<ImageUploaderService> startUploads() {
        // Takes the next service start the app asked for.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Creates the service and delivers one start command with flags 0 and start id 1, as the
        // system would.
        return Robolectric.buildService(ImageUploaderService.class, start).create().startCommand(0, 1);
    }

    private static int pendingUploads() {
        // Counts the uploads still queued for the vehicle, then closes the result set.
        ImageUploadManager.ResultSet pending = ImageUploadManagerImpl.getInstance(RuntimeEnvironment.getApplication())
                .queryByVehicleId(VEHICLE);
        int count = pending.getCount();
        pending.close();
        return count;
    }

    /** Done: the save task finishes the screen, whose result goes back to the vehicle screen. */
    private void done(ImageManagementActivity management) throws Exception {
        management.findViewById(R.id.ImageManagement_Button_Done).performClick();
        // The save task finishes the screen when it is done.
        waitFor(management::isFinishing);
        Adapter before = gallery();
        // Keeps the old adapter before handing back the result; the vehicle screen reloads and
        // sets a new adapter, and the wait ends when the adapter changes.
        shadowOf(vehicle).receiveResult(opened, shadowOf(management).getResultCode(), null);
        waitFor(() -> gallery() != before);
    }

    private static void choose(ImageManagementActivity management, int position) {
        management.findViewById(R.id.ImageManagement_Button_Select).performClick();
        GridView grid = management.findViewById(R.id.draggableGrid);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static void longPress(GridView grid, int position) {
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(position));
        // Passes a second of main-looper time with no movement, so the grid sees a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void drag(GridView grid, int from, int to) {
        View target = grid.getChildAt(to);
        longPress(grid, from);
        // Move and up at the target's center drop the dragged tile there.
        touch(grid, MotionEvent.ACTION_MOVE, target);
        touch(grid, MotionEvent.ACTION_UP, target);
        idle();
    }

    private static void touch(GridView grid, int action, View at) {
        // Sends the event at the view's center in grid coordinates, with a down time of 0.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0));
    }

    private static String url(GridView grid, int position) {
        // Reads the item's url field by reflection.
        return ReflectionHelpers.getField(grid.getItemAtPosition(position), "url");
    }

    /** Loaded and cut to the tile's size; the placeholder is a tiny picture. */
    private static boolean shown(View tile) {
        Drawable picture = ((ImageView) tile).getDrawable();
        return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap().getWidth() == tile.getWidth();
    }

    /** Picasso hands its pictures over in batches, 200 ms apart. */
    private static boolean pictureIs(ImageView view, int resource) {
        // Advances the main looper 250 ms so a pending batch is delivered before the drawable is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Drawable picture = view.getDrawable();
        return picture instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) picture).getBitmap()).getCreatedFromResId() == resource;
    }

    /** The vehicle screen shows the thumbs/ copy of each image. */
    private static String thumb(VehicleImage image) {
        int place = image.ImageUrl.lastIndexOf('/');
        // Puts thumbs/ before the last path segment: "img/5.jpg" gives "img/thumbs/5.jpg".
        return image.ImageUrl.substring(0, place) + "/thumbs/" + image.ImageUrl.substring(place + 1);
    }

    private Adapter gallery() {
        // done compares this adapter by identity to see that the gallery was rebuilt.
        return ((Gallery) vehicle.findViewById(R.id.vehicleDetailGallery)).getAdapter();
    }

    /** The arrows bring the vehicle screen's third image, the upload, into view. */
    private ProgressImageView scrollGallery(String file) {
        vehicle.findViewById(R.id.imageScrollRight).performClick();
        vehicle.findViewById(R.id.imageScrollRight).performClick();
        idle();
        // The upload's tile is found by its tag, the local file path.
        return vehicle.findViewById(R.id.vehicleDetailGallery).findViewWithTag(file);
    }

    private static List<Long> serverIds() {
        List<Long> ids = new ArrayList<Long>();
        // The live list from the server through the Client, in server order.
        for (VehicleImage image : EvroLinApplication.getInst().getClient().getVehicleImages(VEHICLE)) {
            ids.add(image.ImageId);
        }
        return ids;
    }

    private static byte[] read(String url) throws Exception {
        // Opens the URL with the JVM's own URL handling and reads the whole body.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The item the service's big notification shows for the running upload. */
    private static View uploadItem(ImageUploaderService service) {
        // The last notification given to startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Its big view is inflated against the service, and the uploads list must hold exactly one
        // item.
        ViewGroup uploads = notification.bigContentView.apply(service, null).findViewById(R.id.uploads);
        assertEquals(1, uploads.getChildCount());
        return uploads.getChildAt(0);
    }

    /** The app's own uploader, holding the first progress past 0 until the test has looked. */
    private static ImageUploader pausingUploader(CountDownLatch midway, CountDownLatch resume) {
        // Wraps the app's real uploader and passes every event on to the service's listener.
        return (vehicleId, tag, uri, listener) -> ImageUploaderImpl.getInstance().uploadImage(vehicleId, tag, uri,
                new ImageUploader.ProgressListener() {
                    @Override
                    public boolean onProgressChanged(long vehicleId, String tag, String uri, float percent) {
                        // The service's listener runs first, so the progress is already shown when
                        // the upload pauses.
                        boolean go = listener.onProgressChanged(vehicleId, tag, uri, percent);
                        // Only the first report above 0 pauses the upload: after countDown,
                        // midway's count is 0.
                        if (percent > 0 && midway.getCount() > 0) {
                            midway.countDown();
                            try {
                                resume.await();
                            } catch (InterruptedException e) {
                                throw new AssertionError(e);
                            }
                        }
                        // The listener's answer is passed back unchanged.
                        return go;
                    }

                    @Override
                    public void onComplete(long vehicleId, String tag, String uri, long imageId, boolean success) {
                        listener.onComplete(vehicleId, tag, uri, imageId, success);
                    }
                });
    }
}
