package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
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
 * Starts the app on one screen (system property screen, Audio321754 unless given) and saves
 * what it shows to target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void showsThePlaylist() throws Exception {
        String screen = System.getProperty("screen", "Audio321754");
        Activity activity = ScreenHost.start(Class.forName("com.mivorio.dev455392.app803231." + screen)
                .asSubclass(Activity.class)).get();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(playlist.getItem(i).title, ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
