/*
 * Lets the user reorder, delete, save and email one vehicle's images and add new ones, keeping
 * every change in memory until Done. The grid's adapter reads the tiles list directly, so each
 * change to tiles, checkedImages or selecting is followed by notifyDataSetChanged. Tiles start
 * from the URLs and ids in the intent. Picked files are appended as local tiles and enqueued with
 * the upload manager, whose listener later gives each an id or drops it. Done hands deletedImages
 * and the current tile order to SaveImageManagementTask.
 */
package com.allevex.android.evrolin.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.constants.Extras;
import com.evrolin.constants.ResultCodes;
import com.evrolin.constants.Serializables;
import com.evrolin.fragments.CfsBaseActivity;
import com.evrolin.imaging.upload.ImageUploadManager;
import com.evrolin.imaging.upload.impl.ImageUploadManagerImpl;
import com.evrolin.tasks.SaveImageManagementTask;
import com.evrolin.tasks.dom.SaveImageManagementTaskParameters;
import com.evrolin.utilities.IoUtil;
import com.evrolin.views.SelectableImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A vehicle's images in a grid. A long press picks an image up and dragging moves it; Select turns
 * taps into choosing images for Delete, Save and Email; Add opens the picker and queues the picked
 * files for upload. Done sends the deletions and the new order, then the task finishes this screen.
 */
