package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The copies of Audio600806, each with its own arrays, manager and track info callbacks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio600822.class, "Samra", "Al Gharbi"},
            {Audio600823.class, "Sout Al Bahr", "Fijri"},
            {Audio600831.class, "Nahma", "Al Liwa"},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final String first;
    private final String second;

    public ScreensTest(Class<? extends Activity> screenClass, String first, String second) {
        this.screenClass = screenClass;
        this.first = first;
        this.second = second;
    }

    @Test
    public void launcherStartListsPlaysATapAndShowsAssetInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String number = screenClass.getSimpleName().substring("Audio6008".length());
        Host host = new Host(app).network(Map.of("/kuwaitia/8" + number + "/podcast.rss", LauncherStart.FEED))
                .assetTags("Awad Doukhi", "Sawt Al Bahr", "1970");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .filter(found -> found.activityInfo.name.equals(screenClass.getName())).findFirst().get();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
                new Intent(launcher).setClassName(app, entry.activityInfo.name)).setup();
        try {
            host.settle();
            Activity screen = controller.get();
            assertEquals(Arrays.asList(first, second, "Sawt Al Kuwait", "Kuwait Radio Live", "Episode 1", "Episode 2"),
                    Audio600806Test.rows(screen));

            Audio600806Test.row(screen, 0).performClick();
            host.settle();
            assertTrue(host.service(AudioService.class).isPlaying());
            assertEquals(first, Audio600806Test.text(screen, R.id.track_title));

            Audio600806Test.choose(screen, 6, 1);
            host.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(second, Audio600806Test.text(info, R.id.title_text));
            assertEquals("Sawt Al Bahr", Audio600806Test.text(info, R.id.album_text));
            assertEquals("1970", Audio600806Test.text(info, R.id.year_text));
        } finally {
            controller.pause().stop().destroy();
            host.close();
        }
    }
}
