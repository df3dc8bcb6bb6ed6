// Stand-in for the Google Mobile Ads SDK (MobileAds). The served play-services-ads asks Google's ad servers when it
// initializes and loads, which no run here may do, and an ad service is not rebuilt: this does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
