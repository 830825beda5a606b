/*
 * Holds the app's Context and the default display size in one lazily created instance, and offers
 * helpers that need them. setContext must run before getContext, getLocalizedString or the
 * notification id methods, because they all go through the stored Context. setContext also fills
 * the shared screen Rect that saveBitMap uses to shrink large images. The job import notification
 * id is a counter kept in a private app file: each read returns the stored value and writes back
 * the next one.
 */
package com.brirolor.fierygo.fiery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import com.brirolor.fierygo.fieryui.FierysViewData;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class AppContext {

    private Context mContext = null;
    private static AppContext mAppContext = null;

    /**
     * Filled in place by setContext, and getScreenSize hands out this same Rect, so its contents
     * change whenever setContext runs again.
     */
    private static Rect mScreenSize = new Rect();

    // notification id for job import
    private static final String JOB_IMPORT_NOTIFICATION_ID_FILE = "JobImportNotificationId";

    static public Context getContext() {
        return getAppContext().mContext;
    }

    static public String getLocalizedString(int resId) {
        return getContext().getString(resId);
    }

    static public Rect getScreenSize() {
        return mScreenSize;
    }

    static public void setContext(Context context) {
        AppContext appContext = getAppContext();
        appContext.mContext = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        display.getRectSize(mScreenSize);
    }

    /**
     * Created on first use with no Context set. The same instance is returned on every later call.
     */
    public static AppContext getAppContext() {
        if (mAppContext == null) {
            mAppContext = new AppContext();
        }
        return mAppContext;
    }

    private AppContext() {

    }

    /**
     * Decodes in two passes. The first reads only the image bounds. The second decodes the image
     * downsampled toward the screen size and writes it to fileName as a JPEG at quality 100.
     * Unreadable bounds or an OutOfMemoryError leave the file unwritten, and other errors are
     * printed and swallowed.
     */
    public void saveBitMap(ByteArrayBuffer bitmapData, String fileName) {

        try {

            Bitmap imageBitmap = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bitmapData.buffer(), 0, bitmapData.length(), options);

            // BitmapFactory reports zero or negative bounds when the header cannot be read, so no
            // full decode is tried.
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sampleSize = getSampleSize(options.outWidth, options.outHeight);

                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                options.inMutable = true;

                // ------ Image Reduction -------
                try {
                    imageBitmap = BitmapFactory.decodeByteArray(bitmapData.buffer(), 0, bitmapData.length(), options);
                } catch (OutOfMemoryError oe) {
                    }

                if (imageBitmap != null)
                {
                    // -------- Image Writing -----------
                    FileOutputStream fos = null;
                    try
                    {
                        fos = new FileOutputStream(fileName);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                fos);
                        fos.flush();
                        fos.close();
                        }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        if (fos != null)
                            fos.close();
                        }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rounds the scale factor to the nearest integer: 2.4 gives 2 and 2.6 gives 3. BitmapFactory
     * treats a sample size below 1 as 1, so a small image keeps its full size.
     */
    private int getSampleSize(int bitmapWidth, int bitmapHeight) {
        float factor = FierysViewData.getImageScaleFactor(bitmapWidth, bitmapHeight, mScreenSize.width(), mScreenSize.height());
        return (int) (factor + 0.5f);
    }

    /**
     * Returns only the language code, such as "en". For Chinese it returns the whole locale
     * string, such as "zh_CN" or "zh_TW", instead.
     */
    static public String getLanguage() {
        String language = Locale.getDefault().getLanguage();

        if (language.equals("zh")) {
            language = Locale.getDefault().toString();
        }

        return language;
    }

    /**
     * Returns the stored counter and saves the next value, so successive calls give 0, 1, 2 and so
     * on. A missing or unreadable file counts as 0, so the first call returns 0 and stores 1. Past
     * Integer.MAX_VALUE the increment wraps negative and is reset to 0.
     */
    public int getJobImportNotificationId() {
        int value = 0, result = 0;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = mContext.openFileInput(JOB_IMPORT_NOTIFICATION_ID_FILE);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            value = (int) objectInputStream.readObject();
            result = value;

            objectInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (Exception closeException) {
            }
        }

        value++;
        if (value < 0)
            value = 0;
        saveJobImportNotificationId(value);

        return result;
    }

    /**
     * Overwrites the file with the serialized Integer. A failed write is ignored, so the next read
     * returns the old value again.
     */
    private void saveJobImportNotificationId(int value) {
        try {
            FileOutputStream fileOutputStream = mContext.openFileOutput(JOB_IMPORT_NOTIFICATION_ID_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(value);

            objectOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
        }
    }
}
