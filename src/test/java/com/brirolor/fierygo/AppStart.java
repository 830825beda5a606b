package com.brirolor.fierygo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirolor.fierygo.fieryui.FieryPhotoActivity;
import com.brirolor.fierygo.fieryui.FierysActivity;
import com.brirolor.fierygo.fieryui.LoginActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the launcher activity that the app's manifest declares, run
 * under Robolectric. It prints the texts on the screen and saves a picture of it to
 * target/app-start.png. Run it with: mvn -q test -Dtest=AppStart
 * Given a server, it adds it through the app's add-server screen and shows the server list:
 * mvn -q test -Dtest=AppStart -Dserver=127.0.0.1:8443 -Duser=admin -Dpassword=admin
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        Activity activity = System.getProperty("server") == null ? launch()
                : addServer(System.getProperty("server"), System.getProperty("user", ""), System.getProperty("password", ""));

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        save(root, new File("target/app-start.png"));
    }

    /** Skips sign-in, adds the server through the add-server screen, skips the photo, and waits for its status. */
    private Activity addServer(String address, String user, String password) {
        Activity fierys = launch();
        ((FierysActivity) fierys).onSkipSignIn(null);
        ((FierysActivity) fierys).onGetStarted(null);
        Activity login = next(LoginActivity.class);
        fillIn(login, address, user, password);
        login.findViewById(R.id.addFieryBtn).performClick();
        waitUntil("the server to connect", () -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        if (!login.isFinishing()) {
            System.out.println("Alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            return login;
        }
        back();
        next(FieryPhotoActivity.class).findViewById(R.id.skipButton).performClick();
        back();
        waitForConnection(fierys.findViewById(R.id.fierysList), address);
        return fierys;
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void save(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }
}
