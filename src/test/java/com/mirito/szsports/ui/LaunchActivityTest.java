/*
 * Drives the launch screen and the guide under Robolectric. Each launch test starts with no cached
 * launch reply for the home ad position. It then builds the launcher and waits until the launcher
 * starts its next activity, which is captured through a one-slot array. Whether a fresh cached
 * reply exists decides whether a launch image view is made. The welcome-shown preference decides
 * whether the guide or the main screen follows. Every test that sets that preference puts it back
 * to false, since the preference outlives a single test.
 */
package com.mirito.szsports.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.common.core.util.FileUtils;
import com.common.core.util.PreferenceUtils;
import com.mirito.szsports.AppTest;
import com.mirito.szsports.R;
import com.mirito.szsports.ad.AdConfig;
import com.mirito.szsports.ad.AdPosition;
import com.mirito.szsports.api.ApiClient;
import com.mirito.szsports.map.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

public class LaunchActivityTest extends AppTest {

    /**
     * The ad position id names the cache file, so the writes and reads below all meet at
     * AD_PATH/adid.
     */
    private final String adid = String.valueOf(AdPosition.HOME.getId());
    private final File cache = new File(AdConfig.AD_PATH, adid);

    @Before
    public void noCache() {
        // Runs before every test so that a reply cached by an earlier test, such as the one the
        // preload writes, can't make the launcher show an image.
        cache.delete();
    }

    /** Starts the launcher and runs it until it opens the next screen. */
    private Activity launch(Intent[] next) throws Exception {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // A lambda can't assign a local, so the started intent is stored in next[0]; callers read
        // which screen was chosen from there once the wait ends.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000);
        return activity;
    }

    private static ImageView launchImage(Activity activity) {
        // The launch image is the view tagged with the Integer 0; null here means the launcher
        // made no image view at all.
        return (ImageView) activity.getWindow().getDecorView().findViewWithTag(0);
    }

    @Test
    public void aFreshCachedReplyShowsItsImageThenTheGuideOrTheMainScreen() throws Exception {
        // Stores the reply to the launch image request with a fresh modification time, so the
        // launcher treats it as a usable cache.
        FileUtils.writeFile(ApiClient.request("get_launch_image"), AdConfig.AD_PATH, adid);
        Intent[] next = new Intent[1];
        Activity activity = launch(next);
        ImageView image = launchImage(activity);
        idleUntil(() -> image.getDrawable() != null, 5000);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With the guide marked as seen, a second launch goes straight to the main screen.
        PreferenceUtils.putBoolean(activity, AppConstants.welcomeShownPref, true);
        launch(next);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        PreferenceUtils.putBoolean(activity, AppConstants.welcomeShownPref, false);
    }

    @Test
    public void withoutAFreshCacheNoImageShowsAndThePreloadCachesTheReply() throws Exception {
        Intent[] next = new Intent[1];
        assertNull(launchImage(launch(next)));
        BooleanSupplier cached = () -> String.valueOf(FileUtils.readFile(AdConfig.AD_PATH, adid))
                .contains("launch_image.png");
        idleUntil(cached, 5000);
        assertTrue(cached.getAsBoolean());

        // a cache older than 120 h is dropped
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 121 * 3600 * 1000L));
        assertNull(launchImage(launch(next)));
    }

    @Test
    public void draggingPastTheFifthGuidePageRecordsItAndOpensTheMainScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.welcome_viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        // Index 4 is the fifth of six pages; dragging left from it reaches the sixth, which
        // records the preference and leaves.
        pager.setCurrentItem(4, false);
        pager.beginFakeDrag();
        pager.fakeDragBy(-30);
        pager.fakeDragBy(-30);
        pager.endFakeDrag();
        assertTrue(PreferenceUtils.getBoolean(welcome, AppConstants.welcomeShownPref, false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertNull("opened once however long the drag", shadowOf(welcome).getNextStartedActivity());
        assertTrue(welcome.isFinishing());
        PreferenceUtils.putBoolean(welcome, AppConstants.welcomeShownPref, false);

        Intent again = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra(AppConstants.extraIsWelcome, false);
        // With extraIsWelcome false the guide is reopened as a plain viewer with only five pages,
        // so the same drag neither opens anything nor finishes.
        WelcomeActivity guide = Robolectric.buildActivity(WelcomeActivity.class, again).setup().get();
        pager = guide.findViewById(R.id.welcome_viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4, false);
        pager.beginFakeDrag();
        pager.fakeDragBy(-30);
        pager.endFakeDrag();
        assertFalse(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());
    }
}
