package com.teltaren.gpsofflineutility;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Opens MainActivity under Robolectric, its host here, as a device would, writes
 * target/screen.png of the window and prints the texts on screen, an open dialog's included.
 * Named so that the plain test run skips it; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // setup() runs create, start, resume and visible, so the decor view has a size to draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posted work, such as dialogs shown on start, runs before drawing.
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        // Zero width or height would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== MainActivity ==");
        printTexts(window);
        // The shown list keeps dialogs that were dismissed since, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog ==");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so recursion stops here.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts and views lying wholly off screen are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect()))
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
