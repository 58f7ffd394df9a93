/*
 * An image view that can be toggled checked. While checked, it draws a check icon over the normal
 * image near its top-right corner, inset by the small padding; setChecked stores the flag and
 * invalidates so onDraw repaints.
 */
package com.evrolin.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.allevex.android.evrolin.R;

public class SelectableImageView extends ImageView {

    /**
     * Shared by all instances; each constructor call reloads it from the drawable resource.
     */
    private static Bitmap sCheckIcon = null;
    private boolean mIsChecked = false;

    public SelectableImageView(Context context) {
        super(context);
        sCheckIcon = (((BitmapDrawable)getResources().getDrawable(R.drawable.selected)).getBitmap());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsChecked) {
            canvas.drawBitmap(sCheckIcon, canvas.getWidth() - sCheckIcon.getWidth()
                    - getResources().getDimension(R.dimen.padding_small),
                    getResources().getDimension(R.dimen.padding_small), null);
        }
    }

    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
        invalidate();
    }

    public boolean isChecked() {
        return mIsChecked;
    }
}
