/*
 * Memory-game tests: tap(5) opens level 1 as a four-card grid whose child order the helpers take
 * to match GameState.gridItems, the picture of each card. A non-null tag marks a card as face up.
 * The tests cover matching every pair, which shows memoryDialog and, after nextLevelDelay, deals
 * level 2. They also cover a mismatch turning back after turnBackDelay while blocking taps, and a
 * face-up card ignoring a second tap.
 */
package com.valdelia.kidscitygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class PairsTest extends AppTest {

    private View card(int index) {
        return activity.gameGrid.getChildAt(index);
    }

    /** The other card of the same picture. */
    private int pairOf(int index) {
        // Linear scan that skips the card itself; if no other card shares the picture, the
        // AssertionError fails the test.
        for (int i = 0; i < GameState.gridItems.size(); i++) {
            if (i != index && GameState.gridItems.get(i) == GameState.gridItems.get(index)) return i;
        }
        throw new AssertionError("no pair");
    }

    /** A card whose picture is not the given card's. */
    private int otherThan(int index) {
        // Example with pictures [A, B, A, B] and index 0: card 1 shows B, which differs from A, so
        // the result is 1. If card 1 matches, card 2 is used instead.
        return GameState.gridItems.get(1) == GameState.gridItems.get(index) ? 2 : 1;
    }

    @Test
    public void playingEveryPairDealsTheNextLevel() {
        launch();
        tap(5);
        assertEquals("Level 1", activity.titleText.getText().toString());
        assertEquals(4, activity.gameGrid.getChildCount());
        card(0).performClick();
        assertEquals(1, plays(GameState.effectSounds, R.raw._memory_flip));
        card(pairOf(0)).performClick();
        assertEquals(1, plays(GameState.effectSounds, R.raw._memory_correct));
        // With four cards there are two pairs, so matching this second pair finishes level 1.
        int next = otherThan(0);
        card(next).performClick();
        card(pairOf(next)).performClick();
        assertEquals(1, plays(GameState.effectSounds, R.raw._memory_success));
        assertTrue(activity.memoryDialog.isShowing());

        // The extra 20 ms makes sure the delayed deal has already run when the clock stops.
        idle(PageLoader.nextLevelDelay + 20);
        assertFalse(activity.memoryDialog.isShowing());
        assertEquals("Level 2", activity.titleText.getText().toString());
        assertEquals(6, activity.gameGrid.getChildCount());
        assertEquals(2, activity.gameGrid.getColumnCount());
        // The multiplication comes first, so with a gridSize of 900 the width is 1800 / 3 = 600.
        assertEquals(GameState.gridSize * 2 / 3, activity.gameGrid.getLayoutParams().width);

        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.sectionMenu.getVisibility());
    }

    @Test
    public void mismatchedCardsTurnBackAndBlockTapsMeanwhile() {
        launch();
        tap(5);
        int other = otherThan(0);
        card(0).performClick();
        card(other).performClick();
        // This third tap comes while two mismatched cards are still up, so the matching card's tag
        // must stay null.
        card(pairOf(0)).performClick();
        assertNull(card(pairOf(0)).getTag());
        assertNotNull(card(0).getTag());
        idle(PageLoader.turnBackDelay + 20);
        assertNull(card(0).getTag());
        assertNull(card(other).getTag());
        assertEquals(0, plays(GameState.effectSounds, R.raw._memory_correct));
    }

    @Test
    public void aCardThatIsUpIgnoresTaps() {
        launch();
        tap(5);
        card(0).performClick();
        // The repeated tap on the same card must not add a second flip sound.
        card(0).performClick();
        assertEquals(1, plays(GameState.effectSounds, R.raw._memory_flip));
        card(pairOf(0)).performClick();
        assertEquals(1, plays(GameState.effectSounds, R.raw._memory_correct));
    }
}
