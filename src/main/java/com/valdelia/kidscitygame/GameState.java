package com.valdelia.kidscitygame;

import android.graphics.Typeface;
import android.media.SoundPool;

import java.util.ArrayList;

/**
 * The game's shared state: screen sizes, item lists, sound pools and sample ids, and the settings
 * of the quiz, the pairs game and the drawing screen.
 */
public class GameState {
    public static int screenWidth, screenHeight;
    public static double aspectRatio;
    public static Typeface titleFont;
    public static int variant;
    public static boolean muted;
    /**
     * The stream of the last effect that PageLoader played.
     */
    public static int streamId;

    public static ArrayList<CityItem> cityItems, vehicleItems, occupationItems, currentItems, quizItems;
    public static SoundPool citySounds, vehicleSounds, occupationSounds, currentSounds, effectSounds;
    public static int cardWidth, cardHeight;

    public static int vehicleAmbulance, vehicleBicycle, vehicleCar, vehicleBus, vehicleFireTruck, vehicleGarbageTruck;
    public static int vehicleMonsterTruck, vehicleMotorcycle, vehiclePoliceCar, vehicleScooter, vehicleSportsCar, vehicleStreetcar;
    public static int soundWhichOneIs, soundGreat, soundWellDone, soundGreatJob, soundNoShort, soundNo2, soundNo3;
    public static int soundMemoryFlip, soundMemoryCorrect, soundMemorySuccess;
    public static int sfxAmbulance, sfxBus, sfxFireTruck, sfxPoliceCar, sfxScooter, sfxTruck, sfxHorn1, sfxHorn2, sfxHorn3;

    // The quiz: the gap in ms from "which one is" to the name, and from the name to taps counting.
    public static int questionDelay = 1500;
    public static int answerDelay = 1000;
    /**
     * Taps on the quiz choices count only while this is true.
     */
    public static boolean answerEnabled;
    /**
     * quizIndex1 to quizIndex4 are four distinct indexes into quizItems, and answerIndex is one of
     * them.
     */
    public static int answerIndex, quizIndex1, quizIndex2, quizIndex3, quizIndex4;

    // The pairs game.
    public static int level, gridColumns, gridRows, gridSize;
    public static ArrayList<CityItem> gridItems;

    // The drawing screen.
    public static int colorCount = 20;
    public static ArrayList<ColorItem> colorItems;
    public static int currentColor, colorBarHeight;
    public static int drawAreaWidth, drawAreaHeight;
    /**
     * The thumbnails follow this order, so a thumbnail's position is its index here.
     */
    public static int[] drawingImages = {R.drawable.page_house, R.drawable.page_car, R.drawable.page_tree};
    /**
     * selectedTool 0 is the fill. strokeWidth is the width used when not erasing, and the eraser
     * stroke is eraserRadius × 2.
     */
    public static int selectedTool, strokeWidth, brushWidth, penWidth, eraserWidth, eraserRadius;
    public static boolean eraserMode;
}
