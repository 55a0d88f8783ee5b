/*
 * A single test pauses the choreographer and stubs media and storage. It then resolves the
 * launcher activity through the package manager and advances the clock. Afterwards it draws the
 * decor view into a bitmap, saves it as a PNG, and prints an indented tree of visible views under
 * R.id.main. Finally it prints the music and mute state. The cast to MainActivity means the test
 * fails with ClassCastException unless the launcher resolves to that class.
 */
package com.valdelia.kidscitygame;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start in its host: launches the manifest's launcher activity under Robolectric, with
 * the media and storage a device has, leaves it on the main menu, renders the screen to
 * target/start-screen.png and prints what the screen shows. Run with: mvn -B -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Every data source reports a 1000 ms duration and no preparation delay, so MediaPlayer
        // setup succeeds under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Adds an external storage directory named "external" so storage lookups return a path.
        ShadowEnvironment.addExternalDir("external");
        // The street's animations never end: frames run only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the manifest's launcher entry, not from a hard-coded class.
        String activityName = context.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        Class<? extends Activity> activityClass = Class.forName(activityName).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        MainActivity main = (MainActivity) activity;
        // Music state is captured right after setup, before any clock time passes.
        boolean musicPlaying = main.caperMusic != null && main.caperMusic.isPlaying();
        // Eight seconds pass, a frame at a time.
        for (int frame = 0; frame < 500; frame++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));

        View root = activity.getWindow().getDecorView();
        // Under the w360dp-h640dp-xhdpi qualifiers, at density 2, the decor view and the bitmap
        // should be about 720 × 1280 pixels, and NATIVE graphics mode renders real pixels into it.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The relative path needs a target directory in the working directory; otherwise the
        // stream throws and the test fails. PNG is lossless, so the quality value 100 has no
        // effect.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activityName + " (" + root.getWidth() + "x" + root.getHeight() + "), screen saved to target/start-screen.png");
        describe(activity, (ViewGroup) activity.findViewById(R.id.main), "");
        System.out.println("Caper music started: " + musicPlaying + ", muted: " + GameState.muted);
    }

    /**
     * Depth-first walk that adds two spaces of indent per level.
     */
    private void describe(Activity activity, ViewGroup group, String indent) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            // Skipping before the recursion also hides the whole subtree of a view that is not
            // visible.
            if (view.getVisibility() != View.VISIBLE) continue;
            String what = view.getClass().getSimpleName() + " id " + view.getId();
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int picture = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                // Only drawables created from a resource yield a positive id, so other images are
                // printed without a name.
                if (picture > 0) what += " " + activity.getResources().getResourceEntryName(picture);
            }
            if (view instanceof TextView) what += " \"" + ((TextView) view).getText() + "\"";
            if (view.getAnimation() != null) what += " (turning)";
            // Any nonzero translation counts as driving, and getX reports left plus translation.
            if (view.getTranslationX() != 0) what += " (driving, x " + (int) view.getX() + ")";
            System.out.println(indent + what);
            if (view instanceof ViewGroup) describe(activity, (ViewGroup) view, indent + "  ");
        }
    }
}
