/*
 * Creates a Host and drives Audio157998 through its start-up with Robolectric. It then runs the
 * pending main-looper work and prints the action bar title, the now-playing label and every list
 * entry.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host here, Robolectric: launches Audio157998 the way Android does and
 * prints what the screen shows. Not a test (surefire's default includes leave it out); run it with
 * mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        new Host();
        Audio157998 activity = Robolectric.buildActivity(Audio157998.class).setup().get();
        // Work posted to the main looper during start-up runs here, so the printed views show its
        // results.
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            // Numbers start at 1 for reading, and each line is the title, a dash, then the
            // description.
            System.out.println((i + 1) + ". " + item.title + " - " + item.description);
        }
    }
}
