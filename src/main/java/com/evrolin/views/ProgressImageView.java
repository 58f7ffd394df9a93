package com.evrolin.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.allevex.android.evrolin.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A view to present images with an optional progress bar and
 * badge view. This is useful in presenting a list of thumbnails of
 * unknown sizes. When used as a Picasso target, the loaded,
 * failed or placeholder image is shown in the image view.
 * <p>
 * You can experiment with showing a progress bar by calling setProgress(int)
 * and setMaxProgress(int).
 * 
 */
public class ProgressImageView extends RelativeLayout implements Target {

    /**
     * Upper bound given to every new progress bar. setMaxProgress can replace it per view.
     */
    private static final int DEFAULT_MAX_PROGRESS = 100;
    private static final RelativeLayout.LayoutParams DEFAULT_BADGE_LAYOUT_PARAMS =
            new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                    );

    static {
        DEFAULT_BADGE_LAYOUT_PARAMS.addRule(CENTER_IN_PARENT);
    }

    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private View mBadgeView;

    public ProgressImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ProgressImageView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Children are added in z-order. The image fills the view and goes in first, so the progress
     * bar added after it draws on top.
     */
    private void initialize() {
        mImageView = new ImageView(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
                );
        mImageView.setLayoutParams(layoutParams);
        addView(mImageView);

        // The horizontal style gives a determinate bar, which honours setProgress and setMax.
        mProgressBar = new ProgressBar(getContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = getContext().getResources()
                .getDimensionPixelSize(R.dimen.padding_small);
        layoutParams.leftMargin = getContext().getResources()
                .getDimensionPixelSize(R.dimen.padding_small);
        layoutParams.bottomMargin = getContext().getResources()
                .getDimensionPixelSize(R.dimen.padding_small);
        // Anchored left, right and bottom, so the bar spans the full width along the bottom edge,
        // inset by the small padding on three sides.
        layoutParams.addRule(ALIGN_PARENT_LEFT);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        mProgressBar.setLayoutParams(layoutParams);
        // Until the caller changes it, progress values are measured against 100.
        mProgressBar.setMax(DEFAULT_MAX_PROGRESS);
        addView(mProgressBar);

    }

    /**
     * Get the progress of this view's progress indicator
     *
     * @return The progress of this view's progress indicator
     */
    public int getProgress() {
        return mProgressBar.getProgress();
    }

    /**
     * Set this view's current progress
     *
     * @param progress The progress of this view's progress indicator
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    /**
     * @return The max progress
     */
    public int getMaxProgress() {
        return mProgressBar.getMax();
    }

    /**
     * Set the maximum progress for this view's progress indicator
     *
     * @param maxProgress The maximum progress for this view's progress indicator
     */
    public void setMaxProgress(int maxProgress) {
        mProgressBar.setMax(maxProgress);
    }

    /**
     * Show this view's progress indicator
     */
    public void showProgress() {
        mProgressBar.setVisibility(VISIBLE);
    }

    /**
     * Hide this view's progress indicator
     */
    public void hideProgress() {
        mProgressBar.setVisibility(GONE);
    }

    /**
     * @return This view's image view
     */
    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * @return This view's badge view to display (may be null)
     */
    public View getBadgeView() {
        return mBadgeView;
    }

    /**
     * Replace the current badge view with a new one
     *
     * @param badgeView The new badge view
     */
    public void setBadgeView(View badgeView) {
        // The old badge is removed before the new one is added, so at most one badge is a child.
        // Passing null only clears it. The new badge is added last, so it draws above the image
        // and the progress bar.
        if (mBadgeView != null) {
            removeView(mBadgeView);
        }

        mBadgeView = badgeView;

        if (mBadgeView != null) {
            addView(mBadgeView);
        }
    }

    ///////////////////////////////////////////////////
    // PICASSO TARGET CALLBACKS
    ///////////////////////////////////////////////////

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // The Picasso callbacks only swap what the image view shows. Progress bar visibility is
        // left to the caller.
        mImageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // errorDrawable may be null, which clears the image.
        mImageView.setImageDrawable(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        mImageView.setImageDrawable(placeHolderDrawable);
    }
}
