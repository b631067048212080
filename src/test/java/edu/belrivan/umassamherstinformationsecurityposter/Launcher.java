package edu.belrivan.umassamherstinformationsecurityposter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Starts the app as the launcher would, with Robolectric as its host:
 * mvn test -Dtest=Launcher -Dname=Rex
 * enters the name, presses Share and saves the poster the screen shows to target/poster.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.editText);
        name.performClick();
        name.append(System.getProperty("name", ""));
        ArrayList<View> share = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
        ImageView poster = activity.findViewById(R.id.imageView);
        try (FileOutputStream out = new FileOutputStream("target/poster.png")) {
            ((BitmapDrawable) poster.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
