/*
 * Drives MainActivity under Robolectric so that the pixels of the real poster bitmap can be
 * checked. Each test builds a fresh activity after the setup method clears the shared static
 * state. The tests act through the views: they type into the name field, click buttons found by
 * their visible text, answer dialogs through their shadows, and hand back activity results or
 * permission answers by hand. The assertions then read the latest dialog, the intents the activity
 * started, or pixels of the drawable in the image view.
 */
package edu.belrivan.umassamherstinformationsecurityposter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes Bitmap drawing and getPixel render for real, which the colour checks
 * below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Rebuilt for each test by start(), only after the statics are cleared.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Each test has its own folders, but statics live on: clear the photo, its cache file and
        // FileProvider's cached roots so one test's files stay out of the next.
        for (String name : new String[]{"petPhoto", "photoCache"}) {
            // getDeclaredField throws if MainActivity renames either static, so every test then
            // fails at setup. A null receiver in set works only because both fields are static.
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // sCache is a private static field of the support FileProvider. If that library changes
        // it, this lookup throws before any test runs.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() takes the activity through create, start and resume, so the layout and the first
        // poster draw exist before any test step.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private EditText nameField() {
        return activity.findViewById(R.id.editText);
    }

    /**
     * The cast assumes the image view holds a BitmapDrawable; any other drawable ends the test
     * with a ClassCastException.
     */
    private Bitmap poster() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /**
     * findViewsWithText matches views whose text contains the label, ignoring case, and get(0)
     * takes the first match. A label that matches nothing throws IndexOutOfBoundsException instead
     * of failing an assertion.
     */
    private void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Answers the "Photo from..?" dialog with item 0 (Camera) or 1 (Gallery). */
    private void choosePhotoFrom(int item) {
        // A real name comes first, because the Photo button only offers the chooser once a name is
        // entered.
        nameField().setText("Rex");
        click("Photo");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** A one-colour photo of the given size. */
    private static File photo(File file, int color, int width, int height) throws IOException {
        // PNG is lossless, so a pixel decoded from the file equals the colour erased in here.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void assertPopup(String title, String message) {
        // getLatestAlertDialog returns the most recent dialog, so an older popup still counts
        // unless ShadowAlertDialog.reset() ran in between.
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
        // With no photo chosen, (600, 400) is blank template, while (20, 1500) lies in a non-white
        // area near the bottom.
        assertEquals(Color.WHITE, poster.getPixel(600, 400));
        assertNotEquals(Color.WHITE, poster.getPixel(20, 1500));
        // Counts white pixels along y 1275 from x 91 up to the middle; a single one is enough to
        // count as the drawn name text.
        int white = 0;
        for (int x = 91; x < 600; x++) {
            if (poster.getPixel(x, 1275) == Color.WHITE) {
                white++;
            }
        }
        assertTrue("My name is ... drawn on the band", white > 0);
    }

    @Test
    public void tappingTheNameFieldClearsThePromptAndKeepsAName() {
        // A tap keeps a real name but clears the exact text "Enter Name".
        nameField().setText("Rex");
        nameField().performClick();
        assertEquals("Rex", nameField().getText().toString());

        nameField().setText("Enter Name");
        nameField().performClick();
        assertEquals("", nameField().getText().toString());
    }

    @Test
    public void addPhotoAsksForANameThenOffersCameraGalleryCancel() {
        // The first tap sees whatever text the layout starts the field with, and that must also
        // raise the popup.
        click("Photo");
        assertPopup("Hold up...", "Pick a name first!");
        nameField().setText("");
        // reset forgets the first popup, so the next assertPopup passes only if the empty name
        // opens a new one.
        ShadowAlertDialog.reset();
        click("Photo");
        assertPopup("Hold up...", "Pick a name first!");

        nameField().setText("Rex");
        click("Photo");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photo from..?", shadowOf(chooser).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"Camera", "Gallery", "Cancel"}, shadowOf(chooser).getItems());
        // Item 2 is Cancel, which must close the chooser.
        shadowOf(chooser).clickOnItem(2);
        assertFalse(chooser.isShowing());
    }

    @Test
    public void galleryPhotoIsDrawnUnderTheTemplate() throws Exception {
        // With the permission granted beforehand, choosing Gallery launches the picker at once
        // instead of asking first, as permissionAnswersGoOnWithTheActionOrDoNothing shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        choosePhotoFrom(1);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(1, pick.requestCode);

        // A tall photo drawn upright covers (600, 250), not (100, 776).
        Uri picked = Uri.fromFile(photo(new File(activity.getCacheDir(), "picked.png"), Color.RED, 20, 40));
        // receiveResult delivers the file URI to the activity as if the picker had returned it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Color.RED, poster().getPixel(600, 250));
        assertEquals(Color.WHITE, poster().getPixel(100, 776));
    }

    @Test
    public void cameraPhotoIsDrawnTurnedUnderTheTemplate() throws Exception {
        // Granted beforehand, so choosing Camera starts the capture intent straight away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choosePhotoFrom(0);
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(2, capture.requestCode);
        // The capture target is a content URI served by the app's own FileProvider authority, not
        // a file URI.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(activity.getPackageName() + ".provider", output.getAuthority());

        // The camera writes the image where the URI points. Stored landscape and turned a quarter,
        // its width stands upright at 75.6% of the poster's height: y 189 to 1362, x 307 to 893.
        photo(new File(activity.getExternalCacheDir(), "campic.png"), Color.BLUE, 40, 20);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // (600, 150) lies above y 189 and (100, 776) left of x 307, so both stay white.
        assertEquals(Color.BLUE, poster().getPixel(600, 250));
        assertEquals(Color.WHITE, poster().getPixel(600, 150));
        assertEquals(Color.WHITE, poster().getPixel(100, 776));
    }

    @Test
    public void shareSendsThePosterAsPngOnlyWithAName() throws Exception {
        nameField().setText("");
        click("Share");
        assertPopup("Hold up...", "Pick a name first!");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The copy keeps the poster exactly as drawn before the name is typed, for the comparison
        // at the end.
        Bitmap nameless = poster().copy(Bitmap.Config.ARGB_8888, false);
        nameField().setText("Rex");
        click("Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
        // Reading the stream back through the content resolver checks that the provider serves the
        // saved PNG and that it equals the on-screen poster pixel for pixel.
        try (InputStream png = activity.getContentResolver().openInputStream(stream)) {
            Bitmap shared = BitmapFactory.decodeStream(png);
            assertTrue(shared.sameAs(poster()));
            assertFalse("typed without a tap since the last draw: redrawn with the name", shared.sameAs(nameless));
        }
    }

    @Test
    public void permissionAnswersGoOnWithTheActionOrDoNothing() {
        String[] gallery = {Manifest.permission.READ_EXTERNAL_STORAGE};
        choosePhotoFrom(1);
        // Without a grant, Gallery asks under permission request code 2 and Camera under 3. These
        // codes are apart from the activity-result codes 1 (picker) and 2 (capture).
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertArrayEquals(gallery, asked.requestedPermissions);
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog
        // A denial must start nothing. The grant is then recorded on the application before it is
        // reported, so the permission state agrees with the answer.
        activity.onRequestPermissionsResult(2, gallery, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(gallery);
        activity.onRequestPermissionsResult(2, gallery, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        String[] camera = {Manifest.permission.CAMERA};
        choosePhotoFrom(0);
        asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertArrayEquals(camera, asked.requestedPermissions);
        // Takes the recorded permission dialog off the queue, so the next read returns the capture
        // intent.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity.getApplication()).grantPermissions(camera);
        activity.onRequestPermissionsResult(3, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
