/*
 * Lets the user pick images from the device's external media store in a grid and returns the
 * picked file paths. A CursorLoader queries each image's id, path and date added, newest first.
 * The adapter binds each row into a square SelectableImageView, tags it with its path and id, and
 * loads a thumbnail through Picasso. Each tap toggles a selection that is tracked twice: by media
 * id for the check mark and by path in the set that is returned. mMaxImages counts down the picks
 * still allowed unless NOLIMIT was passed, and the selection survives recreation through the saved
 * bundle.
 */
package com.allevex.android.evrolin.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.utilities.Android;
import com.evrolin.views.SelectableImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ImagePickerActivity extends FragmentActivity implements
    AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{

  @SuppressWarnings("unused")
  private static final String TAG = ImagePickerActivity.class.getSimpleName();

  /**
   * Loader id; the loader callbacks act only on this id.
   */
  private static final int CURSORLOADER_REAL = 0;

  /**
   * Result extra key holding an ArrayList<String> of the selected file paths.
   */
  public static final String EXTRA_URI_LIST = "extra_uri_list";
  /**
   * Intent extra key for the cap; when the extra is missing, the cap is NOLIMIT.
   */
  public static final String MAX_IMAGES_KEY = "MAX_IMAGES";
  public static final int NOLIMIT = -1;

  /**
   * Holds the picks still allowed, not the original cap: it goes down for each path added and up
   * for each path removed. Only consulted when mUnlimitedImages is false.
   */
  private int mMaxImages;
  
  /**
   * Side length in pixels of each grid cell and of each thumbnail.
   */
  private int mImageSize;
  
  // This is true if unlimited images is set
  private boolean mUnlimitedImages = false;

  /**
   * Selected file paths; being a set, the same path is never counted twice against the cap.
   */
  private Set<String> mFileNames = new HashSet<String>();

  /**
   * Check state per media id, read back in bindView so recycled cells show the right state.
   */
  private HashMap<Long, Boolean> mCheckedStatusMapping = new HashMap<Long, Boolean>();
 
  private GridView mGridView;

  private Cursor mActualImageCursor;

  private ImageAdapter mImageAdapter;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, or the framework throws.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.activity_image_picker);
    mFileNames.clear();
    mMaxImages = getIntent().getIntExtra(MAX_IMAGES_KEY, NOLIMIT);

    mUnlimitedImages = (mMaxImages == NOLIMIT);
    Point p = Android.getDisplaySize(this);
    // Integer division happens before Math.round, so the count is truncated: a 1080 px wide screen
    // with a 300 px preferred size gives 1080 / 300 = 3 columns.
    int colNum =
            Math.round(p.x
                / getResources().getDimensionPixelSize(R.dimen.image_picker_image_size)); // Set some columns
    // Cells share the full width: 1080 / 3f = 360 px each.
    mImageSize = Math.round(p.x / (float) colNum);

    // Get grid view
    mGridView = (GridView) findViewById(R.id.imagePickerGrid);
    mGridView.setColumnWidth(mImageSize);
    mGridView.setNumColumns(colNum);
    mGridView.setOnItemClickListener(this);
    
    // Setup Loaders
    mImageAdapter = new ImageAdapter(this, null, 0);
    mGridView.setAdapter(mImageAdapter);
    // The adapter starts with a null cursor; rows appear once onLoadFinished delivers the query
    // result.
    getSupportLoaderManager().initLoader(CURSORLOADER_REAL, null, this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.image_picker_menu, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    switch (item.getItemId())
    {
    case R.id.action_take: // Take image from camera
      takeImages();
      break;
    // Returns a copy of the path set, in whatever order the HashSet iterates.
    case R.id.action_done:// Return the images

      // Put the data into an intent and return
      setResult(
          Activity.RESULT_OK,
          new Intent().putStringArrayListExtra(EXTRA_URI_LIST,
              new ArrayList<String>(mFileNames)));
      finish(); // Finish selections
      break;
    default:
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Selection state goes into the bundle so it survives recreation; onRestoreInstanceState reads
    // both keys back.
    outState.putSerializable("checkedImages", mCheckedStatusMapping);
    if (mFileNames != null)
    {
      // Convert to array in order to serialize as a bundle item
      outState.putStringArray("fileNames", mFileNames.toArray(new String[mFileNames.size()]));
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    Serializable map = savedInstanceState.getSerializable("checkedImages");
    if (map instanceof HashMap<?, ?>)
    {
      mCheckedStatusMapping = (HashMap<Long, Boolean>) map;
    }
    mFileNames = new HashSet<String>();
    // onSaveInstanceState always writes this array, because mFileNames is never null there.
    for (String s : savedInstanceState.getStringArray("fileNames"))
    {
      mFileNames.add(s);
    }
    // onCreate set the whole cap again, so the restored picks spend their share of it.
    mMaxImages -= mFileNames.size();
  }

  /**
   * Tries the still-image camera action first, then the capture action, and shows a toast if
   * neither can be handled. Both use startActivity, so this activity gets no result back.
   */
  public void takeImages()
  {
    if (EvroLinApplication.isIntentAvailable(this,
        MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
    {
      Intent takePictureIntent =
          new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
      startActivity(takePictureIntent);
    }
    else if (EvroLinApplication.isIntentAvailable(this,
        MediaStore.ACTION_IMAGE_CAPTURE))
    {
      Intent takePictureIntent =
          new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      startActivity(takePictureIntent);
    }
    else
    {
      EvroLinApplication.getInst().makeToast(
          R.string.General_Alert_FunctionNotSupport, this);
    }
  }

  private void setChecked(long id, boolean isChecked)
  {
    mCheckedStatusMapping.put(id, isChecked);
  }

  public boolean isChecked(long id)
  {
    // Ids never toggled count as unchecked.
    return (mCheckedStatusMapping.containsKey(id))
        ? mCheckedStatusMapping.get(id)
        : false;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // bindView sets the tag as {path, id}; a view without a tag is ignored.
    if (view.getTag() != null){
      // Get data
      Object[] params = (Object[])view.getTag();
      String mediaUri = (String)params[0];
      long mediaId = (Long)params[1];
      
      // Determine if we should check the image or not
      boolean toCheck = !isChecked(mediaId); // Start with flip
      // With no picks left, a tap on an unchecked image leaves it unchecked, but a tap on a
      // checked image still removes it. For example, with a cap of 2 and two picks, mMaxImages is
      // 0, so a third pick is refused; unticking one raises it to 1.
      boolean checkLimit = !mUnlimitedImages && mMaxImages == 0;
      if (checkLimit && toCheck){
        // Max images set and we have run out of our limit, do not add the image
        toCheck = false;
      }
      
      // Do add/remove operation
      if (toCheck) // Add..
      {
        // The counter only moves when the set actually changes, so it stays in step with the set
        // size.
        if (mFileNames.add(mediaUri))
        {
          mMaxImages--;
        }
      }
      else
      // Remove it then..
      {
        if (mFileNames.remove(mediaUri))
        {
          mMaxImages++;
        }
      }

      // Actually set the visual indicator
      if (view instanceof SelectableImageView)
      {
        ((SelectableImageView) view).setChecked(toCheck);
      }
      // Stored by id so a later rebind of this cell shows the same state.
      setChecked(mediaId, toCheck);
    }
  }

  // Loader callbacks ================================

  @Override
  public Loader<Cursor> onCreateLoader(int cursorID, Bundle args){
    ArrayList<String> projection =new ArrayList<String>();
    switch (cursorID)
    {
    case CURSORLOADER_REAL:
      // This is the selectable photos cursor loader
      projection = new ArrayList<String>();
      projection.add(MediaStore.Images.Media._ID);
      projection.add(MediaStore.Images.Media.DATA);
      projection.add(MediaStore.Images.Media.DATE_ADDED);
      break;      
    }
    // No selection clause, so every image on external storage is listed, newest DATE_ADDED first.
    return new CursorLoader(this,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection.toArray(new String[projection.size()]),
        null,
        null,
        MediaStore.Images.Media.DATE_ADDED + " desc");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    if (cursor != null)
    {
      switch (loader.getId())
      {
      case CURSORLOADER_REAL:
        mActualImageCursor = cursor;
        // changeCursor swaps in the new cursor and closes the previous one.
        mImageAdapter.changeCursor(mActualImageCursor);
        mImageAdapter.notifyDataSetChanged();
        break;
      }
    }
  }
  
  @Override
  public void onLoaderReset(Loader<Cursor> loader){
    switch (loader.getId())
    {
    case CURSORLOADER_REAL:
      // Only the field reference is dropped here.
      mActualImageCursor = null;
      break;
    }
  }

  public class ImageAdapter extends CursorAdapter
  {    
    public ImageAdapter(Context context, Cursor c, int flags)
    {
      super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
    {
      // Create view
      SelectableImageView view = new SelectableImageView(ImagePickerActivity.this);
      // Square cells sized by the width computed in onCreate.
      view.setLayoutParams(new AbsListView.LayoutParams(mImageSize, mImageSize));
      view.setScaleType(ImageView.ScaleType.CENTER_CROP);
      return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor)
    {
      // Get relevant information
      SelectableImageView imageView = (SelectableImageView) view;
      long mediaId = cursor.getLong(cursor
          .getColumnIndex(MediaStore.Images.Media._ID));
      String mediaUri = cursor.getString(cursor
          .getColumnIndex(MediaStore.Images.Media.DATA));

      // Save the image registration as a tag for retrieval
      imageView.setTag(new Object[] {mediaUri, mediaId});
      
      // Set the image state immediately
      imageView.setChecked(isChecked(mediaId));
            
      // Loads the image from its DATA path as a file, resized and center-cropped to the cell.
      // RGB_565 uses 2 bytes per pixel instead of 4.
      Picasso.with(ImagePickerActivity.this)
        .load(new File(mediaUri))
        .placeholder(R.drawable.image_picker_loading)
        .error(R.drawable.image_picker_error)
        .resize(mImageSize, mImageSize)
        .config(Bitmap.Config.RGB_565)
        .centerCrop()
        .into(imageView);
    }    
  }
}
