/*
 * Renders inventory vehicles as list rows with year, make and model, time since added, mileage,
 * stock number, view count, sold or available status, price, condition and a thumbnail. When a row
 * is reused, the image tag of its previous vehicle is reported as dismissed to the application's
 * download and load task managers before the row is rebound. Binding also changes the vehicle
 * object itself: a null stock number or image URL becomes empty, and the image URL is rewritten to
 * its "thumbs" path. That thumbnail is then loaded with Picasso.
 */
package com.evrolin.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.api.dom.InventoryVehicle;
import com.evrolin.extensions.DateEx;
import com.evrolin.extensions.StringEx;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.List;

public class InventoryListAdapter extends ArrayAdapter<InventoryVehicle> {
    private Context mContext;
    /**
     * Edge length in pixels of the square thumbnail, read from a dimension resource.
     */
    private int mImageSize;

    public InventoryListAdapter(Context context, int layout, int resource, List<InventoryVehicle> objects) {
        super(context, layout, resource, objects);
        mContext = context;
        mImageSize = mContext.getResources().getDimensionPixelSize(R.dimen.inventory_list_image_size);
    }

    /**
     * Here is when getView is called whenever we notifyDataSetChanged
     */
    @SuppressLint("CutPasteId")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position at or past the item count gets a newly inflated row with no data instead of
        // reaching getItem.
        if (position < getCount()) {
            InventoryVehicle curViewItem = getItem(position);
            if (convertView == null) {
                LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
                convertView = mLayoutInflater.inflate(R.layout.inventory_item, null);
                convertView.setId(R.layout.inventory_item);
            } else {
                // On reuse, the old picture is reset to the loading drawable on both tablet and
                // phone branches. Its tag, the URL the row last showed, is reported as dismissed
                // to both task managers.
                ImageView lastPicture = (ImageView) convertView.findViewById(R.id.inventoryItemPicture);
                if (!EvroLinApplication.getInst().isTablet) {
                    lastPicture.setImageDrawable(mContext.getResources().getDrawable(R.drawable.image_loading));
                } else {
                    lastPicture.setImageDrawable(mContext.getResources().getDrawable(R.drawable.image_loading));
                }
                EvroLinApplication.getInst().getImageCache().getDownloadImageTaskManager()
                        .addDismissedUrl(lastPicture.getTag().toString());
                EvroLinApplication.getInst().getImageCache().getLoadImageTaskManager().addDismissedFile(lastPicture
                        .getTag().toString());
            }
            int year = curViewItem.year;
            String make = curViewItem.make;
            String model = curViewItem.model;
            TextView name = ((TextView) convertView.findViewById(R.id.inventoryItemName));
            name.setText(year + " " + make + " " + model);

            TextView posted = ((TextView) convertView.findViewById(R.id.inventoryItemPosted));
            // dateAdded is parsed to a date, turned into relative text and capitalized word by
            // word.
            posted.setText(StringEx.capitalizeWords(DateEx.timeSince(DateEx.stringToDate(curViewItem.dateAdded))));

            // Replaces a null stock number on the vehicle itself, so the stock line shows only the
            // label.
            if (curViewItem.stockNum == null) {
                curViewItem.stockNum = "";
            }
            int miles = curViewItem.mileage;
            TextView mileage = ((TextView) convertView.findViewById(R.id.inventoryItemMileage));
            mileage.setText(miles + " miles");

            TextView stock = ((TextView) convertView.findViewById(R.id.inventoryItemStock));

            String stockNum = curViewItem.stockNum;

            stock.setText(StringEx.capitalizeWords(("Stock #: " + stockNum)));

            TextView views = ((TextView) convertView.findViewById(R.id.inventoryItemViews));
            views.setText(curViewItem.viewCount + "");

            ImageView img = (ImageView) convertView.findViewById(R.id.inventoryItemPicture);

            // A null image URL is stored back as "", so the isEmpty checks and the tag below see a
            // string rather than null.
            curViewItem.imageURL = curViewItem.imageURL == null ? "" : curViewItem.imageURL;
            if (curViewItem.sold) {
                ((TextView) convertView.findViewById(R.id.inventoryItemAvailability)).setText("Sold");
                ((TextView) convertView.findViewById(R.id.inventoryItemAvailability)).setTextColor(mContext
                        .getResources().getColor(R.color.red_dark));
            } else {
                ((TextView) convertView.findViewById(R.id.inventoryItemAvailability)).setText("Available");
                ((TextView) convertView.findViewById(R.id.inventoryItemAvailability)).setTextColor(mContext
                        .getResources().getColor(R.color.green_dark));
            }

            // Point the list at the thumbnail version of the image
            if (!TextUtils.isEmpty(curViewItem.imageURL) && !curViewItem.imageURL.contains("thumbs")) {
                // Inserts "thumbs" before the file name, e.g. "a/b/car.jpg" becomes
                // "a/b/thumbs/car.jpg". This happens only when a slash occurs after index 0. URLs
                // that already contain "thumbs" are skipped, so binding the same vehicle again
                // adds no second segment.
                int place = curViewItem.imageURL.lastIndexOf("/");
                if (place > 0) {
                    curViewItem.imageURL = curViewItem.imageURL.substring(0, place) + "/thumbs/"
                            + curViewItem.imageURL.substring(place + 1);
                }
            }

            // The price is formatted as currency in the device's default locale.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            ((TextView) convertView.findViewById(R.id.inventoryItemPrice)).setText(format.format(curViewItem.price));
            ((TextView) convertView.findViewById(R.id.inventoryItemCondition)).setText(curViewItem.condition());

            // The tag keeps the URL this row uses, and it is read back when the row is recycled.
            img.setTag(curViewItem.imageURL);
            img.setVisibility(View.VISIBLE);
            // An empty URL shows the no-image drawable without starting a load.
            if (!TextUtils.isEmpty(curViewItem.imageURL)) {
                Picasso.with(mContext).load(curViewItem.imageURL).resize(mImageSize, mImageSize)
                        .placeholder(R.drawable.image_loading).error(R.drawable.image_error).config(Bitmap.Config.RGB_565)
                        .into(img);
            } else {
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.noimage));
            }
        } else {
            LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
            convertView = mLayoutInflater.inflate(R.layout.inventory_item, null);
            convertView.setId(R.layout.inventory_item);
        }

        return convertView;
    }

}
