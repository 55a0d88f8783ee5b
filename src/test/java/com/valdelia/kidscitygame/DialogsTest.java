/*
 * Robolectric tests of the two dialogs that Back can open on the menu. One is the exit dialog with
 * its promoted page; the other is the rating dialog, which appears once ads are bought and the app
 * was launched before. Each test checks the counters the activity exposes, whether it finishes,
 * and the Intent it started.
 */
package com.valdelia.kidscitygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends AppTest {

    @Test
    public void backOnTheMenuOffersThePromotedPage() {
        launch();
        activity.onBackPressed();
        assertTrue(activity.exitDialog.isShowing());
        activity.exitDialog.findViewById(102).performClick();
        // Yes counts as choice type 1, finishes the activity and opens the promo_url address in a
        // viewer.
        assertEquals(1, activity.getChoiceType());
        assertTrue(activity.isFinishing());
        Intent promo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, promo.getAction());
        assertEquals(activity.getString(R.string.promo_url), promo.getDataString());
    }

    @Test
    public void backTogglesTheExitDialogAndNoClosesTheApp() {
        launch();
        activity.onBackPressed();
        // A second Back closes the dialog without leaving the app.
        activity.onBackPressed();
        assertFalse(activity.exitDialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        activity.exitDialog.findViewById(101).performClick();
        assertEquals(1, activity.getNoCount());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Ads removed (only this test's own call sets the saved count) and a second launch. */
    private void launchWithoutAds() {
        // commit writes before the launch, so the new activity reads BUY and PLAY_COUNT as 1 when
        // it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("SCORE", 0).edit()
                .putInt("BUY", 1).putInt("PLAY_COUNT", 1).commit();
        launch();
        activity.onBackPressed();
        // With these settings Back brings up the rating dialog rather than the exit dialog.
        assertTrue(activity.rateDialog.isShowing());
    }

    @Test
    public void ratingDialogSendsGoodRatingsToTheStore() {
        launchWithoutAds();
        tap(activity.star4);
        // Stars up to the tapped one turn yellow, and the rest stay gray.
        assertEquals(R.drawable.star_yellow, pictureOf(activity.star4));
        assertEquals(R.drawable.star_gray, pictureOf(activity.star5));
        tap(activity.rateDialog.findViewById(608));
        assertFalse(activity.rateDialog.isShowing());
        assertEquals(2, activity.getRateType());
        // marketUrl followed by appPackage.
        assertEquals("market://details?id=com.valdelia.kidscitygame",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingYesNeedsAStarAndThanksForLowRatings() {
        launchWithoutAds();
        // With no star picked, Yes does nothing and the dialog stays open.
        tap(activity.rateDialog.findViewById(608));
        assertTrue(activity.rateDialog.isShowing());
        tap(activity.star2);
        tap(activity.rateDialog.findViewById(608));
        assertEquals(2, activity.getRateType());
        // Two stars keep the store closed and thank the child with a toast instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView thanks = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(activity.getString(R.string.successful), thanks.getText().toString());
    }

    @Test
    public void ratingLaterAndNoAreKept() {
        launchWithoutAds();
        tap(activity.rateDialog.findViewById(609));
        assertFalse(activity.rateDialog.isShowing());
        // Later is rate type 0 and No is 1; the dialog is shown again by hand between the two
        // taps.
        assertEquals(0, activity.getRateType());
        activity.rateDialog.show();
        tap(activity.rateDialog.findViewById(610));
        assertEquals(1, activity.getRateType());
    }
}
