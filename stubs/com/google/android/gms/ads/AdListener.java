// Stand-in for Google Mobile Ads' AdListener (an ad service; not served by any registry): told
// about an ad's events. No ad is ever shown here, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
