/*
 * Builds a shareable poster by drawing a chosen photo, scaled and centred, under a template image
 * and writing "My name is" plus the typed name on top. The photo comes from the camera, which
 * writes into a cache file exposed through a FileProvider, or from the gallery. onActivityResult
 * decodes it downsampled, records its orientation and redraws the poster. Static fields hold the
 * template, photo, output bitmap, rotation and a stale flag that the draw, text and click handlers
 * share. Permission checks only ask when a permission is missing, and onRequestPermissionsResult
 * repeats the action once it is granted.
 */
package edu.belrivan.umassamherstinformationsecurityposter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
    /**
     * Codes for startActivityForResult; the permission codes below arrive through
     * onRequestPermissionsResult instead, so equal values such as 2 do not clash.
     */
    private static int PET_GALLERY_REQUEST = 1;
    private static int PET_CAMERA_REQUEST = 2;

    /**
     * Static, so these bitmaps and paths outlive a recreated activity as long as the process
     * lives.
     */
    private static Uri photoCacheUri;
    private static Bitmap template;
    private static Bitmap petPhoto;
    private static File photoCache;
    private static Bitmap lowresPreview;
    private static Bitmap drawingBitmap;
    private static Canvas posterCanvas;
    /**
     * Starts true, is cleared by updateCanvas, and is set again by name edits and name clicks.
     */
    private static boolean picNeedsUpdate = true;
    /**
     * Degrees from the MediaStore orientation column, or -1 when it is unknown; only 90 and 270
     * change how the photo is drawn.
     */
    private static int needRotation;

    private static final int CAMERA_CODE = 3;
    private static final int GALLERY_CODE = 2;
    private static final int WRITE_PIC = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((EditText) findViewById(R.id.editText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                picNeedsUpdate = true;
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // The first draw has no photo yet, so it gives the white fill, the template and the name
        // text.
        updateCanvas();
        setTitle("Create your Security Poster!");
    }

    protected void chooseGalleryOrCamera() {
        final CharSequence[] items = {"Camera", "Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Photo from..?");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Camera")) {
                    getFromCamera();
                    dialog.dismiss();
                } else if (items[item].equals("Gallery")) {
                    getFromGallery();
                    dialog.dismiss();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    protected void getFromGallery() {
        // When permission is missing, this only asks for it; the grant callback calls this method
        // again with GALLERY_CODE.
        if (checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, GALLERY_CODE)) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, PET_GALLERY_REQUEST);
        }
    }

    protected void getFromCamera() {
        if (checkPermissions(Manifest.permission.CAMERA, CAMERA_CODE)) {
            // The file is made once and reused, so each capture overwrites the same campic.png.
            if (photoCache == null) {
                try {
                    photoCache = new File(this.getExternalCacheDir(), "campic.png");
                } catch (Exception ex) {
                    // getExternalCacheDir may error out
                }
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority is the package name plus ".provider" and has to match the FileProvider
            // authority the app declares.
            photoCacheUri = FileProvider.getUriForFile(this, getBaseContext().getApplicationContext().getPackageName() + ".provider", photoCache);
            // With EXTRA_OUTPUT the camera writes the full image to this URI, which is why
            // onActivityResult reads photoCacheUri rather than the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoCacheUri);
            startActivityForResult(intent, PET_CAMERA_REQUEST);
        }
    }

    protected void writeAndShare() {
        try {

            // A fixed name, so each share overwrites the previous poster file.
            File cacheFile = new File(this.getExternalCacheDir(), "petposter.png");
            FileOutputStream fOut = new FileOutputStream(cacheFile);

            drawingBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

            cacheFile.setReadable(true, false);

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            Uri photoURI = FileProvider.getUriForFile(this,
                    getBaseContext().getApplicationContext().getPackageName() + ".provider", cacheFile);
            // The read grant lets the receiving app open the content URI without storage
            // permission of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, photoURI);

            intent.setType("image/*");
            startActivity(intent);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    protected void updateCanvas() {
        // Cleared first, so the poster counts as current once this draw runs.
        picNeedsUpdate = false;
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        // The template is decoded afresh on every draw, so the previous copy is recycled first.
        if (template != null) {
            template.recycle();
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inMutable = true;
        // A sample size of 2 halves the template's width and height, and every position below,
        // like drawingBitmap's size, follows those halved dimensions.
        opt.inSampleSize = 2;

        template = BitmapFactory.decodeResource(getResources(), R.drawable.template, opt);
        // Made once, at the size of the first template decode, and then drawn over again on each
        // call.
        if (drawingBitmap == null) {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            drawingBitmap = Bitmap.createBitmap(template.getWidth(), template.getHeight(), conf);
        }

        posterCanvas = new Canvas(drawingBitmap);
        Rect fullDestination = new Rect(0, 0, template.getWidth(), template.getHeight());
        // The white fill wipes the previous poster before anything is drawn.
        posterCanvas.drawRect(fullDestination, p);
        if (petPhoto != null) {
            Rect petDest = new Rect(fullDestination); //TODO handle needRotation 180 case
            if (needRotation == 90 || needRotation == 270) {
                // Turned a quarter, the photo's width stands upright, so it fills 75.6% of the
                // template height, and its height uses the same factor so the aspect ratio is kept.
                // Example: template 1000 high, photo 500 wide gives scale 1.512, a 756-pixel-tall
                // image with top at 122.
                float scale = template.getHeight() * 0.756f / petPhoto.getWidth();
                // Rotating about the centre turns the photo as it is drawn; restore() keeps the
                // template and text that follow unrotated.
                posterCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                posterCanvas.rotate(needRotation, template.getWidth() / 2, template.getHeight() / 2);
                petDest.top = (int) (template.getHeight() * 0.5f - petPhoto.getHeight() * scale * 0.5f);
                petDest.bottom = petDest.top + (int) (petPhoto.getHeight() * scale);
                petDest.left = (int) (template.getWidth() * 0.5f - petPhoto.getWidth() * 0.5f * scale);
                petDest.right = (int) (petDest.left + petPhoto.getWidth() * scale);
                posterCanvas.drawBitmap(petPhoto, null, petDest, p);
                posterCanvas.restore();
            } else {
                // Upright, the photo's height fills 75.6% of the template height, with the width
                // scaled to match. Example: template 800 wide and 1000 high, photo 600x400 gives
                // scale 1.89, height 756 at top 122, width 1134 at left -167, so the canvas cuts
                // off the sides.
                float scale = template.getHeight() * 0.756f / petPhoto.getHeight();
                petDest.top = (int) (template.getHeight() * 0.5f - petPhoto.getHeight() * scale * 0.5f);
                petDest.bottom = petDest.top + (int) (petPhoto.getHeight() * scale);
                petDest.left = (int) (template.getWidth() * 0.5f - petPhoto.getWidth() * 0.5f * scale);
                petDest.right = (int) (petDest.left + petPhoto.getWidth() * scale);
                posterCanvas.drawBitmap(petPhoto, null, petDest, p);
            }
        }
        EditText petname = findViewById(R.id.editText);
        // The template is drawn after the photo, so it covers it and the photo shows only where
        // template pixels are transparent.
        posterCanvas.drawBitmap(template, null, fullDestination, p);
        p.setTextSize(65.0f);
        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        // The position is a fraction of the template size: for 800x1000 it is x = 60 and y = 831.
        // The 65-pixel text size is fixed and does not scale.
        posterCanvas.drawText("My name is " + petname.getText().toString(), (int) (template.getWidth() * 0.075833333f), (int) (template.getHeight() * 0.8311856f), p);
        ImageView iv = findViewById(R.id.imageView);
        // The view shows the same bitmap object that writeAndShare later compresses.
        iv.setImageBitmap(drawingBitmap);
    }

    public void addPetClick(View view) {
        // A name is required before a photo can be picked.
        if (isPetNameEmpty()) {
            showPopup("Hold up...", "Pick a name first!");
        } else {
            chooseGalleryOrCamera();
        }
    }

    public void onSharePoster(View view) {
        if (isPetNameEmpty()) {
            showPopup("Hold up...", "Pick a name first!");
        } else {
            // The poster is redrawn only if the name field was touched or changed since the last
            // draw.
            if (picNeedsUpdate) {
                updateCanvas();
            }
            // The helper only calls writeAndShare, which reads drawingBitmap directly.
            shareBitmap(drawingBitmap, "petposter");
        }
    }

    /**
     * A single-button dialog used for validation and read-error messages.
     */
    public void showPopup(String title, String msg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(msg);
        dlgAlert.setTitle(title);
        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.setCancelable(true);
        dlgAlert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dlgAlert.create().show();
    }

    private void shareBitmap(Bitmap bitmap, String fileName) {
        writeAndShare();
    }

    public boolean isPetNameEmpty() {
        EditText petname = findViewById(R.id.editText);
        String name = petname.getText().toString();
        // The literal text "Enter Name" counts as empty, as does an empty string.
        return (name.equals("Enter Name") || name.equals(""));
    }

    /**
     * Tapping the field clears it only while it counts as empty, and always marks the poster
     * stale.
     */
    public void onClickPetName(View view) {
        if (isPetNameEmpty()) {
            EditText petname = findViewById(R.id.editText);
            petname.setText("");
        }
        picNeedsUpdate = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes go only to super.
        if (requestCode == PET_GALLERY_REQUEST || requestCode == PET_CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    if (requestCode == PET_CAMERA_REQUEST) {
                        // 714 and 786 are the width and height the downsampling aims for.
                        decodeSampledBitmapFromUri(photoCacheUri, 714, 786); //TODO: Query display properties and DOWNSCALE with respect to bitmap size
                    } else {
                        decodeSampledBitmapFromUri(data.getData(), 714, 786);
                    }
                    // The redraw runs only after a decode that raised no exception; read errors
                    // show a popup and skip it.
                    updateCanvas();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showPopup("Hold up...", "That photo could not be read.");
                } catch (IOException e) {
                    e.printStackTrace();
                    showPopup("Hold up...", "That photo could not be read.");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when the permission is already held; otherwise it asks and returns false,
     * and the caller does nothing for now.
     */
    public boolean checkPermissions(String perm, int code) {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{perm}, code);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Finds the largest power of two for which both half dimensions divided by it stay at or above
     * the request. Example: 4000x3000 with a request of 714x786 gives 2000 and 1500 at 1, then
     * 1000 and 750 at 2, and 750 < 786 stops it, so the result is 2 and the decode is 2000x1500.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within both bounds keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Two passes: a decode of the bounds alone and then the real sampled decode. The stream is
     * reopened between them because the first pass consumed it. A null URI does nothing and leaves
     * petPhoto as it was.
     */
    private void decodeSampledBitmapFromUri(Uri in, int reqWidth, int reqHeight) throws IOException {
        if (in != null) {
            InputStream is = this.getContentResolver().openInputStream(in);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, options);
            is.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight); // Calculate inSampleSize
            // The orientation is read from the content URI itself and is saved for updateCanvas.
            needRotation = getOrientation(getBaseContext(), in);

            options.inJustDecodeBounds = false;
            is = this.getContentResolver().openInputStream(in);
            // The old photo is recycled only now, after both streams have opened and the sizing
            // succeeded.
            if (petPhoto != null) {
                petPhoto.recycle();
            }
            petPhoto = BitmapFactory.decodeStream(is, null, options);
            is.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since each request asks for a single permission.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case GALLERY_CODE:
                    getFromGallery();
                    break;
                case CAMERA_CODE:
                    getFromCamera();
                    break;
                case WRITE_PIC:
                    writeAndShare();
                    break;
            }
        }
    }

    /**
     * Queries the ORIENTATION column: -1 when there is no cursor or no row, 90 when the cursor has
     * no columns, otherwise the stored value.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        int result = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getColumnCount() == 0) {
                    result = 90;
                } else {
                    result = cursor.getInt(0);
                }
            }

            cursor.close();
        }

        return result;
    }

}
