// Stand-in for the Google Mobile Ads SDK, which no registry serves here: no ad is ever served.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
