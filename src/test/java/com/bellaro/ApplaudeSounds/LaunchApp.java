/*
 * Launches the app through Host on a 360 by 640 dp screen and prints the action bar title, each
 * laid-out row title, the track title and both time labels, and whether each playback control is
 * visible. It then draws the window's decor view into a bitmap and writes it as a PNG, so the
 * printout and the image are the only results.
 */
package com.bellaro.ApplaudeSounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app in its host, Robolectric, prints what the
 * screen shows and saves a screenshot to target/screenshot.png. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // Host.launch also runs the queued looper work, background tasks and service starts, so
        // the values printed below are those after the app has settled.
        Audio624163 screen = new Host().launch().get();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as children are printed, so rows below the 640
        // dp height would not appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row: " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            System.out.println(screen.getResources().getResourceEntryName(id) + ": " + ((TextView) screen.findViewById(id)).getText());
        }
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            System.out.println(screen.getResources().getResourceEntryName(id) + ": "
                    + (screen.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the class's NATIVE graphics mode
        // lets the draw call render pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there; PNG
        // is lossless, so the quality value of 100 does not change the output.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
