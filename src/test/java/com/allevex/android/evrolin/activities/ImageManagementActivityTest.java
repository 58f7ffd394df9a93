package com.allevex.android.evrolin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.GridView;

import com.allevex.android.evrolin.R;
import com.evrolin.testing.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageManagementActivityTest extends AppTestCase {

    @Test
    public void opensWithTheVehicleImages() throws Exception {
        VehicleDetailsActivity vehicle = openVehicle();
        Gallery gallery = vehicle.findViewById(R.id.vehicleDetailGallery);
        System.err.println("gallery count " + gallery.getAdapter().getCount() + " children " + gallery.getChildCount());
        gallery.getChildAt(0).performClick();
        ImageManagementActivity images = openImages(vehicle);
        GridView grid = images.findViewById(R.id.draggableGrid);
        System.err.println("title " + images.getActionBar().getTitle() + " grid " + grid.getCount() + " children " + grid.getChildCount());
    }

    private VehicleDetailsActivity openVehicle() throws Exception {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleDetailsActivity.class)
                .setAction("EDIT").putExtra("VEHICLE_ID", 103L);
        VehicleDetailsActivity vehicle = Robolectric.buildActivity(VehicleDetailsActivity.class, intent).setup().get();
        waitFor(() -> !vehicle.initialLoad);
        return vehicle;
    }

    private ImageManagementActivity openImages(VehicleDetailsActivity vehicle) throws Exception {
        Intent intent = shadowOf(vehicle).getNextStartedActivityForResult().intent;
        ImageManagementActivity images = Robolectric.buildActivity(ImageManagementActivity.class, intent).setup().get();
        waitFor(() -> !images.initialLoad);
        return images;
    }
}
