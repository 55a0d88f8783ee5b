/*
 * Runs a children's picture game from one activity that builds every screen in code on a shared
 * root layout and switches between screens by visibility: a home menu with a moving street scene,
 * picture cards with spoken names, a pairs grid, a four-choice listening quiz and a colouring
 * board with a page picker. onCreate calls loadSounds first because it sets the screen size,
 * metrics and colour list that every build method sizes from. Each show method sets screenState (0
 * menu, 1 cards, 2 pairs, 3 quiz, 4 draw, 5 page grid), and back handling, music and mute branch
 * on it. Timed steps run as Runnables on one Handler, and mute, play count and rating choice
 * persist in the SCORE and CHOICE preference files.
 */
package com.valdelia.kidscitygame;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements View.OnTouchListener so that the menu buttons, card controls, quiz pictures, drawing
 * tools, title-bar icons and street vehicles share one onTouch, which tells them apart by the
 * numeric IDs the build methods give each view.
 */
public class MainActivity extends FragmentActivity implements View.OnTouchListener {
    /**
     * One generator feeds every random choice here: the quiz group, the four choices, the answer
     * slot, the praise and no sounds, and GameState.variant.
     */
    Random random = new Random();
    /**
     * Holds a loaded interstitial until it is shown or fails; null means none is ready, and each
     * path that sets it back to null also starts a new load.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set in onCreate when ads are shown and the height-to-width ratio is at least 1.5; a
     * 1920x1080 portrait screen gives 1.78 and qualifies.
     */
    public boolean tallScreen = false;
    Handler handler = new Handler();
    /**
     * Milliseconds between opening the card screen and speaking the first card.
     */
    int cardSoundDelay = 500;
    /**
     * Which screen is up: 0 menu, 1 cards, 2 pairs, 3 quiz, 4 draw, 5 page grid. Back handling,
     * mute and the lifecycle music methods all branch on it.
     */
    int screenState = 0;
    /**
     * Card group being browsed: 1 cities, 2 vehicles, 3 occupations. playSelectSound only plays
     * anything when it is 2.
     */
    int soundSet = 1;
    SharedPreferences prefs;
    /**
     * Play count needed before back on the menu may offer the rating dialog. The count rises once
     * per onCreate, so the first launch ends at 1 and the second launch, at 2, is the first that
     * qualifies.
     */
    int minPlaysForRate = 2;
    /**
     * Resting y of every tool inside the toolbar, toolBarHeight/8 (33 px on a 1080-wide screen);
     * raiseTool animates a tool back to it and lowerTool animates the chosen tool to y 0.
     */
    int toolOffset;
    /**
     * Side of the square exit dialog window, computed in buildExitDialog and applied after each
     * show.
     */
    int exitDialogSize;
    /**
     * Side of the square memory result dialog, half the screen width, applied after each show.
     */
    int memoryDialogSize;
    /**
     * Length of one lane's drive across the street; each lane runnable reposts itself with this
     * same period, so a new drive starts as the previous one ends.
     */
    long carDriveDuration = 22000L;
    /**
     * Delay of the first right-lane drive after the left lane starts, which keeps the two lanes
     * out of step.
     */
    long secondLaneDelay = 6000L;
    /**
     * Gap between shakes of the kid-page button, repeated until shakeStopped is set.
     */
    long shakeInterval = 4000L;
    Animation shakeAnimation;
    Animation rotateAnimation;
    RelativeLayout promoBanner;
    Dialog memoryDialog;
    ImageView memoryResultImage;
    /**
     * Set when the kid-page button is tapped; the shake runnable then returns without reposting,
     * ending the loop for the life of the activity.
     */
    boolean shakeStopped;
    /**
     * Filled in loadSounds; the draw screen and page grid use its density to work out how much
     * height the banner ad takes.
     */
    DisplayMetrics displayMetrics;
    /**
     * Becomes TRUE in onCreate when the stored BUY count is above 0; it then hides the buy button
     * and every ad and skips all ad loading.
     */
    public Boolean adsRemoved = Boolean.FALSE;

    Dialog rateDialog;
    ImageView star1;
    ImageView star2;
    ImageView star3;
    ImageView star4;
    ImageView star5;
    /**
     * Stars chosen in the rate dialog, 0 until a star is touched; while it is 0 the Yes button
     * ignores touches.
     */
    int starRating = 0;
    /**
     * Limits the rate dialog to one showing per activity instance, even if the player presses back
     * on the menu again.
     */
    boolean rateDialogShown = false;
    /**
     * Rate dialog window size, set in buildRateDialog and applied after each show because the
     * window would otherwise take its own size.
     */
    int rateDialogWidth;
    int rateDialogHeight;

    Dialog exitDialog;

    /**
     * Recycled in onDestroy when it is not null.
     */
    public Bitmap workBitmap;
    /**
     * Decode options set in loadSounds; inSampleSize 2 decodes an image at half its width and
     * height, a quarter of the pixels.
     */
    public BitmapFactory.Options halfSampleOptions;
    /**
     * inSampleSize 4 decodes at a quarter of each side, a sixteenth of the pixels.
     */
    public BitmapFactory.Options quarterSampleOptions;
    public Bitmap tickBitmap;
    /**
     * Read by returnToMenuRunnable once an interstitial has appeared; back and the home button set
     * it to 0 so the menu is brought up behind the ad.
     */
    int backTarget = 0;
    /**
     * Milliseconds between an interstitial appearing and returnToMenuRunnable running.
     */
    int adShownDelay = 100;

    RelativeLayout rootLayout, titleBar;
    ImageView volumeButton, homeButton, buyButton;
    ImageView bellIcon;
    TextView titleText;

    /**
     * Container of the label and six section buttons; like the other screen groups below it is
     * added to rootLayout once and afterwards only shown or hidden.
     */
    ViewGroup sectionMenu;
    ImageView labelImage, citiesButton, vehiclesButton, occupationsButton, playButton, chooseButton, drawButton;
    ImageView orangeCarImage, schoolBusImage, policeCarImage, fireTruckImage, limousineImage, minivanImage;
    ImageView ambulanceImage, taxiImage, scooterImage, truckImage, greenCarImage;
    ImageView eyeMainImage, eyeBottomImage, cityImage;

    ViewGroup cardScreen;
    ViewPager cardPager;
    PagerAdapter cardAdapter;
    RelativeLayout cardControls;
    ImageView playCardButton, leftArrow, rightArrow;
    AdView bottomAdView, drawAdView;

    ViewGroup quizScreen;
    ImageView choiceImage1, choiceImage2, choiceImage3, choiceImage4;
    ImageView markImage1, markImage2, markImage3, markImage4;
    RelativeLayout choiceFrame1, choiceFrame2, choiceFrame3, choiceFrame4;

    ViewGroup gameGridScreen;
    GridLayout gameGrid;

    ViewGroup drawScreen;
    DrawingView drawingView;
    RecyclerView colorList;
    ImageView fillTool, brushTool, penTool, eraserTool, newPageButton, savePageButton, kidPageButton;
    GridView imageGrid;
    ImageGridAdapter imageGridAdapter;

    /**
     * Ad unit passed to every interstitial load request.
     */
    final String interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000";

    /**
     * caperMusic plays on the menu; strollMusic loops on the pairs, quiz and draw screens. Either
     * may be null if creation failed in onCreate.
     */
    MediaPlayer caperMusic, strollMusic;

    /**
     * Decoded once in loadSounds and swapped onto rootLayout by the show methods: mainBackground
     * for the menu and cards, gameBackground for pairs and quiz.
     */
    Drawable mainBackground, gameBackground;
    /**
     * Request code matched in onRequestPermissionsResult to pick out the storage request.
     */
    final int storageRequestCode = 1;
    /**
     * Set true by requestStoragePermission when write access is already present and by a granted
     * request result; saveDrawing and the new-page Yes button stop while it is false.
     */
    public boolean storageAllowed = false;

    /**
     * Posted by showCardPager so the first card is spoken shortly after the screen opens;
     * showMainMenu removes it if the player leaves before it runs.
     */
    public Runnable playFirstCardRunnable = new Runnable() {
        @Override
        public void run() {
            playCardSound(0);
        }
    };

    // Speaks the item the player has to find, then enables answering
    public Runnable speakAnswerRunnable = new Runnable() {
        // Runs questionDelay after the which-one prompt. Answering stays off until
        // enableAnswerRunnable runs answerDelay later, so taps during the spoken prompts are
        // ignored.
        @Override
        public void run() {
            // The ID is played from GameState.currentSounds, which nextQuizRound switched to the
            // pool of the same group it took quizItems from, so item and pool match.
            int soundId = GameState.quizItems.get(GameState.answerIndex).soundId;
            if (!GameState.muted) GameState.currentSounds.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            String name = GameState.quizItems.get(GameState.answerIndex).name;
            titleText.setText(name);
            handler.postDelayed(enableAnswerRunnable, GameState.answerDelay);
        }
    };

    /**
     * Posted by playCorrectFeedback so the next round begins only after the praise sound has had
     * questionDelay to play.
     */
    public Runnable nextRoundRunnable = new Runnable() {
        @Override
        public void run() {
            nextQuizRound();
        }
    };

    /**
     * Last step of each round's timing chain; onTouch accepts a tap on a quiz picture only after
     * this has run.
     */
    public Runnable enableAnswerRunnable = new Runnable() {
        @Override
        public void run() {
            GameState.answerEnabled = true;
        }
    };

    /**
     * Reposts itself every shakeInterval; a pending post is not removed when shakeStopped is set,
     * so one more run may occur and return at the check below.
     */
    public Runnable shakeKidPageRunnable = new Runnable() {
        @Override
        public void run() {
            if (shakeStopped) return;
            // Clearing the old animation first makes each shake start from its beginning.
            kidPageButton.clearAnimation();
            kidPageButton.setAnimation(shakeAnimation);
            kidPageButton.startAnimation(shakeAnimation);
            handler.postDelayed(shakeKidPageRunnable, shakeInterval);
        }
    };

    /**
     * Starts a left-lane drive and schedules the next one carDriveDuration later, forever;
     * onCreate posts it at once and onDestroy removes it.
     */
    public Runnable leftLaneRunnable = new Runnable() {
        @Override
        public void run() {
            moveCarsLeft();
            handler.postDelayed(leftLaneRunnable, carDriveDuration);
        }
    };

    /**
     * Same loop for the right lane; onCreate posts its first run secondLaneDelay after the left
     * lane.
     */
    public Runnable rightLaneRunnable = new Runnable() {
        @Override
        public void run() {
            moveCarsRight();
            handler.postDelayed(rightLaneRunnable, carDriveDuration);
        }
    };

    public Runnable returnToMenuRunnable = new Runnable() {
        @Override
        public void run() {
            // Only returns to the menu when backTarget is 0, the value both the back key and the
            // home button set before trying an interstitial.
            if (backTarget == 0)
                showMainMenu();
        }
    };

    /**
     * Asks for storage access and, only if access is present now, captures the drawing view and
     * hands the bitmap to ImageSaver.insertImage. On systems before R a granted request makes
     * onRequestPermissionsResult call this again; from R on, the player has to tap save again
     * after coming back from the settings page.
     */
    private void saveDrawing() {
        requestStoragePermission();
        if (!storageAllowed) return;
        // With the cache enabled, getDrawingCache returns a bitmap of what the drawing view shows
        // at this moment.
        drawingView.setDrawingCacheEnabled(true);
        String savedUri = null;
        // Any exception leaves savedUri null, so a thrown error and a null result both end in the
        // same failure toast.
        try {
            savedUri = ImageSaver.insertImage(getContentResolver(), drawingView.getDrawingCache(), "drawing", "storage");
        } catch (Exception e) {}
        // The cache is released straight after the capture so the bitmap is not kept between
        // saves.
        drawingView.destroyDrawingCache();
        if (savedUri == null) Toast.makeText(getApplicationContext(), R.string.save_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Animates translationX linearly over carDriveDuration from getX() to getX() minus 3.5 screen
     * widths. Callers first call setX(0), which makes translationX the negative of the layout
     * left, so getX() is 0 and the animation runs translationX from 0 to -3.5 widths: the view
     * starts back at its layout spot and ends 3780 px further left on a 1080-wide screen.
     */
    private void slideLeft(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", view.getX(),
                view.getX() - (float) (GameState.screenWidth * 3.5));
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(carDriveDuration);
        animator.start();
    }

    /**
     * Mirror of slideLeft, ending 3.5 widths to the right. A left-lane school bus laid out at -2.5
     * widths (-2700 px on a 1080 screen) therefore travels from x -2700 to x 1080, leaving just
     * past the right edge.
     */
    private void slideRight(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", view.getX(),
                view.getX() + (float) (GameState.screenWidth * 3.5));
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(carDriveDuration);
        animator.start();
    }

