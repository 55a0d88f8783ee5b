// Stand-in for the Google Mobile Ads SDK, which no registry serves here: no ad is ever served.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
