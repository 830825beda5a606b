/*
 * Robolectric tests of FieryPhotoActivity: a photo reaches it either from the content picker or
 * from a camera app, and the tests check where and how it is saved. Each test adds or edits a
 * server to reach the photo screen. It then answers the screen's outgoing intent, and for the
 * camera path the permission requests too, the way the system would. The `photo` helper writes a
 * 300x200 JPEG with a chosen EXIF orientation. With a 90 degree orientation the tests expect a
 * saved image 200 wide and 300 high. The camera path must call `takePhoto` before delivering the
 * result, because `takePhoto` copies the JPEG to the temp path that the screen reads.
 */
package com.brirolor.fierygo;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brirolor.fierygo.fieryui.FieryDetailsActivity;
import com.brirolor.fierygo.fieryui.FieryPhotoActivity;
import com.brirolor.fierygo.fieryui.FierysActivity;
import com.brirolor.fierygo.fieryui.FierysViewData;
import com.brirolor.fierygo.fieryui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap.compress, BitmapFactory.decodeFile and drawing work on real
 * pixels, so the width and height checks test actual decoding and rotation.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppTestCase {

    /**
     * The Robolectric application, whose package manager, permissions and cache directory the
     * helpers change for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. It mounts shared storage and declares a camera, so the take-photo
     * path finds a device that can save a file and shoot.
     */
    @Before
    public void deviceWithStorageAndCamera() {
        mountSharedStorage();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    public void photoChosenAfterAddingIsTurnedUprightSavedSharpAndBlurredAndShownInTheRow() throws Exception {
        // The server must run before onboarding so that `server.address()` gives the address
        // passed to `add`.
        startServer();
        FierysActivity fierys = (FierysActivity) launch();
        // Skipping sign-in and then Get Started leads to LoginActivity, which `next` checks before
        // `add` fills it in.
        fierys.onSkipSignIn(null);
        fierys.onGetStarted(null);
        FieryPhotoActivity photo = add(next(LoginActivity.class), server.address());
        // Right after a server is first added, the screen offers Skip; the edit path in the next
        // test expects it INVISIBLE.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.skipButton).getVisibility());

        photo.onChoosePhoto(null);
        // Peek leaves the intent queued, so `receiveResult` below can still answer that same
        // request.
        Intent pick = shadowOf(photo).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The picker hands back a 300x200 photo whose EXIF says it was taken turned by 90 degrees.
        File jpeg = photo(300, 200, ExifInterface.ORIENTATION_ROTATE_90);
        Uri picked = Uri.parse("content://picker/images/1");
        // A query on the picked URI returns one row whose DATA column holds the JPEG's path, and
        // the input-stream supplier serves the same file's bytes. Either way of reading the URI
        // gets the same photo.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][] {{jpeg.getPath()}});
        shadowOf(photo.getContentResolver()).setCursor(picked, row);
        shadowOf(photo.getContentResolver()).registerInputStreamSupplier(picked, () -> open(jpeg));
        // RESULT_OK with the picked URI as data. The screen is expected to save the photo and
        // finish.
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(photo.isFinishing());

        String ip = server.address();
        // The `false` path is the sharp copy and the `true` path the blurred one. 300x200 with
        // ROTATE_90 should come out 200 wide and 300 high.
        Bitmap sharp = BitmapFactory.decodeFile(FierysViewData.getFierysViewData().getFieryImagePath(ip, false));
        assertEquals(200, sharp.getWidth());
        assertEquals(300, sharp.getHeight());
        assertTrue(new File(FierysViewData.getFierysViewData().getFieryImagePath(ip, true)).exists());
        // Back on the list, the row image is a crop of the saved photo: full width 200, height cut
        // to 90.
        FierysActivity list = (FierysActivity) back();
        ImageView rowImage = list.findViewById(R.id.fierysList).findViewById(R.id.bgFieryImage);
        Bitmap crop = ((BitmapDrawable) rowImage.getDrawable()).getBitmap();
        assertEquals(200, crop.getWidth());
        assertEquals(90, crop.getHeight());
        // Clicking position 0 opens the details screen, which must also show the saved image.
        list.onItemClick(null, null, 0, 0);
        assertTrue(next(FieryDetailsActivity.class).<ImageView>findViewById(R.id.bgFieryImage).getDrawable() != null);
    }

    @Test
    public void editTakesAPhotoThroughThePermissionStepsAndTheCamera() throws Exception {
        startServer();
        FierysActivity fierys = addServer();
        ListView list = fierys.findViewById(R.id.fierysList);
        // A long click on row 0 starts the action mode. The test reads that mode from the private
        // `mActionMode` field to trigger the Edit item.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ReflectionHelpers.<ActionMode>getField(fierys, "mActionMode").getMenu().performIdentifierAction(R.id.fiery_action_edit, 0);
        FieryPhotoActivity photo = next(FieryPhotoActivity.class);
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.skipButton).getVisibility());
        Intent shoot = takePhoto(photo, ExifInterface.ORIENTATION_NORMAL);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // The camera is told to write into the app's temp photo file through a content URI, rather
        // than hand back a thumbnail.
        assertEquals("content://com.brirolor.provider/external_files/FieryGo/Fiery_Temp.jpg",
                String.valueOf(shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
    }

    @Test
    public void photoTakenWithTheCameraIsTurnedUpright() throws Exception {
        FieryPhotoActivity photo = addedServersPhotoScreen();
        Intent shoot = takePhoto(photo, ExifInterface.ORIENTATION_ROTATE_90);
        // The data is null because the camera writes into EXTRA_OUTPUT; the screen has to read the
        // temp file that `takePhoto` filled.
        shadowOf(photo).receiveResult(shoot, Activity.RESULT_OK, null);
        assertTrue(photo.isFinishing());
        Bitmap sharp = BitmapFactory.decodeFile(FierysViewData.getFierysViewData().getFieryImagePath(server.address(), false));
        assertEquals(200, sharp.getWidth());
        assertEquals(300, sharp.getHeight());
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsSaved() throws Exception {
        FieryPhotoActivity photo = addedServersPhotoScreen();
        takePhoto(photo, ExifInterface.ORIENTATION_NORMAL);
        photo.recreate(); // the system recreates the screen while the camera app is in front
        idle();
        // The assertion that the new top activity is a different instance proves the screen really
        // was rebuilt.
        FieryPhotoActivity recreated = (FieryPhotoActivity) top();
        assertTrue(recreated != photo);
        // The result goes straight to the new instance, which never started the camera itself. It
        // must still find and save the temp photo.
        shadowOf(recreated).callOnActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(recreated.isFinishing());
        assertTrue(new File(FierysViewData.getFierysViewData().getFieryImagePath(server.address(), false)).exists());
    }

    /**
     * Same onboarding as the first test; it returns the photo screen for a freshly added server.
     */
    private FieryPhotoActivity addedServersPhotoScreen() throws Exception {
        startServer();
        FierysActivity fierys = (FierysActivity) launch();
        fierys.onSkipSignIn(null);
        fierys.onGetStarted(null);
        return add(next(LoginActivity.class), server.address());
    }

    /** Takes a 300x200 photo with the given EXIF orientation through the camera app; returns the camera's intent. */
    private Intent takePhoto(FieryPhotoActivity photo, int orientation) throws IOException {
        // An implicit ACTION_IMAGE_CAPTURE only resolves to an activity whose filter also has
        // CATEGORY_DEFAULT. Both are registered so the capture intent finds a handler.
        ComponentName camera = new ComponentName("camera.app", "camera.app.CaptureActivity");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        photo.findViewById(R.id.takePhotoButton).performClick();
        // The order matters: `grant` asserts that the most recent request is for that permission.
        // So the screen must ask for storage first and for the camera only after storage is
        // granted.
        grant(photo, FieryPhotoActivity.MY_PERMISSIONS_REQUEST_STORAGE, WRITE_EXTERNAL_STORAGE);
        grant(photo, FieryPhotoActivity.MY_PERMISSIONS_REQUEST_CAMERA, CAMERA);
        // Unlike the peek in the first test, this removes the intent from the queue; callers get
        // it as the return value.
        Intent shoot = shadowOf(photo).getNextStartedActivityForResult().intent;
        // Stands in for the camera app writing its picture. Files.copy without REPLACE_EXISTING
        // throws if the temp file is already there.
        java.nio.file.Files.copy(photo(300, 200, orientation).toPath(),
                new File(FierysViewData.getFierysViewData().getFieryImageTempPath()).toPath());
        return shoot;
    }

    /**
     * Checks the first permission in the last request, grants it in the shadow app so later
     * permission checks pass, and then delivers the grant callback as the system would.
     */
    private void grant(Activity activity, int requestCode, String permission) {
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Every call writes to the same cache file, picked.jpg, replacing the previous photo.
     */
    private File photo(int width, int height, int orientation) throws IOException {
        File file = new File(app.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // Bitmap.compress writes no EXIF. So the orientation tag is added afterwards and
        // saveAttributes rewrites the file, e.g. ROTATE_90 is stored as its int in decimal text.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * A supplier lambda cannot throw a checked exception, so a failure to open is rethrown as
     * UncheckedIOException.
     */
    private static FileInputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