    /**
     * Animates the selected tool back to toolOffset over 200 ms and does nothing when selectedTool
     * is -1 or any value outside 0 to 3. Callers run it before changing GameState.selectedTool, so
     * it acts on the tool being replaced.
     */
    private void raiseTool() {
        ImageView view;
        switch (GameState.selectedTool) {
            case 0: view = fillTool; break;
            case 1: view = brushTool; break;
            case 2: view = penTool; break;
            case 3: view = eraserTool; break;
            default: return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "y", toolOffset);
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Animates the selected tool to y 0, toolOffset above the resting tools, over 200 ms; callers
     * run it after setting the new selectedTool.
     */
    private void lowerTool() {
        ImageView view;
        switch (GameState.selectedTool) {
            case 0: view = fillTool; break;
            case 1: view = brushTool; break;
            case 2: view = penTool; break;
            case 3: view = eraserTool; break;
            default: return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "y", 0.0f);
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Sizes the title bar and street scene in pixels from the screen size and adds them straight
     * to rootLayout. Left-lane cars align to the parent's left with negative left margins and
     * right-lane cars to its right with negative right margins, so every car starts off screen and
     * only crosses it while a lane animation carries it. GameState.screenWidth, screenHeight and
     * titleFont must already be set, which loadSounds does.
     */
    private void buildHomeScreen() {
        // On a 1080x1920 screen: bar 1920/14 = 137 px, title text 95 px, icons 91 px square with
        // 27 px side margins.
        int titleBarHeight = GameState.screenHeight / 14;
        int titleTextSize = titleBarHeight * 7 / 10;
        int iconMargin = GameState.screenWidth / 40;
        int iconSize = titleBarHeight * 2 / 3;

        double screenHeight = GameState.screenHeight;
        double screenWidth = GameState.screenWidth;

        // Vehicle sizes are a height unit times a width ratio, e.g. unit16 = 120 px and the school
        // bus 120*57/26 = 263 px wide.
        int unit16 = GameState.screenHeight / 16;
        int schoolBusWidth = unit16 * 57 / 26;
        int unit25 = GameState.screenHeight / 25;
        // The right lane runs a little higher than the left: 0.18 against 0.15 of the height, 345
        // and 288 px above the bottom on a 1920-high screen.
        int rightLaneBottom = (int) (0.18 * screenHeight);
        // Each car gets a different off-screen distance as a multiple of the width, so the cars of
        // one lane enter one after another; on the left the school bus is farthest at 2.5 widths
        // and the minivan nearest at 0.2.
        int schoolBusMargin = -(int) (screenWidth * 2.5);
        int orangeCarWidth = unit25 * 20 / 9;
        int leftLaneBottom = (int) (0.15 * screenHeight);
        int policeCarWidth = unit25 * 45 / 19;
        int orangeCarMargin = -(int) (screenWidth * 1.9);
        int unit15 = GameState.screenHeight / 15;
        int policeCarMargin = -(int) (screenWidth * 1.6);
        int fireTruckWidth = unit15 * 30 / 15;
        int unit30 = GameState.screenHeight / 30;
        int limousineWidth = unit30 * 65 / 18;
        int fireTruckMargin = -(int) (screenWidth * 1.2);
        int minivanWidth = unit25 * 28 / 14;
        int limousineMargin = -(int) (screenWidth * 0.7);
        int ambulanceWidth = unit16 * 30 / 15;
        int unit24 = GameState.screenHeight / 24;
        int minivanMargin = -(int) (screenWidth * 0.2);
        int taxiWidth = unit24 * 23 / 11;
        int unit28 = GameState.screenHeight / 28;
        int scooterWidth = unit28 * 56 / 35;
        int taxiMargin = -(int) (screenWidth * 2.0);
        int truckWidth = unit16 * 39 / 18;
        int eyeMainSize = GameState.screenHeight / 6;
        int scooterMargin = -(int) (screenWidth * 1.4);
        // The two eye images sit 8% of the width past the left edge, so part of each is off
        // screen.
        int eyeMainBottom = (int) (screenHeight * 0.22);
        int eyeLeftMargin = -(int) (screenWidth * 0.08);
        int eyeBottomHeight = GameState.screenHeight / 12;
        int eyeBottomWidth = eyeBottomHeight * 2;
        int eyeBottomBottom = (int) (screenHeight * 0.235);
        // The skyline spans the full width at a 108:34 width-to-height ratio, e.g. 340 px tall on
        // a 1080-wide screen, 20% of the height above the bottom.
        int cityHeight = GameState.screenWidth * 34 / 108;
        int cityBottom = (int) (screenHeight * 0.2);

        titleBar = new RelativeLayout(this);
        // The IDs in the 600s are what onTouch switches on for the title-bar buttons (602, 603,
        // 605) and the vehicles (607 to 617).
        titleBar.setId(601);
        titleBar.setBackgroundColor(getResources().getColor(R.color.white));

        homeButton = new ImageView(this);
        homeButton.setId(602);
        homeButton.setImageResource(R.drawable.home);
        homeButton.setOnTouchListener(this);

        buyButton = new ImageView(this);
        buyButton.setId(603);
        buyButton.setImageResource(R.drawable.buy);
        buyButton.setOnTouchListener(this);
        if (adsRemoved) { buyButton.setVisibility(View.GONE); } else { buyButton.setVisibility(View.VISIBLE); }

        titleText = new TextView(this);
        titleText.setId(604);
        titleText.setTypeface(GameState.titleFont);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        titleText.setTextColor(getResources().getColor(R.color.brown_));
        titleText.setGravity(Gravity.CENTER);

        volumeButton = new ImageView(this);
        volumeButton.setId(605);
        volumeButton.setImageResource(R.drawable.volume_on);
        volumeButton.setOnTouchListener(this);

        bellIcon = new ImageView(this);
        bellIcon.setId(606);
        bellIcon.setImageResource(R.drawable.bell);

        schoolBusImage = new ImageView(this);
        schoolBusImage.setId(607);
        schoolBusImage.setImageResource(R.drawable.main_schoolbus);
        schoolBusImage.setOnTouchListener(this);
        orangeCarImage = new ImageView(this);
        orangeCarImage.setId(608);
        orangeCarImage.setImageResource(R.drawable.main_orangecar);
        orangeCarImage.setOnTouchListener(this);
        policeCarImage = new ImageView(this);
        policeCarImage.setId(609);
        policeCarImage.setImageResource(R.drawable.main_policecar);
        policeCarImage.setOnTouchListener(this);
        fireTruckImage = new ImageView(this);
        fireTruckImage.setId(610);
        fireTruckImage.setImageResource(R.drawable.main_firetruck);
        fireTruckImage.setOnTouchListener(this);
        limousineImage = new ImageView(this);
        limousineImage.setId(611);
        limousineImage.setImageResource(R.drawable.main_limousine);
        limousineImage.setOnTouchListener(this);
        minivanImage = new ImageView(this);
        minivanImage.setId(612);
        minivanImage.setImageResource(R.drawable.main_minivan);
        minivanImage.setOnTouchListener(this);
        ambulanceImage = new ImageView(this);
        ambulanceImage.setId(613);
        ambulanceImage.setImageResource(R.drawable.main_ambulance);
        ambulanceImage.setOnTouchListener(this);
        taxiImage = new ImageView(this);
        taxiImage.setId(614);
        taxiImage.setImageResource(R.drawable.main_taxi);
        taxiImage.setOnTouchListener(this);
        scooterImage = new ImageView(this);
        scooterImage.setId(615);
        scooterImage.setImageResource(R.drawable.main_scooter);
        scooterImage.setOnTouchListener(this);
        truckImage = new ImageView(this);
        truckImage.setId(616);
        truckImage.setImageResource(R.drawable.main_truck);
        truckImage.setOnTouchListener(this);
        greenCarImage = new ImageView(this);
        greenCarImage.setId(617);
        greenCarImage.setImageResource(R.drawable.main_greencar);
        greenCarImage.setOnTouchListener(this);
        eyeMainImage = new ImageView(this);
        eyeMainImage.setId(618);
        eyeMainImage.setImageResource(R.drawable.main_eyemain);
        eyeMainImage.setOnTouchListener(this);
        eyeBottomImage = new ImageView(this);
        eyeBottomImage.setId(619);
        eyeBottomImage.setImageResource(R.drawable.main_eyebottom);
        eyeBottomImage.setOnTouchListener(this);
        cityImage = new ImageView(this);
        cityImage.setId(620);
        cityImage.setImageResource(R.drawable.main_city);
        cityImage.setOnTouchListener(this);

        RelativeLayout.LayoutParams lpTitleHolder = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleBarHeight);
        lpTitleHolder.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout.LayoutParams lpHome = new RelativeLayout.LayoutParams(iconSize, iconSize);
        lpHome.setMargins(iconMargin, 0, 0, 0);
        lpHome.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpHome.addRule(RelativeLayout.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lpBuy = new RelativeLayout.LayoutParams(iconSize, iconSize);
        lpBuy.setMargins(iconMargin, 0, 0, 0);
        lpBuy.addRule(RelativeLayout.RIGHT_OF, homeButton.getId());
        lpBuy.addRule(RelativeLayout.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lpVolume = new RelativeLayout.LayoutParams(iconSize, iconSize);
        lpVolume.setMargins(0, 0, iconMargin, 0);
        lpVolume.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpVolume.addRule(RelativeLayout.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lpTitleText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTitleText.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams lpBell = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the bell right of the centred title text; showVehicleBadge and the show methods
        // switch its visibility.
        lpBell.addRule(RelativeLayout.RIGHT_OF, titleText.getId());

        RelativeLayout.LayoutParams lpSchoolBus = new RelativeLayout.LayoutParams(schoolBusWidth, unit16);
        lpSchoolBus.setMargins(schoolBusMargin, 0, 0, leftLaneBottom);
        lpSchoolBus.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpSchoolBus.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams lpOrangeCar = new RelativeLayout.LayoutParams(orangeCarWidth, unit25);
        lpOrangeCar.setMargins(orangeCarMargin, 0, 0, leftLaneBottom);
        lpOrangeCar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpOrangeCar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams lpPoliceCar = new RelativeLayout.LayoutParams(policeCarWidth, unit25);
        lpPoliceCar.setMargins(policeCarMargin, 0, 0, leftLaneBottom);
        lpPoliceCar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpPoliceCar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams lpFireTruck = new RelativeLayout.LayoutParams(fireTruckWidth, unit15);
        lpFireTruck.setMargins(fireTruckMargin, 0, 0, leftLaneBottom);
        lpFireTruck.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpFireTruck.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams lpLimousine = new RelativeLayout.LayoutParams(limousineWidth, unit30);
        lpLimousine.setMargins(limousineMargin, 0, 0, leftLaneBottom);
        lpLimousine.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpLimousine.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams lpMinivan = new RelativeLayout.LayoutParams(minivanWidth, unit25);
        lpMinivan.setMargins(minivanMargin, 0, 0, leftLaneBottom);
        lpMinivan.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpMinivan.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The right lane reuses left-lane distances: the ambulance takes the school bus offset,
        // the truck the limousine offset and the green car the minivan offset, while the taxi and
        // scooter have their own.
        RelativeLayout.LayoutParams lpAmbulance = new RelativeLayout.LayoutParams(ambulanceWidth, unit16);
        lpAmbulance.setMargins(0, 0, schoolBusMargin, rightLaneBottom);
        lpAmbulance.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpAmbulance.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams lpTaxi = new RelativeLayout.LayoutParams(taxiWidth, unit24);
        lpTaxi.setMargins(0, 0, taxiMargin, rightLaneBottom);
        lpTaxi.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpTaxi.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams lpScooter = new RelativeLayout.LayoutParams(scooterWidth, unit28);
        lpScooter.setMargins(0, 0, scooterMargin, rightLaneBottom);
        lpScooter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpScooter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams lpTruck = new RelativeLayout.LayoutParams(truckWidth, unit16);
        lpTruck.setMargins(0, 0, limousineMargin, rightLaneBottom);
        lpTruck.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpTruck.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams lpGreenCar = new RelativeLayout.LayoutParams(orangeCarWidth, unit25);
        lpGreenCar.setMargins(0, 0, minivanMargin, rightLaneBottom);
        lpGreenCar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpGreenCar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams lpEyeMain = new RelativeLayout.LayoutParams(eyeMainSize, eyeMainSize);
        lpEyeMain.setMargins(eyeLeftMargin, 0, 0, eyeMainBottom);
        lpEyeMain.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpEyeMain.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams lpEyeBottom = new RelativeLayout.LayoutParams(eyeBottomWidth, eyeBottomHeight);
        lpEyeBottom.setMargins(eyeLeftMargin, 0, 0, eyeBottomBottom);
        lpEyeBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpEyeBottom.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The city image is given the full screen width, matching the width used in cityHeight.
        RelativeLayout.LayoutParams lpCity = new RelativeLayout.LayoutParams(GameState.screenWidth, cityHeight);
        lpCity.setMargins(0, 0, 0, cityBottom);
        lpCity.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpCity.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        titleBar.setLayoutParams(lpTitleHolder);
        homeButton.setLayoutParams(lpHome);
        buyButton.setLayoutParams(lpBuy);
        volumeButton.setLayoutParams(lpVolume);
        titleText.setLayoutParams(lpTitleText);
        bellIcon.setLayoutParams(lpBell);
        schoolBusImage.setLayoutParams(lpSchoolBus);
        orangeCarImage.setLayoutParams(lpOrangeCar);
        policeCarImage.setLayoutParams(lpPoliceCar);
        fireTruckImage.setLayoutParams(lpFireTruck);
        limousineImage.setLayoutParams(lpLimousine);
        minivanImage.setLayoutParams(lpMinivan);
        ambulanceImage.setLayoutParams(lpAmbulance);
        taxiImage.setLayoutParams(lpTaxi);
        scooterImage.setLayoutParams(lpScooter);
        truckImage.setLayoutParams(lpTruck);
        greenCarImage.setLayoutParams(lpGreenCar);
        eyeMainImage.setLayoutParams(lpEyeMain);
        eyeBottomImage.setLayoutParams(lpEyeBottom);
        cityImage.setLayoutParams(lpCity);

        // Add order decides drawing order within each parent: the title bar and skyline go in
        // first so every vehicle added afterwards is drawn over them.
        titleBar.addView(homeButton); titleBar.addView(titleText); titleBar.addView(volumeButton); titleBar.addView(bellIcon);
        rootLayout.addView(titleBar);
        rootLayout.addView(eyeMainImage); rootLayout.addView(eyeBottomImage); rootLayout.addView(cityImage);
        rootLayout.addView(ambulanceImage); rootLayout.addView(taxiImage); rootLayout.addView(scooterImage); rootLayout.addView(truckImage); rootLayout.addView(greenCarImage);
        // The left lane is added last, so its cars are drawn above the right-lane cars.
        rootLayout.addView(schoolBusImage); rootLayout.addView(orangeCarImage); rootLayout.addView(policeCarImage); rootLayout.addView(fireTruckImage); rootLayout.addView(limousineImage); rootLayout.addView(minivanImage);
    }

    /**
     * Loads page index from GameState.drawingImages, stretches it to the GameState draw area and
     * shows the draw screen. Width and height scale separately, so the page's proportions are not
     * kept: an 800x1000 page in a 1080x1500 area gets factors 1.35 and 1.5 and becomes 1080x1500.
     * index must lie inside drawingImages; the page grid passes the tapped position.
     */
    private void selectDrawingImage(int index) {
        int resId = GameState.drawingImages[index];
        drawingView.pageBitmap = BitmapFactory.decodeResource(getResources(), resId);
        double scaleY = (double) GameState.drawAreaHeight / drawingView.pageBitmap.getHeight();
        double scaleX = (double) GameState.drawAreaWidth / drawingView.pageBitmap.getWidth();
        // Stretch the page to fill the drawing area exactly
        drawingView.pageBitmap = Bitmap.createScaledBitmap(drawingView.pageBitmap,
                (int) (scaleX * drawingView.pageBitmap.getWidth()),
                (int) (scaleY * drawingView.pageBitmap.getHeight()), true);
        drawingView.preparePage();
        showDrawScreen();
    }

    /**
     * Shows only the draw screen, hiding the title bar, promo banner and bottom ad, stops the last
     * effect stream and swaps the menu music for the looping stroll track. On the first visit no
     * tool is chosen yet (-1), so the brush is selected and lifted; later visits keep the last
     * tool. The eye rotation stops and the street scene is hidden.
     */
    public void showDrawScreen() {
        screenState = 4;
        if (promoBanner != null) promoBanner.setVisibility(View.GONE);
        if (bottomAdView != null) bottomAdView.setVisibility(View.GONE);
        titleBar.setVisibility(View.GONE);
        sectionMenu.setVisibility(View.GONE);
        cardScreen.setVisibility(View.GONE);
        gameGridScreen.setVisibility(View.GONE);
        quizScreen.setVisibility(View.GONE);
        drawScreen.setVisibility(View.VISIBLE);
        imageGrid.setVisibility(View.GONE);
        if (GameState.effectSounds != null) GameState.effectSounds.stop(GameState.streamId);
        pauseCaperMusic();
        resumeStrollMusic();
        if (GameState.selectedTool == -1) {
            GameState.selectedTool = 1;
            lowerTool();
        }
        eyeMainImage.clearAnimation();
        hideStreetScene();
    }

    /**
     * Opens the pairs game at level 0 on a 2x2 grid, then starts a PageLoader for this activity;
     * unlike the card screen it hides the bell and uses the game background.
     */
    public void showPairsGame() {
        screenState = 2;
        if (promoBanner != null) promoBanner.setVisibility(View.GONE);
        if (bottomAdView != null && !adsRemoved) bottomAdView.setVisibility(View.VISIBLE);
        bellIcon.setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
        sectionMenu.setVisibility(View.GONE);
        cardScreen.setVisibility(View.GONE);
        gameGridScreen.setVisibility(View.VISIBLE);
        quizScreen.setVisibility(View.GONE);
        drawScreen.setVisibility(View.GONE);
        imageGrid.setVisibility(View.GONE);
        // Level and grid shape are set before the loader starts so it sees a fresh 2x2 game.
        GameState.level = 0;
        GameState.gridColumns = 2;
        GameState.gridRows = 2;
        new PageLoader(this).start();
        rootLayout.setBackgroundDrawable(gameBackground);
        if (GameState.effectSounds != null) GameState.effectSounds.stop(GameState.streamId);
        pauseCaperMusic();
        resumeStrollMusic();
        eyeMainImage.clearAnimation();
        hideStreetScene();
    }

    /**
     * Shows the picture grid and hides every other screen group; sounds and music are left as the
     * draw screen had them, and back from state 5 returns to the draw screen.
     */
    public void showPageGrid() {
        screenState = 5;
        if (promoBanner != null) promoBanner.setVisibility(View.GONE);
        if (bottomAdView != null && !adsRemoved) bottomAdView.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.GONE);
        sectionMenu.setVisibility(View.GONE);
        cardScreen.setVisibility(View.GONE);
        gameGridScreen.setVisibility(View.GONE);
        quizScreen.setVisibility(View.GONE);
        drawScreen.setVisibility(View.GONE);
        imageGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the card browser on whichever list selectSoundSet chose. Caper music is paused and
     * stroll music is not started, so the cards are heard without background music.
     */
    public void showCardPager() {
        screenState = 1;
        if (promoBanner != null) promoBanner.setVisibility(View.GONE);
        if (bottomAdView != null && !adsRemoved) bottomAdView.setVisibility(View.VISIBLE);
        bellIcon.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.VISIBLE);
        sectionMenu.setVisibility(View.GONE);
        cardScreen.setVisibility(View.VISIBLE);
        gameGridScreen.setVisibility(View.GONE);
        quizScreen.setVisibility(View.GONE);
        drawScreen.setVisibility(View.GONE);
        imageGrid.setVisibility(View.GONE);
        // No page change happens for position 0, so the first card's sound is posted here and its
        // title and badge are set below instead of in onPageSelected.
        handler.postDelayed(playFirstCardRunnable, cardSoundDelay);
        // A new adapter each time makes the pager rebuild its pages and read getCount from the
        // list now in GameState.currentItems.
        cardAdapter = new CardPagerAdapter();
        cardPager.setAdapter(cardAdapter);
        cardPager.setCurrentItem(0, true);
        // Left arrow hidden on the first card; from here on onPageSelected keeps both arrows in
        // step with the position.
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.VISIBLE);
        rootLayout.setBackgroundDrawable(mainBackground);
        titleText.setText(GameState.currentItems.get(0).name);
        showVehicleBadge(GameState.currentItems.get(0));
        if (GameState.effectSounds != null) GameState.effectSounds.stop(GameState.streamId);
        pauseCaperMusic();
        showStreetScene();
    }

    /**
     * Points GameState.currentItems and currentSounds at one group's list and sound pool; a value
     * other than 1 to 3 is stored in soundSet but leaves both unchanged.
     */
    public void selectSoundSet(int set) {
        soundSet = set;
        if (soundSet == 1) { GameState.currentItems = GameState.cityItems; GameState.currentSounds = GameState.citySounds; }
        else if (soundSet == 2) { GameState.currentItems = GameState.vehicleItems; GameState.currentSounds = GameState.vehicleSounds; }
        else if (soundSet == 3) { GameState.currentItems = GameState.occupationItems; GameState.currentSounds = GameState.occupationSounds; }
    }

    /**
     * Returns to the section menu, showing the promo banner and bottom ad unless ads are removed.
     * It stops the card and effect streams and removes every pending card and quiz runnable, so a
     * quiz left midway cannot speak or advance over the menu. The lane and shake runnables are
     * left running, so the street keeps moving.
     */
    public void showMainMenu() {
        screenState = 0;
        if (promoBanner != null && !adsRemoved) promoBanner.setVisibility(View.VISIBLE);
        if (bottomAdView != null && !adsRemoved) bottomAdView.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.GONE);
        sectionMenu.setVisibility(View.VISIBLE);
        cardScreen.setVisibility(View.GONE);
        gameGridScreen.setVisibility(View.GONE);
        quizScreen.setVisibility(View.GONE);
        drawScreen.setVisibility(View.GONE);
        imageGrid.setVisibility(View.GONE);
        rootLayout.setBackgroundDrawable(mainBackground);
        if (GameState.currentSounds != null) GameState.currentSounds.stop(GameState.streamId);
        if (GameState.effectSounds != null) GameState.effectSounds.stop(GameState.streamId);
        handler.removeCallbacks(playFirstCardRunnable);
        handler.removeCallbacks(speakAnswerRunnable);
        handler.removeCallbacks(nextRoundRunnable);
        handler.removeCallbacks(enableAnswerRunnable);
        resumeCaperMusic();
        pauseStrollMusic();
        // The rotation is started only when no animation is attached; the other screens clear it,
        // so coming back from any of them restarts it.
        if (eyeMainImage.getAnimation() == null) {
            eyeMainImage.clearAnimation();
            eyeMainImage.setAnimation(rotateAnimation);
            eyeMainImage.startAnimation(rotateAnimation);
        }
        showStreetScene();
    }

    /**
     * Opens the quiz with answers off and starts the first round at once. The title is blanked
     * after nextQuizRound returns; speakAnswerRunnable fills it with the answer's name only after
     * the prompt.
     */
    public void showQuiz() {
        screenState = 3;
        if (promoBanner != null) promoBanner.setVisibility(View.GONE);
        if (bottomAdView != null && !adsRemoved) bottomAdView.setVisibility(View.VISIBLE);
        bellIcon.setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
        sectionMenu.setVisibility(View.GONE);
        cardScreen.setVisibility(View.GONE);
        gameGridScreen.setVisibility(View.GONE);
        quizScreen.setVisibility(View.VISIBLE);
        drawScreen.setVisibility(View.GONE);
        imageGrid.setVisibility(View.GONE);
        GameState.answerEnabled = false;
        nextQuizRound();
        rootLayout.setBackgroundDrawable(gameBackground);
        titleText.setText("");
        resetPlayState();
        if (GameState.effectSounds != null) GameState.effectSounds.stop(GameState.streamId);
        pauseCaperMusic();
        resumeStrollMusic();
        eyeMainImage.clearAnimation();
        hideStreetScene();
    }

    /**
     * Checks isPlaying first, so a player that is stopped or already paused is left alone.
     */
    public void pauseStrollMusic() {
        if (strollMusic != null && strollMusic.isPlaying()) {
            strollMusic.pause();
        }
    }

    /**
     * Same guard as pauseStrollMusic, for the menu track.
     */
    public void pauseCaperMusic() {
        if (caperMusic != null && caperMusic.isPlaying()) {
            caperMusic.pause();
        }
    }

    /**
     * Plays the card's own sound from the current pool and keeps the stream ID in
     * GameState.streamId so leaving the screen can stop it; nothing plays while muted. position
     * must lie inside GameState.currentItems.
     */
    public void playCardSound(int position) {
        if (GameState.muted) return;
        CityItem cityItem = GameState.currentItems.get(position);
        GameState.streamId = GameState.currentSounds.play(cityItem.soundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    public void requestStoragePermission() {
        // Before Android R the runtime write permission is requested. From R on, the user is sent
        // to the all-files access settings page instead. In both branches the flag is set only
        // when access is already present on entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous: this returns with the flag unchanged and
                // onRequestPermissionsResult decides what happens next.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
                return;
            }
        } else {
            if (!Environment.isExternalStorageManager()) {
                // The settings page sends no result back to this method, so access granted there
                // takes effect on the next save tap.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                return;
            }
        }
        // Nothing here sets the flag back to false; only a denied request result in
        // onRequestPermissionsResult does.
        storageAllowed = true;
    }

    /**
     * Clears both exit-dialog values in the CHOICE file, the stored choice type and the number of
     * No taps; commit writes them before returning.
     */
    public void resetChoice() {
        prefs = getSharedPreferences("CHOICE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CHOICE_TYPE", 0);
        editor.putInt("NO_COUNT", 0);
        editor.commit();
    }

    /**
     * Asks before saving: No only closes the dialog and Yes runs saveDrawing, which may first ask
     * for storage access.
     */
    public void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.save_page_question)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        saveDrawing();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the exit-dialog choice; the exit dialog's Yes button and banner both store 1.
     */
    public void saveChoiceType(int type) {
        prefs = getSharedPreferences("CHOICE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CHOICE_TYPE", type);
        editor.commit();
    }

