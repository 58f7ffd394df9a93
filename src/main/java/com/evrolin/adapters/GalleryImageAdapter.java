/*
 * Feeds a gallery with a vehicle's server image URLs followed by local files still uploading for
 * that vehicle. As an upload listener, it creates an UploadInfo the first time a local URI is
 * reported for this vehicle and appends that URI to the uploading list. Each callback then records
 * the progress or state and requests a redraw. getView loads each item with Picasso and remembers
 * which view shows which URI. updateUploadingImageView then draws progress on that view, clears it
 * on success, or shows the error image on failure.
 */
package com.evrolin.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.allevex.android.evrolin.R;
import com.evrolin.imaging.upload.ImageUploadManager;
import com.evrolin.views.ProgressImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryImageAdapter extends BaseAdapter implements ImageUploadManager.UploadListener {

    /**
     * One record per upload, keyed by local URI. The state stays UNKNOWN until a state callback
     * arrives, and progress is kept as a float and rounded only for display.
     */
    private static class UploadInfo {
        private long mRequestId;
        private long mVehicleId;
        private String mLocalUri;
        private float mProgress;
        private ImageUploadManager.UploadState mState = ImageUploadManager.UploadState.UNKNOWN;

        private UploadInfo(long requestId, long vehicleId, String localUri) {
            mRequestId = requestId;
            mVehicleId = vehicleId;
            mLocalUri = localUri;
        }
    }

    private Activity mContext;
    private long mVehicleId;
    private List<String> mVehicleImages;
    /**
     * Local URIs shown after the server images. This list is also the lock taken when new entries
     * are created in both upload collections.
     */
    private final List<String> mUploadingImages = new ArrayList<String>();

    private Map<String, UploadInfo> mUploadUriMapping = new HashMap<String, UploadInfo>();
    /**
     * Holds the last view bound to each URI. A recycled view may still be listed under an older
     * URI, which is why the view's tag is compared before any update.
     */
    private Map<String, ProgressImageView> mProgressImageView = new HashMap<String, ProgressImageView>();

    private int mImageSize;
    private View.OnClickListener mOnClickListener;

    public GalleryImageAdapter(Activity context, long vehicleId, List<String> vehicleImages,
                               View.OnClickListener imageClickListener) {
        mContext = context;
        mVehicleId = vehicleId;
        mVehicleImages = vehicleImages;
        mOnClickListener = imageClickListener;
        mImageSize = context.getResources().getDimensionPixelSize(R.dimen.viewVehicleImageSize);
    }

    @Override
    public int getCount() {
        // Positions below the server image count are server images and the rest are uploads. E.g.
        // 3 images and 2 uploads give 5 items, and position 4 maps to mUploadingImages.get(1).
        return mVehicleImages.size() + mUploadingImages.size();
    }

    @Override
    public String getItem(int position) {
        return position < mVehicleImages.size() ? mVehicleImages.get(position) : mUploadingImages
                .get(position - mVehicleImages.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * True for positions past the server images, i.e. local upload files, which are loaded from a
     * File instead of a URL.
     */
    private boolean isUploadedImage(int position) {
        return position >= mVehicleImages.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are, and new views are sized as square gallery cells
        // of the configured dimension.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.vehicle_image, null);
            convertView.setLayoutParams(new Gallery.LayoutParams(mImageSize, mImageSize));
        }
        String uri = getItem(position);
        ProgressImageView imageView = (ProgressImageView) convertView;
        // Clears progress left from the view's previous item. The map entry and tag are then set
        // under the view's lock, which updateUploadingImageView also holds while comparing the
        // tag.
        imageView.hideProgress();
        synchronized (imageView) {
            mProgressImageView.put(uri, imageView);
            imageView.setTag(uri);
        }
        // Download image with Picasso method
        RequestCreator creator = null;
        if(isUploadedImage(position)) {
            creator = Picasso.with(mContext).load(new File(uri));
        } else {
            creator = Picasso.with(mContext).load(uri);
        }
        // RGB_565 uses two bytes per pixel instead of ARGB_8888's four. Images are scaled and
        // center-cropped to the square cell.
        creator.placeholder(R.drawable.image_loading)
        .error(R.drawable.image_error)
        .config(Bitmap.Config.RGB_565)
        .resize(mImageSize, mImageSize)
        .centerCrop()
        .into(imageView);
        // Only uploading URIs have an UploadInfo, so for server images info is null and no
        // progress is drawn.
        UploadInfo info = mUploadUriMapping.get(uri);
        updateUploadingImageView(info);
        if (mOnClickListener != null) {
            convertView.setOnClickListener(mOnClickListener);
        }
        return convertView;
    }

    @Override
    public void onProgressChanged(long requestId, long vehicleId, String imageKey, String uriString, float progress) {
        // Callbacks for other vehicles, or without a URI, are ignored.
        if (vehicleId == mVehicleId && uriString != null) {
            UploadInfo info = mUploadUriMapping.get(uriString);
            // Make sure info doesn't change between check and synchronized block
            if (info == null) {
                // The map is read again under the lock so that two callbacks introducing the same
                // new URI add it to the list once.
                synchronized (mUploadingImages) {
                    info = mUploadUriMapping.get(uriString);
                    if (info == null) {
                        info = new UploadInfo(requestId, vehicleId, uriString);
                        mUploadingImages.add(uriString);
                        mUploadUriMapping.put(uriString, info);
                    }
                }
            }
            info.mProgress = progress;
            // The redraw reaches getView, which applies the stored progress through
            // updateUploadingImageView.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onStateChanged(long requestId, long vehicleId, String imageKey, String uriString, long imageId,
            ImageUploadManager.UploadState state) {
        if (vehicleId == mVehicleId && uriString != null) {
            UploadInfo info = mUploadUriMapping.get(uriString);
            // Make sure info doesn't change between check and synchronized block
            if (info == null) {
                // Same lazy creation as in onProgressChanged, so a state callback that arrives
                // first still registers the upload.
                synchronized (mUploadingImages) {
                    info = mUploadUriMapping.get(uriString);
                    if (info == null) {
                        info = new UploadInfo(requestId, vehicleId, uriString);
                        mUploadingImages.add(uriString);
                        mUploadUriMapping.put(uriString, info);
                    }
                }
            }
            info.mState = state;
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing unless some view was bound to this URI and still carries it as its tag. A view
     * since rebound to another URI is left alone.
     */
    private void updateUploadingImageView(UploadInfo info) {
        if (info != null) {
            ProgressImageView imageView = mProgressImageView.get(info.mLocalUri);
            if (imageView != null) {
                synchronized (imageView) {
                    if (info.mLocalUri.equalsIgnoreCase((String) imageView.getTag())) {
                        // SUCCEEDED hides the progress, and FAILED also swaps in the error
                        // drawable. Any other state, UNKNOWN included, shows the rounded progress,
                        // e.g. 42.6 becomes 43.
                        switch (info.mState) {
                            case SUCCEEDED: {
                                imageView.hideProgress();
                                break;
                            }
                            case FAILED: {
                                imageView.hideProgress();
                                Picasso.with(mContext).load(R.drawable.image_error).into(imageView);
                                break;
                            }
                            default: {
                                imageView.showProgress();
                                imageView.setProgress(Math.round(info.mProgress));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
