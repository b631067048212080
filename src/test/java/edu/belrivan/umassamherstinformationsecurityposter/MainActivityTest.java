package edu.belrivan.umassamherstinformationsecurityposter;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The photo and its cache file are static: clear them so one test's photo stays out of the next.
        for (String name : new String[]{"petPhoto", "photoCache"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private EditText nameField() {
        return activity.findViewById(R.id.editText);
    }

    private Bitmap poster() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    private void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private void assertPopup(String title, String message) {
        ShadowAlertDialog popup = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title, popup.getTitle().toString());
        assertEquals(message, popup.getMessage().toString());
    }

    @Test
    public void startShowsTitleAndPosterPreview() {
        assertEquals("Create your Security Poster!", activity.getSupportActionBar().getTitle());
        Bitmap poster = poster();
        assertEquals(1200, poster.getWidth());
        assertEquals(1552, poster.getHeight());
        assertEquals(Color.WHITE, poster.getPixel(600, 400));
        assertNotEquals(Color.WHITE, poster.getPixel(20, 1500));
        int white = 0;
        for (int x = 91; x < 600; x++) {
            if (poster.getPixel(x, 1275) == Color.WHITE) {
                white++;
            }
        }
        assertTrue("My name is ... drawn on the band", white > 0);
    }

    @Test
    public void tappingTheNameFieldClearsThePromptKeepsANameAndMarksARedraw() {
        Bitmap before = poster().copy(Bitmap.Config.ARGB_8888, false);
        nameField().setText("Rex");
        click("Share");
        assertTrue("untouched since the last draw: not redrawn", before.sameAs(poster()));

        nameField().performClick();
        assertEquals("Rex", nameField().getText().toString());
        click("Share");
        assertFalse("touched: redrawn with the name", before.sameAs(poster()));

        nameField().setText("Enter Name");
        nameField().performClick();
        assertEquals("", nameField().getText().toString());
    }

    @Test
    public void addPhotoAsksForANameThenOffersCameraGalleryCancel() {
        click("Photo");
        assertPopup("Hold up...", "Pick a name first!");
        nameField().setText("");
        ShadowAlertDialog.reset();
        click("Photo");
        assertPopup("Hold up...", "Pick a name first!");

        nameField().setText("Rex");
        click("Photo");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photo from..?", shadowOf(chooser).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"Camera", "Gallery", "Cancel"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(2);
        assertFalse(chooser.isShowing());
    }
}
