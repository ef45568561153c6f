/*
 * Launches the screen activity named by the screen property under Robolectric with native
 * graphics, checks that each laid-out row of its RecyclerView shows the title of the playlist item
 * at the same position, prints the toolbar, rows and now-playing views, then draws the whole
 * window into a bitmap for the PNG.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app on one screen (system property screen, Audio321754 unless given), prints what it
 * shows and saves it to target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void showsThePlaylist() throws Exception {
        String screen = System.getProperty("screen", "Audio321754");
        // The class name is the package plus the screen name, so an unknown screen fails with
        // ClassNotFoundException, and a class that is not an Activity fails with
        // ClassCastException from asSubclass.
        Activity activity = ScreenHost.start(Class.forName("com.mivorio.dev455392.app803231." + screen)
                .asSubclass(Activity.class)).get();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The activity's private playlist field is read by reflection, so renaming that field
        // breaks this test only at run time.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The loop below only visits laid-out children, so without this check an empty list would
        // pass.
        assertTrue(list.getChildCount() > 0);
        System.out.println(screen + ": " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i is compared with item i, which holds only while the list is unscrolled and
            // its first child is item 0.
            assertEquals(playlist.getItem(i).title, ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            System.out.println("  row " + i + ": " + playlist.getItem(i).title + " - " + playlist.getItem(i).description);
        }
        // Any visibility other than VISIBLE on the play view, GONE or INVISIBLE, is printed as
        // pause shown.
        System.out.println("  now: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? ", play shown" : ", pause shown"));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
