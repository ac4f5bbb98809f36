/*
 * Builds the app's launcher activity under Robolectric and writes what its window draws to
 * target/screenshot.png. main runs this class through JUnitCore, prints each failure's trace and
 * exits with a status, so a build can run it as a plain program. The test takes the launch intent
 * from the package manager, loads the class it names, builds that activity through setup, then
 * draws the decor view into an ARGB bitmap of the same size.
 */
package net.prisario.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: launches the app under Robolectric as a launcher does (the manifest's launcher
 * activity in the manifest's App, on the camera stand-in), saves a screenshot of the window as a
 * PNG and prints its path. Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when every test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This relies on the manifest declaring a launcher activity; without one the intent is
        // null.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory, so the target folder must already exist,
        // as it does after test-compile.
        File file = new File("target", "screenshot.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Prints the absolute path, which shows where the file went whatever the working
        // directory.
        System.out.println(file);
    }
}