    /**
     * Shows e.g. "Level 3": the level string, one space, then GameState.level.
     */
    public void updateLevelLabel() {
        titleText.setText(getResources().getString(R.string.level) + " " + GameState.level);
    }

    /**
     * Sizes the pairs grid from its shape: a square grid gets 90% of the screen width as its
     * height, any other shape the full width, and the width is that height times columns over
     * rows. On a 1080-wide screen 2x2 gives 972x972, and 3 columns by 4 rows gives 1080 high by
     * 3*1080/4 = 810 wide. gridRows must not be 0.
     */
    public void resizeGameGrid() {
        GameState.gridSize = GameState.gridColumns == GameState.gridRows
                ? GameState.screenWidth * 9 / 10 : GameState.screenWidth;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gameGrid.getLayoutParams();
        lp.height = GameState.gridSize;
        lp.width = GameState.gridColumns * GameState.gridSize / GameState.gridRows;
        gameGrid.setLayoutParams(lp);
    }

    /**
     * Hides the bell, then shows it again only when the item's name passes the comparison below
     * against the listed vehicle name resources; the card screen calls this for every card it
     * shows.
     */
    public void showVehicleBadge(CityItem cityItem) {
        bellIcon.setVisibility(View.INVISIBLE);
        if (cityItem.name == getResources().getString(R.string.ambulance) || cityItem.name == getResources().getString(R.string.bicycle) || cityItem.name == getResources().getString(R.string.car) || cityItem.name == getResources().getString(R.string.citybus) || cityItem.name == getResources().getString(R.string.firetruck) || cityItem.name == getResources().getString(R.string.garbagetruck) || cityItem.name == getResources().getString(R.string.monstertruck) || cityItem.name == getResources().getString(R.string.motorcycle) || cityItem.name == getResources().getString(R.string.policecar) || cityItem.name == getResources().getString(R.string.scooter) || cityItem.name == getResources().getString(R.string.sportcar) || cityItem.name == getResources().getString(R.string.streetcar)) {
            bellIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers every card through CityItem.add with a name, a picture, a group number and this
     * activity: 22 entries with group 1, then 23 with group 2, then 26 with group 3, in the order
     * written. The order of the group-2 calls matters to playSelectSound, whose indexes match each
     * name's position among them, e.g. 0 car, 7 city bus and 22 ambulance.
     */
    public void loadCityItems() {
        CityItem.add(getResources().getString(R.string.newyork), R.drawable.cities_newyork, 1, this);
        CityItem.add(getResources().getString(R.string.london), R.drawable.cities_london, 1, this);
        CityItem.add(getResources().getString(R.string.sanfransisco), R.drawable.cities_sanfrancisco, 1, this);
        CityItem.add(getResources().getString(R.string.sydney), R.drawable.cities_sydney, 1, this);
        CityItem.add(getResources().getString(R.string.tokyo), R.drawable.cities_tokyo, 1, this);
        CityItem.add(getResources().getString(R.string.paris), R.drawable.cities_paris, 1, this);
        CityItem.add(getResources().getString(R.string.losangeles), R.drawable.cities_losangeles, 1, this);
        CityItem.add(getResources().getString(R.string.rome), R.drawable.cities_rome, 1, this);
        CityItem.add(getResources().getString(R.string.washington), R.drawable.cities_washington, 1, this);
        CityItem.add(getResources().getString(R.string.moscow), R.drawable.cities_moscow, 1, this);
        CityItem.add(getResources().getString(R.string.amsterdam), R.drawable.cities_amsterdam, 1, this);
        CityItem.add(getResources().getString(R.string.bangkok), R.drawable.cities_bangkok, 1, this);
        CityItem.add(getResources().getString(R.string.beijing), R.drawable.cities_beijing, 1, this);
        CityItem.add(getResources().getString(R.string.pisa), R.drawable.cities_pisa, 1, this);
        CityItem.add(getResources().getString(R.string.rio), R.drawable.cities_rio, 1, this);
        CityItem.add(getResources().getString(R.string.singapore), R.drawable.cities_singapore, 1, this);
        CityItem.add(getResources().getString(R.string.venice), R.drawable.cities_venice, 1, this);
        CityItem.add(getResources().getString(R.string.dubai), R.drawable.cities_dubai, 1, this);
        CityItem.add(getResources().getString(R.string.prague), R.drawable.cities_prague, 1, this);
        CityItem.add(getResources().getString(R.string.cairo), R.drawable.cities_cairo, 1, this);
        CityItem.add(getResources().getString(R.string.agra), R.drawable.cities_agra, 1, this);
        CityItem.add(getResources().getString(R.string.istanbul), R.drawable.cities_istanbul, 1, this);
        CityItem.add(getResources().getString(R.string.car), R.drawable.vehicles_car, 2, this);
        CityItem.add(getResources().getString(R.string.firetruck), R.drawable.vehicles_fire_truck, 2, this);
        CityItem.add(getResources().getString(R.string.garbagetruck), R.drawable.vehicles_garbage_truck, 2, this);
        CityItem.add(getResources().getString(R.string.schoolbus), R.drawable.vehicles_school_bus, 2, this);
        CityItem.add(getResources().getString(R.string.policecar), R.drawable.vehicles_police_car, 2, this);
        CityItem.add(getResources().getString(R.string.motorcycle), R.drawable.vehicles_motorcycle, 2, this);
        CityItem.add(getResources().getString(R.string.monstertruck), R.drawable.vehicles_monster_truck, 2, this);
        CityItem.add(getResources().getString(R.string.citybus), R.drawable.vehicles_city_bus, 2, this);
        CityItem.add(getResources().getString(R.string.foodtruck), R.drawable.vehicles_food_truck, 2, this);
        CityItem.add(getResources().getString(R.string.scooter), R.drawable.vehicles_scooter, 2, this);
        CityItem.add(getResources().getString(R.string.bicycle), R.drawable.vehicles_bicycle, 2, this);
        CityItem.add(getResources().getString(R.string.towtruck), R.drawable.vehicles_tow_truck, 2, this);
        CityItem.add(getResources().getString(R.string.sportcar), R.drawable.vehicles_sport_car, 2, this);
        CityItem.add(getResources().getString(R.string.streetcar), R.drawable.vehicles_streetcar, 2, this);
        CityItem.add(getResources().getString(R.string.jeep), R.drawable.vehicles_jeep, 2, this);
        CityItem.add(getResources().getString(R.string.taxi), R.drawable.vehicles_taxi, 2, this);
        CityItem.add(getResources().getString(R.string.limousine), R.drawable.vehicles_limousine, 2, this);
        CityItem.add(getResources().getString(R.string.mailtruck), R.drawable.vehicles_mail_truck, 2, this);
        CityItem.add(getResources().getString(R.string.pickuptruck), R.drawable.vehicles_pickup_truck, 2, this);
        CityItem.add(getResources().getString(R.string.suv), R.drawable.vehicles_suv, 2, this);
        CityItem.add(getResources().getString(R.string.minivan), R.drawable.vehicles_minivan, 2, this);
        CityItem.add(getResources().getString(R.string.van), R.drawable.vehicles_van, 2, this);
        CityItem.add(getResources().getString(R.string.ambulance), R.drawable.vehicles_ambulance, 2, this);
        CityItem.add(getResources().getString(R.string.teacher), R.drawable.occupations_teacher, 3, this);
        CityItem.add(getResources().getString(R.string.artist), R.drawable.occupations_artist, 3, this);
        CityItem.add(getResources().getString(R.string.dentist), R.drawable.occupations_dentist, 3, this);
        CityItem.add(getResources().getString(R.string.nurse), R.drawable.occupations_nurse, 3, this);
        CityItem.add(getResources().getString(R.string.firefighter), R.drawable.occupations_fire_fighter, 3, this);
        CityItem.add(getResources().getString(R.string.farmer), R.drawable.occupations_farmer, 3, this);
        CityItem.add(getResources().getString(R.string.engineer), R.drawable.occupations_engineer, 3, this);
        CityItem.add(getResources().getString(R.string.baker), R.drawable.occupations_baker, 3, this);
        CityItem.add(getResources().getString(R.string.cook), R.drawable.occupations_cook, 3, this);
        CityItem.add(getResources().getString(R.string.pilot), R.drawable.occupations_pilot, 3, this);
        CityItem.add(getResources().getString(R.string.surgeon), R.drawable.occupations_surgeon, 3, this);
        CityItem.add(getResources().getString(R.string.policeofficer), R.drawable.occupations_police, 3, this);
        CityItem.add(getResources().getString(R.string.doctor), R.drawable.occupations_doctor, 3, this);
        CityItem.add(getResources().getString(R.string.singer), R.drawable.occupations_singer, 3, this);
        CityItem.add(getResources().getString(R.string.electrician), R.drawable.occupations_electrician, 3, this);
        CityItem.add(getResources().getString(R.string.hairdresser), R.drawable.occupations_hair_dresser, 3, this);
        CityItem.add(getResources().getString(R.string.judge), R.drawable.occupations_judge, 3, this);
        CityItem.add(getResources().getString(R.string.photographer), R.drawable.occupations_photographer, 3, this);
        CityItem.add(getResources().getString(R.string.soldier), R.drawable.occupations_soldier, 3, this);
        CityItem.add(getResources().getString(R.string.assistant), R.drawable.occupations_assistant, 3, this);
        CityItem.add(getResources().getString(R.string.businessman), R.drawable.occupations_businessman, 3, this);
        CityItem.add(getResources().getString(R.string.cameraoperator), R.drawable.occupations_camera_operator, 3, this);
        CityItem.add(getResources().getString(R.string.dealer), R.drawable.occupations_dealer, 3, this);
        CityItem.add(getResources().getString(R.string.constructionworker), R.drawable.occupations_construction_worker, 3, this);
        CityItem.add(getResources().getString(R.string.waiter), R.drawable.occupations_waiter, 3, this);
        CityItem.add(getResources().getString(R.string.waitress), R.drawable.occupations_waitress, 3, this);
    }

    /**
     * 1 means muted and 0 sound on; onCreate reads it back through getMuteSetting.
     */
    public void saveMuteState(int value) {
        prefs = getSharedPreferences("SCORE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("MUTE", value);
        editor.commit();
    }

    /**
     * Reads the current count and writes it plus one to the same CHOICE file; the exit dialog's No
     * button calls it before closing.
     */
    public void incrementNoCount() {
        prefs = getSharedPreferences("CHOICE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NO_COUNT", getNoCount() + 1);
        editor.commit();
    }

    /**
     * Called once per onCreate; the menu's back handling compares the result with minPlaysForRate
     * before offering the rate dialog.
     */
    public void incrementPlayCount() {
        prefs = getSharedPreferences("SCORE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PLAY_COUNT", getPlayCount() + 1);
        editor.commit();
    }

    /**
     * Raises the media volume to two thirds of its maximum only when it is below half. With a
     * maximum of 15, a level of 6 (below 15/2 = 7) becomes 15*2/3 = 10, while 7 or more is left
     * alone. Flag 0 changes it without showing the system volume panel.
     */
    public void raiseMusicVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (curVolume < maxVolume / 2) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 2 / 3, 0);
        }
    }