public class ImageManagementActivity extends CfsBaseActivity implements View.OnClickListener,
        ImageUploadManager.UploadListener {

    /**
     * url is a thumb URL, or the path of a picked file (local). A picked file has no image id
     * until its upload succeeds.
     */
    private static class Tile {
        /**
         * Thumb URL from the intent or file path from the picker; it is also the key in
         * checkedImages and the uri matched in onStateChanged, so two tiles with the same url are
         * checked together.
         */
        private String url;
        /**
         * INVALID_ID while a picked file uploads; isUploading tests exactly this value.
         */
        private long imageId;
        /**
         * True for picker files: they are loaded from disk, skipped by Save and attached as they
         * are by Email.
         */
        private boolean local;
    }

    /**
     * Grid order: adapter position i shows tiles.get(i), and Done sends the ids in this order.
     */
    private final List<Tile> tiles = new ArrayList<Tile>();
    /**
     * Ids removed from the grid; they are sent only when Done is pressed.
     */
    private final List<Long> deletedImages = new ArrayList<Long>();
    /**
     * Holds urls, not positions, so moving tiles keeps their checks; written to the instance
     * state.
     */
    private HashSet<String> checkedImages = new HashSet<String>();
    private boolean selecting;
    /**
     * Index in tiles of the image being dragged, or INVALID_POSITION when none; the touch listener
     * updates it as the tile moves.
     */
    private int dragPosition = AdapterView.INVALID_POSITION;
    private long vehicleId;
    private String description;
    private int imageSize;

    private GridView grid;
    private BaseAdapter adapter;
    private View contextControls;
    private TextView instructions;
    private TextView actionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_management);

        // 0 when the extra is missing.
        vehicleId = getIntent().getLongExtra(Extras.VEHICLE_ID, 0);
        description = getIntent().getStringExtra(Extras.DESCRIPTION);
        getActionBar().setTitle(description);
        String[] urls = getIntent().getStringArrayExtra(Extras.VEHICLE_IMAGES);
        long[] ids = getIntent().getLongArrayExtra(Extras.IMAGE_IDS);
        // Expects both array extras, with ids at least as long as urls; ids[i] belongs to urls[i].
        for (int i = 0; i < urls.length; i++) {
            addTile(urls[i], ids[i], false);
        }
        // Only the checks survive recreation; the tiles are rebuilt from the intent.
        if (savedInstanceState != null) {
            checkedImages = (HashSet<String>) savedInstanceState.getSerializable(Serializables.checkedImages);
            // Selection mode is restored only if something was checked, so an empty selection
            // comes back switched off.
            selecting = !checkedImages.isEmpty();
        }

        imageSize = getResources().getDimensionPixelSize(R.dimen.viewVehicleImageSize);
        contextControls = findViewById(R.id.ImageManagement_Context_Controls);
        instructions = (TextView) findViewById(R.id.draggableInstructions);
        actionText = (TextView) findViewById(R.id.ImageManagement_Action_Text);
        findViewById(R.id.ImageManagement_TextView_Delete).setOnClickListener(this);
        findViewById(R.id.ImageManagement_TextView_Save).setOnClickListener(this);
        findViewById(R.id.ImageManagement_TextView_Email).setOnClickListener(this);
        findViewById(R.id.ImageManagement_Button_Select).setOnClickListener(this);
        findViewById(R.id.ImageManagement_Button_Done).setOnClickListener(this);
        // initGrid must run before showSelection, which calls notifyDataSetChanged on the adapter
        // that initGrid creates.
        initGrid();
        showSelection();

        // Registered for the activity's lifetime and removed in onDestroy.
        ImageUploadManagerImpl.getInstance(getApplicationContext()).registerUploadListener(this, this);
        // Only on first creation, so a rotation does not open the picker again.
        if (savedInstanceState == null && getIntent().getBooleanExtra(Extras.ADD_IMAGE, false)) {
            pickImages();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageUploadManagerImpl.getInstance(getApplicationContext()).unregisterUploadListener(this, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(Serializables.checkedImages, checkedImages);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id is the request code, which onOptionsItemSelected checks for.
        menu.add(Menu.NONE, ResultCodes.PICK_IMAGE, Menu.NONE, R.string.Activities_ImageUploader_ButtonText_Add)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResultCodes.PICK_IMAGE) {
            pickImages();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View clicked) {
        if (clicked.getId() == R.id.ImageManagement_Button_Select) {
            // Entering or leaving selection mode always starts with nothing checked.
            selecting = !selecting;
            checkedImages.clear();
            showSelection();
        } else if (clicked.getId() == R.id.ImageManagement_TextView_Delete) {
            confirmDelete();
        } else if (clicked.getId() == R.id.ImageManagement_TextView_Save) {
            for (Tile tile : checkedTiles()) {
                // Picked files are already on the device.
                if (!tile.local) {
                    EvroLinApplication.getInst().getImageCache().saveToGallery(vehicleId, tile.url, this, this, description);
                }
            }
        } else if (clicked.getId() == R.id.ImageManagement_TextView_Email) {
            email(checkedTiles());
        } else if (clicked.getId() == R.id.ImageManagement_Button_Done) {
            SaveImageManagementTaskParameters params = new SaveImageManagementTaskParameters();
            params.vehicleId = vehicleId;
            params.deleteImages = deletedImages;
            // Tiles still uploading have no id and are left out: for [A id 5, B uploading, C id 7]
            // the order sent is [5, 7].
            params.imageOrder = new ArrayList<Long>();
            for (Tile tile : tiles) {
                if (!isUploading(tile)) {
                    params.imageOrder.add(tile.imageId);
                }
            }
            // The task finishes this screen and sets no result; the vehicle screen reloads its
            // images on RESULT_OK.
            setResult(RESULT_OK);
            new SaveImageManagementTask(this, this).execute(params);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ResultCodes.PICK_IMAGE && resultCode == RESULT_OK) {
            // File paths from the picker; each becomes both an upload and a local tile.
            ArrayList<String> files = data.getStringArrayListExtra(ImagePickerActivity.EXTRA_URI_LIST);
            ImageUploadManager uploadManager = ImageUploadManagerImpl.getInstance(getApplicationContext());
            // All picked files go into one request for this vehicle, tagged with the description.
            ImageUploadManager.Request request = uploadManager.createRequest(vehicleId);
            request.setTag(description);
            request.addUri(files);
            // Outcomes reach this screen through onStateChanged, via the listener registered in
            // onCreate.
            uploadManager.enqueue(request, null);
            for (String file : files) {
                // INVALID_ID marks the tile as uploading: faded, not draggable, not deletable and
                // left out of the order.
                addTile(file, ImageUploadManager.INVALID_ID, true);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgressChanged(long groupId, long vehicleId, String tag, String uri, float progress) {
    }

    /**
     * A finished upload gets its image id, so it can be moved and takes part in the order; a
     * failed one leaves the grid.
     */
    @Override
    public void onStateChanged(long groupId, long vehicleId, String tag, String uri, long imageId,
                               ImageUploadManager.UploadState state) {
        // Intermediate states and events without a uri are ignored.
        if (uri != null && state.isFinalState()) {
            for (Tile tile : tiles) {
                // Matched by path; the first local tile with that url takes the result.
                if (tile.local && tile.url.equals(uri)) {
                    if (state == ImageUploadManager.UploadState.SUCCEEDED) {
                        tile.imageId = imageId;
                    } else {
                        tiles.remove(tile);
                    }
                    adapter.notifyDataSetChanged();
                    // Returning right after the removal keeps the for-each from going on over the
                    // changed list.
                    return;
                }
            }
        }
    }

    private void addTile(String url, long imageId, boolean local) {
        // Appends at the end of the grid; callers notify the adapter themselves.
        Tile tile = new Tile();
        tile.url = url;
        tile.imageId = imageId;
        tile.local = local;
        tiles.add(tile);
    }

    private boolean isUploading(Tile tile) {
        // True until onStateChanged stores the id of a succeeded upload.
        return tile.imageId == ImageUploadManager.INVALID_ID;
    }

    private List<Tile> checkedTiles() {
        // A new list in grid order, so callers can remove from tiles while walking it.
        List<Tile> checked = new ArrayList<Tile>();
        for (Tile tile : tiles) {
            if (checkedImages.contains(tile.url)) {
                checked.add(tile);
            }
        }
        return checked;
    }

    private void pickImages() {
        startActivityForResult(new Intent(this, ImagePickerActivity.class), ResultCodes.PICK_IMAGE);
    }

    /**
     * The context controls replace the instructions while choosing; the action text counts the
     * chosen images.
     */
    private void showSelection() {
        contextControls.setVisibility(selecting ? View.VISIBLE : View.GONE);
        instructions.setVisibility(selecting ? View.GONE : View.VISIBLE);
        // Counts the checked urls, e.g. 3 after taps on three different images.
        actionText.setText(String.valueOf(checkedImages.size()));
        // Redraws the grid so each view's check mark follows checkedImages.
        adapter.notifyDataSetChanged();
    }

    /**
     * A tap chooses an image while selecting. A long press picks an image up; while it is held,
     * the image moves to the place under the finger until the finger lifts.
     */
    private void initGrid() {
        grid = (GridView) findViewById(R.id.draggableGrid);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return tiles.size();
            }

            @Override
            public Object getItem(int position) {
                return tiles.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, so they change whenever a tile moves.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled view when one is given; only a new view gets the square size
                // and crop.
                SelectableImageView view = (SelectableImageView) convertView;
                if (view == null) {
                    view = new SelectableImageView(ImageManagementActivity.this);
                    view.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                Tile tile = tiles.get(position);
                // Set on every bind, because a recycled view keeps the state of the tile it showed
                // before.
                view.setChecked(checkedImages.contains(tile.url));
                // An image still uploading shows faded.
                view.setAlpha(isUploading(tile) ? 0.5f : 1f);
                // Picked files load from disk by path and others from the URL; both are cropped to
                // an imageSize square.
                RequestCreator creator = tile.local ? Picasso.with(ImageManagementActivity.this).load(new File(tile.url))
                        : Picasso.with(ImageManagementActivity.this).load(tile.url);
                creator.placeholder(R.drawable.image_loading)
                       .error(R.drawable.image_error)
                       .resize(imageSize, imageSize)
                       .centerCrop()
                       .into(view);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside selection mode a tap does nothing.
                if (selecting) {
                    String url = tiles.get(position).url;
                    // remove returns false when the url was not checked, so the tap adds it; a
                    // second tap removes it again.
                    if (!checkedImages.remove(url)) {
                        checkedImages.add(url);
                    }
                    showSelection();
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // An uploading tile has no id to place in the order, so it cannot be picked up.
                if (isUploading(tiles.get(position))) {
                    EvroLinApplication.getInst().makeToast(
                            R.string.Activities_ImageManagement_TextView_NoDragUploading, ImageManagementActivity.this);
                } else {
                    dragPosition = position;
                    instructions.setText(R.string.Activities_ImageManagement_TextView_DragText);
                }
                // Consuming the long press keeps it from also counting as a tap.
                return true;
            }
        });
        grid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Not dragging: returning false lets the grid scroll and handle taps as usual.
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return false;
                }
                int position = grid.pointToPosition((int) event.getX(), (int) event.getY());
                // Outside any item, or over the held tile itself, nothing moves.
                if (position != AdapterView.INVALID_POSITION && position != dragPosition) {
                    // Moves the held tile to the position under the finger: with [A, B, C, D],
                    // dragging A from 0 over 2 removes it to give [B, C, D], then inserts it to
                    // give [B, C, A, D], and 2 becomes dragPosition.
                    tiles.add(position, tiles.remove(dragPosition));
                    dragPosition = position;
                    adapter.notifyDataSetChanged();
                }
                // Lifting or cancelling ends the drag; the tile stays where it was last moved.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    dragPosition = AdapterView.INVALID_POSITION;
                    instructions.setText(R.string.Activities_ImageManagement_TextView_Instructions);
                }
                // While dragging every event is consumed, so the grid does not scroll under the
                // finger.
                return true;
            }
        });
    }

    /**
     * Only images on the server can be deleted; one still uploading stays.
     */
    private void confirmDelete() {
        // Removal stays local until Done sends deletedImages; Cancel has no listener and changes
        // nothing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Activities_ImageManagement_TextView_DeleteImage)
                .setPositiveButton(R.string.General_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // checkedTiles returns a copy, so removing from tiles inside this loop is
                        // allowed.
                        for (Tile tile : checkedTiles()) {
                            if (!isUploading(tile)) {
                                deletedImages.add(tile.imageId);
                                tiles.remove(tile);
                            }
                        }
                        // All checks are cleared, including those on uploading tiles that stayed.
                        checkedImages.clear();
                        showSelection();
                    }
                })
                .setNegativeButton(R.string.General_Cancel, null)
                .show();
    }

    /**
     * Images on the server are first copied into the external cache, so they can be attached.
     */
    private void email(final List<Tile> checked) {
        // Downloads run off the main thread; the chooser is started on it afterwards.
        new AsyncTask<Void, Void, ArrayList<Uri>>() {
            @Override
            protected ArrayList<Uri> doInBackground(Void... voids) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (Tile tile : checked) {
                    // A picked file is attached from its own path.
                    File file = new File(tile.url);
                    if (!tile.local) {
                        // Named after the last path segment of the URL, so two URLs ending alike
                        // share one cache file.
                        file = new File(getExternalCacheDir(), file.getName());
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = new URL(tile.url).openStream();
                            out = new FileOutputStream(file);
                            byte[] buffer = new byte[8192];
                            // read returns -1 at the end of the stream, which ends the loop.
                            for (int read; (read = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, read);
                            }
                        } catch (Exception e) {
                            EvroLinApplication.handleException("ImageManagementActivity", e);
                            // A failed download is logged and its image left out; finally still
                            // closes both streams before the next tile.
                            continue;
                        } finally {
                            IoUtil.close(in);
                            IoUtil.close(out);
                        }
                    }
                    uris.add(Uri.fromFile(file));
                }
                return uris;
            }

            @Override
            protected void onPostExecute(ArrayList<Uri> uris) {
                // One file uses ACTION_SEND with a single stream; any other count, including none,
                // uses ACTION_SEND_MULTIPLE with the list.
                Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_SUBJECT, description);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Activities_ImageManagement_SharePicture));
                if (uris.size() == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                startActivity(Intent.createChooser(intent, getString(R.string.Activities_ImageManagement_TextView_EmailImage)));
            }
        }.execute();
    }
}
