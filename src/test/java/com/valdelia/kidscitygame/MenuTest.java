/*
 * Robolectric tests of the main menu, using AppTest's launch, tap, idle, plays and pictureOf
 * helpers. They check that launching shows the section menu, its views with ids 1 to 7 and caper
 * music, and that the street animates. They check that the mute choice lives in GameState.muted
 * and survives a second launch, and that tapping street cars plays effect sounds. The last test
 * checks that destroying the activity leaves no lane or shake callbacks on its handler.
 */
package com.valdelia.kidscitygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MenuTest extends AppTest {

    @Test
    public void startShowsTheMenuWithTheStreetMovingAndMusic() {
        launch();
        assertEquals(View.VISIBLE, activity.sectionMenu.getVisibility());
        for (int id = 1; id <= 7; id++) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(R.drawable.section_draw, pictureOf(activity.findViewById(7)));
        assertTrue(activity.caperMusic.isPlaying());
        // Positions are sampled after 100 ms and again 7000 ms later: the limousine's x must grow
        // and the truck's must shrink, so the two lanes move in opposite directions.
        idle(100);
        float leftLane = activity.limousineImage.getX();
        float rightLane = activity.truckImage.getX();
        idle(7000);
        assertTrue(activity.limousineImage.getX() > leftLane);
        assertTrue(activity.truckImage.getX() < rightLane);
        assertTrue(activity.eyeMainImage.getAnimation().hasStarted());
    }

    @Test
    public void speakerMutesAndTheChoiceIsKeptAcrossLaunches() {
        launch();
        tap(605);
        assertTrue(GameState.muted);
        assertFalse(activity.caperMusic.isPlaying());
        assertEquals(R.drawable.mute, pictureOf(activity.volumeButton));
        // While muted, the bus tap must record no play, so muting silences effects as well as
        // music.
        tap(607);
        assertEquals(0, plays(GameState.effectSounds, R.raw._bus));

        launch();
        assertTrue(GameState.muted);
        assertEquals(R.drawable.mute, pictureOf(activity.volumeButton));
        assertFalse(activity.caperMusic.isPlaying());
        tap(605);
        assertFalse(GameState.muted);
        assertTrue(activity.caperMusic.isPlaying());
        // Unmuting writes 0 back as the stored setting.
        assertEquals(0, activity.getMuteSetting());
    }

    @Test
    public void tappingAStreetCarPlaysItsSound() {
        launch();
        tap(607);
        assertEquals(1, plays(GameState.effectSounds, R.raw._bus));
        tap(613);
        assertEquals(1, plays(GameState.effectSounds, R.raw._ambulance));
        assertNotEquals(0, GameState.streamId);
    }

    @Test
    public void closingTheAppStopsTheStreet() {
        // The controller is built here rather than through launch() so the test can drive pause,
        // stop and destroy itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasCallbacks(activity.leftLaneRunnable));
        assertFalse(activity.handler.hasCallbacks(activity.rightLaneRunnable));
        assertFalse(activity.handler.hasCallbacks(activity.shakeKidPageRunnable));
    }
}