    /**
     * Stores an int under CODE in the SCORE file; getCode reads it back with default 0.
     */
    public void saveCode(int value) {
        prefs = getSharedPreferences("SCORE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CODE", value);
        editor.commit();
    }

    /**
     * Swaps the fill, brush and pen pictures for the ones drawn in the chosen colour resource, one
     * branch per colour of the palette. The eraser picture never changes, and a resource not
     * listed leaves all three tools as they were.
     */
    public void applyBrushColor(int colorRes) {
        if (colorRes == R.color.red) {
            fillTool.setImageResource(R.drawable.fill_red);
            brushTool.setImageResource(R.drawable.brush_red);
            penTool.setImageResource(R.drawable.pen_red);
        } else
        if (colorRes == R.color.green) {
            fillTool.setImageResource(R.drawable.fill_green);
            brushTool.setImageResource(R.drawable.brush_green);
            penTool.setImageResource(R.drawable.pen_green);
        } else
        if (colorRes == R.color.blue) {
            fillTool.setImageResource(R.drawable.fill_blue);
            brushTool.setImageResource(R.drawable.brush_blue);
            penTool.setImageResource(R.drawable.pen_blue);
        } else
        if (colorRes == R.color.brown) {
            fillTool.setImageResource(R.drawable.fill_brown);
            brushTool.setImageResource(R.drawable.brush_brown);
            penTool.setImageResource(R.drawable.pen_brown);
        } else
        if (colorRes == R.color.yellow) {
            fillTool.setImageResource(R.drawable.fill_yellow);
            brushTool.setImageResource(R.drawable.brush_yellow);
            penTool.setImageResource(R.drawable.pen_yellow);
        } else
        if (colorRes == R.color.orange) {
            fillTool.setImageResource(R.drawable.fill_orange);
            brushTool.setImageResource(R.drawable.brush_orange);
            penTool.setImageResource(R.drawable.pen_orange);
        } else
        if (colorRes == R.color.purple) {
            fillTool.setImageResource(R.drawable.fill_purple);
            brushTool.setImageResource(R.drawable.brush_purple);
            penTool.setImageResource(R.drawable.pen_purple);
        } else
        if (colorRes == R.color.pink) {
            fillTool.setImageResource(R.drawable.fill_pink);
            brushTool.setImageResource(R.drawable.brush_pink);
            penTool.setImageResource(R.drawable.pen_pink);
        } else
        if (colorRes == R.color.gray) {
            fillTool.setImageResource(R.drawable.fill_gray);
            brushTool.setImageResource(R.drawable.brush_gray);
            penTool.setImageResource(R.drawable.pen_gray);
        } else
        if (colorRes == R.color.white) {
            fillTool.setImageResource(R.drawable.fill_white);
            brushTool.setImageResource(R.drawable.brush_white);
            penTool.setImageResource(R.drawable.pen_white);
        } else
        if (colorRes == R.color.green2) {
            fillTool.setImageResource(R.drawable.fill_green2);
            brushTool.setImageResource(R.drawable.brush_green2);
            penTool.setImageResource(R.drawable.pen_green2);
        } else
        if (colorRes == R.color.green3) {
            fillTool.setImageResource(R.drawable.fill_green3);
            brushTool.setImageResource(R.drawable.brush_green3);
            penTool.setImageResource(R.drawable.pen_green3);
        } else
        if (colorRes == R.color.green4) {
            fillTool.setImageResource(R.drawable.fill_green4);
            brushTool.setImageResource(R.drawable.brush_green4);
            penTool.setImageResource(R.drawable.pen_green4);
        } else
        if (colorRes == R.color.blue2) {
            fillTool.setImageResource(R.drawable.fill_blue2);
            brushTool.setImageResource(R.drawable.brush_blue2);
            penTool.setImageResource(R.drawable.pen_blue2);
        } else
        if (colorRes == R.color.blue3) {
            fillTool.setImageResource(R.drawable.fill_blue3);
            brushTool.setImageResource(R.drawable.brush_blue3);
            penTool.setImageResource(R.drawable.pen_blue3);
        } else
        if (colorRes == R.color.blue4) {
            fillTool.setImageResource(R.drawable.fill_blue4);
            brushTool.setImageResource(R.drawable.brush_blue4);
            penTool.setImageResource(R.drawable.pen_blue4);
        } else
        if (colorRes == R.color.pink2) {
            fillTool.setImageResource(R.drawable.fill_pink2);
            brushTool.setImageResource(R.drawable.brush_pink2);
            penTool.setImageResource(R.drawable.pen_pink2);
        } else
        if (colorRes == R.color.pink3) {
            fillTool.setImageResource(R.drawable.fill_pink3);
            brushTool.setImageResource(R.drawable.brush_pink3);
            penTool.setImageResource(R.drawable.pen_pink3);
        } else
        if (colorRes == R.color.orange2) {
            fillTool.setImageResource(R.drawable.fill_orange2);
            brushTool.setImageResource(R.drawable.brush_orange2);
            penTool.setImageResource(R.drawable.pen_orange2);
        } else
        if (colorRes == R.color.yellow2) {
            fillTool.setImageResource(R.drawable.fill_yellow2);
            brushTool.setImageResource(R.drawable.brush_yellow2);
            penTool.setImageResource(R.drawable.pen_yellow2);
        }
    }

    /**
     * Values set by the rate dialog: 0 Later, 1 No, 2 Yes with a rating. The menu offers the
     * dialog only while the stored value is 0.
     */
    public void saveRateType(int value) {
        prefs = getSharedPreferences("SCORE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RATE_TYPE", value);
        editor.commit();
    }

    /**
     * Flips the global mute flag, saves it and swaps the volume icon. Muting pauses both players;
     * unmuting resumes only the current screen's track, caper on the menu and stroll on pairs,
     * quiz and draw, so the card and page-grid screens stay without music. Sounds already playing
     * in a pool are not stopped.
     */
    public void toggleMute() {
        GameState.muted = !GameState.muted;
        if (GameState.muted) {
            volumeButton.setImageResource(R.drawable.mute);
            saveMuteState(1);
            pauseCaperMusic();
            pauseStrollMusic();
        } else {
            volumeButton.setImageResource(R.drawable.volume_on);
            saveMuteState(0);
            if (screenState == 0) {
                resumeCaperMusic();
            } else if (screenState == 2 || screenState == 3 || screenState == 4) {
                resumeStrollMusic();
            }
        }
    }

