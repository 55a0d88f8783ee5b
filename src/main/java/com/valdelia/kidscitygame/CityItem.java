package com.valdelia.kidscitygame;

import android.content.res.Resources;

/**
 * A picture card: its name, its picture and the SoundPool sample that speaks the name.
 */
public class CityItem {
    public String name;
    public int imageRes;
    public int soundId;

    /**
     * Makes the item and appends it to the list of its set, 1 cities, 2 vehicles or 3
     * occupations. The spoken name is the raw clip named like the picture.
     */
    public static void add(String name, int imageRes, int set, MainActivity activity) {
        CityItem cityItem = new CityItem();
        cityItem.name = name;
        cityItem.imageRes = imageRes;
        Resources resources = activity.getResources();
        // The sound is looked up by the picture's resource entry name among the raw resources.
        // getIdentifier returns 0 when no raw clip has that name.
        int soundRes = resources.getIdentifier(resources.getResourceEntryName(imageRes), "raw", activity.getPackageName());
        // Any other set value builds the item but adds it to no list and loads no sound.
        if (set == 1) {
            cityItem.soundId = GameState.citySounds.load(activity, soundRes, 1);
            GameState.cityItems.add(cityItem);
        } else if (set == 2) {
            cityItem.soundId = GameState.vehicleSounds.load(activity, soundRes, 1);
            GameState.vehicleItems.add(cityItem);
        } else if (set == 3) {
            cityItem.soundId = GameState.occupationSounds.load(activity, soundRes, 1);
            GameState.occupationItems.add(cityItem);
        }
    }
}
