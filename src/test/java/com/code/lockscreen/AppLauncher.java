/*
 * Not a check: a launch script for the app's first screens under Robolectric with native graphics.
 * It follows the launch intent through the splash to the next activity, lists visible texts
 * including any open dialog, and draws the window to a PNG.
 */
package com.code.lockscreen;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): does the host's part and no more. It points "server_url" at the
 * given server, launches the manifest's launcher activity, runs the main looper past the splash
 * into the main screen, prints the texts on screen and writes target/main_screen.png.
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
    @Test
    public void launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // With no property set, the stored server url is left unchanged.
        String serverUrl = System.getProperty("server_url", "");
        if (!serverUrl.isEmpty()) {
            // commit writes at once, so the value is stored before the launcher activity reads it.
            app.getSharedPreferences("setting", 0).edit().putString("server_url", serverUrl).commit();
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = _start(launch);
        System.out.println("started: " + splash.getClass().getName());
        // Moving the paused main looper 3 seconds ahead runs the splash's pending work, which
        // starts the next activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // The shadow only records started intents, so the next activity has to be built from the
        // recorded one here.
        Activity main = _start(shadowOf(app).getNextStartedActivity());
        System.out.println("started: " + main.getClass().getName());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View decor = main.getWindow().getDecorView();
        System.out.println("texts on screen:");
        _printTexts(decor);
        // The latest dialog may have come from any activity, so it is printed only while it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            _printTexts(dialog.getWindow().getDecorView());
        }

        // setup has laid out the window, so the decor view has a real size; native graphics mode
        // makes draw produce real pixels.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The path is relative to the working directory, and the target folder must already exist
        // or the write throws.
        File png = new File("target/main_screen.png");
        try (FileOutputStream fos = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    static Activity _start(Intent it) throws ClassNotFoundException
    {
        // The class named in the intent's component is loaded by reflection; the cast is
        // unchecked, so a class that is not an Activity fails later when it is built.
        Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(it.getComponent().getClassName());
        // setup takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    static void _printTexts(View view)
    {
        // A view that is invisible or gone is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text adds no line.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            System.out.println("  " + ((TextView)view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                _printTexts(vg.getChildAt(i));
            }
        }
    }
}