    // Shows the animated street scene of the home screen
    public void showStreetScene() {
        cityImage.setVisibility(View.VISIBLE);
        eyeMainImage.setVisibility(View.VISIBLE);
        eyeBottomImage.setVisibility(View.VISIBLE);
        schoolBusImage.setVisibility(View.VISIBLE);
        orangeCarImage.setVisibility(View.VISIBLE);
        policeCarImage.setVisibility(View.VISIBLE);
        fireTruckImage.setVisibility(View.VISIBLE);
        limousineImage.setVisibility(View.VISIBLE);
        minivanImage.setVisibility(View.VISIBLE);
        ambulanceImage.setVisibility(View.VISIBLE);
        taxiImage.setVisibility(View.VISIBLE);
        scooterImage.setVisibility(View.VISIBLE);
        truckImage.setVisibility(View.VISIBLE);
        greenCarImage.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the level result dialog; it is built not cancelable, so back and outside taps do not
     * close it.
     */
    public void hideMemoryDialog() {
        memoryDialog.dismiss();
    }

    /**
     * Picks the result picture from the parity of GameState.level, excellent for odd levels such
     * as 1 or 3 and incredible for even ones, then shows the dialog and sizes its window to
     * memoryDialogSize square.
     */
    public void showMemoryDialog() {
        if (GameState.level % 2 == 1) {
            Glide.with(this).load(R.drawable.memory_excellent).into(memoryResultImage);
        } else {
            Glide.with(this).load(R.drawable.memory_incredible).into(memoryResultImage);
        }
        memoryDialog.show();
        memoryDialog.getWindow().setLayout(memoryDialogSize, memoryDialogSize);
    }

    /**
     * Plays one of three praise sounds at random, then schedules the next round after
     * questionDelay and turns answering off, so more taps on the four pictures are ignored until
     * the next round's timing chain enables them again.
     */
    public void playCorrectFeedback() {
        int randomCorrectFeedback = random.nextInt(3);
        int correctFeedback;
        if (randomCorrectFeedback == 0) {
            correctFeedback = GameState.soundWellDone;
        } else if (randomCorrectFeedback == 1) {
            correctFeedback = GameState.soundGreat;
        } else {
            correctFeedback = GameState.soundGreatJob;
        }
        if (!GameState.muted) GameState.effectSounds.play(correctFeedback, 1.0f, 1.0f, 0, 0, 1.0f);
        handler.postDelayed(nextRoundRunnable, GameState.questionDelay);
        GameState.answerEnabled = false;
    }

    /**
     * Inflates the custom toast layout, sets the success text and shows it for the long duration,
     * raised a third of the screen above the bottom, 640 px on a 1920-high screen.
     */
    public void showSuccessToast() {
        View toastView = getLayoutInflater().inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_container));
        TextView toastText = toastView.findViewById(R.id.text);
        toastText.setText(getResources().getText(R.string.successful));
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, GameState.screenHeight / 3);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Shows a yes/no question titled with the remove_ads string; No has a null listener, which
     * only dismisses.
     */
    public void showRemoveAdsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_ads)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Plays a vehicle's engine sound when its card picture is tapped, only while the vehicle group
     * is open; positions without a listed sound, such as 3 or 8, play nothing. The stream is kept
     * in GameState.streamId so leaving the screen can stop it.
     */
    public void playSelectSound(int index) {
        if (GameState.muted) return;
        if (soundSet == 2) {
            if (index == 0) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleCar, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 1) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleFireTruck, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 2) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleGarbageTruck, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 4) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehiclePoliceCar, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 5) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleMotorcycle, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 6) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleMonsterTruck, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 7) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleBus, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 9) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleScooter, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 10) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleBicycle, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 12) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleSportsCar, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 13) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleStreetcar, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (index == 22) {
                GameState.streamId = GameState.currentSounds.play(GameState.vehicleAmbulance, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    }

    /**
     * Builds the colouring screen: from top to bottom an optional banner ad, the colour strip, the
     * drawing view, and a toolbar with the four tools left of centre and the new, save and
     * kid-page buttons right of it. A negative bottom margin pushes the toolbar half a unit below
     * the screen, and the drawing view gets whatever height is left after the visible toolbar, the
     * colour strip and the ad. Needs GameState.colorItems and displayMetrics from loadSounds.
     */
    public void buildDrawScreen() {
        drawScreen = new RelativeLayout(this);
        drawScreen.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg3));

        // On 1080x1920: colour strip 154 px, unit 180, toolbar 270 with its lower 90 hidden,
        // toolOffset 33, tools 237 tall with 19 px margins, page buttons 135 px with a 22 px gap.
        int colorBarHeight = GameState.screenWidth / 7;
        GameState.colorBarHeight = colorBarHeight;
        int unit = GameState.screenWidth / 6;
        int half = unit / 2;
        int toolBarHeight = unit + half;
        // Stored in the field because raiseTool animates tools back to this offset later.
        toolOffset = toolBarHeight / 8;
        int toolHeight = toolBarHeight - toolOffset;
        int toolMargin = toolHeight / 12;
        int buttonCell = toolBarHeight - half;
        int buttonSize = buttonCell * 3 / 4;
        int buttonGap = buttonCell / 8;

        int adHeight;
        if (!adsRemoved) {
            float screenHeight = GameState.screenHeight;
            float density = displayMetrics.density;
            // Banner height is 90 dp when the screen is taller than 720 dp and 50 dp otherwise,
            // rounded up to pixels; 1920 px at density 2.625 is about 731 dp, so 90 dp becomes
            // ceil(236.25) = 237 px.
            adHeight = (int) Math.ceil(density * (screenHeight / density > 720.0f ? 90.0f : 50.0f));
        } else {
            adHeight = 0;
        }
        // Continuing the example: 1920 - (154 + 270 - 90 + 237) = 1349 px for the drawing view.
        int drawingHeight = GameState.screenHeight - (colorBarHeight + toolBarHeight - half + adHeight);

        RelativeLayout toolBar = new RelativeLayout(this);
        toolBar.setId(501);

        fillTool = new ImageView(this);
        fillTool.setId(502);
        fillTool.setImageResource(R.drawable.fill_green);
        fillTool.setOnTouchListener(this);

        brushTool = new ImageView(this);
        brushTool.setId(503);
        brushTool.setImageResource(R.drawable.brush_green);
        brushTool.setOnTouchListener(this);

        penTool = new ImageView(this);
        penTool.setId(504);
        penTool.setImageResource(R.drawable.pen_green);
        penTool.setOnTouchListener(this);

        eraserTool = new ImageView(this);
        eraserTool.setId(505);
        eraserTool.setImageResource(R.drawable.eraser);
        eraserTool.setOnTouchListener(this);

        ImageView center = new ImageView(this);
        center.setId(506);

        newPageButton = new ImageView(this);
        newPageButton.setId(507);
        newPageButton.setImageResource(R.drawable.new_page);
        newPageButton.setOnTouchListener(this);

        savePageButton = new ImageView(this);
        savePageButton.setId(508);
        savePageButton.setImageResource(R.drawable.save_page);
        savePageButton.setOnTouchListener(this);

        kidPageButton = new ImageView(this);
        kidPageButton.setId(509);
        kidPageButton.setImageResource(R.drawable.kid_page);
        kidPageButton.setOnTouchListener(this);

        drawingView = new DrawingView(this);
        drawingView.setId(510);
        drawingView.setBackgroundColor(getResources().getColor(R.color.white));

        // The banner is created and requested only while ads are shown, and is added to the screen
        // last so it is drawn over the top edge.
        if (!adsRemoved) {
            drawAdView = new AdView(this);
            drawAdView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
            drawAdView.setAdSize(AdSize.SMART_BANNER);
            RelativeLayout.LayoutParams lpAd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpAd.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lpAd.addRule(RelativeLayout.CENTER_HORIZONTAL);
            drawAdView.setLayoutParams(lpAd);
            AdRequest request = new AdRequest.Builder().build();
            drawAdView.loadAd(request);
        }

        RelativeLayout colorBar = new RelativeLayout(this);
        colorList = new RecyclerView(this);
        colorList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        colorList.setLayoutManager(layoutManager);
        // The palette is fed from GameState.colorItems, which loadSounds filled before this runs.
        ColorAdapter colorAdapter = new ColorAdapter(this, GameState.colorItems);
        colorList.setAdapter(colorAdapter);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams lpToolBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toolBarHeight);
        // The negative margin hides the lower half unit of the toolbar below the screen edge, so
        // only toolBarHeight - half shows.
        lpToolBar.setMargins(0, 0, 0, -half);
        lpToolBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Tools are two fifths as wide as they are tall, 94 px for a 237 px tool.
        int toolWidth = toolHeight * 2 / 5;
        RelativeLayout.LayoutParams lpFill = new RelativeLayout.LayoutParams(toolWidth, toolHeight);
        lpFill.setMargins(toolMargin, 0, toolMargin, 0);
        // The tools chain leftwards from the zero-size centre view: eraser left of centre, brush
        // left of eraser, pen left of brush, fill left of pen, so left to right they read fill,
        // pen, brush, eraser.
        lpFill.addRule(RelativeLayout.LEFT_OF, penTool.getId());
        lpFill.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams lpPen = new RelativeLayout.LayoutParams(toolWidth, toolHeight);
        lpPen.setMargins(toolMargin, 0, toolMargin, 0);
        lpPen.addRule(RelativeLayout.LEFT_OF, brushTool.getId());
        lpPen.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams lpBrush = new RelativeLayout.LayoutParams(toolWidth, toolHeight);
        lpBrush.setMargins(toolMargin, 0, toolMargin, 0);
        lpBrush.addRule(RelativeLayout.LEFT_OF, eraserTool.getId());
        lpBrush.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams lpEraser = new RelativeLayout.LayoutParams(toolWidth, toolHeight);
        lpEraser.setMargins(toolMargin, 0, toolMargin, 0);
        lpEraser.addRule(RelativeLayout.LEFT_OF, center.getId());
        lpEraser.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // A zero-size view at the centre anchors both halves of the toolbar.
        RelativeLayout.LayoutParams lpCenter = new RelativeLayout.LayoutParams(0, 0);
        lpCenter.addRule(RelativeLayout.CENTER_IN_PARENT);
        lpCenter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The page buttons sit half a unit plus a gap above the toolbar's bottom; with half a unit
        // hidden, that leaves them buttonGap (22 px) above the screen edge.
        int buttonBottom = half + buttonGap;
        RelativeLayout.LayoutParams lpNewPage = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        lpNewPage.setMargins(toolMargin, 0, toolMargin, buttonBottom);
        lpNewPage.addRule(RelativeLayout.RIGHT_OF, center.getId());
        lpNewPage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams lpSavePage = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        lpSavePage.setMargins(toolMargin, 0, toolMargin, buttonBottom);
        lpSavePage.addRule(RelativeLayout.RIGHT_OF, newPageButton.getId());
        lpSavePage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams lpKidPage = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        lpKidPage.setMargins(toolMargin, 0, toolMargin, buttonBottom);
        lpKidPage.addRule(RelativeLayout.RIGHT_OF, savePageButton.getId());
        lpKidPage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams lpDrawing = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, drawingHeight);
        // The drawing view is placed above the toolbar and the colour strip above the drawing
        // view, so this chain fixes the vertical order from the bottom up.
        lpDrawing.addRule(RelativeLayout.ABOVE, toolBar.getId());
        RelativeLayout.LayoutParams lpColorBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, colorBarHeight);
        lpColorBar.addRule(RelativeLayout.ABOVE, drawingView.getId());
        RelativeLayout.LayoutParams lpColorList = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lpColorList.addRule(RelativeLayout.CENTER_IN_PARENT);

        drawScreen.setLayoutParams(lp);
        toolBar.setLayoutParams(lpToolBar);
        fillTool.setLayoutParams(lpFill);
        penTool.setLayoutParams(lpPen);
        brushTool.setLayoutParams(lpBrush);
        eraserTool.setLayoutParams(lpEraser);
        center.setLayoutParams(lpCenter);
        newPageButton.setLayoutParams(lpNewPage);
        savePageButton.setLayoutParams(lpSavePage);
        kidPageButton.setLayoutParams(lpKidPage);
        drawingView.setLayoutParams(lpDrawing);
        colorBar.setLayoutParams(lpColorBar);
        colorList.setLayoutParams(lpColorList);

        colorBar.addView(colorList);
        toolBar.addView(fillTool); toolBar.addView(penTool); toolBar.addView(brushTool); toolBar.addView(eraserTool); toolBar.addView(center);
        toolBar.addView(newPageButton); toolBar.addView(savePageButton); toolBar.addView(kidPageButton);
        drawScreen.addView(toolBar); drawScreen.addView(drawingView); drawScreen.addView(colorBar);

        if (drawAdView != null) { drawScreen.addView(drawAdView); }

        rootLayout.addView(drawScreen);
    }

    /**
     * Stores the rating and paints that many stars yellow and the rest gray. Ratings 1 to 4 fall
     * through to the last line that grays star 5; 5 paints all five and returns before it; any
     * other value, 0 included, changes only starRating.
     */
    public void setStarRating(int rating) {
        starRating = rating;
        if (rating == 1) {
            star1.setImageResource(R.drawable.star_yellow);
            star2.setImageResource(R.drawable.star_gray);
            star3.setImageResource(R.drawable.star_gray);
            star4.setImageResource(R.drawable.star_gray);
        } else if (rating == 2) {
            star1.setImageResource(R.drawable.star_yellow);
            star2.setImageResource(R.drawable.star_yellow);
            star3.setImageResource(R.drawable.star_gray);
            star4.setImageResource(R.drawable.star_gray);
        } else if (rating == 3) {
            star1.setImageResource(R.drawable.star_yellow);
            star2.setImageResource(R.drawable.star_yellow);
            star3.setImageResource(R.drawable.star_yellow);
            star4.setImageResource(R.drawable.star_gray);
        } else if (rating == 4) {
            star1.setImageResource(R.drawable.star_yellow);
            star2.setImageResource(R.drawable.star_yellow);
            star3.setImageResource(R.drawable.star_yellow);
            star4.setImageResource(R.drawable.star_yellow);
        } else {
            if (rating == 5) {
                star1.setImageResource(R.drawable.star_yellow);
                star2.setImageResource(R.drawable.star_yellow);
                star3.setImageResource(R.drawable.star_yellow);
                star4.setImageResource(R.drawable.star_yellow);
                star5.setImageResource(R.drawable.star_yellow);
            }
            return;
        }
        star5.setImageResource(R.drawable.star_gray);
    }

    /**
     * Builds a square exit dialog six units wide: a banner five units tall, with No and Yes
     * buttons side by side below it. On a 1080 screen the unit is 150, the dialog 900, the banner
     * 900x750 and each button 450x150. The pictures and link come from PromoHelper's static
     * fields, which must be set before this runs.
     */
    public void buildExitDialog() {
        int unit = GameState.screenWidth * 5 / 36;
        int dialogSize = unit * 6;
        int bannerHeight = unit * 5;
        int buttonWidth = dialogSize / 2;

        exitDialogSize = dialogSize;
        exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup group = new RelativeLayout(this);

        ImageView noButton = new ImageView(this);
        noButton.setId(101);
        noButton.setPadding(0, 0, 0, 0);
        noButton.setImageBitmap(PromoHelper.noBitmap);
        // No counts the refusal in CHOICE and closes the activity.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                incrementNoCount();
                finish();
            }
        });

        ImageView yesButton = new ImageView(this);
        yesButton.setId(102);
        yesButton.setPadding(0, 0, 0, 0);
        yesButton.setImageBitmap(PromoHelper.yesBitmap);
        // Yes stores choice 1, finishes the activity and opens PromoHelper.promoUrl in a viewer;
        // finish only schedules closing, so the startActivity after it still runs.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChoiceType(1);
                finish();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(PromoHelper.promoUrl));
                startActivity(intent);
            }
        });

        ImageView banner = new ImageView(this);
        banner.setId(103);
        banner.setImageBitmap(PromoHelper.bannerBitmap);
        // Tapping the banner does exactly what Yes does.
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChoiceType(1);
                finish();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(PromoHelper.promoUrl));
                startActivity(intent);
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dialogSize, dialogSize);
        RelativeLayout.LayoutParams lpBanner = new RelativeLayout.LayoutParams(dialogSize, bannerHeight);
        lpBanner.setMargins(0, 0, 0, 0);
        lpBanner.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpBanner.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams lpNo = new RelativeLayout.LayoutParams(buttonWidth, unit);
        lpNo.setMargins(0, 0, 0, 0);
        lpNo.addRule(RelativeLayout.BELOW, banner.getId());
        lpNo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams lpYes = new RelativeLayout.LayoutParams(buttonWidth, unit);
        lpYes.setMargins(0, 0, 0, 0);
        lpYes.addRule(RelativeLayout.BELOW, banner.getId());
        lpYes.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        group.setLayoutParams(lp);
        banner.setLayoutParams(lpBanner);
        noButton.setLayoutParams(lpNo);
        yesButton.setLayoutParams(lpYes);

        group.addView(banner);
        group.addView(noButton);
        group.addView(yesButton);

        exitDialog.setContentView(group);
        // A transparent window background leaves only the banner and buttons visible.
        exitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Starts stroll music only when the player exists, is not already playing and sound is on;
     * after pause(), start() continues from where it stopped.
     */
    public void resumeStrollMusic() {
        if (strollMusic != null && !strollMusic.isPlaying() && !GameState.muted) {
            strollMusic.start();
        }
    }

    /**
     * Creates the pairs grid empty as a full-width square centred on its own screen group;
     * resizeGameGrid reshapes it per level.
     */
    public void buildGameGrid() {
        gameGridScreen = new RelativeLayout(this);
        GameState.gridSize = GameState.screenWidth;
        gameGrid = new GridLayout(this);
        gameGrid.setId(301);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams lpGrid = new RelativeLayout.LayoutParams(GameState.gridSize, GameState.gridSize);
        lpGrid.addRule(RelativeLayout.CENTER_IN_PARENT);
        gameGridScreen.setLayoutParams(lp);
        gameGrid.setLayoutParams(lpGrid);
        gameGridScreen.addView(gameGrid);
        rootLayout.addView(gameGridScreen);
    }

    /**
     * Same guards as resumeStrollMusic, for the menu track, which is not set to loop.
     */
    public void resumeCaperMusic() {
        if (caperMusic != null && !caperMusic.isPlaying() && !GameState.muted) {
            caperMusic.start();
        }
    }

    /**
     * Builds the page picker as an auto-fit grid that stops short of the banner by the same 50 or
     * 90 dp rule as the draw screen. Spacing is screenWidth/20, 54 px on a 1080 screen.
     */
    public void buildPageGrid() {
        int spacing = GameState.screenWidth / 20;

        int adHeight;
        if (!adsRemoved) {
            float screenHeight = GameState.screenHeight;
            float density = displayMetrics.density;
            adHeight = (int) Math.ceil(density * (screenHeight / density > 720.0f ? 90.0f : 50.0f));
        } else {
            adHeight = 0;
        }

        imageGrid = new GridView(this);
        imageGrid.setNumColumns(GridView.AUTO_FIT);
        imageGrid.setGravity(Gravity.CENTER);
        imageGrid.setHorizontalSpacing(spacing);
        imageGrid.setVerticalSpacing(spacing);
        imageGrid.setFastScrollEnabled(true);
        // The tapped position is used as the index into GameState.drawingImages, so the adapter's
        // order has to match that array.
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDrawingImage(position);
            }
        });
        imageGridAdapter = new ImageGridAdapter(this);
        imageGrid.setAdapter(imageGridAdapter);
        imageGrid.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg3));
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, GameState.screenHeight - adHeight);
        imageGrid.setLayoutParams(rl);

        rootLayout.addView(imageGrid);
    }

    /**
     * Starts a quiz round: hides the four marks, picks one of the three groups at random and
     * switches the quiz list and sound pool to it, fills the four pictures with different random
     * items and makes one slot the answer. It ends by playing the which-one prompt and posting
     * speakAnswerRunnable, and answering turns on only when enableAnswerRunnable runs after that.
     */
    public void nextQuizRound() {
        markImage1.setVisibility(View.INVISIBLE);
        markImage2.setVisibility(View.INVISIBLE);
        markImage3.setVisibility(View.INVISIBLE);
        markImage4.setVisibility(View.INVISIBLE);
        // nextInt(3) + 1 gives 1, 2 or 3, so exactly one branch below always runs.
        int randomCategory = random.nextInt(3) + 1;
        if (randomCategory == 1) {
            GameState.quizItems = GameState.cityItems;
            GameState.currentSounds = GameState.citySounds;
        } else if (randomCategory == 2) {
            GameState.quizItems = GameState.vehicleItems;
            GameState.currentSounds = GameState.vehicleSounds;
        } else if (randomCategory == 3) {
            GameState.quizItems = GameState.occupationItems;
            GameState.currentSounds = GameState.occupationSounds;
        }
        // Pick four distinct items
        do {
            // All four are redrawn until no two match, so a group needs at least four items. With
            // 22 items the first draw succeeds with chance 21/22 * 20/22 * 19/22, about 0.75.
            GameState.quizIndex1 = random.nextInt(GameState.quizItems.size());
            GameState.quizIndex2 = random.nextInt(GameState.quizItems.size());
            GameState.quizIndex3 = random.nextInt(GameState.quizItems.size());
            GameState.quizIndex4 = random.nextInt(GameState.quizItems.size());
        } while (GameState.quizIndex1 == GameState.quizIndex2 || GameState.quizIndex1 == GameState.quizIndex3
                || GameState.quizIndex1 == GameState.quizIndex4 || GameState.quizIndex2 == GameState.quizIndex3
                || GameState.quizIndex2 == GameState.quizIndex4 || GameState.quizIndex3 == GameState.quizIndex4);
        Glide.with(this).load(GameState.quizItems.get(GameState.quizIndex1).imageRes).into(choiceImage1);
        Glide.with(this).load(GameState.quizItems.get(GameState.quizIndex2).imageRes).into(choiceImage2);
        Glide.with(this).load(GameState.quizItems.get(GameState.quizIndex3).imageRes).into(choiceImage3);
        Glide.with(this).load(GameState.quizItems.get(GameState.quizIndex4).imageRes).into(choiceImage4);
        // A random slot 1 to 4 is chosen and answerIndex takes that slot's item index; onTouch
        // compares answerIndex with each slot's quizIndex to judge a tap.
        int randomAnswer = random.nextInt(4) + 1;
        if (randomAnswer == 1) GameState.answerIndex = GameState.quizIndex1;
        else if (randomAnswer == 2) GameState.answerIndex = GameState.quizIndex2;
        else if (randomAnswer == 3) GameState.answerIndex = GameState.quizIndex3;
        else if (randomAnswer == 4) GameState.answerIndex = GameState.quizIndex4;
        // The prompt comes from the effects pool and the answer's name from the group pool, one
        // after the other questionDelay apart.
        if (!GameState.muted) GameState.effectSounds.play(GameState.soundWhichOneIs, 1.0f, 1.0f, 0, 0, 1.0f);
        handler.postDelayed(speakAnswerRunnable, GameState.questionDelay);
    }

    /**
     * Skipped entirely when ads are removed; otherwise the SDK is initialised and the first
     * interstitial load starts.
     */
    public void initAds() {
        if (adsRemoved) return;
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        loadInterstitial();
    }

    /**
     * Right-lane drive: setX(0) on each car makes slideLeft's start value 0 put it back at its
     * off-screen spot on the right, then all five slide 3.5 widths left together.
     */
    public void moveCarsRight() {
        ambulanceImage.setX(0.0f); taxiImage.setX(0.0f); scooterImage.setX(0.0f); truckImage.setX(0.0f); greenCarImage.setX(0.0f);
        slideLeft(ambulanceImage); slideLeft(taxiImage); slideLeft(scooterImage); slideLeft(truckImage); slideLeft(greenCarImage);
    }

    /**
     * Builds the card browser: a fixed-size ViewPager near the top and, below it, a control bar of
     * the same width with previous and next arrows at the sides and a replay button in the middle.
     */
    public void buildCardPager() {
        cardScreen = new RelativeLayout(this);
        int pagerTopMargin = GameState.screenHeight / 12;

        // Cards are square at 17/20 of the width, 918x918 on a 1080-wide screen. When the
        // height-to-width ratio is 1.4 or less the height drops to 13/20 of the width, so 1200
        // wide at ratio 1.33 gives 1020x780.
        GameState.cardHeight = GameState.cardWidth = GameState.screenWidth * 17 / 20;
        if (GameState.aspectRatio <= 1.4) { GameState.cardHeight = GameState.screenWidth * 13 / 20; }
        // On a 918 px card: 45 px side padding, a 137 px control bar, 119 px arrows and a 160 px
        // gap above the pager on a 1920-high screen.
        int pagerPadding = GameState.cardWidth / 20;
        int controlsHeight = GameState.screenHeight / 14;
        int arrowSize = controlsHeight * 7 / 8;
        int arrowMargin = GameState.screenWidth / 40;

        cardControls = new RelativeLayout(this);
        cardControls.setId(201);
        cardControls.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_button2));

        leftArrow = new ImageView(this);
        leftArrow.setId(202);
        leftArrow.setImageResource(R.drawable.left_arrow);
        leftArrow.setOnTouchListener(this);

        rightArrow = new ImageView(this);
        rightArrow.setId(203);
        rightArrow.setImageResource(R.drawable.right_arrow);
        rightArrow.setOnTouchListener(this);

        playCardButton = new ImageView(this);
        playCardButton.setId(204);
        playCardButton.setImageResource(R.drawable.play);
        playCardButton.setOnTouchListener(this);

        cardPager = new ViewPager(this);
        cardPager.setId(205);
        cardPager.setPadding(pagerPadding, 0, pagerPadding, 0);
        cardPager.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_button));
        cardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageSelected(int position) {
                // Each page change updates the title, bell and spoken name for the new card.
                titleText.setText(GameState.currentItems.get(position).name);
                showVehicleBadge(GameState.currentItems.get(position));
                playCardSound(position);
                // Arrows are hidden at the two ends, so the arrow taps in onTouch cannot ask for a
                // page before the first or after the last.
                if (position == GameState.currentItems.size() - 1) {
                    rightArrow.setVisibility(View.GONE);
                } else rightArrow.setVisibility(View.VISIBLE);
                if (position == 0) {
                    leftArrow.setVisibility(View.GONE);
                } else leftArrow.setVisibility(View.VISIBLE);
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams lpPager = new RelativeLayout.LayoutParams(GameState.cardWidth, GameState.cardHeight);
        lpPager.setMargins(0, pagerTopMargin, 0, 0);
        lpPager.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpPager.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams lpControls = new RelativeLayout.LayoutParams(GameState.cardWidth, controlsHeight);
        lpControls.addRule(RelativeLayout.BELOW, cardPager.getId());
        lpControls.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams lpLeft = new RelativeLayout.LayoutParams(arrowSize, arrowSize);
        lpLeft.setMargins(arrowMargin, 0, 0, 0);
        lpLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpLeft.addRule(RelativeLayout.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lpRight = new RelativeLayout.LayoutParams(arrowSize, arrowSize);
        lpRight.setMargins(0, 0, arrowMargin, 0);
        lpRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpRight.addRule(RelativeLayout.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lpPlay = new RelativeLayout.LayoutParams(arrowSize, arrowSize);
        lpPlay.addRule(RelativeLayout.CENTER_IN_PARENT);

        cardScreen.setLayoutParams(lp);
        cardPager.setLayoutParams(lpPager);
        cardControls.setLayoutParams(lpControls);
        leftArrow.setLayoutParams(lpLeft);
        rightArrow.setLayoutParams(lpRight);
        playCardButton.setLayoutParams(lpPlay);

        cardControls.addView(leftArrow);
        cardControls.addView(rightArrow);
        cardControls.addView(playCardButton);
        cardScreen.addView(cardPager);
        cardScreen.addView(cardControls);
        rootLayout.addView(cardScreen);
    }

    /**
     * Left-lane drive: the six cars are reset with setX(0) to their off-screen spots on the left,
     * then slideRight carries them 3.5 widths to the right.
     */
    public void moveCarsLeft() {
        schoolBusImage.setX(0.0f); orangeCarImage.setX(0.0f); policeCarImage.setX(0.0f); fireTruckImage.setX(0.0f); limousineImage.setX(0.0f); minivanImage.setX(0.0f);
        slideRight(schoolBusImage); slideRight(orangeCarImage); slideRight(policeCarImage); slideRight(fireTruckImage); slideRight(limousineImage); slideRight(minivanImage);
    }

    /**
     * Builds the level result dialog as a square half the screen width, 540 px on a 1080 screen,
     * holding one centred image that showMemoryDialog swaps per level; the excellent picture is
     * loaded here as a start.
     */
    public void buildMemoryDialog() {
        memoryDialogSize = GameState.screenWidth / 2;
        memoryDialog = new Dialog(this);
        memoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup group = new RelativeLayout(this);

        memoryResultImage = new ImageView(this);
        memoryResultImage.setId(701);
        Glide.with(this).load(R.drawable.memory_excellent).into(memoryResultImage);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(memoryDialogSize, memoryDialogSize);
        RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(memoryDialogSize, memoryDialogSize);
        lpImage.setMargins(0, 0, 0, 0);
        lpImage.addRule(RelativeLayout.CENTER_IN_PARENT);
        group.setLayoutParams(lp);
        memoryResultImage.setLayoutParams(lpImage);

        group.addView(memoryResultImage);
        memoryDialog.setContentView(group);
        memoryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Not cancelable, so back and outside taps leave it open; hideMemoryDialog closes it.
        memoryDialog.setCancelable(false);
    }

    /**
     * Builds the home menu: the title label at the top and six section buttons in two columns
     * either side of a zero-size centre view, in rows cities/vehicles, occupations/play and
     * choose/draw. IDs 2 to 7 are what onTouch dispatches on. On 1920x1080 the buttons are 240 px
     * square, 108 px from the centre line and 60 px apart vertically.
     */
    public void buildSectionMenu() {
        sectionMenu = new RelativeLayout(this);
        int labelHeight = GameState.screenHeight / 11;
        int labelWidth = labelHeight * 5 * 18;
        int labelTop = GameState.screenHeight / 24;
        int labelBottom = GameState.screenHeight / 36;
        int sideMargin = GameState.screenWidth / 10;
        int rowGap = GameState.screenHeight / 32;
        int buttonSize = GameState.screenHeight / 8;

        labelImage = new ImageView(this);
        labelImage.setId(1);
        labelImage.setImageResource(R.drawable.label);

        citiesButton = new ImageView(this);
        citiesButton.setId(2);
        citiesButton.setImageResource(R.drawable.section_cities);
        citiesButton.setOnTouchListener(this);

        vehiclesButton = new ImageView(this);
        vehiclesButton.setId(3);
        vehiclesButton.setImageResource(R.drawable.section_vehicles);
        vehiclesButton.setOnTouchListener(this);

        occupationsButton = new ImageView(this);
        occupationsButton.setId(4);
        occupationsButton.setImageResource(R.drawable.section_occupations);
        occupationsButton.setOnTouchListener(this);

        playButton = new ImageView(this);
        playButton.setId(5);
        playButton.setImageResource(R.drawable.section_play);
        playButton.setOnTouchListener(this);

        chooseButton = new ImageView(this);
        chooseButton.setId(6);
        chooseButton.setImageResource(R.drawable.section_choose);
        chooseButton.setOnTouchListener(this);

        drawButton = new ImageView(this);
        drawButton.setId(7);
        drawButton.setImageResource(R.drawable.section_draw);
        drawButton.setOnTouchListener(this);

        ImageView center = new ImageView(this);
        center.setId(8);

        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        sectionMenu.setLayoutParams(lp);
        lp = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
        lp.setMargins(0, labelTop, 0, labelBottom);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        labelImage.setLayoutParams(lp);
        // The zero-size centre sits just below the label and splits the two button columns.
        lp = new RelativeLayout.LayoutParams(0, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, labelImage.getId());
        center.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(0, 0, sideMargin, rowGap);
        lp.addRule(RelativeLayout.LEFT_OF, center.getId());
        lp.addRule(RelativeLayout.BELOW, labelImage.getId());
        citiesButton.setLayoutParams(lp);
        lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(sideMargin, 0, 0, rowGap);
        lp.addRule(RelativeLayout.RIGHT_OF, center.getId());
        lp.addRule(RelativeLayout.BELOW, labelImage.getId());
        vehiclesButton.setLayoutParams(lp);
        lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(0, 0, sideMargin, rowGap);
        lp.addRule(RelativeLayout.LEFT_OF, center.getId());
        lp.addRule(RelativeLayout.BELOW, citiesButton.getId());
        occupationsButton.setLayoutParams(lp);
        lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(sideMargin, 0, 0, rowGap);
        lp.addRule(RelativeLayout.RIGHT_OF, center.getId());
        lp.addRule(RelativeLayout.BELOW, vehiclesButton.getId());
        playButton.setLayoutParams(lp);
        lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(0, 0, sideMargin, 0);
        lp.addRule(RelativeLayout.LEFT_OF, center.getId());
        lp.addRule(RelativeLayout.BELOW, occupationsButton.getId());
        chooseButton.setLayoutParams(lp);
        lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        lp.setMargins(sideMargin, 0, 0, 0);
        lp.addRule(RelativeLayout.RIGHT_OF, center.getId());
        lp.addRule(RelativeLayout.BELOW, playButton.getId());
        drawButton.setLayoutParams(lp);

        sectionMenu.addView(labelImage);
        sectionMenu.addView(center);
        sectionMenu.addView(citiesButton);
        sectionMenu.addView(vehiclesButton);
        sectionMenu.addView(occupationsButton);
        sectionMenu.addView(playButton);
        sectionMenu.addView(chooseButton);
        sectionMenu.addView(drawButton);

        rootLayout.addView(sectionMenu);
    }

    public void resetPlayState() {}

    /**
     * Asks whether to save before changing the page. value of 0 or more loads that page from
     * drawingImages; a negative value clears the current page. Cancel changes nothing and No
     * changes the page without saving.
     */
    public void showNewPageDialog(final int value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_page_question)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { }
                })
                .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (value >= 0) {
                            selectDrawingImage(value);
                        } else {
                            drawingView.clearPage();
                        }
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The drawing is saved before the page is replaced. If saveDrawing returns
                        // early for want of storage access, the page is kept so nothing is lost.
                        saveDrawing();
                        if (!storageAllowed) return;
                        if (value >= 0) {
                            selectDrawingImage(value);
                        } else {
                            drawingView.clearPage();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Makes the brush the current tool with its stroke width and eraser mode off, the same steps
     * as a brush tap in onTouch.
     */
    public void resetDrawTool() {
        raiseTool();
        GameState.selectedTool = 1;
        lowerTool();
        GameState.strokeWidth = GameState.brushWidth;
        GameState.eraserMode = false;
    }

    /**
     * Builds the quiz as four framed choices two by two around a zero-size centre view whose
     * margins space the frames apart. Each frame holds a picture and, on top of it, a hidden mark
     * that onTouch fills with a tick or a cross.
     */
    public void buildQuizLayout() {
        quizScreen = new RelativeLayout(this);
        // On a 1080 screen pictures are 432 px inside 468 px frames; the centre's 36 px side
        // margins and 72 px top margin make the gaps.
        int imageSize = GameState.screenWidth * 12 / 30;
        int frameSize = GameState.screenWidth * 13 / 30;
        int centerSide = GameState.screenWidth * 1 / 30;
        int centerTop = GameState.screenWidth * 2 / 30;

        choiceFrame1 = new RelativeLayout(this);
        choiceFrame1.setId(401);
        choiceFrame1.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_button3));
        choiceFrame2 = new RelativeLayout(this);
        choiceFrame2.setId(402);
        choiceFrame2.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_button3));
        choiceFrame3 = new RelativeLayout(this);
        choiceFrame3.setId(403);
        choiceFrame3.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_button3));
        choiceFrame4 = new RelativeLayout(this);
        choiceFrame4.setId(404);
        choiceFrame4.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_button3));

        choiceImage1 = new ImageView(this);
        choiceImage1.setId(405);
        choiceImage1.setOnTouchListener(this);

        choiceImage2 = new ImageView(this);
        choiceImage2.setId(406);
        choiceImage2.setOnTouchListener(this);

        choiceImage3 = new ImageView(this);
        choiceImage3.setId(407);
        choiceImage3.setOnTouchListener(this);

        choiceImage4 = new ImageView(this);
        choiceImage4.setId(408);
        choiceImage4.setOnTouchListener(this);

        markImage1 = new ImageView(this);
        markImage1.setId(409);
        markImage1.setVisibility(View.INVISIBLE);
        markImage1.setOnTouchListener(this);

        markImage2 = new ImageView(this);
        markImage2.setId(410);
        markImage2.setVisibility(View.INVISIBLE);
        markImage2.setOnTouchListener(this);

        markImage3 = new ImageView(this);
        markImage3.setId(411);
        markImage3.setVisibility(View.INVISIBLE);
        markImage3.setOnTouchListener(this);

        markImage4 = new ImageView(this);
        markImage4.setId(412);
        markImage4.setVisibility(View.INVISIBLE);
        markImage4.setOnTouchListener(this);

        ImageView center = new ImageView(this);
        center.setId(413);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams lpCenter = new RelativeLayout.LayoutParams(0, 0);
        lpCenter.setMargins(centerSide, centerTop, centerSide, 0);
        lpCenter.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams lpFrame1 = new RelativeLayout.LayoutParams(frameSize, frameSize);
        lpFrame1.addRule(RelativeLayout.ABOVE, center.getId());
        lpFrame1.addRule(RelativeLayout.LEFT_OF, center.getId());
        RelativeLayout.LayoutParams lpFrame2 = new RelativeLayout.LayoutParams(frameSize, frameSize);
        lpFrame2.addRule(RelativeLayout.ABOVE, center.getId());
        lpFrame2.addRule(RelativeLayout.RIGHT_OF, center.getId());
        RelativeLayout.LayoutParams lpFrame3 = new RelativeLayout.LayoutParams(frameSize, frameSize);
        lpFrame3.addRule(RelativeLayout.BELOW, center.getId());
        lpFrame3.addRule(RelativeLayout.LEFT_OF, center.getId());
        RelativeLayout.LayoutParams lpFrame4 = new RelativeLayout.LayoutParams(frameSize, frameSize);
        lpFrame4.addRule(RelativeLayout.BELOW, center.getId());
        lpFrame4.addRule(RelativeLayout.RIGHT_OF, center.getId());
        RelativeLayout.LayoutParams lpImage1 = new RelativeLayout.LayoutParams(imageSize, imageSize);
        lpImage1.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams lpImage2 = new RelativeLayout.LayoutParams(imageSize, imageSize);
        lpImage2.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams lpImage3 = new RelativeLayout.LayoutParams(imageSize, imageSize);
        lpImage3.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams lpImage4 = new RelativeLayout.LayoutParams(imageSize, imageSize);
        lpImage4.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams lpMark1 = new RelativeLayout.LayoutParams(imageSize, imageSize);
        lpMark1.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams lpMark2 = new RelativeLayout.LayoutParams(imageSize, imageSize);
        lpMark2.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams lpMark3 = new RelativeLayout.LayoutParams(imageSize, imageSize);
        lpMark3.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams lpMark4 = new RelativeLayout.LayoutParams(imageSize, imageSize);
        lpMark4.addRule(RelativeLayout.CENTER_IN_PARENT);

        quizScreen.setLayoutParams(lp);
        choiceFrame1.setLayoutParams(lpFrame1);
        choiceFrame2.setLayoutParams(lpFrame2);
        choiceFrame3.setLayoutParams(lpFrame3);
        choiceFrame4.setLayoutParams(lpFrame4);
        choiceImage1.setLayoutParams(lpImage1);
        choiceImage2.setLayoutParams(lpImage2);
        choiceImage3.setLayoutParams(lpImage3);
        choiceImage4.setLayoutParams(lpImage4);
        markImage1.setLayoutParams(lpMark1);
        markImage2.setLayoutParams(lpMark2);
        markImage3.setLayoutParams(lpMark3);
        markImage4.setLayoutParams(lpMark4);
        center.setLayoutParams(lpCenter);

        choiceFrame1.addView(choiceImage1);
        choiceFrame2.addView(choiceImage2);
        choiceFrame3.addView(choiceImage3);
        choiceFrame4.addView(choiceImage4);
        choiceFrame1.addView(markImage1);
        choiceFrame2.addView(markImage2);
        choiceFrame3.addView(markImage3);
        choiceFrame4.addView(markImage4);
        quizScreen.addView(choiceFrame1);
        quizScreen.addView(choiceFrame2);
        quizScreen.addView(choiceFrame3);
        quizScreen.addView(choiceFrame4);
        quizScreen.addView(center);
        rootLayout.addView(quizScreen);
    }

    /**
     * Plays one of three no sounds at random; answering stays on, so the player may try another
     * picture in the same round.
     */
    public void playRandomNo() {
        int randomInt = random.nextInt(3);
        int selectedSound = randomInt == 0 ? GameState.soundNoShort
                : randomInt == 1 ? GameState.soundNo2 : GameState.soundNo3;
        if (!GameState.muted) GameState.effectSounds.play(selectedSound, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Builds the rating dialog: app icon, question text, a row of five stars centred on star 3,
     * and No, Later and Yes buttons along the bottom with Later centred. Sizes come from a box 5/6
     * of the width by 2/5 of the height, 900x768 on 1080x1920, giving a 192 px icon, 109 px stars
     * and 225x90 buttons with 45 px text.
     */
    public void buildRateDialog() {
        int dialogWidth = rateDialogWidth = GameState.screenWidth * 5 / 6;
        rateDialogHeight = GameState.screenHeight * 2 / 5;
        int iconSize = rateDialogHeight / 4;
        int iconMargin = iconSize / 5;
        int textMargin = GameState.screenWidth / 24;
        int titleSize = iconSize / 4;
        int starSize = iconSize * 4 / 7;
        int starMargin = starSize / 10;
        int buttonWidth = dialogWidth / 4;
        int buttonHeight = buttonWidth * 2 / 5;
        int buttonGap = buttonWidth / 3;
        int buttonBottom = buttonHeight / 2;

        rateDialog = new Dialog(this);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup group = new RelativeLayout(this);
        group.setBackgroundColor(getResources().getColor(R.color.white));

        ImageView icon = new ImageView(this);
        icon.setId(601);
        icon.setImageResource(R.drawable.icon);

        TextView title = new TextView(this);
        title.setId(602);
        title.setText(R.string.app_quit_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        title.setTextColor(getResources().getColor(R.color.ui_dark_gray));
        title.setGravity(Gravity.CENTER);

        star1 = new ImageView(this);
        star1.setId(603);
        star1.setImageResource(R.drawable.star_gray);
        // Each star reacts to any touch event, press included, and consumes it, so touching is
        // enough to set the rating.
        star1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                setStarRating(1);
                return true;
            }
        });

        star2 = new ImageView(this);
        star2.setId(604);
        star2.setImageResource(R.drawable.star_gray);
        star2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                setStarRating(2);
                return true;
            }
        });

        star3 = new ImageView(this);
        star3.setId(605);
        star3.setImageResource(R.drawable.star_gray);
        star3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                setStarRating(3);
                return true;
            }
        });

        star4 = new ImageView(this);
        star4.setId(606);
        star4.setImageResource(R.drawable.star_gray);
        star4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                setStarRating(4);
                return true;
            }
        });

        star5 = new ImageView(this);
        star5.setId(607);
        star5.setImageResource(R.drawable.star_gray);
        star5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                setStarRating(5);
                return true;
            }
        });

        TextView yesButton = new TextView(this);
        yesButton.setId(608);
        yesButton.setText(R.string.yes);
        float buttonTextSize = buttonBottom;
        yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        yesButton.setTextColor(getResources().getColor(R.color.white));
        yesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rate_blue_button));
        yesButton.setGravity(Gravity.CENTER);
        // Yes acts on the first touch event it receives rather than waiting for release.
        yesButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // With no star chosen the touch is not consumed, nothing is stored and the dialog
                // stays open.
                if (starRating == 0) return false;
                saveRateType(2);
                // Good ratings go to the store page, others only get a thank-you toast
                if (starRating > 3) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(PromoHelper.marketUrl + PromoHelper.appPackage));
                    startActivity(intent);
                } else {
                    showSuccessToast();
                }
                rateDialog.dismiss();
                return true;
            }
        });

        TextView laterButton = new TextView(this);
        laterButton.setId(609);
        laterButton.setText(R.string.later);
        laterButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        laterButton.setTextColor(getResources().getColor(R.color.white));
        laterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rate_gray_button));
        laterButton.setGravity(Gravity.CENTER);
        laterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Later stores 0, which keeps the dialog eligible on a later launch.
                saveRateType(0);
                rateDialog.dismiss();
                return true;
            }
        });

        TextView noButton = new TextView(this);
        noButton.setId(610);
        noButton.setText(R.string.no);
        noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        noButton.setTextColor(getResources().getColor(R.color.white));
        noButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rate_gray_button));
        noButton.setGravity(Gravity.CENTER);
        noButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // No stores 1, so the menu stops offering the dialog.
                saveRateType(1);
                rateDialog.dismiss();
                return true;
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rateDialogWidth, rateDialogHeight);
        RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(iconSize, iconSize);
        lpIcon.setMargins(0, iconMargin, 0, 0);
        lpIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpIcon.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTitle.setMargins(textMargin, iconMargin, textMargin, iconMargin);
        lpTitle.addRule(RelativeLayout.BELOW, icon.getId());
        lpTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Star 3 is centred under the title and the others chain outward from it: 2 and 1 to the
        // left, 4 and 5 to the right.
        RelativeLayout.LayoutParams lpStar3 = new RelativeLayout.LayoutParams(starSize, starSize);
        lpStar3.setMargins(starMargin, 0, starMargin, 0);
        lpStar3.addRule(RelativeLayout.BELOW, title.getId());
        lpStar3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams lpStar4 = new RelativeLayout.LayoutParams(starSize, starSize);
        lpStar4.setMargins(0, 0, starMargin, 0);
        lpStar4.addRule(RelativeLayout.BELOW, title.getId());
        lpStar4.addRule(RelativeLayout.RIGHT_OF, star3.getId());
        RelativeLayout.LayoutParams lpStar5 = new RelativeLayout.LayoutParams(starSize, starSize);
        lpStar5.setMargins(0, 0, 0, 0);
        lpStar5.addRule(RelativeLayout.BELOW, title.getId());
        lpStar5.addRule(RelativeLayout.RIGHT_OF, star4.getId());
        RelativeLayout.LayoutParams lpStar2 = new RelativeLayout.LayoutParams(starSize, starSize);
        lpStar2.setMargins(starMargin, 0, 0, 0);
        lpStar2.addRule(RelativeLayout.BELOW, title.getId());
        lpStar2.addRule(RelativeLayout.LEFT_OF, star3.getId());
        RelativeLayout.LayoutParams lpStar1 = new RelativeLayout.LayoutParams(starSize, starSize);
        lpStar1.setMargins(0, 0, 0, 0);
        lpStar1.addRule(RelativeLayout.BELOW, title.getId());
        lpStar1.addRule(RelativeLayout.LEFT_OF, star2.getId());
        // No and Yes sit on either side of the centred Later button, whose side margins give the
        // gaps.
        RelativeLayout.LayoutParams lpNo = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lpNo.setMargins(0, 0, 0, buttonBottom);
        lpNo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpNo.addRule(RelativeLayout.LEFT_OF, laterButton.getId());
        RelativeLayout.LayoutParams lpLater = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lpLater.setMargins(buttonGap, 0, buttonGap, buttonBottom);
        lpLater.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpLater.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams lpYes = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        lpYes.setMargins(0, 0, 0, buttonBottom);
        lpYes.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpYes.addRule(RelativeLayout.RIGHT_OF, laterButton.getId());

        group.setLayoutParams(lp);
        icon.setLayoutParams(lpIcon);
        title.setLayoutParams(lpTitle);
        star1.setLayoutParams(lpStar1);
        star2.setLayoutParams(lpStar2);
        star3.setLayoutParams(lpStar3);
        star4.setLayoutParams(lpStar4);
        star5.setLayoutParams(lpStar5);
        yesButton.setLayoutParams(lpYes);
        laterButton.setLayoutParams(lpLater);
        noButton.setLayoutParams(lpNo);

        group.addView(icon);
        group.addView(title);
        group.addView(star1); group.addView(star2); group.addView(star3); group.addView(star4); group.addView(star5);
        group.addView(noButton);
        group.addView(laterButton);
        group.addView(yesButton);

        rateDialog.setContentView(group);
        rateDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
    }

    /**
     * Shows a loaded interstitial and returns true, leaving the return to the menu to
     * returnToMenuRunnable once the ad appears. With nothing loaded it starts a load and returns
     * false so the caller changes screen itself; with ads removed it returns false at once.
     */
    public boolean showInterstitialIfReady() {
        if (adsRemoved) return false;
        if (interstitialAd != null) {
            interstitialAd.show(this);
            return true;
        }
        loadInterstitial();
        return false;
    }

    /**
     * Only logs the request, result and intent after the base class has handled them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }

    @Override
    public void onBackPressed() {
        // On the menu, back toggles the exit dialog when it exists and ads are shown. Otherwise it
        // offers the rate dialog once per instance while the stored rate type is 0 and at least
        // minPlaysForRate launches have been counted; failing both, the default back runs.
        if (screenState == 0) {
            if (exitDialog != null && !adsRemoved) {
                if (exitDialog.isShowing()) {
                    exitDialog.dismiss();
                } else {
                    exitDialog.show();
                    exitDialog.getWindow().setLayout(exitDialogSize, exitDialogSize);
                }
            } else if (!rateDialogShown && getRateType() == 0 && getPlayCount() >= minPlaysForRate) {
                rateDialogShown = true;
                rateDialog.show();
                rateDialog.getWindow().setLayout(rateDialogWidth, rateDialogHeight);
            } else {
                super.onBackPressed();
            }
        } else if (screenState == 5) {
            // From the page grid, back returns to the draw screen rather than to the menu.
            showDrawScreen();
        } else {
            // Every other screen goes back to the menu, behind an interstitial when one is ready.
            backTarget = 0;
            if (!showInterstitialIfReady()) showMainMenu();
        }
    }

    /**
     * Sets up the whole game: ad and mute settings from preferences, the two music players, sounds
     * and screen metrics, every screen and dialog, the promo helper and the bottom banner. It then
     * opens the menu, counts the launch and starts the kid-page shake and the two car lanes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.main);

        // Any stored BUY count above 0 turns ads off before anything reads adsRemoved.
        if (getBuyCount() > 0) adsRemoved = Boolean.TRUE;
        if (getMuteSetting() > 0) {
            GameState.muted = true;
        } else {
            GameState.muted = false;
        }
        // A failure creating the players is swallowed, possibly leaving them null; the pause and
        // resume helpers check for null.
        try {
            raiseMusicVolume();
            caperMusic = MediaPlayer.create(this, R.raw._happy_caper);
            caperMusic.setAudioStreamType(AudioManager.STREAM_MUSIC);
            strollMusic = MediaPlayer.create(this, R.raw._happy_stroll);
            strollMusic.setAudioStreamType(AudioManager.STREAM_MUSIC);
            strollMusic.setLooping(true);
        } catch (Exception e) {}
        // loadSounds must come before the build methods, which read the screen size, metrics, font
        // and colour list it sets.
        initAds();
        loadSounds();
        buildHomeScreen();
        buildSectionMenu();
        buildCardPager();
        buildGameGrid();
        buildQuizLayout();
        buildDrawScreen();
        buildPageGrid();
        buildMemoryDialog();
        buildRateDialog();

        if (GameState.muted) volumeButton.setImageResource(R.drawable.mute); else volumeButton.setImageResource(R.drawable.volume_on);
        // The promo helper is only started, and tallScreen only set, when ads are shown.
        if (!adsRemoved) {
            if (GameState.aspectRatio >= 1.5) {
                tallScreen = true;
            }
            new PromoHelper(this).load();
        }
        if (!adsRemoved) {
            // The bottom banner is taken from the inflated activity_main layout rather than built
            // in code.
            bottomAdView = rootLayout.findViewById(R.id.adView);
            AdRequest request = new AdRequest.Builder().build();
            bottomAdView.loadAd(request);
        }

        // showMainMenu needs every screen group built above, since it sets each one's visibility.
        showMainMenu();
        incrementPlayCount();
        // Shake after 4 s, left lane at once, right lane after 6 s; each then keeps reposting
        // itself.
        handler.postDelayed(shakeKidPageRunnable, shakeInterval);
        handler.postDelayed(leftLaneRunnable, 0L);
        handler.postDelayed(rightLaneRunnable, secondLaneDelay);
    }

    /**
     * Frees the drawing bitmaps, the extra bitmap and both players, then clears the Handler.
     */
    @Override
    public void onDestroy() {
        if (drawingView.canvasBitmap != null) {
            drawingView.canvasBitmap.recycle();
        }
        if (drawingView.pageBitmap != null) {
            drawingView.pageBitmap.recycle();
        }
        if (workBitmap != null) {
            workBitmap.recycle();
        }
        caperMusic.release();
        strollMusic.release();
        // Passing null removes every pending callback and message, so the lane, shake and quiz
        // runnables cannot touch views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Both tracks are paused whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseCaperMusic();
        pauseStrollMusic();
    }

    /**
     * Handles the storage request: on a grant it sets the flag and runs saveDrawing again so the
     * save the player asked for goes ahead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == storageRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storageAllowed = true;
                saveDrawing();
            } else {
                storageAllowed = false;
                // After a denial, a false rationale answer means the system will not ask again, so
                // a toast explains instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_alert), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Resumes the track for the current screen: caper on the menu, stroll on pairs, quiz and draw,
     * none on cards or the page grid.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (screenState == 0) {
            resumeCaperMusic();
        } else if (screenState == 2 || screenState == 3 || screenState == 4) {
            resumeStrollMusic();
        }
    }

    /**
     * Same music rule as onResume, so returning from a stopped state also restarts the right
     * track.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (screenState == 0) {
            resumeCaperMusic();
        } else if (screenState == 2 || screenState == 3 || screenState == 4) {
            resumeStrollMusic();
        }
    }

    /**
     * Mirrors onPause so both tracks are paused when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        pauseCaperMusic();
        pauseStrollMusic();
    }

    /**
     * Acts only on ACTION_UP. Every other event, including the press that starts a tap, is
     * consumed with true so the view goes on to receive the release.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (view.getId()) {
                // IDs 2 to 4 choose the card group before opening the browser, because
                // showCardPager reads GameState.currentItems.
                case 2: selectSoundSet(1); showCardPager(); return true;
                case 3: selectSoundSet(2); showCardPager(); return true;
                case 4: selectSoundSet(3); showCardPager(); return true;
                case 5: showPairsGame(); return true;
                case 6: showQuiz(); return true;
                case 7: showDrawScreen(); return true;
                // The arrows step the pager one page with animation; the ends are guarded by
                // hiding the arrows there.
                case 202: cardPager.setCurrentItem(cardPager.getCurrentItem() - 1, true); return true;
                case 203: cardPager.setCurrentItem(cardPager.getCurrentItem() + 1, true); return true;
                case 204: playCardSound(cardPager.getCurrentItem()); return true;

                // Quiz taps are ignored until enableAnswerRunnable has run. A right pick shows a
                // tick and schedules the next round; a wrong one shows a cross and leaves
                // answering on. Cases 406 to 408 repeat this for slots 2 to 4.
                case 405:
                    if (!GameState.answerEnabled) return false;
                    if (GameState.answerIndex == GameState.quizIndex1) {
                        Glide.with(this).load(R.drawable.yes).into(markImage1);
                        playCorrectFeedback();
                    } else {
                        Glide.with(this).load(R.drawable.no).into(markImage1);
                        playRandomNo();
                    }
                    markImage1.setVisibility(View.VISIBLE);
                    return true;
                case 406:
                    if (!GameState.answerEnabled) return false;
                    if (GameState.answerIndex == GameState.quizIndex2) {
                        Glide.with(this).load(R.drawable.yes).into(markImage2);
                        playCorrectFeedback();
                    } else {
                        Glide.with(this).load(R.drawable.no).into(markImage2);
                        playRandomNo();
                    }
                    markImage2.setVisibility(View.VISIBLE);
                    return true;
                case 407:
                    if (!GameState.answerEnabled) return false;
                    if (GameState.answerIndex == GameState.quizIndex3) {
                        Glide.with(this).load(R.drawable.yes).into(markImage3);
                        playCorrectFeedback();
                    } else {
                        Glide.with(this).load(R.drawable.no).into(markImage3);
                        playRandomNo();
                    }
                    markImage3.setVisibility(View.VISIBLE);
                    return true;
                case 408:
                    if (!GameState.answerEnabled) return false;
                    if (GameState.answerIndex == GameState.quizIndex4) {
                        Glide.with(this).load(R.drawable.yes).into(markImage4);
                        playCorrectFeedback();
                    } else {
                        Glide.with(this).load(R.drawable.no).into(markImage4);
                        playRandomNo();
                    }
                    markImage4.setVisibility(View.VISIBLE);
                    return true;

                // Each tool tap moves the old tool back, records the new one, lifts it, and sets
                // the stroke width and eraser flag: fill uses width 0, brush, pen and eraser their
                // widths from loadSounds.
                case 502:
                    raiseTool();
                    GameState.selectedTool = 0;
                    lowerTool();
                    GameState.strokeWidth = 0;
                    GameState.eraserMode = false;
                    return true;
                case 503:
                    raiseTool();
                    GameState.selectedTool = 1;
                    lowerTool();
                    GameState.strokeWidth = GameState.brushWidth;
                    GameState.eraserMode = false;
                    return true;
                case 504:
                    raiseTool();
                    GameState.selectedTool = 2;
                    lowerTool();
                    GameState.strokeWidth = GameState.penWidth;
                    GameState.eraserMode = false;
                    return true;
                case 505:
                    raiseTool();
                    GameState.selectedTool = 3;
                    lowerTool();
                    GameState.strokeWidth = GameState.eraserWidth;
                    GameState.eraserMode = true;
                    return true;
                // -1 asks to clear the current page rather than to load a picture.
                case 507: showNewPageDialog(-1); return true;
                case 508: showSaveDialog(); return true;
                // Opening the picker also ends the kid-page shake loop.
                case 509: showPageGrid(); shakeStopped = true; return true;

                // Home works like back from a game screen: menu behind an interstitial if one is
                // ready, otherwise straight to the menu.
                case 602:
                    backTarget = 0;
                    if (!showInterstitialIfReady()) showMainMenu();
                    return true;
                case 603: showRemoveAdsDialog(); return true;
                case 605: toggleMute(); return true;

                // Vehicles on the home screen
                case 607:
                    // Each street vehicle plays its sound from the effects pool when sound is on;
                    // horns are shared, the orange and green cars both using horn 1 and the
                    // limousine and taxi horn 2.
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxBus, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 608:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxHorn1, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 609:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxPoliceCar, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 610:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxFireTruck, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 611:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxHorn2, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 612:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxHorn3, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 613:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxAmbulance, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 614:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxHorn2, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 615:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxScooter, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 616:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxTruck, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                case 617:
                    if (!GameState.muted) GameState.streamId = GameState.effectSounds.play(GameState.sfxHorn1, 1.0f, 1.0f, 0, 0, 1.0f);
                    return true;
                // Any other ID, and every view that has no case, still consumes the release.
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Each getter re-opens its preference file on every call and returns 0 when the key was never
     * written.
     */
    public int getChoiceType() {
        prefs = getSharedPreferences("CHOICE", 0);
        return prefs.getInt("CHOICE_TYPE", 0);
    }

    /**
     * A BUY value above 0 turns ads off in onCreate.
     */
    public int getBuyCount() {
        prefs = getSharedPreferences("SCORE", 0);
        return prefs.getInt("BUY", 0);
    }

    public int getMuteSetting() {
        prefs = getSharedPreferences("SCORE", 0);
        return prefs.getInt("MUTE", 0);
    }

    public int getNoCount() {
        prefs = getSharedPreferences("CHOICE", 0);
        return prefs.getInt("NO_COUNT", 0);
    }

    /**
     * Compared with minPlaysForRate in onBackPressed.
     */
    public int getPlayCount() {
        prefs = getSharedPreferences("SCORE", 0);
        return prefs.getInt("PLAY_COUNT", 0);
    }

    public int getCode() {
        prefs = getSharedPreferences("SCORE", 0);
        return prefs.getInt("CODE", 0);
    }

    /**
     * Compared with 0 in onBackPressed; only Later keeps it there once the dialog has been
     * answered.
     */
    public int getRateType() {
        prefs = getSharedPreferences("SCORE", 0);
        return prefs.getInt("RATE_TYPE", 0);
    }

    // Hides the animated street scene of the home screen
    public void hideStreetScene() {
        cityImage.setVisibility(View.INVISIBLE);
        eyeMainImage.setVisibility(View.INVISIBLE);
        eyeBottomImage.setVisibility(View.INVISIBLE);
        schoolBusImage.setVisibility(View.INVISIBLE);
        orangeCarImage.setVisibility(View.INVISIBLE);
        policeCarImage.setVisibility(View.INVISIBLE);
        fireTruckImage.setVisibility(View.INVISIBLE);
        limousineImage.setVisibility(View.INVISIBLE);
        minivanImage.setVisibility(View.INVISIBLE);
        ambulanceImage.setVisibility(View.INVISIBLE);
        taxiImage.setVisibility(View.INVISIBLE);
        scooterImage.setVisibility(View.INVISIBLE);
        truckImage.setVisibility(View.INVISIBLE);
        greenCarImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Besides loading sounds, sets most of the shared state the build methods read: fresh item
     * lists and the card list, screen size and ratio, display metrics, title font, stroke widths,
     * tool state, animations, the palette with its button pictures and the two backgrounds. It
     * must run before any build method in onCreate.
     */
    public void loadSounds() {
        GameState.cityItems = new ArrayList<>();
        GameState.vehicleItems = new ArrayList<>();
        GameState.occupationItems = new ArrayList<>();
        // The pools of an earlier start are released before they are replaced.
        if (GameState.citySounds != null) GameState.citySounds.release();
        if (GameState.vehicleSounds != null) GameState.vehicleSounds.release();
        if (GameState.occupationSounds != null) GameState.occupationSounds.release();
        if (GameState.effectSounds != null) GameState.effectSounds.release();
        // Each pool allows one stream at a time, so a new play in a pool stops the one already
        // playing there.
        GameState.citySounds = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        GameState.vehicleSounds = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        GameState.occupationSounds = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Sound IDs returned by load are only valid in the pool that loaded them, which is why the
        // same raw files are loaded again into the effects pool for the street vehicles.
        GameState.vehicleAmbulance = GameState.vehicleSounds.load(this, R.raw._ambulance, 1);
        GameState.vehicleBicycle = GameState.vehicleSounds.load(this, R.raw._bicycle, 1);
        GameState.vehicleCar = GameState.vehicleSounds.load(this, R.raw._car, 1);
        GameState.vehicleBus = GameState.vehicleSounds.load(this, R.raw._bus, 1);
        GameState.vehicleFireTruck = GameState.vehicleSounds.load(this, R.raw._firetruck, 1);
        GameState.vehicleGarbageTruck = GameState.vehicleSounds.load(this, R.raw._garbagetruck, 1);
        GameState.vehicleMonsterTruck = GameState.vehicleSounds.load(this, R.raw._monstertruck, 1);
        GameState.vehicleMotorcycle = GameState.vehicleSounds.load(this, R.raw._motorcycle, 1);
        GameState.vehiclePoliceCar = GameState.vehicleSounds.load(this, R.raw._policecar, 1);
        GameState.vehicleScooter = GameState.vehicleSounds.load(this, R.raw._scooter, 1);
        GameState.vehicleSportsCar = GameState.vehicleSounds.load(this, R.raw._sportscar, 1);
        GameState.vehicleStreetcar = GameState.vehicleSounds.load(this, R.raw._streetcar, 1);
        // The effects pool holds the quiz prompts, praise and no sounds, the memory sounds and the
        // street vehicle sounds.
        GameState.effectSounds = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        GameState.soundWhichOneIs = GameState.effectSounds.load(this, R.raw._whichoneis, 1);
        GameState.soundGreat = GameState.effectSounds.load(this, R.raw._great, 1);
        GameState.soundWellDone = GameState.effectSounds.load(this, R.raw._welldone, 1);
        GameState.soundGreatJob = GameState.effectSounds.load(this, R.raw._greatjob, 1);
        GameState.soundNoShort = GameState.effectSounds.load(this, R.raw._no_short, 1);
        GameState.soundNo2 = GameState.effectSounds.load(this, R.raw._no_2, 1);
        GameState.soundNo3 = GameState.effectSounds.load(this, R.raw._no_3, 1);
        GameState.soundMemoryFlip = GameState.effectSounds.load(this, R.raw._memory_flip, 1);
        GameState.soundMemoryCorrect = GameState.effectSounds.load(this, R.raw._memory_correct, 1);
        GameState.soundMemorySuccess = GameState.effectSounds.load(this, R.raw._memory_success, 1);
        GameState.sfxAmbulance = GameState.effectSounds.load(this, R.raw._ambulance, 1);
        GameState.sfxBus = GameState.effectSounds.load(this, R.raw._bus, 1);
        GameState.sfxFireTruck = GameState.effectSounds.load(this, R.raw._firetruck, 1);
        GameState.sfxPoliceCar = GameState.effectSounds.load(this, R.raw._policecar, 1);
        GameState.sfxScooter = GameState.effectSounds.load(this, R.raw._scooter, 1);
        GameState.sfxTruck = GameState.effectSounds.load(this, R.raw._truck, 1);
        GameState.sfxHorn1 = GameState.effectSounds.load(this, R.raw._horn1, 1);
        GameState.sfxHorn2 = GameState.effectSounds.load(this, R.raw._horn2, 1);
        GameState.sfxHorn3 = GameState.effectSounds.load(this, R.raw._horn3, 1);
        // Cards are registered only after the three lists have been recreated, then the city list
        // becomes the current one.
        loadCityItems();
        GameState.currentItems = GameState.cityItems;
        // nextInt(3) stores 0, 1 or 2.
        GameState.variant = random.nextInt(3);

        // Example for the sizes that follow: a 1920x1080 portrait screen gives aspectRatio
        // 1920/1080 = 1.78.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        GameState.screenHeight = defaultDisplay.getHeight();
        GameState.screenWidth = defaultDisplay.getWidth();
        GameState.aspectRatio = (double) GameState.screenHeight / GameState.screenWidth;
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        GameState.titleFont = Typeface.createFromAsset(getAssets(), "Amatic-Bold.ttf");
        halfSampleOptions = new BitmapFactory.Options();
        halfSampleOptions.inSampleSize = 2;
        quarterSampleOptions = new BitmapFactory.Options();
        quarterSampleOptions.inSampleSize = 4;
        // Stroke widths follow the height: on 1920 px, brush 96, pen 19 and eraser 160 with a
        // radius of 80.
        GameState.brushWidth = GameState.screenHeight / 20;
        GameState.penWidth = GameState.screenHeight / 100;
        GameState.eraserWidth = GameState.screenHeight / 12;
        GameState.strokeWidth = GameState.brushWidth;
        GameState.eraserRadius = GameState.eraserWidth / 2;
        GameState.eraserMode = false;
        // -1 means no tool chosen; showDrawScreen picks the brush on the first visit.
        GameState.selectedTool = -1;
        // Both animations are loaded once and reused by the shake runnable and the menu.
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_button);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        shakeStopped = false;

        // Indexes 0 to 19 are written, so GameState.colorCount has to be at least 20.
        int[] colors = new int[GameState.colorCount];
        colors[0] = R.color.green;
        colors[1] = R.color.green4;
        colors[2] = R.color.green2;
        colors[3] = R.color.green3;
        colors[4] = R.color.blue4;
        colors[5] = R.color.blue2;
        colors[6] = R.color.blue;
        colors[7] = R.color.blue3;
        colors[8] = R.color.red;
        colors[9] = R.color.pink3;
        colors[10] = R.color.pink2;
        colors[11] = R.color.pink;
        colors[12] = R.color.orange2;
        colors[13] = R.color.orange;
        colors[14] = R.color.yellow;
        colors[15] = R.color.yellow2;
        colors[16] = R.color.brown;
        colors[17] = R.color.purple;
        colors[18] = R.color.gray;
        colors[19] = R.color.white;
        // The starting colour is green, matching the green tool pictures buildDrawScreen starts
        // with.
        GameState.currentColor = getResources().getColor(R.color.green);
        GameState.colorItems = new ArrayList<>();
        GameState.gridItems = new ArrayList<>();
        tickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tick);
        mainBackground = getResources().getDrawable(R.drawable.bg);
        gameBackground = getResources().getDrawable(R.drawable.bg2);
        // One ColorItem per palette colour, in the order of the array above.
        for (int i = 0; i < GameState.colorCount; i++) {
            GameState.colorItems.add(new ColorItem(colors[i]));
        }
        // Item i gets button picture colorbutton(i+1), so the two loops must walk the same
        // indexes.
        for (int i = 0; i < GameState.colorCount; i++) {
            int buttonRes;
            switch (i) {
                case 0: buttonRes = R.drawable.colorbutton1; break;
                case 1: buttonRes = R.drawable.colorbutton2; break;
                case 2: buttonRes = R.drawable.colorbutton3; break;
                case 3: buttonRes = R.drawable.colorbutton4; break;
                case 4: buttonRes = R.drawable.colorbutton5; break;
                case 5: buttonRes = R.drawable.colorbutton6; break;
                case 6: buttonRes = R.drawable.colorbutton7; break;
                case 7: buttonRes = R.drawable.colorbutton8; break;
                case 8: buttonRes = R.drawable.colorbutton9; break;
                case 9: buttonRes = R.drawable.colorbutton10; break;
                case 10: buttonRes = R.drawable.colorbutton11; break;
                case 11: buttonRes = R.drawable.colorbutton12; break;
                case 12: buttonRes = R.drawable.colorbutton13; break;
                case 13: buttonRes = R.drawable.colorbutton14; break;
                case 14: buttonRes = R.drawable.colorbutton15; break;
                case 15: buttonRes = R.drawable.colorbutton16; break;
                case 16: buttonRes = R.drawable.colorbutton17; break;
                case 17: buttonRes = R.drawable.colorbutton18; break;
                case 18: buttonRes = R.drawable.colorbutton19; break;
                case 19: buttonRes = R.drawable.colorbutton20; break;
                default: continue;
            }
            GameState.colorItems.get(i).setDrawable(getResources().getDrawable(buttonRes), this);
        }
    }

    /**
     * Loads one interstitial into the field. Failure, dismissal and a failed show all clear the
     * field and start another load, so one ad is being loaded or held while ads are on.
     */
    public void loadInterstitial() {
        if (adsRemoved) return;
        InterstitialAd.load(this, interstitialAdUnitId,
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("", loadAdError.getMessage());
                        interstitialAd = null;
                        // A failed load starts the next load straight away.
                        loadInterstitial();
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("", "onAdLoaded");
                        // Set per ad so that whatever ends its life on screen leads to the next
                        // load.
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                                loadInterstitial();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                                loadInterstitial();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // The menu is brought back shortly after the ad appears, so it is
                                // already in place when the ad is dismissed.
                                handler.postDelayed(returnToMenuRunnable, adShownDelay);
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }
                });
    }

    /**
     * Pager adapter that builds each card page on demand from GameState.currentItems and removes
     * it when the pager drops it. instantiateItem returns the page view itself as the key object,
     * which is why isViewFromObject compares by identity.
     */
    private class CardPagerAdapter extends PagerAdapter {

        /**
         * Removes the page view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeView((ViewGroup) view);
        }

        /**
         * Reads the list size on each call, so the count follows whichever list is current when
         * the adapter is set.
         */
        @Override
        public int getCount() {
            return GameState.currentItems.size();
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            // The card picture is square at 9/10 of the card height, 826 px for a 918 px card.
            int imageSize = GameState.cardHeight * 9 / 10;
            ViewGroup viewGroup = new RelativeLayout(MainActivity.this);
            CityItem cityItem = GameState.currentItems.get(position);
            ImageView cardImage = new ImageView(MainActivity.this);
            Glide.with(MainActivity.this).load(cityItem.imageRes).into(cardImage);
            // The touch is consumed from the press so the release arrives; only the release plays
            // the vehicle sound for this position.
            cardImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // pressed
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        playSelectSound(position);
                    }
                    return true;
                }
            });
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(imageSize, imageSize);
            lpImage.addRule(RelativeLayout.CENTER_IN_PARENT);

            viewGroup.setLayoutParams(lp);
            cardImage.setLayoutParams(lpImage);
            viewGroup.addView(cardImage);

            ((ViewPager) container).addView(viewGroup, 0);

            // The returned view doubles as the key object the pager passes back to destroyItem and
            // isViewFromObject.
            return viewGroup;
        }

        /**
         * True only when the page view is the key object itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
