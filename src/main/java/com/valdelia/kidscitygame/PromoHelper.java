package com.valdelia.kidscitygame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * What the exit and rating dialogs show and open. There is no promo server: the pictures and the
 * promoted page's address ship with the app.
 */
public class PromoHelper {
    public static Bitmap noBitmap, yesBitmap, bannerBitmap;
    public static String promoUrl;
    /**
     * The package name is appended to this prefix.
     */
    public static String marketUrl = "market://details?id=";
    public static String appPackage = "com.valdelia.kidscitygame";

    private final MainActivity activity;

    public PromoHelper(MainActivity activity) {
        this.activity = activity;
    }

    /** Fills the exit dialog's pictures and address, then builds the dialog. */
    public void load() {
        Resources resources = activity.getResources();
        noBitmap = BitmapFactory.decodeResource(resources, R.drawable.promo_no);
        yesBitmap = BitmapFactory.decodeResource(resources, R.drawable.promo_yes);
        bannerBitmap = BitmapFactory.decodeResource(resources, R.drawable.promo_banner);
        promoUrl = resources.getString(R.string.promo_url);
        // The dialog is built last, after all the fields above are set.
        activity.buildExitDialog();
    }
}
