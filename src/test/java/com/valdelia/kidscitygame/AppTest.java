package com.valdelia.kidscitygame;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Launches MainActivity in its host with what a device has, and taps and waits as a child does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity activity;

    @Before
    public void setUpHost() {
        // Every media clip reports a 60000 ms duration with no preparation delay, so players can
        // prepare in the test host.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The street's animations never end: frames run only as the clock moves on.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDownGlide() {
        // Glide is torn down so the next test builds it again for its own activity.
        Glide.tearDown();
    }

    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** A finger lifted from the view, which is when the app's touch listeners act. */
    void tap(View view) {
        // Both events land at 1,1, inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    void tap(int id) {
        tap(activity.findViewById(id));
    }

    void idle(long millis) {
        // The clock moves in 10 ms steps so that delayed messages and paused frames each run at
        // their own time.
        for (long t = 0; t < millis; t += 10) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static int plays(SoundPool pool, int rawRes) {
        return shadowOf(pool).getResourcePlaybacks(rawRes).size();
    }

    /** The raw clip that speaks an item's name. */
    int nameClip(CityItem item) {
        String picture = activity.getResources().getResourceEntryName(item.imageRes);
        return activity.getResources().getIdentifier(picture, "raw", activity.getPackageName());
    }

    static int pictureOf(View imageView) {
        // The resource id the image's drawable was made from.
        return shadowOf(((android.widget.ImageView) imageView).getDrawable()).getCreatedFromResId();
    }
}
