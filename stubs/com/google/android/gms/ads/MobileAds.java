// Stand-in for the Google Mobile Ads SDK, which no registry serves here: no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** There is no ad network to reach, so initialisation never completes. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {}
}
