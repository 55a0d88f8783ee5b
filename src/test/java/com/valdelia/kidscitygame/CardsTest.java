/*
 * Robolectric tests of the picture cards and the quiz. They drive MainActivity through view ids
 * and check the title text, view visibility and how often each raw clip was played from a
 * SoundPool. Timings follow GameState's quiz delays plus a 20 ms margin, because idle advances 10
 * ms at a time.
 */
package com.valdelia.kidscitygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

public class CardsTest extends AppTest {

    private String title() {
        return activity.titleText.getText().toString();
    }

    /** The picture of the card that the pager shows first. */
    private ImageView firstCardPicture() {
        ViewGroup first = null;
        for (int i = 0; i < activity.cardPager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) activity.cardPager.getChildAt(i);
            if (first == null || page.getLeft() < first.getLeft()) first = page;
        }
        return (ImageView) first.getChildAt(0);
    }

    @Test
    public void cardsShowAndSpeakTheNamesPageByPage() {
        launch();
        tap(3);
        idle(600);
        assertEquals("Car", title());
        assertEquals(1, plays(GameState.vehicleSounds, R.raw.vehicles_car));
        tap(firstCardPicture());
        // A tap on the picture speaks the card's name with its own clip, separate from the set
        // clip counted above.
        assertEquals(1, plays(GameState.vehicleSounds, R.raw._car));

        tap(203);
        idle(500);
        assertEquals("Fire Truck", title());
        assertEquals(1, plays(GameState.vehicleSounds, R.raw.vehicles_fire_truck));
        tap(204);
        // The count goes from one to two: id 204 says the current name again without turning the
        // page.
        assertEquals(2, plays(GameState.vehicleSounds, R.raw.vehicles_fire_truck));
        tap(202);
        idle(500);
        assertEquals("Car", title());

        tap(602);
        assertEquals(View.VISIBLE, activity.sectionMenu.getVisibility());
        assertEquals(View.GONE, activity.cardScreen.getVisibility());
    }

    @Test
    public void arrowsHideAtThePagersEnds() {
        launch();
        tap(2);
        assertEquals(View.GONE, activity.leftArrow.getVisibility());
        assertEquals(View.VISIBLE, activity.rightArrow.getVisibility());
        // Paging from code rather than by the arrows still updates the title and both arrows.
        activity.cardPager.setCurrentItem(GameState.cityItems.size() - 1);
        assertEquals("Istanbul", title());
        assertEquals(View.VISIBLE, activity.leftArrow.getVisibility());
        assertEquals(View.GONE, activity.rightArrow.getVisibility());
    }

    @Test
    public void bellShowsOnlyOnVehiclesWithASound() {
        launch();
        tap(3);
        assertEquals(View.VISIBLE, activity.bellIcon.getVisibility());
        activity.cardPager.setCurrentItem(3);
        assertEquals("School Bus", title());
        // INVISIBLE rather than GONE, so the bell keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.bellIcon.getVisibility());
        activity.onBackPressed();
        tap(2);
        assertEquals(View.INVISIBLE, activity.bellIcon.getVisibility());
    }

    @Test
    public void mutedCardsSpeakNothing() {
        launch();
        tap(605);
        // Mute is switched on before the occupation cards open, so neither the opening nor the
        // page turn speaks.
        tap(4);
        idle(600);
        tap(204);
        assertEquals("Teacher", title());
        assertEquals(0, plays(GameState.occupationSounds, R.raw.occupations_teacher));
    }

    private View choiceOf(int itemIndex) {
        int[] shown = {GameState.quizIndex1, GameState.quizIndex2, GameState.quizIndex3, GameState.quizIndex4};
        // The choice views have ids 405 to 408, in the order of quizIndex1 to quizIndex4.
        for (int i = 0; i < 4; i++) if (shown[i] == itemIndex) return activity.findViewById(405 + i);
        throw new AssertionError("not shown");
    }

    private View wrongChoice() {
        // The four shown indexes all differ, so whichever of the first two is not the answer is a
        // wrong choice.
        return choiceOf(GameState.answerIndex == GameState.quizIndex1 ? GameState.quizIndex2 : GameState.quizIndex1);
    }

    private int praises() {
        // Any of the three praise clips counts as one praise.
        return plays(GameState.effectSounds, R.raw._great) + plays(GameState.effectSounds, R.raw._welldone)
                + plays(GameState.effectSounds, R.raw._greatjob);
    }

    @Test
    public void quizAsksForOneOfFourPicturesAndPraisesTheRightOne() {
        launch();
        tap(6);
        assertEquals(View.VISIBLE, activity.quizScreen.getVisibility());
        assertEquals(4, new java.util.HashSet<>(java.util.Arrays.asList(GameState.quizIndex1,
                GameState.quizIndex2, GameState.quizIndex3, GameState.quizIndex4)).size());
        assertEquals(1, plays(GameState.effectSounds, R.raw._whichoneis));
        // 1500 + 1000 + 20 ms: by then the name has been spoken and taps count.
        idle(GameState.questionDelay + GameState.answerDelay + 20);
        CityItem answer = GameState.quizItems.get(GameState.answerIndex);
        assertEquals(answer.name, title());
        assertEquals(1, plays(GameState.currentSounds, nameClip(answer)));

        View wrong = wrongChoice();
        tap(wrong);
        // The wrong mark is the view right after the tapped choice in its parent.
        int mark = ((ViewGroup) wrong.getParent()).indexOfChild(wrong) + 1;
        View wrongMark = ((ViewGroup) wrong.getParent()).getChildAt(mark);
        assertEquals(View.VISIBLE, wrongMark.getVisibility());
        assertEquals(1, plays(GameState.effectSounds, R.raw._no_short) + plays(GameState.effectSounds, R.raw._no_2)
                + plays(GameState.effectSounds, R.raw._no_3));
        assertEquals(0, praises());

        tap(choiceOf(GameState.answerIndex));
        assertEquals(1, praises());
        // A right answer starts the next question after questionDelay, which hides the mark and
        // asks again.
        idle(GameState.questionDelay + 20);
        assertEquals(View.INVISIBLE, wrongMark.getVisibility());
        assertEquals(2, plays(GameState.effectSounds, R.raw._whichoneis));

        tap(602);
        // Idling past both delays after leaving shows that no pending step turns answers back on.
        idle(GameState.questionDelay + GameState.answerDelay);
        assertEquals(View.VISIBLE, activity.sectionMenu.getVisibility());
        assertFalse(GameState.answerEnabled);
    }

    @Test
    public void quizIgnoresTapsBeforeAnswersCount() {
        launch();
        tap(6);
        // At 1520 ms the name is out but answerDelay has not yet passed, so the tap below is
        // ignored.
        idle(GameState.questionDelay + 20);
        tap(choiceOf(GameState.answerIndex));
        assertEquals(0, praises());
        idle(GameState.answerDelay);
        assertTrue(GameState.answerEnabled);
    }
}
