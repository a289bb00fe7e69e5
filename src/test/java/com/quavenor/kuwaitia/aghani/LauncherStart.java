/*
 * Runs the app's launch path under Robolectric and prints what the screen shows instead of
 * asserting. It lists the manifest's launcher activities and gives Host a network that serves FEED
 * at the podcast path. It then starts Audio600806 with the launcher intent, lets the host settle,
 * and lays out the list to print its rows and the now-playing title. close comes last so the
 * global state set up by Host is restored.
 */
package com.quavenor.kuwaitia.aghani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;

/**
 * The app's start on its host, Robolectric: reads the launcher entries from the manifest, starts
 * Audio600806 as the launcher would, does the host's part (the services the screen binds, the
 * decoder's media info) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    /** What the host's network serves for Audio600806's podcast entry. */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Aghani Podcast</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://media.example.org/kuwaitia/806/episode_1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://media.example.org/kuwaitia/806/episode_2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            System.out.println("launcher entry: " + entry.activityInfo.name);
        }
        Host host = new Host(app).network(Map.of("/kuwaitia/806/podcast.rss", FEED));
        // Only the intent carries the first entry's class name; the activity actually built is
        // always Audio600806. With no launcher entry, get(0) throws.
        Intent start = new Intent(launcher).setClassName(app, entries.get(0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(Audio600806.class, start).setup().get();
        // Settling first lets the started services and the playlist fetch deliver their results to
        // the screen before its views are read.
        host.settle();
        System.out.println("title: " + screen.getTitle());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Measuring with 0 specs (unspecified) and then a fixed 1080×1920 layout makes the
        // RecyclerView create its row views; without a layout, getChildCount stays 0.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.row_title);
            System.out.println("row " + i + ": " + title.getText());
        }
        TextView nowPlaying = screen.findViewById(R.id.track_title);
        System.out.println("now playing: " + nowPlaying.getText());
        host.close();
    }
}
