/*
 * The run has three stages: AppHost stands in for the system, MainActivity is built through its
 * whole lifecycle from a launcher intent, and its list and a screenshot are written out. When a
 * title is given, the activity intent started by the matching tap is taken back and used to build
 * that screen. host.run then lets its queued work and started services settle before its visible
 * texts are printed. print walks the view tree depth-first, and save renders every screen into the
 * same fixed 480 by 800 frame.
 */
package com.lordator.fullkicaumuraibatu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric, as the launcher does: prints the titles that
 * MainActivity lists and saves a screenshot in target/. With -Dscreen="TITLE" it taps that entry,
 * then prints and saves the screen that opens. Run: mvn -q test -Dtest=AppStart -Dscreen="Murai Batu 2"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.ManagedDialogs.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // AppHost is created before any activity, so AudioService is already bound and every media
        // source already lasts three seconds when a screen connects to it.
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ListView list = main.getListView();
        System.out.println("== " + main.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        save(main, "main");
        String screen = System.getProperty("screen");
        // With no property, or an empty one, only the main screen is reported.
        if (screen == null || screen.isEmpty()) {
            return;
        }
        for (int i = 0; i < list.getCount(); i++) {
            if (screen.equals(list.getItemAtPosition(i))) {
                // The click only records a start request in the shadow; the target activity is not
                // launched, so its intent is read back and the activity is built by hand with that
                // same intent.
                shadowOf(list).performItemClick(i);
                Intent intent = shadowOf(main).getNextStartedActivity();
                // asSubclass throws ClassCastException if the component named in the intent is not
                // an Activity.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity opened = Robolectric.buildActivity(cls, intent).setup().get();
                // Setup may start services and post work, so the host runs it all first; the
                // printed texts and the screenshot then show the screen after that work has
                // finished.
                host.run();
                System.out.println("== " + opened.getTitle());
                print(opened.getWindow().getDecorView());
                save(opened, "screen");
                return;
            }
        }
        // Reached only when no list entry equals the title exactly; the match is case-sensitive.
        System.out.println("No screen is titled \"" + screen + "\".");
    }

    private static void print(View view) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; buttons are TextViews, so their labels are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY measure specs force the decor view to 480 by 800 whatever the emulated display
        // is, so both screenshots come out the same size as the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist there.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
