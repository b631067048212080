/*
 * Checks two static helpers of MainActivity without building the activity. getOrientation is fed
 * prepared cursors through a small content provider registered under the "photos" authority.
 * calculateInSampleSize is private, so the test reaches it by reflection and gives it fixed decode
 * sizes.
 */
package edu.belrivan.umassamherstinformationsecurityposter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PosterRulesTest {
    /**
     * The provider's query reads this field on every call, so orientation() can change which
     * cursor the next lookup sees.
     */
    private Cursor rows;

    private int orientation(Cursor cursor) {
        rows = cursor;
        ShadowContentResolver.registerProviderInternal("photos", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        return MainActivity.getOrientation(RuntimeEnvironment.getApplication(), Uri.parse("content://photos/1"));
    }

    @Test
    public void getOrientationReadsTheRowNinetyWithoutColumnsMinusOneWithoutRow() {
        String[] column = {MediaStore.Images.ImageColumns.ORIENTATION};
        MatrixCursor turned = new MatrixCursor(column);
        turned.addRow(new Object[]{270});
        assertEquals(270, orientation(turned));

        MatrixCursor noColumns = new MatrixCursor(new String[0]);
        noColumns.addRow(new Object[0]);
        // The no-column cursor still has one row, and for that case getOrientation must give 90
        // rather than -1.
        assertEquals(90, orientation(noColumns));

        assertEquals(-1, orientation(new MatrixCursor(column)));
    }

    @Test
    public void calculateInSampleSizeHalvesWhileBothSidesStayAtOrAboveTheRequest() throws Exception {
        // The lookup needs the exact parameter types, with int.class for the primitive sizes.
        // invoke takes a null receiver because the method is static, and returns its int boxed.
        Method rule = MainActivity.class.getDeclaredMethod("calculateInSampleSize", BitmapFactory.Options.class, int.class, int.class);
        rule.setAccessible(true);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // Request 714 by 786: sample 2 gives 2000x1500, both at or above it. Sample 4 would give
        // 1000x750, and 750 is below 786, so 2 is kept.
        assertEquals(2, rule.invoke(null, options, 714, 786));
        options.outWidth = 700;
        options.outHeight = 500;
        // A width of 700 is already under 714, so no halving is allowed and the sample stays 1.
        assertEquals(1, rule.invoke(null, options, 714, 786));
    }
}
