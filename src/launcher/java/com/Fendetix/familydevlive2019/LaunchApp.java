package com.Fendetix.familydevlive2019;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in its host, Robolectric: opens each launcher activity as the launcher does, with
 * the system's part played by ServiceHost, prints the titles its grid shows and, under native
 * graphics, saves a PNG of its window under target/. This is the host's part, not a test; the
 * README tells how to run it. With -Dplaylist=FILE each screen starts with that playlist file, and
 * with -Ddownload it then taps each track and prints where the track is afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceHost host = new ServiceHost();
        host.bindable(AudioCacheService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            String playlist = System.getProperty("playlist");
            if (playlist != null)
                Files.copy(Paths.get(playlist),
                        host.app.getFileStreamPath(screen.getSimpleName() + ".playlist").toPath());
            Activity activity = Robolectric.buildActivity(screen,
                    new Intent(launcher).setClassName(host.app, screen.getName())).setup().get();
            host.run();
            System.out.println(activity.getTitle() + ": " + String.join(", ", PlayerScreenTest.titles(activity)));

            ViewGroup grid = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; System.getProperty("download") != null && i < grid.getChildCount(); i++) {
                ShadowToast.reset();
                grid.getChildAt(i).performClick();
                host.run();
                System.out.println("  " + ((PlayerActivity) activity).getPlaylist().tracks.get(i).path
                        + (ShadowToast.shownToastCount() > 0 ? " " + ShadowToast.getTextOfLatestToast() : ""));
            }

            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                View window = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                        Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }
}
