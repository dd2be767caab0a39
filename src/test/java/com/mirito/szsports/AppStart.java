/*
 * Walks the app from the launcher activity through every screen it starts. start resolves the
 * launcher and loops. show builds each activity, runs the main looper, prints the visible texts
 * and writes a PNG of the window. The loop then waits up to five seconds for that screen to start
 * another. The welcome screen gets a fake drag on its pager to move it on, and the walk stops at
 * the first screen that starts nothing.
 */
package com.mirito.szsports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirito.szsports.ui.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README), not a test: starts the manifest's launcher activity against the
 * server replacement, follows it screen by screen to the main screen, prints each screen's texts
 * and saves a screenshot of each under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    /**
     * Counts the screens shown so far; the first screenshot is numbered 1.
     */
    private int screens = 0;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager picks whatever activity the manifest marks as
        // launcher, so no class name is fixed here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Activity screen = show(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        while (screen != null) {
            Intent next = null;
            // Runs the looper in 100 ms slices and checks for a started activity after each one,
            // for up to 5000 ms; next stays null if nothing starts, which ends the walk.
            for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
                idleUntil(() -> false, 100);
                next = shadowOf(screen).getNextStartedActivity();
                if (next == null && screen instanceof WelcomeActivity) {
                    // the guide ends when its last picture is dragged on
                    ViewPager pager = screen.findViewById(R.id.welcome_viewpager);
                    // Jumps without animation to index count - 2 (index 2 with 4 pages), then
                    // fake-drags 40 px toward later pages; this repeats every 100 ms until the
                    // screen starts something.
                    pager.setCurrentItem(pager.getAdapter().getCount() - 2, false);
                    pager.beginFakeDrag();
                    pager.fakeDragBy(-40);
                    pager.endFakeDrag();
                }
            }
            screen = next == null ? null : show(next);
        }
    }

    private Activity show(Intent intent) throws Exception {
        // The intent's component names the class; asSubclass throws ClassCastException if that
        // class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // 1.5 s of looper work lets the screen load and lay out before its texts and size are
        // read; a root of zero width or height would make createBitmap throw.
        idleUntil(() -> false, 1500);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        File shot = new File("target", "screen-" + (++screens) + "-" + type.getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + type.getSimpleName() + ": " + (texts.isEmpty() ? "(no text)" : String.join(" | ", texts)));
        System.out.println("   screenshot " + shot.getAbsolutePath());
        return activity;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible skips its whole subtree, so hidden pages and views print
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so the printed line has no blank entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
