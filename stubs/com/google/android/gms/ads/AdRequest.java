// Stand-in for Google Mobile Ads' AdRequest (an ad service; not served by any registry): a request
// for an ad, which no ad service answers here.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
