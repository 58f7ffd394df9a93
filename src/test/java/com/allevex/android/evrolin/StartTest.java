/*
 * Starts the app the way the launcher would, using the activity named in the manifest rather than
 * a hard-coded class. It checks that the splash dialog shows the version, and that the login
 * screen appears with its fields ready once the splash closes. It ends by drawing the login window
 * to a PNG file. Native graphics mode lets drawing produce real pixels for that picture.
 */
package com.allevex.android.evrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.evrolin.testing.AppTestCase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The app as its host starts it: the manifest's launcher, through the splash to the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsSplashThenLogin() throws Exception {
        // Asks the package manager for the app package's launch intent, so the test follows
        // whatever activity the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.allevex.android.evrolin");
        // Loads the launcher class by name and fails at once if it is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The latest dialog shown is the splash (setup() may already have run its LoadTask through).
        final Dialog splash = ShadowDialog.getLatestDialog();
        // The splash's versionNum view must show the app's version string.
        assertEquals("2.3-41", ((TextView) splash.findViewById(R.id.versionNum)).getText().toString());

        // The login fields are checked only after the splash has closed.
        waitFor(() -> !splash.isShowing());
        assertTrue(activity.findViewById(R.id.loginEditTextUsername).isShown());
        assertTrue(activity.findViewById(R.id.loginEditTextPassword).isShown());
        assertTrue(activity.findViewById(R.id.loginButtonLogin).isEnabled());
        // The error label stays hidden before any sign-in attempt.
        assertFalse(activity.findViewById(R.id.loginLabelError).isShown());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the whole window is captured.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The screenshot.dir system property picks the folder, with target as the default; mkdirs
        // lets the folder be missing.
        File dir = new File(System.getProperty("screenshot.dir", "target"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "login.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
