/*
 * Launches one screen under Robolectric through Host, with the fake tracks held. The screen is
 * named by the system property "screen", with a default. The test prints the text of each shown
 * TextView in depth-first order and renders the window into a PNG under target/. NATIVE graphics
 * mode makes drawing produce real pixels.
 */
package com.draranix.djdamonvacationempero;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, as the launcher would:
 * {@code mvn -B test -Dtest=StartApp -Dscreen=Audioplayer_1618540428_e5996c90b0}. Prints the texts
 * on the screen and writes target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audioplayer_1618540428_e5996c90b0");
        Host host = new Host();
        host.holdTracks();
        Activity activity = host.launch(screen);
        View root = activity.getWindow().getDecorView();
        print(root);
        // Sized to the laid-out window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, where target/ must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // isShown also needs every ancestor to be visible.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        // Visits children in index order, so texts print top to bottom in the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
